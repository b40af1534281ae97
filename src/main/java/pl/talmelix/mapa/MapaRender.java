/*
 * Draws map layers into the screen rectangle x, y, w, h, centred on world point cx, cz at zoom
 * pixels per block. Every layer maps world coordinates through ekranX and ekranY, so terrain,
 * drawings, points and markers line up when callers pass the same view arguments. Callers choose
 * the layer order. teren reads tiles and their textures through Kafelki; the other layers read
 * pings, Plan and Miejsca. Each transform is wrapped in a push/pop pair on the pose stack, so it
 * does not leak into later drawing.
 */
package pl.talmelix.mapa;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;

import pl.talmelix.Jezyk;
import pl.talmelix.TalmelixClient;
import pl.talmelix.ping.Ping;
import pl.talmelix.ping.Pingi;
import pl.talmelix.ping.Prowadzacy;
import pl.talmelix.ping.Rysuj;

/**
 * Rysowanie mapy na ekranie: kafelki terenu, rysunki, punkty i znaczniki. Środek i skalę
 * widoku podaje wywołujący.
 */
public final class MapaRender {
    public static final int TLO = 0xFF0E1218;
    private static final int TLO_KRATKA = 0xFF121720;
    private static final int TEKST = 0xFFE8ECF1;

    private MapaRender() {
    }

    /** Rzut współrzędnej bloku na współrzędne ekranu (środek aktywnego obszaru, skala w px/blok). */
    public static float ekranX(float x, float w, double cx, float zoom, double wx) {
        // Example: x=0, w=200, cx=100, zoom=2, wx=110 gives 0+100+20 = 120, which is 20 px right
        // of centre.
        return (float) (x + w / 2 + (wx - cx) * zoom);
    }

    public static float ekranY(float y, float h, double cz, float zoom, double wz) {
        return (float) (y + h / 2 + (wz - cz) * zoom);
    }

    /** Kafelki terenu w aktywnym obszarze. */
    public static void teren(GuiGraphicsExtractor g, float x, float y, float w, float h,
                             double cx, double cz, float zoom) {
        teren(g, x, y, w, h, cx, cz, zoom, 1);
    }

    public static void teren(GuiGraphicsExtractor g, float x, float y, float w, float h,
                             double cx, double cz, float zoom, float krycie) {
        // Opacity is applied to the tiles as the alpha of a white tint.
        int bialy = Rysuj.alfa(0xFFFFFFFF, krycie);
        g.fill(Math.round(x), Math.round(y), Math.round(x + w), Math.round(y + h), Rysuj.alfa(TLO, krycie));
        // The visible world range reaches half the area size, divided by zoom, on each side of the
        // centre.
        double minX = cx - w / 2 / zoom, maxX = cx + w / 2 / zoom;
        double minZ = cz - h / 2 / zoom, maxZ = cz + h / 2 / zoom;
        // Example: cx=0, w=200, zoom=0.5 gives blocks -200..200, so tx0=-1 and tx1=0.
        int tx0 = Math.floorDiv((int) Math.floor(minX), Kafel.BOK);
        int tx1 = Math.floorDiv((int) Math.floor(maxX), Kafel.BOK);
        int tz0 = Math.floorDiv((int) Math.floor(minZ), Kafel.BOK);
        int tz1 = Math.floorDiv((int) Math.floor(maxZ), Kafel.BOK);
        // Kratka na granicach kafli.
        for (int tx = tx0; tx <= tx1; tx++) {
            float lx = ekranX(x, w, cx, zoom, tx * (double) Kafel.BOK);
            // Lines that fall on or outside the area edges are skipped.
            if (lx > x && lx < x + w) {
                g.fill(Math.round(lx), Math.round(y), Math.round(lx) + 1, Math.round(y + h), Rysuj.alfa(TLO_KRATKA, krycie));
            }
        }
        for (int tz = tz0; tz <= tz1; tz++) {
            float ly = ekranY(y, h, cz, zoom, tz * (double) Kafel.BOK);
            if (ly > y && ly < y + h) {
                g.fill(Math.round(x), Math.round(ly), Math.round(x + w), Math.round(ly) + 1, Rysuj.alfa(TLO_KRATKA, krycie));
            }
        }
        for (int tx = tx0; tx <= tx1; tx++) {
            for (int tz = tz0; tz <= tz1; tz++) {
                // Tiles are loaded from disk when a file exists but never created here. Empty
                // tiles are skipped before tekstura() would build a texture for them.
                Kafel k = Kafelki.kafel(tx, tz, false);
                if (k == null || k.pusty()) continue;
                g.pose().pushMatrix();
                // Translating to the tile's corner and scaling by zoom makes one texel cover one
                // block, so the 256×256 blit spans 256 blocks.
                g.pose().translate(ekranX(x, w, cx, zoom, tx * (double) Kafel.BOK), ekranY(y, h, cz, zoom, tz * (double) Kafel.BOK));
                g.pose().scale(zoom);
                g.blit(RenderPipelines.GUI_TEXTURED, k.tekstura(), 0, 0, 0, 0, Kafel.BOK, Kafel.BOK, Kafel.BOK, Kafel.BOK, bialy);
                g.pose().popMatrix();
            }
        }
    }

