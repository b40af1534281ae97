/*
 * Draws parts of a tabbed settings panel as a Minecraft screen, including a player preview that
 * can be turned, the ping settings tab and an update badge. Every control helper draws its
 * rectangle and, in the same call, adds a Klik holding that rectangle and an action to kliki, so
 * click hit-tests use exactly the geometry drawn. Actions change the shared TalmelixClient.konfig,
 * save it at once with zapisz and play a click sound. The preview keeps its angle and frame time
 * in fields between draws, and the update parts read Aktualizator's current state on every draw.
 */
package pl.talmelix.menu;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.network.chat.Component;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import pl.talmelix.Jezyk;
import pl.talmelix.Konfig;
import pl.talmelix.TalmelixClient;
import pl.talmelix.aktualizacje.Aktualizator;
import pl.talmelix.czat.CzatWidok;
import pl.talmelix.kosmetyki.Katalog;
import pl.talmelix.kosmetyki.Pierniczki;
import pl.talmelix.kosmetyki.PostacWarstwa;
import pl.talmelix.kosmetyki.Szafa;
import pl.talmelix.ping.Dzwieki;
import pl.talmelix.ping.PingType;
import pl.talmelix.ping.Pingi;
import pl.talmelix.ping.Rysuj;

/** Panel Temerii. */
public final class MenuTemerii extends Screen {

    /**
     * Tabs of the panel, each with an icon key; nazwa builds the translation key from the constant
     * name, so renaming a constant changes which text it shows.
     */
    private enum Zakladka {
        DRUZYNA("menu_druzyna"), MAPA("menu_mapa"), STATY("menu_staty"),
        MODULY("menu_moduly"), KOSMETYKI("menu_kosmetyki"), PINGI("menu_pingi"),
        KONTO("menu_konto"), OGLOSZENIA("menu_ogloszenia"), CHANGELOG("menu_changelog");

        final String ikona;
        Zakladka(String ikona) { this.ikona = ikona; }
        String nazwa() { return Jezyk.t("menu.zakladka." + name()); }
    }

    /**
     * Clickable areas added by the drawing helpers; each entry covers the rectangle that was drawn
     * with it.
     */
    private final List<Klik> kliki = new ArrayList<>();
    private KartaSocjalna karta;

    /**
     * Static, so the chosen slot is shared by all instances and kept when the screen is opened
     * again.
     */
    private static Szafa.Miejsce kategoria = Szafa.Miejsce.GLOWA;
    /**
     * Preview yaw in degrees; it eases toward a slot-dependent target unless obrotRecznie is set.
     */
    private float obrot = -25f;
    private float pochylenie = 10f;
    private boolean obrotRecznie;
    /**
     * Time of the previous preview frame, used to work out the easing step.
     */
    private long obrotCzas = System.currentTimeMillis();
    /**
     * Last preview card rectangle as x, y, w, h, written on each draw of postac.
     */
    private float[] podgladPostaci;
    /**
     * Set by pokazAktualizacje and by a click on the update badge.
     */
    private boolean panelAkt;

