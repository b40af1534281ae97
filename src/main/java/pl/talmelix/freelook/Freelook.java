/*
 * Detaches the camera from the player on a key, either while it is held or as a toggle depending
 * on config, and forces the third-person back view. The camera then keeps its own yaw, pitch and
 * distance. tick runs every game tick to read the key and call start or zakoncz. obroc and kolko
 * feed mouse movement and scrolling into the shared static state, and ustawienie turns that state
 * into the camera pose every frame. After zakoncz the camera eases back to the player over
 * POWROT_MS, and only once kamera() reports false does tick restore the camera type captured in
 * poprzedni.
 */
package pl.talmelix.freelook;

import net.minecraft.client.Minecraft;

import pl.talmelix.TalmelixClient;
import pl.talmelix.moduly.Modul;

/**
 * Freelook — rozglądanie się wokół postaci bez obracania jej.
 * <p>
 * Klawisz odłącza kamerę od postaci (trzymany albo przełączany, zależnie od
 * konfigu) i przestawia ją w widok z trzeciej osoby. Po wyłączeniu kamera
 * płynnie wraca za postać, a potem przywracany jest poprzedni tryb kamery.
 */
public final class Freelook {

    /** Czas płynnego powrotu po puszczeniu klawisza (ms). */
    private static final long POWROT_MS = 300L;

    /** Zakres odległości kamery od postaci (w blokach). */
    public static final float MIN = 2.0f;
    /**
     * Bounds both the configured distance read in start and every scroll change in kolko; MIN is
     * the lower bound.
     */
    public static final float MAX = 12.0f;

    /**
     * True only while the player steers the camera; during the easing back it is false and
     * powrotOd holds the time the return began.
     */
    private static boolean aktywny;
    /**
     * Key state from the previous tick, used to detect the press edge in toggle mode.
     */
    private static boolean wcisniety;

    /** Obrót kamery w trybie freelook. */
    private static float yaw, pitch;

    /** Bieżąca odległość kamery — płynnie zbiega do celu, żeby zoom nie skakał. */
    private static float odl = Float.NaN;
    /** Docelowa odległość kamery, zmieniana kółkiem myszy. */
    private static float celOdl;
    /** Czas poprzedniej klatki — żeby zbieg był jednakowy niezależnie od FPS. */
    private static long ostatnio;
    /** Kiedy zaczął się powrót kamery (-1 = brak powrotu). */
    private static long powrotOd = -1;
    /** Tryb kamery sprzed włączenia freelooka. */
    private static net.minecraft.client.CameraType poprzedni;

    private Freelook() {}

    /** Wołane co tick — czyta klawisz i włącza/wyłącza freelook. */
    public static void tick(Minecraft mc) {
        // Po zakończeniu powrotu przywróć tryb kamery sprzed freelooka.
        if (poprzedni != null && !kamera()) {
            // Runs only after the return has finished, so the camera type never switches mid-ease;
            // clearing poprzedni restores it once and lets the next start capture a fresh type.
            mc.options.setCameraType(poprzedni);
            poprzedni = null;
        }
        // With the module off or no player, an active session is ended, which starts the return.
        // The key memory is cleared, so a key still held when the module comes back on counts as a
        // fresh press.
        boolean wl = Modul.FREELOOK.wlaczony() && mc.player != null;
        if (!wl) {
            if (aktywny) zakoncz();
            wcisniety = false;
            return;
        }

        // Przy otwartym ekranie klawisz nie działa.
        boolean teraz = TalmelixClient.klawiszFreelook.isDown() && mc.gui.screen() == null;

        // In toggle mode only the rising edge (down now, up last tick) flips the state. Any other
        // config value acts as hold mode, where freelook is active exactly while the key is down.
        if ("PRZELACZ".equals(TalmelixClient.konfig.flTryb)) {
            if (teraz && !wcisniety) {
                if (aktywny) zakoncz(); else start(mc);
            }
        } else {
            if (teraz && !aktywny) start(mc);
            else if (!teraz && aktywny) zakoncz();
        }
        // Stored after both branches so the next tick compares against this tick's state.
        wcisniety = teraz;
    }

    private static void start(Minecraft mc) {
        aktywny = true;
        // Cancels a return still in progress when freelook restarts during the ease.
        powrotOd  = -1;
        // Starts from the player's current rotation, so the view does not jump on activation.
        yaw   = mc.player.getYRot();
        pitch = mc.player.getXRot();
        // The saved distance is clamped to [MIN, MAX]; for example, a saved 15 becomes 12.
        celOdl = Math.max(MIN, Math.min(MAX, TalmelixClient.konfig.flOdleglosc));
        // Captured only when empty: if freelook restarts during the return, this still holds the
        // mode from before the first start, not the forced third-person view.
        if (poprzedni == null) poprzedni = mc.options.getCameraType();
        mc.options.setCameraType(net.minecraft.client.CameraType.THIRD_PERSON_BACK);
        // Initial distance depends on the previous mode; ustawienie then eases it toward celOdl,
        // for example from 0.5 to 6 when coming out of first person.
        odl = poprzedni.isFirstPerson() ? 0.5f : 4.0f;
        // Resets the frame clock so the first dt is not measured from a long-past frame.
        ostatnio = System.currentTimeMillis();
    }