    /** Widoczne piny, baner prowadzącego, miejsca innych graczy i strzałka gracza (z obrotem). */
    public static void znaczniki(GuiGraphicsExtractor g, Minecraft mc, float x, float y, float w, float h,
                                 double cx, double cz, float zoom, boolean nicki) {
        if (mc.player == null || mc.level == null) return;
        Font font = mc.font;
        String s = Pingi.serwer(mc);
        String wym = Pingi.wymiar(mc);
        // Only pings visible for this server and dimension are drawn.
        for (Ping p : TalmelixClient.PINGI.widoczne(s, wym)) {
            float px = ekranX(x, w, cx, zoom, p.x), py = ekranY(y, h, cz, zoom, p.z);
            if (!w(px, py, x, y, w, h)) continue;
            Rysuj.romb(g, px, py, 26, 0xE60B0F14, p.typ.ramka, 2);
            Rysuj.ikona(g, p.typ.ikona, px, py, 1, 0xFFFFFFFF);
        }
        Prowadzacy pr = Prowadzacy.teraz();
        if (pr != null && Pingi.tenSam(pr.serwer, s) && pr.wymiar.equals(wym)) {
            float px = ekranX(x, w, cx, zoom, pr.x), py = ekranY(y, h, cz, zoom, pr.z);
            // The banner is raised 14 px so it sits above the leader's position.
            if (w(px, py, x, y, w, h)) Rysuj.ikona(g, "leader_banner", px, py - 14, 2, 0xFFFFFFFF);
        }
        for (Miejsca.Miejsce m : Miejsca.tutaj(mc)) {
            float px = ekranX(x, w, cx, zoom, m.x()), py = ekranY(y, h, cz, zoom, m.z());
            if (!w(px, py, x, y, w, h)) continue;
            // Officers are drawn in gold, all other players in green.
            strzalka(g, px, py, m.yaw(), m.oficer() ? Rysuj.ZLOTO : 0xFF7FE0A0);
            if (nicki) Rysuj.tekst(g, font, Component.literal(m.nick()), px, py + 12, 1, m.oficer() ? Rysuj.ZLOTO : TEKST);
        }
        // The player's own arrow is drawn last, so it stays on top of the other markers.
        float jx = ekranX(x, w, cx, zoom, mc.player.getX()), jy = ekranY(y, h, cz, zoom, mc.player.getZ());
        if (w(jx, jy, x, y, w, h)) strzalka(g, jx, jy, mc.player.getYRot(), 0xFFFFFFFF);
    }

    /** Kompas: romb, trójkąty północy i południa, litery N/S/W/E (N pogrubione). */
    public static void kompas(GuiGraphicsExtractor g, Font font, float cx, float cy, float r) {
        Rysuj.romb(g, cx, cy, r * 2.2f, 0xD90D1016, 0x40FFFFFF, 1);
        // Example with r=20: strips run from i=0 to 14 in steps of 2, and at i=14 the half width
        // is round(4.9)=5. The north triangle widens from its tip at the top toward the centre;
        // the south one mirrors it from the bottom.
        for (int i = 0; i < Math.round(r * 0.75f); i += 2) {
            int pol = Math.max(1, Math.round((i) * 0.35f));
            g.fill(Math.round(cx - pol), Math.round(cy - r * 0.75f + i), Math.round(cx + pol), Math.round(cy - r * 0.75f + i + 2), Rysuj.ZLOTO);
            g.fill(Math.round(cx - pol), Math.round(cy + r * 0.75f - i - 2), Math.round(cx + pol), Math.round(cy + r * 0.75f - i), 0xFF8B93A1);
        }
        // The labels sit outside the rhombus at fixed pixel offsets; only N is bold and gold.
        Rysuj.tekst(g, font, Component.literal(Jezyk.t("mapa.strona.N")).withStyle(ChatFormatting.BOLD), cx, cy - r - 20, 1, Rysuj.ZLOTO);
        Rysuj.tekst(g, font, Component.literal(Jezyk.t("mapa.strona.S")), cx, cy + r + 2, 1, TEKST);
        Rysuj.tekst(g, font, Component.literal(Jezyk.t("mapa.strona.W")), cx - r - 14, cy - 9, 1, TEKST);
        Rysuj.tekst(g, font, Component.literal(Jezyk.t("mapa.strona.E")), cx + r + 14, cy - 9, 1, TEKST);
    }