    /**
     * Draws the card header (nick, role, gingerbread balance) and then the 3D player model, eased
     * toward its target angle and scaled to fit between y+60 and y+h-40.
     */
    private void postac(GuiGraphicsExtractor g, float x, float y, float w, float h, float a) {
        karta(g, x, y, w, h, a);
        podgladPostaci = new float[] { x, y, w, h };
        Minecraft mc = minecraft;
        boolean oficer = Pingi.oficer();

        Rysuj.sprite(g, "maly", x + 8, y + 8, w - 16, 44, Rysuj.alfa(0x0AFFFFFF, a));
        tb(g, przytnij(mc.getUser().getName(), w - 64), x + 16, y + 14, 1f,
           CzatWidok.kolorNicku(oficer), a);
        t(g, Jezyk.t(oficer ? "konto.oficer" : "konto.czlonek"), x + 16, y + 34, 0xFF8B93A1, a);
        int saldo = Pierniczki.saldo();
        // A negative balance hides the counter completely.
        if (saldo >= 0) {
            String ss = String.valueOf(saldo);
            // The icon sits 28 from the right edge and the bold number is right-aligned 14 to its
            // left.
            float ix = x + w - 16 - 12;
            Rysuj.ikona(g, "pierniczek", ix, y + 30, 1.5f, Rysuj.alfa(0xFFFFFFFF, a));
            tb(g, ss, ix - 14 - szerB(ss), y + 33, 1f, 0xFFF2C94C, a);
        }

        float gora = y + 60, dol = y + h - 40;
        // Returns before obrotCzas is updated; the 0.1 s cap below keeps the first frame with a
        // player from jumping.
        if (mc.player == null) {
            akapit(g, Jezyk.t("kosm.w_grze"), x + 16, y + h / 2 - 10, w - 32, 0xFF8B93A1, a);
            return;
        }
        long teraz = System.currentTimeMillis();
        // Elapsed seconds, capped so a pause does not snap the model; a 2 s gap counts as 0.1.
        float dt = Math.min(0.1f, (teraz - obrotCzas) / 1000f);
        obrotCzas = teraz;
        if (!obrotRecznie) {
            // 205 is -25 plus 180, so the back slot turns the model round to show its back.
            float cel = kategoria == Szafa.Miejsce.PLECY ? 205f : -25f;
            // Shortest signed turn in [-180, 180); +540 offsets Java's negative remainder. From
            // -25 to 205: (230 % 360 + 540) % 360 - 180 = -130, giving -155, which is 205 modulo
            // 360.
            float roznica = ((cel - obrot) % 360 + 540) % 360 - 180;
            // Exponential easing that doesn't depend on frame rate; at dt 0.1 about half of the
            // remaining angle (1 - e^-0.7 ≈ 0.50) is covered.
            obrot += roznica * (1f - (float) Math.exp(-dt * 7f));
        }
        String obroc = Jezyk.t("kosm.obroc");
        t(g, obroc, x + w / 2 - szer(obroc) / 2, y + h - 28, 0xFF8B93A1, a * 0.7f);

        EntityRenderState stan = mc.getEntityRenderDispatcher()
            .getRenderer(mc.player).createRenderState(mc.player, 1f);
        // Full brightness, no world shadow and no outline, so the model looks the same anywhere.
        stan.lightCoords = 0xF000F0;
        stan.shadowPieces.clear();
        stan.outlineColor = 0;
        if (stan instanceof LivingEntityRenderState l) {
            // Body yaw follows obrot and the head angles are zeroed, so the head faces where the
            // body does.
            l.bodyRot = 180f + obrot;
            l.yRot = 0f;
            l.xRot = 0f;
            // The box is divided by the current scale before scale is set to 1; scaled players
            // then fit the frame like normal ones, and swapping the order would leave the box
            // unchanged.
            l.boundingBoxWidth /= l.scale;
            l.boundingBoxHeight /= l.scale;
            l.scale = 1f;
        }
        // Frame corners turned from GUI units to pixels with Rysuj.SKALA, as the entity draw call
        // takes them.
        int x0 = Math.round(x * Rysuj.SKALA), y0 = Math.round(gora * Rysuj.SKALA);
        int x1 = Math.round((x + w) * Rysuj.SKALA), y1 = Math.round(dol * Rysuj.SKALA);
        // środek hitboxa w skali 1
        float wys = 1.8f;
        // Vertical pivot: half the box height plus 1/16 block.
        float srodekY = stan.boundingBoxHeight / 2f + 0.0625f;
        if (stan instanceof AvatarRenderState av) {
            Katalog.Wpis cala = PostacWarstwa.postac(av);
            if (cala != null) {
                // A full-body cosmetic can make the model taller, but never less than 1.8 blocks,
                // and raises the pivot to its middle.
                wys = Math.max(1.8f, PostacWarstwa.wysokosc(cala));
                srodekY = Math.max(srodekY, wys / 2f);
            }
        }
        // dopasuj wysokość ramki
        float skala = Math.min((y1 - y0) * 0.80f / wys, (x1 - x0) * 0.85f);
        // Screen y of the feet in GUI units, the frame middle plus the pivot height; the shadow
        // ellipse is centred 7 above it.
        float stopy = ((y0 + y1) / 2f + srodekY * skala) / Rysuj.SKALA;
        float cien = Math.min(92f, skala * 0.8f / Rysuj.SKALA);
        Rysuj.sprite(g, "kolo", x + w / 2 - cien / 2, stopy - 7, cien, 14, Rysuj.alfa(0x55000000, a));
        // The same pitch is used as the camera orientation and after a 180° turn about Z, so
        // tilting the view tilts the model with it.
        Quaternionf kamera = new Quaternionf().rotateX((float) Math.toRadians(-pochylenie));
        g.entity(stan, skala, new Vector3f(0, srodekY, 0),
            new Quaternionf().rotateZ((float) Math.PI).mul(kamera), kamera, x0, y0, x1, y1);
    }

