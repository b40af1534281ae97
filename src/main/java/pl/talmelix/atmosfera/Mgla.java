/*
 * Keeps a smoothed fog strength for the Overworld and exposes it through sila, dziala, barwa,
 * poczatek and koniec. rysuj draws nothing; it only eases sila toward a target that depends on the
 * module, dimension, camera medium and time of day. The colour and range helpers read sila, so
 * they lag the last rysuj call.
 */
package pl.talmelix.atmosfera;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.minecraft.client.Minecraft;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.FogType;

import org.joml.Vector4f;

import pl.talmelix.TalmelixClient;
import pl.talmelix.moduly.Modul;

/**
 * Mgła w Overworldzie: płynna siła, barwa zależna od pory dnia oraz skrócenie zasięgu mgły gry.
 */
public final class Mgla {

    /** Płynna siła: 0 = brak mgły, 1 = pełna mgła. */
    private static float sila;
    /**
     * Previous frame time in nanoseconds; 0 means the first call uses dt 0.
     */
    private static long ostatnio;

    private Mgla() {}

    /** Aktualna siła mgły, 0-1. */
    public static float sila() { return sila; }

    /** Mgła działa, gdy ma siłę, a kamera jest w powietrzu. */
    public static boolean dziala() {
        // The threshold matches barwa's cutoff. Below it the fog is treated as inactive even if
        // sila is not yet zero.
        return sila > 0.005f && wPowietrzu();
    }

    /** Kamera poza płynem, a gracz bez ślepoty i ciemności. */
    public static boolean wPowietrzu() {
        Minecraft mc = Minecraft.getInstance();
        // The player null check short-circuits before the camera and effect queries.
        return mc.player != null
                && mc.gameRenderer.mainCamera().getFluidInCamera() == FogType.NONE
                && !mc.player.hasEffect(MobEffects.BLINDNESS)
                && !mc.player.hasEffect(MobEffects.DARKNESS);
    }

    public static void rysuj(LevelRenderContext ctx) {
        Minecraft mc = Minecraft.getInstance();
        long teraz = System.nanoTime();
        float dt = ostatnio == 0 ? 0f : Math.min(0.1f, (teraz - ostatnio) / 1_000_000_000f);
        ostatnio = teraz;

        boolean wl = Modul.MGLA.wlaczony() && mc.level != null
                && mc.level.dimension() == Level.OVERWORLD && wPowietrzu();
        // In night mode the target is the larger of Niebo.noc and the dusk/dawn peak. Otherwise it
        // is a constant 1.
        float cel = wl ? ("NOC".equals(TalmelixClient.konfig.mgKiedy)
                ? Math.max(Niebo.noc(mc), zmierzch(mc)) : 1f) : 0f;
        // Time constant about 0.83 s. With a zero target, values under 0.002 snap to exactly 0.
        sila += (cel - sila) * (1f - (float) Math.exp(-dt * 1.2f)); // płynne dążenie do celu
        if (cel == 0f && sila < 0.002f) sila = 0f;
    }

    /** 0-1 w pobliżu zmierzchu i świtu, wygładzone smoothstepem. */
    private static float zmierzch(Minecraft mc) {
        long t = Math.floorMod(mc.level.getDefaultClockTime(), 24000);
        // A triangle peaking at tick 12600 and zero beyond ±1400 ticks. Dawn uses circular
        // distance to 23400: t=200 is 800 away, giving 0.43 and about 0.39 after smoothstep.
        float z = Math.max(0f, 1f - Math.abs(t - 12600) / 1400f);   // zmierzch
        long dSwit = Math.min(Math.abs(t - 23400), 24000 - Math.abs(t - 23400));
        float s = Math.max(0f, 1f - dSwit / 1400f);                 // świt
        float w = Math.max(z, s);
        return w * w * (3f - 2f * w);
    }

    /** Barwa mgły (RGB) dla bieżącej pory dnia, w wariancie jasnym lub ciemnym. */
    static int kolorMgly(Minecraft mc, boolean jasna) {
        float noc = Niebo.noc(mc);
        float zm = zmierzch(mc);
        int dzien = jasna ? 0xE4E8F2 : 0xC4CCE0;
        int nocK = Motywy.mglaNoc(jasna);
        int zmK = jasna ? 0xF4D2DE : 0xE8A8C0;
        // Blends day toward night by noc, then pulls the result up to 75% toward the dusk tint.
        int k = mieszaj(dzien, nocK, noc);
        return mieszaj(k, zmK, zm * 0.75f);
    }

    /** Przesuwa barwę {@code c} ku barwie mgły, proporcjonalnie do siły i ustawienia barwy. */
    public static void barwa(Vector4f c) {
        Minecraft mc = Minecraft.getInstance();
        float s = sila * Math.max(0f, Math.min(1f, TalmelixClient.konfig.mgBarwa));
        if (s <= 0.005f || mc.level == null) return;
        int k = kolorMgly(mc, false);
        // Linear pull of each channel toward the fog colour, leaving c.w unchanged. With s=0.5, a
        // channel of 0.2 and a fog channel of 0.8 ends at 0.5.
        c.x += ((k >> 16 & 0xFF) / 255f - c.x) * s;
        c.y += ((k >> 8 & 0xFF) / 255f - c.y) * s;
        c.z += ((k & 0xFF) / 255f - c.z) * s;
    }

    /** Początek mgły gry skrócony o najwyżej 70 % przy pełnej gęstości. */
    public static float poczatek(float zGry) { return zGry * (1f - 0.7f * gestosc()); }
    /** Koniec mgły gry skrócony o najwyżej 35 % przy pełnej gęstości. */
    public static float koniec(float zGry) { return zGry * (1f - 0.35f * gestosc()); }

    /** Gęstość 0-1: siła razy ustawienie gęstości. */
    private static float gestosc() {
        // At full strength and density, poczatek returns 0.3 and koniec 0.65 of the game's
        // distance.
        return sila * Math.max(0f, Math.min(1f, TalmelixClient.konfig.mgGestosc));
    }

    private static int mieszaj(int a, int b, float u) {
        u = Math.max(0f, Math.min(1f, u));
        int r = Math.round(((a >> 16 & 0xFF) * (1 - u) + (b >> 16 & 0xFF) * u));
        int g = Math.round(((a >> 8 & 0xFF) * (1 - u) + (b >> 8 & 0xFF) * u));
        int bl = Math.round(((a & 0xFF) * (1 - u) + (b & 0xFF) * u));
        return r << 16 | g << 8 | bl;
    }

    public static void testPelna() { sila = 1f; }
}
