/*
 * Draws every visible ping over the game view each frame. rysuj takes the current server's and
 * dimension's pings from the client list, oldest first, and computes a fade factor from remaining
 * lifetime and from nearness. It projects each ping's world position with rzut, then draws either
 * a type-specific marker at that screen point or, when the point is behind the camera or inside
 * the edge border, an arrow at the screen edge via strzalka. All drawing happens between
 * Rysuj.start and Rysuj.koniec, in GUI units divided by Rysuj.SKALA.
 */
package pl.talmelix.ping;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3fc;

import pl.talmelix.Jezyk;
import pl.talmelix.Konfig;
import pl.talmelix.TalmelixClient;

/** HUD znaczników — budowany rysowaczem {@link Rysuj}, czcionka minecraftowa. */
public final class PingHud {

    /**
     * Border width in scaled GUI units. A projected point inside this border counts as off-screen,
     * and arrows on the left, right and top edges sit this far in.
     */
    private static final int MARGINES = 40;
    /** Margines dolny strzałki. */
    private static final int MARGINES_DOL = 110;

    private static final int ROMB_TLO = 0xC70B0F14;
    private static final int ROZKAZ_TLO = 0xCC100C02;
    private static final int BLYSK = 0xFFE3CCFF;
    private static final int ZLOTY_NICK = 0xFFE9DCAE;

    private PingHud() {}

    /**
     * Returns without drawing when there is no player or level, or when the HUD is hidden. Width
     * and height are divided by Rysuj.SKALA so projection, margins and drawing share one
     * coordinate space. tanFov is the tangent of half the configured field of view in degrees.
     */
    public static void rysuj(GuiGraphicsExtractor g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null
                || mc.level == null
                || mc.gui.hud.isHidden()) return;

        long teraz = System.currentTimeMillis();
        Camera kamera = mc.gameRenderer.mainCamera();
        boolean pierwszaOsoba = mc.options.getCameraType().isFirstPerson();
        float w = g.guiWidth() / Rysuj.SKALA;
        float h = g.guiHeight() / Rysuj.SKALA;
        double tanFov = Math.tan(Math.toRadians(mc.options.fov().get()) / 2.0);