    /**
     * Ping settings card with a fixed 290 height; each row starts where separator returned, 58
     * below the one before.
     */
    private void pingi(GuiGraphicsExtractor g, float x, float y, float w, float a) {
        float ky = naglowek(g, Zakladka.PINGI.nazwa(), Jezyk.t("pingi.opis"), x, y, a);
        Konfig k = TalmelixClient.konfig;
        karta(g, x, ky, w, 290, a);
        float ry = ky;
        float srodek = 14f;

        // DŹWIĘKI
        wiersz(g, x, ry, Jezyk.t("pingi.dzwieki"), Jezyk.t("pingi.dzwieki_opis"), a);
        przelacznik(g, x + w - 66, ry + srodek + 2, k.dzwieki, a, () -> {
            k.dzwieki = !k.dzwieki; k.zapisz(); Dzwieki.klik();
        });
        ry = separator(g, x, ry, w, a);

        // GŁOŚNOŚĆ
        wiersz(g, x, ry, Jezyk.t("pingi.glosnosc"), Jezyk.t("pingi.glosnosc_opis"), a);
        // Placed 172 from the right edge; the counter itself is 154 wide (34 + 86 + 34).
        licznik(g, x + w - 172f, ry + srodek, Math.round(k.glosnosc * 100) + "%", a,
            () -> zmienGlosnosc(-0.1f), () -> zmienGlosnosc(0.1f));
        ry = separator(g, x, ry, w, a);

        // KLIK NA BLOK
        wiersz(g, x, ry, Jezyk.t("pingi.tap"), Jezyk.t("pingi.tap_opis"), a);
        // Pairs of stored code and shown label; the code is what ends up in k.pingTap.
        String[][] opcje = {
            { "WROG",  PingType.WROG.nazwa() },
            { "BAIT",  PingType.BAIT.nazwa() },
            { "POMOC", PingType.POMOC.nazwa() },
            { "BRAK",  Jezyk.t("pingi.nic") },
        };
        // Starting at -4 cancels the gap after the last chip; two 56-wide chips give -4 + 60 + 60
        // = 116, the same result as szerChipow.
        float razem = -4;
        for (String[] o : opcje) razem += Math.max(56, szerB(o[1]) + 16) + 4;
        float ox = x + w - 18 - razem;
        for (String[] o : opcje) {
            float ow = Math.max(56, szerB(o[1]) + 16);
            // Codes match without regard to case; BRAK also counts as chosen whenever k.tap() is
            // null.
            boolean wybrana = o[0].equalsIgnoreCase(k.pingTap)
                || o[0].equals("BRAK") && k.tap() == null;
            boolean hover = najechane(ox, ry + srodek, ow, 30);
            if (wybrana) Rysuj.sprite(g, "maly", ox, ry + srodek, ow, 30, Rysuj.alfa(0xFFF2C94C, a));
            else {
                Rysuj.sprite(g, "maly", ox, ry + srodek, ow, 30,
                    Rysuj.alfa(hover ? 0x38FFFFFF : 0x1FFFFFFF, a));
                Rysuj.sprite(g, "maly_obrys", ox, ry + srodek, ow, 30, Rysuj.alfa(0x33FFFFFF, a));
            }
            String n = o[1];
            if (wybrana) tb(g, n, ox + ow / 2 - Rysuj.szerokosc(font,
                Component.literal(n).withStyle(ChatFormatting.BOLD), 1f) / 2, ry + srodek + 6, 1f, 0xFF1A1405, a);
            else t(g, n, ox + ow / 2 - szer(n) / 2, ry + srodek + 6, 0xFFE8ECF1, a);
            kliki.add(new Klik(ox, ry + srodek, ow, 30, () -> {
                k.pingTap = o[0]; k.zapisz(); Dzwieki.klik();
            }));
            ox += ow + 4;
        }
        ry = separator(g, x, ry, w, a);

        // UKRYWANIE Z BLISKA
        wiersz(g, x, ry, Jezyk.t("pingi.bliska"),
            Jezyk.t(k.ukrywajZBliska ? "pingi.bliska_wl" : "pingi.bliska_wyl"), a);
        // The distance counter appears only while hiding is on, and it sits further left so the
        // toggle still fits.
        if (k.ukrywajZBliska) licznik(g, x + w - 252f, ry + srodek,
            k.odlegloscUkrycia + "m", a, () -> zmienOdleglosc(-1), () -> zmienOdleglosc(1));
        przelacznik(g, x + w - 66, ry + srodek + 2, k.ukrywajZBliska, a, () -> {
            k.ukrywajZBliska = !k.ukrywajZBliska; k.zapisz(); Dzwieki.klik();
        });
        ry = separator(g, x, ry, w, a);

        // KLAWISZE — tylko podgląd
        wiersz(g, x, ry, Jezyk.t("pingi.klawisze"), Jezyk.t("pingi.klawisze_opis"), a);
        // Key chips are right-aligned; the second is placed 14 left of the first one's label edge.
        float prawo = klawisz(g, x + w - 18, ry + srodek,
            KeyMappingHelper.getBoundKeyOf(TalmelixClient.klawiszMenu).getDisplayName().getString(),
            Jezyk.t("pingi.klawisz_menu"), a);
        klawisz(g, prawo - 14, ry + srodek,
            KeyMappingHelper.getBoundKeyOf(TalmelixClient.klawiszPing).getDisplayName().getString(),
            Jezyk.t("pingi.klawisz_ping"), a);
    }

