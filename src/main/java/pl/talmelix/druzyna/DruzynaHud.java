/*
 * Draws the party HUD: rysuj collects the local player's own state (when hudJa is on) plus fresh
 * remote states from StanDruzyny for the current server, and falls back to a sample list in
 * layout-edit mode. It lays out up to hudMaxGraczy entries either as tall cards (karta) or compact
 * rows (wiersz). HudUklad gives the position in screen units, then everything is drawn in a pose
 * scaled by hudRozmiar, so the layout code works in unscaled units. Heads come from glowa and
 * health colours from kolorZycia.
 */
package pl.talmelix.druzyna;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.PlayerFaceExtractor;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import pl.talmelix.Konfig;
import pl.talmelix.TalmelixClient;
import pl.talmelix.druzyna.StanDruzyny.Stan;
import pl.talmelix.hud.HudUklad;
import pl.talmelix.moduly.Modul;
import pl.talmelix.ping.Pingi;
import pl.talmelix.ping.Rysuj;

public final class DruzynaHud {

    private DruzynaHud() {}

    private static final int MARGINES = 8;

    private static final int TLO = 0xAA0D1016;
    private static final int OBRYS = 0x1AFFFFFF;
    private static final int TEKST = 0xFFE8ECF1;
    private static final int DRUGI = 0xFF8B93A1;

    private static final Identifier SERCE =
            Identifier.withDefaultNamespace("hud/heart/full");
    private static final Identifier POL_SERCA =
            Identifier.withDefaultNamespace("hud/heart/half");
    private static final Identifier PUSTE_SERCE =
            Identifier.withDefaultNamespace("hud/heart/container");
    private static final Identifier ZLOTE_SERCE =
            Identifier.withDefaultNamespace("hud/heart/absorbing_full");
    private static final Identifier PANCERZ =
            Identifier.withDefaultNamespace("hud/armor_full");
    private static final Identifier JEDZENIE =
            Identifier.withDefaultNamespace("hud/food_full");

    public static void rysuj(GuiGraphicsExtractor g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        // Nothing is drawn while the module is off, before a player exists, or while the game HUD
        // is hidden.
        if (!Modul.HUD_DRUZYNY.wlaczony() || mc.player == null || mc.gui.hud.isHidden())
            return;

        Konfig k = TalmelixClient.konfig;
        List<Stan> lista = new ArrayList<>();
        if (k.hudJa) lista.add(StanDruzyny.moj(mc));
        // Remote entries carrying the player's own name are skipped so the own entry is not shown
        // twice when hudJa is on.
        for (Stan s : StanDruzyny.naMoimSerwerze(mc))
            if (!s.nick().equals(mc.player.getGameProfile().name())) lista.add(s);
        // The sample list only appears in HUD edit mode, so the panel can be placed even when no
        // party data exists.
        if (lista.isEmpty() && HudUklad.edycja()) lista = pokazowa(mc);
        if (lista.isEmpty()) return;

        // hudMaxGraczy is floored at 1, so a zero or negative setting still shows one entry.
        int ile = Math.min(lista.size(), Math.max(1, k.hudMaxGraczy));
        boolean karty = "KARTY".equals(k.hudStyl);
        // hudRozmiar is a percentage clamped to 50..200; for example 150 gives 1.5 and 30 becomes
        // 0.5.
        float skala = Math.max(50, Math.min(200, k.hudRozmiar)) / 100f;

        float szer = karty ? 236 : szerokoscKompakt(mc, lista.subList(0, ile), k);
        // Each entry takes 58 (card) or 34 (row) including its gap, minus the trailing gap, plus
        // 22 for the "+N" line; for example three cards with more waiting give 3*58-6+22 = 190.
        float wys = (karty ? 58 : 34) * ile - (karty ? 6 : 4) + (lista.size() > ile ? 22 : 0);

        float ekranW = g.guiWidth() / Rysuj.SKALA;
        float ekranH = g.guiHeight() / Rysuj.SKALA;
        // The default x hugs the right edge when hudStrona is PRAWO, otherwise the left margin;
        // both are in scaled units to match the scaled size passed to HudUklad.
        float domX = "PRAWO".equals(k.hudStrona) ? ekranW - (MARGINES + szer) * skala : MARGINES * skala;
        float[] p = HudUklad.miejsce(HudUklad.Element.DRUZYNA, szer * skala, wys * skala,
                domX, MARGINES * skala, ekranW, ekranH);
        // HudUklad returns a scaled position; dividing by skala converts it back into the unscaled
        // coordinates used inside the scaled pose below.
        float x = p[0] / skala;
        float y = p[1] / skala;

        Rysuj.start(g);
        g.pose().pushMatrix();
        g.pose().scale(skala);

        for (int i = 0; i < ile; i++) {
            Stan s = lista.get(i);
            if (karty) {
                karta(g, mc, s, x, y, szer, k);
                y += 58;
            } else {
                wiersz(g, mc, s, x, y, szer, k);
                y += 34;
            }
        }
        // Entries past the limit are summarised as a count under the last entry, for example five
        // states with a limit of three print "+2".
        if (lista.size() > ile)
            Rysuj.tekstL(g, mc.font, Component.literal("+" + (lista.size() - ile)), x + 6, y, 1, DRUGI);

        g.pose().popMatrix();
        Rysuj.koniec(g);
    }

