/*
 * Draws the newest visible order as a bar at the top centre of the screen each frame. It takes the
 * order with the latest placement time from the pings visible on the current server and dimension,
 * or a sample in edit mode. It fades the bar out during its last half second and moves it down
 * below any boss bars. The width grows with the name and description, and HudUklad gives the final
 * position.
 */
package pl.talmelix.ping;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

import pl.talmelix.Jezyk;
import pl.talmelix.TalmelixClient;
import pl.talmelix.hud.HudUklad;
import pl.talmelix.mixin.BossOverlayAccessor;

/**
 * Pasek rozkazu na górze ekranu.
 *
 * Paski bossów zajmują to samo miejsce, dlatego rozkaz schodzi pod nie.
 */
public final class PasekRozkazu {

    private static final int SZER = 300;
    private static final int WYS = 48;

    private static final int TLO = 0xE6100C02;
    private static final int OPIS = 0xFFE9DCAE;

    private PasekRozkazu() { }

    public static void rysuj(GuiGraphicsExtractor g, DeltaTracker delta) {
        var mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return;
        if (mc.gui.hud.isHidden()) return;

        // Najnowszy widoczny rozkaz
        long teraz = System.currentTimeMillis();
        Ping rozkaz = null;
        for (var p : TalmelixClient.PINGI.widoczne(Pingi.serwer(mc), Pingi.wymiar(mc))) {
            // Because of >=, when two orders share a placement time the one met later in iteration
            // wins.
            if (p.typ.rozkaz && (rozkaz == null || p.postawiony >= rozkaz.postawiony)) rozkaz = p;
        }

        boolean edycja = HudUklad.edycja();
        if (rozkaz == null && edycja) {
            // The sample was placed 3 s ago and expires 57 s from now, so its description shows 3.
            rozkaz = new Ping(UUID.randomUUID(), PingType.PUSH, 0, 0, 0, "", "",
                    "Rycerz42", UUID.nameUUIDFromBytes(new byte[]{1}), null, teraz - 3000, 60_000);
        }
        if (rozkaz == null) return;

        // Gaśnie w ostatnich pół sekundy.
        float przezroczystosc = edycja ? 1f
                : Math.max(0, Math.min(1, (rozkaz.wygasa - teraz) / 500f));

        // Paski bossów spychają rozkaz w dół.
        int bossbary = ((BossOverlayAccessor) mc.gui.hud.getBossOverlay()).talmelix$events().size();
        // With no boss bars the top is 8. Otherwise 12 plus 19 per bar, in screen pixels, is
        // divided by Rysuj.SKALA and padded by 4; two bars give 50 / SKALA + 4.
        float gora = bossbary == 0 ? 8 : (12 + 19 * bossbary) / Rysuj.SKALA + 4;

        var font = mc.font;

        var nazwa = rozkaz.typ.nazwa().toUpperCase();
        // Seconds since placement, rounded down by integer division.
        var opis = Jezyk.t("hud.rozkaz", rozkaz.autor, (teraz - rozkaz.postawiony) / 1000);

        float wNazwy = Rysuj.szerokosc(font, Component.literal(nazwa).withStyle(ChatFormatting.BOLD), 1f);
        float wOpisu = Rysuj.szerokosc(font, Component.literal(opis), 0.75f);
        // Layout: 58 for the icon area, then the name, a 14 gap, the description and 18 of
        // padding. The bar is never narrower than SZER.
        int szer = Math.max(SZER, Math.round(58 + wNazwy + 14 + wOpisu + 18));

        Rysuj.start(g);

        float ekranW = g.guiWidth() / Rysuj.SKALA;
        float ekranH = g.guiHeight() / Rysuj.SKALA;
        // Height WYS + 3 includes the gold strip drawn under the bar.
        float[] p = HudUklad.miejsce(HudUklad.Element.ROZKAZ, szer, WYS + 3,
                Math.round(ekranW / 2f - szer / 2f), Math.round(gora), ekranW, ekranH);
        int x = Math.round(p[0]);
        int y = Math.round(p[1]);

        // Every colour goes through Rysuj.alfa with the same factor, so the whole bar fades
        // together; 250 ms before expiry the factor is 0.5.
        g.fill(x, y, x + szer, y + WYS, Rysuj.alfa(TLO, przezroczystosc));
        Rysuj.ramka(g, x, y, szer, WYS, 2, Rysuj.alfa(Rysuj.ZLOTO, przezroczystosc));
        // Listwa pod paskiem
        g.fill(x, y + WYS, x + szer, y + WYS + 3, Rysuj.alfa(Rysuj.ZLOTO, przezroczystosc));

        Rysuj.ikona(g, rozkaz.typ.ikona, x + 30, y + WYS / 2f, 2f, Rysuj.alfa(0xFFFFFFFF, przezroczystosc));

        float tekstY = y + WYS / 2f - Rysuj.wysokosc(font, 1f) / 2f + 1;
        Rysuj.gruby(g, font, nazwa, x + 58 + wNazwy / 2f, tekstY, 1f, Rysuj.alfa(rozkaz.typ.tekst, przezroczystosc));
        Rysuj.tekst(g, font, opis, x + 58 + wNazwy + 14 + wOpisu / 2f, tekstY + 3, 0.75f,
                Rysuj.alfa(OPIS, przezroczystosc));

        Rysuj.koniec(g);
    }
}