    /** Zwraca współrzędną Y kolejnego wiersza. */
    private float separator(GuiGraphicsExtractor g, float x, float y, float w, float a) {
        // A one-pixel line on the bottom row of the 58-high row.
        g.fill(Math.round(x + 16), Math.round(y + 58 - 1), Math.round(x + w - 16), Math.round(y + 58),
               Rysuj.alfa(0x12FFFFFF, a));
        return y + 58;
    }

    /** Nagłówek wiersza ustawienia: nazwa + jednozdaniowy opis. */
    private void wiersz(GuiGraphicsExtractor g, float x, float y, String tytul, String opis, float a) {
        t(g, tytul, x + 18, y + 8, 0xFFE8ECF1, a);
        t(g, opis, x + 18, y + 30, 0xFF8B93A1, a);
    }

    /** Wiersz ustawienia: tekst obcięty tak, by kończył się przed kontrolką po prawej. */
    private void wiersz(GuiGraphicsExtractor g, float x, float y, String tytul, String opis, float prawo, float a) {
        // Space for text runs from the text start to 14 before the control's left edge.
        float max = prawo - (x + 18) - 14;
        t(g, przytnij(tytul, max), x + 18, y + 8, 0xFFE8ECF1, a);
        t(g, przytnij(opis, max), x + 18, y + 30, 0xFF8B93A1, a);
    }

    /** Suma szerokości chipów wyboru (zgodna z ich rysowaniem). */
    private float szerChipow(String[] nazwy) {
        // Same width rule as the chip loop in pingi, so layout done with it matches what is drawn.
        float s = -4;
        for (String n : nazwy) s += Math.max(56f, szerB(n) + 16) + 4;
        return s;
    }

    private void zmienOdleglosc(int o) {
        Konfig k = TalmelixClient.konfig;
        // Kept within 2 to 30 metres whatever the step.
        k.odlegloscUkrycia = Math.max(2, Math.min(30, k.odlegloscUkrycia + o));
        k.zapisz(); Dzwieki.klik();
    }