    /**
     * Two fixed example entries on the current server, stamped with the current time; they are
     * never stored in StanDruzyny.
     */
    private static List<Stan> pokazowa(Minecraft mc) {
        String s = Pingi.serwer(mc);
        long t = System.currentTimeMillis();
        return List.of(
                new Stan("Gracz_01", true, UUID.nameUUIDFromBytes(new byte[]{1}), s, 17f, 20f, 0f, 15, 18, t),
                new Stan("Kolega", false, UUID.nameUUIDFromBytes(new byte[]{2}), s, 9f, 20f, 4f, 11, 12, t));
    }

    private static float szerokoscKompakt(Minecraft mc, List<Stan> lista, Konfig k) {
        float nick = 0;
        for (Stan s : lista) nick = Math.max(nick, Rysuj.szerokosc(mc.font, Component.literal(s.nick()), 1));
        // Widths mirror wiersz: 34 for the head and padding, 12 trailing, 94 for health (34 text +
        // 60 bar), 52 each for armor and food (30 text + 22 icon); a 60-wide nick with all columns
        // gives 34+60+12+94+52+52 = 304.
        float w = 34 + nick + 12;
        if (k.hudZycie) w += 94;
        if (k.hudPancerz) w += 52;
        if (k.hudJedzenie) w += 52;
        return w;
    }

    private static void wiersz(GuiGraphicsExtractor g, Minecraft mc, Stan s, float x, float y, float w, Konfig k) {
        Rysuj.sprite(g, "maly", x, y, w, 30, TLO);

        glowa(g, mc, s.nick(), x + 6, y + 6, 18);
        Rysuj.tekstL(g, mc.font, Component.literal(s.nick()), x + 32, y + 6, 1, s.oficer() ? 0xFFF2C94C : TEKST);

        // Columns are placed right to left from the row's right edge, food first, so a disabled
        // column leaves no gap.
        float cx = x + w;
        if (k.hudJedzenie) {
            cx -= 30;
            Rysuj.tekstL(g, mc.font, Component.literal(String.valueOf(s.jedzenie())), cx, y + 6, 1, DRUGI);
            cx -= 22;
            g.blitSprite(RenderPipelines.GUI_TEXTURED, JEDZENIE, Math.round(cx), Math.round(y + 6), 18, 18);
        }
        if (k.hudPancerz) {
            cx -= 30;
            Rysuj.tekstL(g, mc.font, Component.literal(String.valueOf(s.pancerz())), cx, y + 6, 1, DRUGI);
            cx -= 22;
            g.blitSprite(RenderPipelines.GUI_TEXTURED, PANCERZ, Math.round(cx), Math.round(y + 6), 18, 18);
        }
        if (k.hudZycie) {
            cx -= 34;
            // The number shown adds absorption to health, so 9 health and 4 absorption shows 13.
            String hp = String.valueOf(Math.round(s.hp() + s.abs()));
            Rysuj.tekstL(g, mc.font, Component.literal(hp).withStyle(ChatFormatting.BOLD),
                    cx, y + 6, 1, kolorZycia(s));
            cx -= 60;
            int bx = Math.round(cx), by = Math.round(y + 12);
            g.fill(bx, by, bx + 54, by + 6, 0xFF3C1414);
            // The fill is health over max, capped at 1 and zero when max is not positive; 10 of 20
            // fills 27 of 54 pixels.
            float proc = s.max() <= 0 ? 0 : Math.min(1f, s.hp() / s.max());
            g.fill(bx, by, bx + Math.round(54 * proc), by + 6, kolorZycia(s));
            // Absorption is a thin strip above the bar, scaled against max with a divisor of at
            // least 1.
            if (s.abs() > 0)
                g.fill(bx, by - 2, bx + Math.round(54 * Math.min(1f, s.abs() / Math.max(1, s.max()))), by, 0xFFF2C94C);
        }
    }