        Rysuj.start(g);
        // The list is sorted by placement time, so newer pings are drawn after, and therefore
        // over, older ones.
        for (Ping p : TalmelixClient.PINGI.widoczne(Pingi.serwer(mc), Pingi.wymiar(mc))) {
            // Znacznika przypiętego do siebie nie pokazujemy w pierwszej osobie.
            if (pierwszaOsoba && mc.player.getUUID().equals(p.gracz)) continue;
            float a = przezroczystosc(p, teraz);
            if (a <= 0) continue;

            Rzut r = rzut(kamera, p.x, p.y, p.z, w, h, tanFov);
            // Lifetime fade and near fade multiply. If either is zero the ping is skipped
            // entirely, arrow included.
            a *= zBliska(p, r.odl());
            if (a <= 0) continue;

            if (r.naEkranie()) {
                znacznik(g, mc, p, r.ekX(), r.ekY(), a, r.odl(), teraz);
            } else {
                strzalka(g, r, w, h, Rysuj.alfa(p.typ.ramka, a));
            }
        }
        Rysuj.koniec(g);
    }

    /** Rzut jednego punktu świata na ekran (współrzędne GUI) + flaga „przed kamerą i w polu widzenia". */
    public record Rzut(double x, double y, double z, float ekX, float ekY, boolean naEkranie, int odl) {}

    /**
     * Moves the point into camera space: z is the depth along forward, x the offset to the right
     * (the negated left axis) and y the offset up. It then divides by depth for perspective.
     * Example with w=480, h=270 and tanFov≈0.7: a point 10 ahead and 2 to the right gives ekX =
     * 240 + 2/(10·0.7·1.778)·240 ≈ 278.6. The distance is the straight-line length, rounded to a
     * whole number.
     */
    public static Rzut rzut(Camera kamera, double px, double py, double pz, float w, float h, double tanFov) {
        Vec3 oko = kamera.position();
        Vector3fc przod = kamera.forwardVector();
        Vector3fc gora = kamera.upVector();
        Vector3fc lewo = kamera.leftVector();

        double rx = px - oko.x, ry = py - oko.y, rz = pz - oko.z;
        double z = rx * przod.x() + ry * przod.y() + rz * przod.z();
        double x = -(rx * lewo.x() + ry * lewo.y() + rz * lewo.z());
        double y = rx * gora.x() + ry * gora.y() + rz * gora.z();

        double ekX = w / 2 + (x / (z * tanFov * (w / h))) * (w / 2);
        double ekY = h / 2 - (y / (z * tanFov)) * (h / 2);
        // Requiring z > 0.1 rejects points behind or almost level with the eye, where dividing by
        // z would flip or blow up the coordinates.
        boolean naEkranie = z > 0.1
                && ekX >= MARGINES && ekX <= w - MARGINES
                && ekY >= MARGINES && ekY <= h - MARGINES;
        return new Rzut(x, y, z, (float) ekX, (float) ekY, naEkranie,
                (int) Math.round(Math.sqrt(rx * rx + ry * ry + rz * rz)));
    }

    /* ===================== znacznik na ekranie ===================== */

    private static void znacznik(GuiGraphicsExtractor g, Minecraft mc, Ping p,
                                 float x, float y, float a, int odl, long teraz) {
        Font font = mc.font;
        // Milliseconds since placement, which drives the BAIT pop-in and its rays.
        float zycie = teraz - p.postawiony;

        switch (p.typ) {
            case WROG -> {
                Rysuj.romb(g, x, y, 60, Rysuj.alfa(ROMB_TLO, a), Rysuj.alfa(p.typ.ramka, a), 2);
                Rysuj.ikona(g, p.typ.ikona, x, y, 1.75f, Rysuj.alfa(0xFFFFFFFF, a));

                float pod = y + 34;
                Rysuj.gruby(g, font, odl + "m", x, pod, 1.0f, Rysuj.alfa(0xFFFFFFFF, a));
                pod += Rysuj.wysokosc(font, 1.0f) + 2;

                // pasek pozostałego czasu — ubywa z życiem pinga
                float zostalo = Math.max(0, (float) (p.wygasa - teraz) / (p.wygasa - p.postawiony));
                int px = Math.round(x - 22);
                int py = Math.round(pod);
                g.fill(px, py, px + 44, py + 3, Rysuj.alfa(0x80000000, a));
                g.fill(px, py, px + Math.round(44 * zostalo), py + 3, Rysuj.alfa(p.typ.ramka, a));
                pod += 7;

                nick(g, mc, p, x, pod, a, 0xFFC9D1DB);
            }
            case BAIT -> {
                // The scale is 1.3 − 0.3·easeOut(t), where t reaches 1 after 150 ms. The push/pop
                // keeps this scale limited to the diamond and the icon, so the text below stays
                // unscaled.
                float pop = 1.3f - 0.3f * Rysuj.easeOut(zycie / 150f);   // wpada i się ściąga
                g.pose().pushMatrix();
                g.pose().translate(x, y);
                g.pose().scale(pop);
                Rysuj.romb(g, 0, 0, 68, Rysuj.alfa(ROMB_TLO, a), Rysuj.alfa(p.typ.ramka, a), 2);
                Rysuj.ikona(g, p.typ.ikona, 0, 0, 2.0f, Rysuj.alfa(0xFFFFFFFF, a));
                g.pose().popMatrix();

                // The rays fade linearly over 450 ms. For example, at 225 ms they are at half
                // strength.
                if (zycie < 450) promienie(g, x, y, 1 - zycie / 450f);

                float pod = y + 40;
                Rysuj.gruby(g, font, odl + "m", x, pod, 1.0f, Rysuj.alfa(0xFFFFFFFF, a));
                pod += Rysuj.wysokosc(font, 1.0f) + 3;
                nick(g, mc, p, x, pod, a, 0xFFC9D1DB);
            }
            case POMOC -> {
                // Dwa pierścienie rozchodzące się cyklicznie, przesunięte o pół sekundy.
                for (int i = 0; i < 2; i++) {
                    // Phase runs from 0 to 1 over each 1000 ms, with the second ring 500 ms ahead.
                    // The radius grows from 32 to 54 while alpha drops by (1−phase)·0.6. For
                    // example, at phase 0.25 the radius is 37.5 and the drawn texture is 75 px
                    // wide.
                    float faza = ((teraz + i * 500L) % 1000L) / 1000f;
                    float r = 32 + 22 * faza;
                    int rr = Math.round(r * 2);
                    g.blit(RenderPipelines.GUI_TEXTURED, Rysuj.tekstura("pierscien"),
                            Math.round(x - r), Math.round(y - r), 0, 0, rr, rr, rr, rr,
                            Rysuj.alfa(p.typ.ramka, a * (1 - faza) * 0.6f));
                }

                Rysuj.romb(g, x, y, 60, Rysuj.alfa(ROMB_TLO, a), Rysuj.alfa(p.typ.ramka, a), 2);
                Rysuj.ikona(g, p.typ.ikona, x, y, 1.75f, Rysuj.alfa(0xFFFFFFFF, a));

                float pod = y + 36;
                Rysuj.gruby(g, font, Jezyk.t("hud.pomocy"), x, pod, 1.0f, Rysuj.alfa(p.typ.tekst, a));
                pod += Rysuj.wysokosc(font, 1.0f) + 2;
                Rysuj.tekst(g, font, p.autor + " · " + odl + "m", x, pod, 0.75f, Rysuj.alfa(0xFFFFFFFF, a));
            }
            // Every remaining type gets a larger double diamond and a nick in ZLOTY_NICK.
            default -> {
                Rysuj.romb(g, x, y, 84, Rysuj.alfa(ROZKAZ_TLO, a), Rysuj.alfa(Rysuj.ZLOTO, a), 3);
                Rysuj.romb(g, x, y, 66, 0, Rysuj.alfa(0x8CF2C94C, a), 2);
                Rysuj.ikona(g, p.typ.ikona, x, y, 2.0f, Rysuj.alfa(0xFFFFFFFF, a));

                float pod = y + 46;
                Rysuj.gruby(g, font, odl + "m", x, pod, 1.0f, Rysuj.alfa(0xFFFFFFFF, a));
                pod += Rysuj.wysokosc(font, 1.0f) + 3;
                nick(g, mc, p, x, pod, a, ZLOTY_NICK);
            }
        }

        // Shown only after merges have raised the count above 1. The label moves further right for
        // types with the rozkaz flag.
        if (p.licznik > 1) {
            float prawo = (p.typ.rozkaz ? 46 : 36);
            Rysuj.gruby(g, font, "×" + p.licznik, x + prawo + 12, y - 9, 1.0f, Rysuj.alfa(p.typ.tekst, a));
        }
    }

    /** Nick autora pod znacznikiem; własny pomijamy. */
    private static void nick(GuiGraphicsExtractor g, Minecraft mc, Ping p,
                             float x, float y, float a, int kolor) {
        // The author check uses autorId, not the attached player gracz.
        if (p.autorId.equals(mc.player.getUUID())) return;
        Rysuj.tekst(g, mc.font, p.autor, x, y, 0.75f, Rysuj.alfa(kolor, a));
    }

    /* ===================== efekty ===================== */

    private static void promienie(GuiGraphicsExtractor g, float x, float y, float sila) {
        // Five bars spaced 72° apart, starting straight up at −90°. Each is rotated about the ping
        // point and spans 46 to 60 units from it.
        int kolor = Rysuj.alfa(BLYSK, sila);
        for (int i = 0; i < 5; i++) {
            g.pose().pushMatrix();
            g.pose().translate(x, y);
            g.pose().rotate((float) Math.toRadians(-90 + 72 * i));
            g.fill(46, -1, 60, 2, kolor);
            g.pose().popMatrix();
        }
    }

    /** Strzałka przy krawędzi ekranu, zwrócona w stronę pinga. */
    static void strzalka(GuiGraphicsExtractor g, Rzut r, float w, float h, int kolor) {
        // y w układzie GUI rośnie w dół, więc odwracamy
        double dx = r.x();
        // For a point behind the camera, dy is forced positive so the arrow lands in the lower
        // half. The |dx|·0.5 + 1 term keeps it nonzero and lets sideways points lean toward the
        // sides. Example: x=3, y=2 behind gives dy = 2 + 1.5 + 1 = 4.5.
        double dy = -r.y();
        if (r.z() < 0) dy = Math.abs(dy) + Math.abs(dx) * 0.5 + 1; // za plecami — daj do dolnej połowy
        // A point with no sideways or vertical offset is given the straight-down direction.
        if (Math.abs(dx) < 1e-4 && Math.abs(dy) < 1e-4) dy = 1;

        double kat = Math.atan2(dy, dx);
        double cx = w / 2, cy = h / 2;
        // Positive sine means downward on screen, which uses the larger bottom margin. skala is
        // the distance from the centre to the inset rectangle along the angle, taking the smaller
        // of the horizontal and vertical limits. The 1e-4 floor avoids dividing by zero. Example:
        // w=480, angle 0 gives skala = 200, so the arrow sits at x=440.
        double pion = Math.sin(kat) > 0 ? cy - MARGINES_DOL : cy - MARGINES;
        double skala = Math.min((cx - MARGINES) / Math.max(Math.abs(Math.cos(kat)), 1e-4),
                pion / Math.max(Math.abs(Math.sin(kat)), 1e-4));

        g.pose().pushMatrix();
        g.pose().translate((float) (cx + Math.cos(kat) * skala), (float) (cy + Math.sin(kat) * skala));
        // The texture is rotated to the angle and centred on the translated point by drawing it at
        // −12.
        g.pose().rotate((float) kat);
        g.blit(RenderPipelines.GUI_TEXTURED, TalmelixClient.id("textures/gui/strzalka.png"),
                -12, -12, 0, 0, 24, 24, 24, 24, kolor);
        g.pose().popMatrix();
    }

    /** Wygaszanie znacznika, gdy stoisz tuż przy nim. */
    private static float zBliska(Ping p, int odl) {
        // Fade ramp over 2 units past odlegloscUkrycia. For example, with 5: a distance of 5 gives
        // 0, 6 gives 0.5, and 7 or more gives 1. The distance is already rounded, so the steps are
        // coarse.
        Konfig k = TalmelixClient.konfig;
        if (!k.ukrywajZBliska) return 1f;
        return Math.max(0f, Math.min(1f, (odl - k.odlegloscUkrycia) / 2f));
    }

    /**
     * Opacity stays at 1 until the last 500 ms (600 ms for BAIT), then falls linearly. For
     * example, 250 ms left gives 0.5, and an expired ping gives 0.
     */
    private static float przezroczystosc(Ping p, long teraz) {
        long zostalo = p.wygasa - teraz;
        float okno = p.typ == PingType.BAIT ? 600f : 500f;
        return Math.max(0f, Math.min(1f, zostalo / okno));
    }
}