    /** [ − ] wartość [ + ] */
    private void licznik(GuiGraphicsExtractor g, float x, float y, String wartosc, float a,
                         Runnable minus, Runnable plus) {
        przycisk(g, x, y, 34, "−", a, minus);
        // The value is centred at x + 77, halfway between the minus button's right edge (34) and
        // the plus button's left edge (120).
        tb(g, wartosc, x + 34 + 43 - Rysuj.szerokosc(font,
            Component.literal(wartosc).withStyle(ChatFormatting.BOLD), 1f) / 2, y + 6, 1f,
           0xFFE8ECF1, a);
        przycisk(g, x + 34 + 86, y, 34, "+", a, plus);
    }

    private void zmienGlosnosc(float o) {
        Konfig k = TalmelixClient.konfig;
        // Rounding to tenths stops float drift, e.g. 0.7 + 0.1 = 0.79999 becomes 0.8, and the
        // result stays within 0 to 1; a ping then plays at the new volume.
        k.glosnosc = Math.max(0f, Math.min(1f, Math.round((k.glosnosc + o) * 10f) / 10f));
        k.zapisz();
        Dzwieki.ping(PingType.WROG);
    }

    /** Przełącznik włącz/wyłącz. */
    private void przelacznik(GuiGraphicsExtractor g, float x, float y, boolean wl, float a, Runnable akcja) {
        float w = 48, h = 26;
        boolean hover = najechane(x, y, w, h);
        Rysuj.sprite(g, "maly", x, y, w, h,
                     Rysuj.alfa(wl ? 0xFF5FD38D : hover ? 0xFF474D5B : 0xFF3A3F4B, a));
        // The knob is drawn on the right when on and on the left when off.
        Rysuj.sprite(g, "kolo", wl ? x + w - 23 : x + 3, y + 3, 20, 20,
                     Rysuj.alfa(wl ? 0xFF0F2A1A : 0xFFE8ECF1, a));
        kliki.add(new Klik(x, y, w, h, akcja));
    }

    private void przycisk(GuiGraphicsExtractor g, float x, float y, float w, String tekst,
                          float a, Runnable akcja) {
        float h = 30;
        boolean hover = najechane(x, y, w, h);
        Rysuj.sprite(g, "maly", x, y, w, h, Rysuj.alfa(hover ? 0x38FFFFFF : 0x1FFFFFFF, a));
        Rysuj.sprite(g, "maly_obrys", x, y, w, h, Rysuj.alfa(0x33FFFFFF, a));
        tb(g, tekst, x + w / 2 - Rysuj.szerokosc(font,
            Component.literal(tekst).withStyle(ChatFormatting.BOLD), 1f) / 2, y + 6, 1f, 0xFFE8ECF1, a);
        kliki.add(new Klik(x, y, w, h, akcja));
    }

    private void przyciskGlowny(GuiGraphicsExtractor g, float x, float y, float w, String tekst,
                                boolean aktywny, float a, Runnable akcja) {
        float h = 30;
        // An inactive button gets no hover colour and no Klik, so clicking it does nothing.
        boolean hover = aktywny && najechane(x, y, w, h);
        Rysuj.sprite(g, "maly", x, y, w, h,
                     Rysuj.alfa(!aktywny ? 0x1FFFFFFF : hover ? 0xFFFFD970 : 0xFFF2C94C, a));
        tb(g, tekst, x + w / 2 - Rysuj.szerokosc(font,
            Component.literal(tekst).withStyle(ChatFormatting.BOLD), 1f) / 2, y + 6, 1f,
           aktywny ? 0xFF1A1405 : 0xFF8B93A1, a);
        if (aktywny) kliki.add(new Klik(x, y, w, h, akcja));
    }

    /** Klawisz z podpisem, wyrównany do prawej; zwraca lewą krawędź podpisu. */
    private float klawisz(GuiGraphicsExtractor g, float prawo, float y, String nazwa, String podpis, float a) {
        // Chip width is the label width plus 11 padding on each side; the return value lets the
        // next key chain to its left.
        float w = szer(nazwa) + 22;
        Rysuj.sprite(g, "maly", prawo - w, y, w, 30, Rysuj.alfa(0x1FFFFFFF, a));
        Rysuj.sprite(g, "maly_obrys", prawo - w, y, w, 30, Rysuj.alfa(0x33FFFFFF, a));
        t(g, nazwa, prawo - w + 11, y + 6, 0xFFE8ECF1, a);
        float pw = szer(podpis);
        t(g, podpis, prawo - w - pw - 8, y + 6, 0xFF8B93A1, a);
        return prawo - w - pw - 8;
    }

