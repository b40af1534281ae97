/*
 * Draws a floating marker for the current leader: a banner icon with the nick and distance below
 * it, and a dashed line down to the leader's head. Nothing is drawn when the HUD is hidden, when
 * the leader is on another server or in another dimension, or when the local player is the leader
 * in first person. The point above the head is projected through PingHud.rzut into panel units,
 * meaning the GUI size divided by Rysuj.SKALA, because all drawing happens between Rysuj.start and
 * Rysuj.koniec. If the point falls off screen, an arrow is drawn at the edge instead.
 */
package pl.talmelix.ping;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.world.phys.Vec3;

/**
 * Wskaźnik nad prowadzącym: ikona sztandaru, nick i odległość, a pod nimi
 * przerywana linia w dół do głowy prowadzącego. Gdy punkt jest poza ekranem,
 * rysowana jest strzałka.
 */
public final class Sztandar {

    /** Skala ikony sztandaru (16 px × 3). */
    private static final float SKALA_IKONY = 3f;

    /** Kolor przerywanej linii (półprzezroczysty). */
    private static final int LINIA = -1712142004;

    private Sztandar() {}

    public static void rysuj(GuiGraphicsExtractor g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        Prowadzacy p = Prowadzacy.teraz();
        if (p == null || mc.player == null || mc.level == null) return;
        // F1 chowa HUD — więc i wskaźnik prowadzącego.
        if (mc.gui.hud.isHidden()) return;
        // Tylko na serwerze i w wymiarze prowadzącego.
        if (!Pingi.tenSam(p.serwer, Pingi.serwer(mc)) || !p.wymiar.equals(Pingi.wymiar(mc))) return;
        // Własny sztandar w pierwszej osobie wisiałby nad kamerą — pomijamy go.
        if (Prowadzacy.toJa(mc) && mc.options.getCameraType().isFirstPerson()) return;

        // The partial tick lets the leader's positions be interpolated between game ticks.
        float tick = delta.getGameTimeDeltaPartialTick(true);
        Camera kamera = mc.gameRenderer.mainCamera();
        // The screen size is converted to panel units so that the projected coordinates match the
        // scaled pose set by Rysuj.start.
        float w = g.guiWidth() / Rysuj.SKALA;
        float h = g.guiHeight() / Rysuj.SKALA;
        // This is the tangent of half the configured field of view, as needed by the projection.
        double tanFov = Math.tan(Math.toRadians(mc.options.fov().get()) / 2.0);

        Vec3 s = p.nadGlowa(mc, tick);
        PingHud.Rzut r = PingHud.rzut(kamera, s.x, s.y, s.z, w, h, tanFov);

        Rysuj.start(g);
        if (!r.naEkranie()) {
            PingHud.strzalka(g, r, w, h, Rysuj.ZLOTO);
            // The early return still has to close the panel, or the pose pushed by start would
            // never be popped.
            Rysuj.koniec(g);
            return;
        }

        // Sztandar lekko podryguje wokół punktu zaczepienia.
        float buj = (float) Math.sin(System.currentTimeMillis() / 2000.0 * Math.PI * 2) * 2f;
        float x = r.ekX(), y = r.ekY() + buj;

        float pol = 24f; // połowa ikony: 16 × skala 3 / 2
        Rysuj.ikona(g, "leader_banner", x, y, SKALA_IKONY, -1);
        // — Nick prowadzącego (złoto) pod ikoną, pod nim odległość. —
        float ty = y + pol + 4f;
        Rysuj.gruby(g, mc.font, p.nick, x, ty, 0.9f, Rysuj.ZLOTO);
        ty += Rysuj.wysokosc(mc.font, 0.9f);
        Rysuj.tekst(g, mc.font, r.odl() + "m", x, ty + 1, 0.7f, -1450834);
        float dolTekstu = ty + Rysuj.wysokosc(mc.font, 0.7f) + 4;

        // — Przerywana linia od tekstu w dół do głowy prowadzącego —
        Vec3 gl = p.glowa(mc, tick);
        PingHud.Rzut rg = PingHud.rzut(kamera, gl.x, gl.y, gl.z, w, h, tanFov);
        // The line is drawn only when the head lies in front of the camera and more than 6 units
        // below the text.
        if (rg.z() > 0.1 && rg.ekY() > dolTekstu + 6) {
            float yy = dolTekstu;
            int lx = Math.round(x) - 1;
            // Dashes are 4 units long on a 7-unit step, 2 units wide and centred on x. The last
            // dash is clipped at the head, and drawing stops 3 units above it.
            while (yy < rg.ekY() - 3) {
                g.fill(lx, Math.round(yy), lx + 2, Math.round(Math.min(yy + 4, rg.ekY())), LINIA);
                yy += 7;
            }
        }
        Rysuj.koniec(g);
    }
}