    /**
     * Draws a 52-tall card: head at left, nick beside it, armor and food text at top right, and
     * ten heart slots below.
     */
    private static void karta(GuiGraphicsExtractor g, Minecraft mc, Stan s, float x, float y, float w, Konfig k) {
        Rysuj.sprite(g, "panel", x, y, w, 52, TLO);
        Rysuj.sprite(g, "panel_obrys", x, y, w, 52, OBRYS);

        glowa(g, mc, s.nick(), x + 8, y + 10, 32);
        // Joins the enabled values, giving "15 · 18" with both on, a single number with one, and
        // an empty string with neither.
        String prawo = (k.hudPancerz ? ("" + s.pancerz()) : "")
                + (k.hudJedzenie ? ((k.hudPancerz ? " · " : "") + s.jedzenie()) : "");
        float pw = prawo.isEmpty() ? 0 : Rysuj.szerokosc(mc.font, Component.literal(prawo), 1);
        if (!prawo.isEmpty())
            Rysuj.tekstL(g, mc.font, Component.literal(prawo), x + w - 10 - pw, y + 6, 1, DRUGI);

        // The nick gets the room left between the head column and the right-hand text; a wider
        // nick is cut and ends with an ellipsis.
        int maxGui = Math.round((w - 48 - pw - 18) * 0.5f);
        String nick = mc.font.width(s.nick()) <= maxGui ? s.nick()
                : mc.font.plainSubstrByWidth(s.nick(), maxGui - mc.font.width("…")) + "…";
        Rysuj.tekstL(g, mc.font, Component.literal(nick), x + 48, y + 6, 1, s.oficer() ? 0xFFF2C94C : TEKST);

        if (!k.hudZycie) return;
        int polowki = Math.round(s.hp());
        int zlote = Math.round(s.abs());
        float hx = x + 48, hy = y + 30;
        for (int i = 0; i < 10; i++) {
            int sx = Math.round(hx + i * 16), sy = Math.round(hy);
            g.blitSprite(RenderPipelines.GUI_TEXTURED, PUSTE_SERCE, sx, sy, 18, 18);
            // z is the health left for slot i: 2 or more draws a full heart, 1 a half heart,
            // otherwise gold hearts fill later slots while absorption lasts, 2 points each; 9
            // health and 4 absorption give four full, one half and two gold hearts.
            int z = polowki - i * 2;
            if (z >= 2) g.blitSprite(RenderPipelines.GUI_TEXTURED, SERCE, sx, sy, 18, 18);
            else if (z == 1) g.blitSprite(RenderPipelines.GUI_TEXTURED, POL_SERCA, sx, sy, 18, 18);
            else if (zlote > 0 && i < 10) {
                g.blitSprite(RenderPipelines.GUI_TEXTURED, ZLOTE_SERCE, sx, sy, 18, 18);
                zlote -= 2;
            }
        }
    }

    /**
     * Picks the colour by health fraction: above half, above a quarter, or the rest; a
     * non-positive max counts as zero.
     */
    private static int kolorZycia(Stan s) {
        float p = s.max() <= 0 ? 0 : s.hp() / s.max();
        if (p > 0.5f) return 0xFFFF5A5A;
        if (p > 0.25f) return 0xFFFF9A3D;
        return 0xFFFFD24C;
    }

    /**
     * Draws a square head of side r at (x, y) using the skin of the tab-list entry matching the
     * nick.
     */
    private static void glowa(GuiGraphicsExtractor g, Minecraft mc, String nick, float x, float y, int r) {
        PlayerInfo info = mc.getConnection() == null ? null : mc.getConnection().getPlayerInfo(nick);
        if (info != null) {
            PlayerFaceExtractor.extractRenderState(
                    g, info.getSkin(), Math.round(x), Math.round(y), r);
            return;
        }
        // brak skina: kwadrat z pierwszą literą nicku
        g.fill(Math.round(x), Math.round(y), Math.round(x + r), Math.round(y + r), 0xFF2A3040);
        Component c = Component.literal(nick.substring(0, 1).toUpperCase()).withStyle(ChatFormatting.BOLD);
        Rysuj.tekst(g, mc.font, c, x + r / 2f, y + r / 2f - 8, 1, TEKST);
    }
}