    public void pokazAktualizacje() {
        panelAkt = true;
    }

    /** Plakietka o aktualizacji; klik otwiera panel aktualizacji. */
    private void plakietkaAktualizacji(GuiGraphicsExtractor g, float x, float sy, float a) {
        Aktualizator.Stan st = Aktualizator.stan();
        Aktualizator.Manifest m = Aktualizator.najnowszy();
        // Shown only with a manifest and in one of these four states; other states draw nothing.
        if (m != null && (st == Aktualizator.Stan.DOSTEPNA || st == Aktualizator.Stan.POBIERAM
                || st == Aktualizator.Stan.GOTOWA || st == Aktualizator.Stan.ZAINSTALOWANO)) {
            // The translation key comes from the lower-cased state name, with the manifest version
            // as its argument.
            String n = Jezyk.t("akt.plakietka." + st.name().toLowerCase(Locale.ROOT), m.wersja());
            float px = x + 14, pw = 162, ph = 32;
            boolean hover = najechane(px, sy, pw, ph);
            Rysuj.sprite(g, "maly", px, sy, pw, ph, Rysuj.alfa(hover ? 0x40F2C94C : 0x26F2C94C, a));
            Rysuj.sprite(g, "maly_obrys", px, sy, pw, ph, Rysuj.alfa(0x80F2C94C, a));
            Rysuj.sprite(g, "kolo", px + 12, sy + 12, 8, 8, Rysuj.alfa(0xFFF2C94C, a));
            t(g, przytnij(n, pw - 40), px + 28, sy + 7, 0xFFF2C94C, a);
            kliki.add(new Klik(px, sy, pw, ph, () -> {
                panelAkt = true; Dzwieki.klik();
            }));
        }
    }

    /** Tekst stanu aktualizacji i jego jednoliterowy kod. */
    private String[] stanAktualizacji() {
        Aktualizator.Manifest m = Aktualizator.najnowszy();
        // Empty when there is no manifest, so the version argument is blank.
        String w = m == null ? "" : m.wersja();
        // A disabled setting wins unless the updater is still working.
        if ("WYLACZONE".equals(TalmelixClient.konfig.aktualizacje) && !Aktualizator.pracuje()) {
            return new String[] { Jezyk.t("akt.stan.wylaczone"), "d" };
        }
        // Every state maps to a text and a one-letter code; the NAJNOWSZA text adds the last error
        // in brackets when there is one.
        return switch (Aktualizator.stan()) {
            case BRAK -> new String[] { Jezyk.t("akt.stan.brak"), "d" };
            case SPRAWDZAM -> new String[] { Jezyk.t("akt.stan.sprawdzam"), "d" };
            case NAJNOWSZA -> new String[] { Jezyk.t("akt.stan.najnowsza", Aktualizator.wersja())
                + (Aktualizator.blad().isEmpty() ? "" : " (" + Aktualizator.blad() + ")"), "z" };
            case DOSTEPNA -> new String[] { Jezyk.t("akt.stan.dostepna", w), "g" };
            case POBIERAM -> new String[] { Jezyk.t("akt.stan.pobieram", w), "g" };
            case GOTOWA -> new String[] {
                Jezyk.t(Aktualizator.mozeInstalowac() ? "akt.stan.gotowa" : "akt.stan.gotowa_dev", w), "g" };
            case ZAINSTALOWANO -> new String[] { Jezyk.t("akt.stan.zainstalowano", w), "z" };
            case BLAD -> new String[] { Jezyk.t("akt.stan.blad", Aktualizator.blad()), "c" };
        };
    }

    record Klik(float x, float y, float w, float h, Runnable akcja) {
        boolean trafia(double mx, double my) {
            // Edges count as hits on every side.
            return mx >= x && mx <= x + w && my >= y && my <= y + h;
        }
    }
}