    /** Kończy freelook, zaczyna powrót kamery i zapisuje wybraną odległość. */
    private static void zakoncz() {
        aktywny   = false;
        // kamera() stays true for POWROT_MS from this moment.
        powrotOd  = System.currentTimeMillis();
        // The distance picked with the wheel is saved whenever freelook ends, and start reads it
        // back next time.
        TalmelixClient.konfig.flOdleglosc = celOdl;
        TalmelixClient.konfig.zapisz();
    }

    /** Czy kamera jest teraz odłączona od postaci (w tym w trakcie powrotu). */
    public static boolean kamera() {
        // && binds tighter than ||, so this is true while active or during the first 300 ms after
        // zakoncz; -1 means no return was started.
        return aktywny || powrotOd >= 0 && System.currentTimeMillis() - powrotOd < POWROT_MS;
    }

    public static boolean aktywny() {
        return aktywny;
    }

    /** Dokłada ruch myszy do obrotu kamery. */
    public static void obroc(double dy, double dx) {
        // Mouse deltas turn by 0.15 degrees per unit; yaw is left unwrapped, and only pitch is
        // clamped to ±90.
        yaw += (float) dy * 0.15f;
        pitch = Math.max(-90f, Math.min(90f, pitch + (float) dx * 0.15f));
    }

    /** Przybliża/oddala kamerę kółkiem myszy. */
    public static void kolko(double przewijanie) {
        // A positive scroll moves the camera closer by one block per unit, clamped to [MIN, MAX];
        // for example, 2.5 scrolled by +1 becomes 2.0.
        celOdl = Math.max(MIN, Math.min(MAX, celOdl - (float) przewijanie));
    }

    /**
     * Co klatkę liczy {@code [yaw, pitch, odleglosc]} kamery. Po wyłączeniu
     * freelooka płynnie przechodzi do obrotu postaci i odległości trybu,
     * z którego freelook wystartował.
     */
    public static float[] ustawienie(float yawPostaci, float pitchPostaci) {
        // A missing previous mode also counts as first person, so the return then heads for the
        // near distance.
        boolean pierwszaOsoba = poprzedni == null || poprzedni.isFirstPerson();
        long teraz = System.currentTimeMillis();
        // dt is clamped to [0, 0.1] s, so a long stall or a clock step backwards cannot make the
        // zoom overshoot or reverse.
        float dt = Math.max(0f, Math.min(0.1f, (teraz - ostatnio) / 1000f));
        ostatnio = teraz;

        // While active, odl closes the gap to celOdl by the factor 1 − e^(−12·dt). At 60 FPS, dt ≈
        // 0.0167 gives about 0.18 of the remaining gap per frame, and the same time span gives the
        // same progress at any frame rate.
        if (aktywny) {
            // Wykładniczy zbieg do docelowej odległości, niezależny od FPS.
            odl += (celOdl - odl) * (1f - (float) Math.exp(-dt * 12.0f));
            return new float[] { yaw, pitch, odl };
        }

        // Po puszczeniu klawisza wracamy nie liniowo, ale ease-out.
        float t = Math.min(1f, (teraz - powrotOd) / (float) POWROT_MS);
        float e = 1f - (1f - t) * (1f - t) * (1f - t);
        // Shortest signed turn in [−180, 180): with the player at 10 and the camera at 350, (−340
        // % 360) + 540 = 200, then 200 % 360 − 180 = 20, so the camera turns +20 instead of −340.
        float roznica = (((yawPostaci - yaw) % 360f + 540f) % 360f) - 180f;
        // Return distance: 0.05 when going back to first person, otherwise 4.
        float cel = pierwszaOsoba ? 0.05f : 4.0f;
        // yaw, pitch and odl are not updated during the return, so every frame interpolates from
        // their values at release; at e = 1 the result matches the player's rotation and the
        // target distance.
        return new float[] { yaw + roznica * e, pitch + (pitchPostaci - pitch) * e, odl + (cel - odl) * e };
    }

    /** Tylko do testów: włącza freelook z podanym obrotem i odległością (bez zapisu konfigu). */
    public static void testUstaw(Minecraft mc, float dYaw, float dPitch, float odleglosc) {
        // Goes through start, so the previous mode is captured and third person forced; the config
        // is never saved because zakoncz is not called.
        start(mc);
        yaw   += dYaw;
        pitch  = Math.max(-90f, Math.min(90f, pitch + dPitch));
        // Setting both odl and celOdl skips the zoom easing; the given value is not clamped to
        // [MIN, MAX].
        odl = odleglosc;
        celOdl = odleglosc;
    }

    /** Tylko do testów: wyłącza freelook natychmiast, bez płynnego powrotu. */
    public static void testWylacz() {
        // Clearing powrotOd makes kamera() false at once, so the tick below restores the camera
        // type immediately instead of after the ease.
        aktywny   = false;
        powrotOd = -1;
        tick(net.minecraft.client.Minecraft.getInstance()); // przywróć tryb kamery
    }

    /** Tylko do testów: docelowa odległość kamery. */
    public static float testOdleglosc() {
        return celOdl;
    }
}