    public static void rysunki(GuiGraphicsExtractor g, Minecraft mc, float x, float y, float w, float h,
                               double cx, double cz, float zoom) {
        if (mc.level == null) return;
        for (Plan.Rysunek r : Plan.rysunki(Pingi.wymiar(mc))) {
            // Text drawings use only their first point and are raised 9 px; every other type is
            // drawn as a polyline through p.
            if ("tekst".equals(r.typ())) {
                float px = ekranX(x, w, cx, zoom, r.p()[0]), py = ekranY(y, h, cz, zoom, r.p()[1]);
                Rysuj.tekst(g, mc.font, Component.literal(r.tekst()).withStyle(ChatFormatting.BOLD), px, py - 9, 1, r.kolor());
                continue;
            }
            linia(g, r.p(), x, y, w, h, cx, cz, zoom, r.kolor(), r.grubosc());
        }
    }

    public static void punkty(GuiGraphicsExtractor g, Minecraft mc, float x, float y, float w, float h,
                              double cx, double cz, float zoom, boolean nazwy) {
        if (mc.level == null) return;
        for (Plan.Punkt p : Plan.punkty(Pingi.wymiar(mc))) {
            // Adding 0.5 centres the marker on its block rather than on the block's corner.
            float px = ekranX(x, w, cx, zoom, p.x() + 0.5), py = ekranY(y, h, cz, zoom, p.z() + 0.5);
            if (!w(px, py, x, y, w, h)) continue;
            Rysuj.romb(g, px, py, 22, p.kolor(), 0xFFFFFFFF, 2);
            if (nazwy) Rysuj.tekst(g, mc.font, Component.literal(p.nazwa()), px, py - 28, 1, TEKST);
        }
    }

    public static void linia(GuiGraphicsExtractor g, int[] p, float x, float y, float w, float h,
                             double cx, double cz, float zoom, int kolor, int grubosc) {
        // Thickness is 3, 5 or 7 px for grubosc of 1 or less, 2, and 3 or more; e.g. grubosc 2
        // draws a 5 px colour line over an 8 px shadow.
        float t = grubosc >= 3 ? 7 : grubosc == 2 ? 5 : 3;
        // Pass 0 draws the dark translucent outline under every segment before pass 1 adds the
        // colour, so an outline never covers a neighbouring coloured segment.
        for (int pass = 0; pass < 2; pass++) {
            float tt = pass == 0 ? t + 3f : t;
            int k = pass == 0 ? 0x99000000 : kolor;
            // p holds flat x,z pairs. Fewer than two points draw nothing, and a trailing odd value
            // is ignored.
            for (int i = 0; i + 3 < p.length; i += 2) {
                float x1 = ekranX(x, w, cx, zoom, p[i] + 0.5), y1 = ekranY(y, h, cz, zoom, p[i + 1] + 0.5);
                float x2 = ekranX(x, w, cx, zoom, p[i + 2] + 0.5), y2 = ekranY(y, h, cz, zoom, p[i + 3] + 0.5);
                float dl = (float) Math.hypot(x2 - x1, y2 - y1);
                g.pose().pushMatrix();
                g.pose().translate(x1, y1);
                g.pose().rotate((float) Math.atan2(y2 - y1, x2 - x1));
                // Each segment is a rectangle rotated to the segment's angle and extended by half
                // the thickness past both ends, so joints overlap without gaps.
                g.fill(Math.round(-tt / 2), Math.round(-tt / 2), Math.round(dl + tt / 2), Math.round(tt / 2), k);
                g.pose().popMatrix();
            }
        }
    }

    private static boolean w(float px, float py, float x, float y, float w, float h) {
        // A 20 px margin keeps markers drawn while they are partly past the edge.
        return px >= x - 20 && px <= x + w + 20 && py >= y - 20 && py <= y + h + 20;
    }

    /** Strzałka gracza: trójkąt skierowany w stronę patrzenia (yaw Minecrafta). */
    static void strzalka(GuiGraphicsExtractor g, float x, float y, float yaw, int kolor) {
        g.pose().pushMatrix();
        g.pose().translate(x, y);
        // The rotation is yaw+180 degrees, so a yaw of 180 gives no turn and the tip points up the
        // screen, toward -Z.
        g.pose().rotate((float) Math.toRadians(yaw + 180)); // 0 = strzałka w górę = patrzy na -Z = north
        // The dark 9 px triangle under the 7 px coloured one shows as a border.
        trojkat(g, 9, 0xD9000000);
        trojkat(g, 7, kolor);
        g.pose().popMatrix();
    }

    private static void trojkat(GuiGraphicsExtractor g, int r, int kolor) {
        for (int i = -r; i < r; i += 2) {
            // Example with r=7: at i=-7 the half width is 1, the tip at the top; at i=5 it is
            // round(12/14*6.3)=5, so the shape widens downward.
            int pol = Math.max(1, Math.round(((i + r) / (2f * r)) * r * 0.9f));
            g.fill(-pol, i, pol, i + 2, kolor);
        }
    }
}
