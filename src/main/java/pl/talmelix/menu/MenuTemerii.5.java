/*
 * A client-side Minecraft settings screen with tabs. The part shown draws the option panels for
 * the kill-effect, killfeed, chat and health modules, and opens and closes a colour palette. Each
 * panel stacks 58-pixel rows with shared helpers that return the next row's y. Every control also
 * adds a Klik rectangle to kliki, carrying the action to run on a click. All actions write
 * straight into the shared TalmelixClient.konfig. Some actions go through zmienHud, and the
 * palette-closing paths save the config themselves.
 */
package pl.talmelix.menu;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import pl.talmelix.Jezyk;
import pl.talmelix.Konfig;
import pl.talmelix.TalmelixClient;
import pl.talmelix.moduly.Modul;
import pl.talmelix.ping.Dzwieki;
import pl.talmelix.ping.Rysuj;
import pl.talmelix.zabojstwa.Bestie;
import pl.talmelix.zabojstwa.PodgladEfektu;
import pl.talmelix.zabojstwa.Przemiany;
import pl.talmelix.zabojstwa.Zabojstwa;

public final class MenuTemerii extends Screen {

    /**
     * Tabs of the menu. The constructor argument is stored unchanged in ikona, and the display
     * name is looked up from the constant's name.
     */
    private enum Zakladka {
        DRUZYNA("menu_druzyna"),
        MAPA("menu_mapa"),
        STATY("menu_staty"),
        MODULY("menu_moduly"),
        KOSMETYKI("menu_kosmetyki"),
        PINGI("menu_pingi"),
        KONTO("menu_konto"),
        OGLOSZENIA("menu_ogloszenia"),
        CHANGELOG("menu_changelog");

        final String ikona;

        Zakladka(final String ikona) {
            this.ikona = ikona;
        }

        /**
         * Nazwa zakladki w biezacym jezyku.
         */
        String nazwa() {
            // The translation key comes from the enum constant name, so DRUZYNA looks up
            // "menu.zakladka.DRUZYNA" and renaming a constant changes its key.
            return Jezyk.t("menu.zakladka." + name());
        }
    }

    /**
     * A clickable rectangle in screen coordinates. trafia includes all four edges, so with x=10
     * and w=20 any mx from 10 to 30 hits.
     */
    record Klik(float x, float y, float w, float h, Runnable akcja) {
        boolean trafia(double mx, double my) {
            return mx >= x && mx <= x + w && my >= y && my <= y + h;
        }
    }

    /**
     * A new screen opens on the tab held in the static field ostatnia.
     */
    private Zakladka zakladka = MenuTemerii.ostatnia;
    /**
     * Drawing code appends one entry here for every clickable control it draws.
     */
    private final List<Klik> kliki = new ArrayList<>();
    /**
     * Panel scroll offset. pokazUstawieniaCelownika resets it to 0.
     */
    private float przewin;
    private KartaSocjalna karta;
    private Modul ustawienia;
    /**
     * The open palette; null means none is open, and both closing methods check this first.
     */
    private Paleta paleta;
    /** Pole RGB palety. */
    private EditBox poleKoloru;

    /**
     * Anuluje otwarta palete i zapisuje konfiguracje.
     */
    private void anulujPalete() {
        // Returns at once when no palette is open, so a second call does nothing and never touches
        // poleKoloru.
        if (paleta == null) return;
        // This is the only difference from zamknijPalete, which calls zapisz here; the config is
        // saved on both paths.
        paleta.anuluj();
        paleta = null;
        // Clearing focus here stops the RGB field from holding keyboard focus once the palette is
        // gone.
        poleKoloru.setFocused(false);
        TalmelixClient.konfig.zapisz();
        Dzwieki.klik();
    }

    /**
     * Zamyka palete zostawiajac wybrany kolor i zapisuje konfiguracje.
     */
    private void zamknijPalete() {
        if (paleta == null) return;
        paleta.zapisz();
        paleta = null;
        poleKoloru.setFocused(false);
        TalmelixClient.konfig.zapisz();
        Dzwieki.klik();
    }

    /** Otwiera palete glownego koloru celownika na podanym kolorze. */
    public void testPaleta(int rgb) {
        Konfig k = TalmelixClient.konfig;
        // The callback receives the chosen colour c. It turns off the inverted and rainbow modes
        // before storing c, so a pick leaves only the plain colour mode set. Opening the palette
        // this way neither saves the config nor focuses poleKoloru.
        paleta = new Paleta(Jezyk.t("cel.paleta_glowny"), rgb, c -> {
            k.celOdwrocony = false;
            k.celTecza = false;
            k.celKolor = c;
        });
    }

    /**
     * Przelacza menu na ustawienia modulu celownika.
     */
    public void pokazUstawieniaCelownika() {
        zakladka = Zakladka.MODULY;
        ustawienia = Modul.CELOWNIK;
        // Starts the settings at the top, whatever scroll the previous tab had.
        przewin = 0;
    }

    /** Wysokosc ekranu ustawien zabojstw z ostatniego rysowania. */
    private float zabWysokosc = 700F;
    /** Karta pod kursorem i chwila najechania - od niej liczy sie animacja podgladu. */
    private String zabNajechana = "";
    private long zabNajechanaOd;

    /** Kafel ustawien zabojstw. {@code plakietka} moze byc null. */
    private record KartaEfektu(
        String id, String nazwa, PodgladEfektu podglad, boolean bestia,
        String plakietka,
        BooleanSupplier wlaczony, Runnable klik) {}

    /**
     * Ustawienia zabojstw - siatka kart efektow, ustawienia wlaczonych efektow
     * i ustawienia ogolne.
     */
    private void ustawieniaZabojstw(GuiGraphicsExtractor g, float x, float y, float w, float a) {
        naglowekModulu(g, Modul.ZABOJSTWA, x, y, a);
        Konfig k = TalmelixClient.konfig;
        // Vertical offset of the controls inside a 58-pixel row.
        float srodek = 14F;

        // podstawowe efekty, potem bestie i przemiany
        List<KartaEfektu> karty = new ArrayList<>();
        karty.add(new KartaEfektu("SLUP", Jezyk.t("zab.slup"), PodgladEfektu.SLUP, false, null,
            () -> k.zabSlup, () -> k.zabSlup = !k.zabSlup));
        karty.add(new KartaEfektu("FALA", Jezyk.t("zab.fala"), PodgladEfektu.FALA, false, null,
            () -> k.zabFala, () -> k.zabFala = !k.zabFala));
        // The souls card shows as on only when no beast and no transformation is selected, because
        // the three are exclusive.
        karty.add(new KartaEfektu("DUSZA", Jezyk.t("zab.dusze"), PodgladEfektu.DUSZA, false, null,
            () -> k.zabDusze && Bestie.wariant() == null && Przemiany.wybrana() == null, () -> {
                // dusze, bestia i przemiana - tylko jedno naraz
                boolean wl = !k.zabDusze || Bestie.wariant() != null || Przemiany.wybrana() != null;
                k.zabDusze = wl;
                if (wl) {
                    k.zabPrimal = "BRAK";
                    k.zabPrzemiana = "BRAK";
                }
        }));
        karty.add(new KartaEfektu("NAPIS", Jezyk.t("zab.znacznik"), PodgladEfektu.NAPIS, false, null,
            () -> k.zabZnacznik, () -> k.zabZnacznik = !k.zabZnacznik));
        // One card per beast variant. Clicking the selected beast stores "BRAK"; choosing a new
        // one turns off souls and any transformation.
        for (Bestie.Wariant wr : Bestie.WARIANTY) {
            karty.add(new KartaEfektu(wr.id(), Jezyk.t(wr.tekst()), PodgladEfektu.bestia(wr.id()), true, wr.plakietka(),
                () -> wr.id().equals(k.zabPrimal), () -> {
                    boolean wl = !wr.id().equals(k.zabPrimal);
                    k.zabPrimal = wl ? wr.id() : "BRAK";
                    if (wl) {
                        k.zabDusze = false;
                        k.zabPrzemiana = "BRAK";
                    }
            }));
        }
        // One card per transformation. The badge is translated only when the enum gives one, and
        // selection is compared with Przemiany.wybrana().
        for (Przemiany.Rodzaj pr : Przemiany.Rodzaj.values()) {
            karty.add(new KartaEfektu(pr.name(), Jezyk.t(pr.tekst), PodgladEfektu.bestia(pr.name()), true,
                pr.plakietka == null ? null : Jezyk.t(pr.plakietka),
                () -> pr == Przemiany.wybrana(), () -> {
                    boolean wl = pr != Przemiany.wybrana();
                    k.zabPrzemiana = wl ? pr.name() : "BRAK";
                    if (wl) {
                        k.zabDusze = false;
                        k.zabPrimal = "BRAK";
                    }
            }));
        }

        String tytulSekcji = Jezyk.t("zab.sekcja_efekty");
        // sekcja returns the y below the heading. The hint is placed 28 pixels above that y,
        // beside the heading.
        float ry = sekcja(g, tytulSekcji, x, y + 60, a);
        // podpowiedz obok naglowka, tylko gdy sie miesci
        String podpowiedz = Jezyk.t("zab.karty_opis");
        // The hint is drawn only when its width, the bold upper-case title width and a 40-pixel
        // margin together fit within w.
        if (szer(podpowiedz) + szerB(tytulSekcji.toUpperCase(Locale.ROOT)) + 40F < w) {
            t(g, podpowiedz, x + w - 4F - szer(podpowiedz), ry - 44F + 16F, 0xFF8B93A1, a);
        }

        // Column count by panel width: w=1000 gives 5, w=600 gives 3, w=300 gives 2.
        int kol = w >= 900F ? 5 : w >= 380F ? 3 : 2;
        float gap = 10F;
        // Worked example for w=600 and kol=3: kw=(600-20)/3≈193.3, ph=round(181.3/1.6)=113,
        // kh=113+12+32=157. That is 6 pixels of padding each side and a 32-pixel name strip.
        float kw = (w - gap * (kol - 1)) / kol;
        float ph = Math.round((kw - 12) / 1.6F); // podglad w proporcji 16:10
        float kh = ph + 12 + 32;
        String najechana = "";
        long teraz = System.currentTimeMillis();
        for (int i = 0; i < karty.size(); i++) {
            KartaEfektu ke = karty.get(i);
            // Cards fill rows left to right: column is i % kol and row is i / kol.
            float kx = x + (i % kol) * (kw + gap);
            float kyy = ry + (i / kol) * (kh + gap);
            boolean wyb = ke.wlaczony().getAsBoolean();
            boolean hover = najechane(kx, kyy, kw, kh);
            if (hover) najechana = ke.id();

            Rysuj.sprite(g, "panel", kx, kyy, kw, kh, Rysuj.alfa(0xFF171B24, a));
            float px = kx + 6, py = kyy + 6, pw = kw - 12;
            if (ke.podglad() != null) {
                // czas animacji od chwili najechania, bez najechania -1
                long ms = hover && ke.id().equals(zabNajechana) ? teraz - zabNajechanaOd : -1;
                // podglad przycinany do swojego pola
                g.enableScissor(Math.round(px), Math.round(py),
                    Math.round(px + pw), Math.round(py + ph));
                ke.podglad().rysuj(g, px, py, pw, ph, ms,
                    wyb || hover ? a : a * 0.55F);
                g.disableScissor();
            } else {
                Rysuj.sprite(g, "maly", px, py, pw, ph, Rysuj.alfa(0xFF10131A, a));
            }

            if (ke.plakietka() != null) {
                String plak = ke.plakietka();
                // The badge is the bold text width plus 14. The text starts 7 pixels inside the
                // badge, at px+13 against px+6.
                float bw = szerB(plak) + 14;
                Rysuj.sprite(g, "maly", px + 6, py + 6, bw, 24,
                    Rysuj.alfa(0xE6F2C94C, a));
                tb(g, plak, px + 13, py + 9, 1,
                    0xFF1A1405, a);
            }

            // nazwa efektu i znacznik wlaczenia
            t(g, przytnij(ke.nazwa(), kw - (wyb ? 44 : 24)),
                kx + 12, kyy + kh - 28, wyb ? 0xFFF2C94C : 0xFFE8ECF1, a);
            if (wyb) {
                Rysuj.sprite(g, "maly", kx + kw - 24, kyy + kh - 23, 10, 10,
                    Rysuj.alfa(0xFFF2C94C, a));
            }
            // The outline is drawn last so it sits over the preview and badge: gold when on,
            // brighter white when hovered.
            Rysuj.sprite(g, "panel_obrys", kx, kyy, kw, kh,
                Rysuj.alfa(wyb ? 0xE6F2C94C : hover ? 0x55FFFFFF : 0x1AFFFFFF, a));

            // Each lambda captures this iteration's card, and the toggle runs through zmienHud.
            kliki.add(new Klik(kx, kyy, kw, kh,
                () -> zmienHud(ke.klik())));
        }
        // The hover clock resets only when the hovered card changes. Staying on one card keeps the
        // animation running, and leaving sets "".
        if (!najechana.equals(zabNajechana)) {
            zabNajechana = najechana;
            zabNajechanaOd = teraz;
        }
        // Ceiling division gives the row count: 9 cards in 5 columns make 2 rows. The trailing gap
        // after the last row is removed.
        ry += ((karty.size() + kol - 1) / kol) * (kh + gap) - gap;

        // ustawienia wlaczonych efektow
        List<String> zKolorem = new ArrayList<>();
        // Only the four basic effects can be listed here, since beast and transformation cards set
        // bestia.
        for (KartaEfektu ke : karty)
            if (!ke.bestia() && ke.wlaczony().getAsBoolean()) zKolorem.add(ke.nazwa());
        Bestie.Wariant bestia = Bestie.wariant();
        // Zero to two rows: colour if any basic effect is on, and shock if a beast is chosen. The
        // card is 58 pixels per row.
        int wierszy = (zKolorem.isEmpty() ? 0 : 1) + (bestia != null ? 1 : 0);
        if (wierszy > 0) {
            ry = sekcja(g, Jezyk.t("zab.sekcja_ustawienia"), x, ry, a);
            karta(g, x, ry, w, 58 * wierszy, a);
            if (!zKolorem.isEmpty()) {
                // Stored ids and translated labels are parallel arrays; chip index i maps to both.
                String[] kolory = {"LAWENDA", "ZLOTO", "KREW", "LAZUR"};
                String[] nazwyKolorow = {Jezyk.t("zab.lawenda"), Jezyk.t("zab.zloto"), Jezyk.t("zab.krew"), Jezyk.t("zab.lazur")};
                wiersz(g, x, ry, Jezyk.t("zab.kolor"),
                    String.join(", ", zKolorem), x + w - 18 - szerChipow(nazwyKolorow), a);
                chipy(g, x + w - 18, ry + srodek, a, nazwyKolorow,
                    i -> kolory[i].equals(k.zabKolor), i -> k.zabKolor = kolory[i]);
                ry = separator(g, x, ry, w, a);
            }
            // The shock toggle row appears only while a beast variant is chosen.
            if (bestia != null) {
                // wstrzas tylko dla bestii
                wiersz(g, x, ry, Jezyk.t("zab.wstrzas"),
                    Jezyk.t(bestia.tekst()) + " · " + Jezyk.t("zab.wstrzas_opis"), x + w - 66, a);
                przelacznik(g, x + w - 66, ry + srodek + 2, k.zabPrimalWstrzas, a,
                    () -> zmienHud(() -> k.zabPrimalWstrzas = !k.zabPrimalWstrzas));
                ry = separator(g, x, ry, w, a);
            }
        }

        ry = sekcja(g, Jezyk.t("zab.sekcja_ogolne"), x, ry, a);
        // 232 equals four 58-pixel rows: on-screen, sound, volume and own death.
        karta(g, x, ry, w, 232, a);
        String[] naEkranie = {Jezyk.t("zab.hitmarker"), Jezyk.t("zab.okienko")};
        wiersz(g, x, ry, Jezyk.t("zab.na_ekranie"), Jezyk.t("zab.na_ekranie_opis"), x + w - 18 - szerChipow(naEkranie), a);
        // Both chips are independent toggles, so either, both or neither can be on.
        chipy(g, x + w - 18, ry + srodek, a, naEkranie, i -> i == 0 ? k.zabHitmarker : k.zabSeria,
            i -> { if (i == 0) k.zabHitmarker = !k.zabHitmarker; else k.zabSeria = !k.zabSeria; });
        ry = separator(g, x, ry, w, a);

        // dzwiek zabojstwa
        String[] dzwieki = {"DZWONEK", "DING", "KRYSZTAL", "BRAK"};
        String[] nazwyDzwiekow = {Jezyk.t("zab.dzwonek"), Jezyk.t("zab.ding"), Jezyk.t("zab.krysztal"), Jezyk.t("zab.brak")};
        wiersz(g, x, ry, Jezyk.t("zab.dzwiek"), Jezyk.t("zab.dzwiek_opis"),
            x + w - 18 - szerChipow(nazwyDzwiekow), a);
        chipy(g, x + w - 18, ry + srodek, a, nazwyDzwiekow,
            i -> dzwieki[i].equals(k.zabDzwiek), i -> {
                // Choosing a sound plays it right away at the current volume.
                k.zabDzwiek = dzwieki[i];
                // odsluch nowej wartosci
                Zabojstwa.dzwiek(k.zabDzwiek, 1, k.zabGlosnosc);
            });
        ry = separator(g, x, ry, w, a);
        wiersz(g, x, ry, Jezyk.t("zab.glosnosc"), Jezyk.t("zab.glosnosc_opis"), a);
        // The counter shows volume as a percentage, for example 0.7 as "70%".
        licznik(g, x + w - 172, ry + srodek, Math.round(k.zabGlosnosc * 100) + "%", a,
            () -> zmienGlosnoscZab(-0.1F), () -> zmienGlosnoscZab(0.1F));
        ry = separator(g, x, ry, w, a);
        wiersz(g, x, ry, Jezyk.t("zab.moja_smierc"), Jezyk.t("zab.moja_smierc_opis"), a);
        przelacznik(g, x + w - 66, ry + srodek + 2, k.zabMojaSmierc, a,
            () -> zmienHud(() -> k.zabMojaSmierc = !k.zabMojaSmierc));
        // The last row has no separator, so the row height is added here.
        ry += 58;

        // Total height from y, with a 16-pixel margin.
        zabWysokosc = ry - y + 16F;
    }

    /** Zmienia glosnosc o krok, zaokraglajac do 0.1, zapisuje i odtwarza dzwiek. */
    private void zmienGlosnoscZab(float o) {
        Konfig k = TalmelixClient.konfig;
        // Rounding to tenths keeps float error from building up. 0.7+0.1 gives 0.8000001, which
        // rounds to 0.8. At 1.0 a step up gives 1.1, which the min clamps back to 1.0.
        k.zabGlosnosc = Math.max(0f, Math.min(1f, Math.round((k.zabGlosnosc + o) * 10f) / 10f));
        // Volume is saved on every step and the chosen sound is replayed as a preview.
        k.zapisz();
        Zabojstwa.dzwiek(k.zabDzwiek, 1, k.zabGlosnosc);
    }

    /**
     * Ustawia przewiniecie panelu.
     */
    public void testPrzewin(float ile) {
        // The value is stored as given, with no clamping.
        przewin = ile;
    }

    /**
     * Przelacza menu na ustawienia modulu zabojstw.
     */
    public void pokazUstawieniaZabojstw() {
        zakladka = Zakladka.MODULY;
        // Unlike pokazUstawieniaCelownika, this keeps the current przewin.
        ustawienia = Modul.ZABOJSTWA;
    }

    private void ustawieniaKillfeedu(GuiGraphicsExtractor g, float x, float y, float w, float a) {
        naglowekModulu(g, Modul.KILLFEED, x, y, a);
        Konfig k = TalmelixClient.konfig;
        float ky = y + 76;
        float srodek = 14F;

        // 174 equals three 58-pixel rows.
        karta(g, x, ky, w, 174, a);
        float ry = ky;
        String[] kogo = {Jezyk.t("kf.swoi"), Jezyk.t("kf.wszyscy")};
        wiersz(g, x, ry, Jezyk.t("kf.kogo"), Jezyk.t("kf.kogo_opis"), x + w - 18 - szerChipow(kogo), a);
        chipy(g, x + w - 18, ry + srodek, a, kogo,
            i -> i == (k.kfTylkoSwoi ? 0 : 1), i -> k.kfTylkoSwoi = i == 0);
        ry = separator(g, x, ry, w, a);
        ry = wierszLicznika(g, x, ry, w, a, "kf.linie", String.valueOf(k.kfLinie),
            () -> k.kfLinie = Math.max(3, k.kfLinie - 1), () -> k.kfLinie = Math.min(8, k.kfLinie + 1));
        wiersz(g, x, ry, Jezyk.t("kf.czas"), Jezyk.t("kf.czas_opis"), x + w - 172, a);
        licznik(g, x + w - 172, ry + srodek, k.kfCzas + " s", a,
            () -> zmienHud(() -> k.kfCzas = Math.max(3, k.kfCzas - 1)),
            () -> zmienHud(() -> k.kfCzas = Math.min(15, k.kfCzas + 1)));
    }

    private void ustawieniaCzatu(GuiGraphicsExtractor g, float x, float y, float w, float a) {
        naglowekModulu(g, Modul.CZAT, x, y, a);
        Konfig k = TalmelixClient.konfig;
        float ky = y + 76;
        float srodek = 14F;

        // 290 equals five rows: overlay, time, notifications, sound and key.
        karta(g, x, ky, w, 290, a);
        float ry = wierszPrzelacznika(g, x, ky, w, a, "czat.nakladka", k.czatNakladka,
            () -> k.czatNakladka = !k.czatNakladka);
        ry = wierszLicznika(g, x, ry, w, a, "czat.czas", k.czatCzas + " s",
            () -> k.czatCzas = Math.max(5, k.czatCzas - 5), () -> k.czatCzas = Math.min(60, k.czatCzas + 5));
        String[] pow = {"WSZYSTKIE", "PRYWATNE", "BRAK"};
        String[] nazwy = {Jezyk.t("czat.pow_wszystkie"), Jezyk.t("czat.pow_prywatne"), Jezyk.t("czat.pow_brak")};
        wiersz(g, x, ry, Jezyk.t("czat.powiadomienia"), Jezyk.t("czat.powiadomienia_opis"), x + w - 18 - szerChipow(nazwy), a);
        chipy(g, x + w - 18, ry + srodek, a, nazwy,
            i -> pow[i].equals(k.czatPowiadomienia), i -> k.czatPowiadomienia = pow[i]);
        ry = separator(g, x, ry, w, a);
        ry = wierszPrzelacznika(g, x, ry, w, a, "czat.dzwiek", k.czatDzwiek,
            () -> k.czatDzwiek = !k.czatDzwiek);
        // klawisz czatu po prawej, opis konczy sie przed nim
        String klawisz = TalmelixClient.klawiszCzat.getTranslatedKeyMessage().getString();
        // The key label is drawn first because its returned left edge sets where the description
        // must end, 8 pixels before it.
        float lewo = klawisz(g, x + w - 18, ry + srodek, klawisz, "", a);
        wiersz(g, x, ry, Jezyk.t("czat.klawisz"), Jezyk.t("czat.klawisz_opis"), lewo - 8, a);

        // GIF-y w czacie
        float gy = ky + 290 + 14F;
        karta(g, x, gy, w, 58 * (k.czatGify ? 3 : 1), a);
        ry = wierszPrzelacznika(g, x, gy, w, a, "gif.ustaw", k.czatGify,
            () -> k.czatGify = !k.czatGify);
        if (k.czatGify) {
            ry = wierszPrzelacznika(g, x, ry, w, a, "gif.auto", k.czatGifyAuto,
                () -> k.czatGifyAuto = !k.czatGifyAuto);
            String[] od = {"WSZYSCY", "ROZMOWY"};
            String[] odN = {Jezyk.t("gif.od_wszyscy"), Jezyk.t("gif.od_rozmowy")};
            wiersz(g, x, ry, Jezyk.t("gif.od"), Jezyk.t("gif.od_opis"), x + w - 18 - szerChipow(odN), a);
            chipy(g, x + w - 18, ry + srodek, a, odN,
                i -> od[i].equals(k.czatGifyOd), i -> k.czatGifyOd = od[i]);
        }
    }

    private void ustawieniaZdrowia(GuiGraphicsExtractor g, float x, float y, float w, float a) {
        naglowekModulu(g, Modul.ZDROWIE, x, y, a);
        Konfig k = TalmelixClient.konfig;
        float ky = y + 76;
        float srodek = 14F;

        // 522 equals nine 58-pixel rows.
        karta(g, x, ky, w, 522, a);
        float ry = wierszPrzelacznika(g, x, ky, w, a, "zd.nad", k.zdNadGlowa,
            () -> k.zdNadGlowa = !k.zdNadGlowa);
        String[] style = {"SERCA", "PASEK", "LICZBA", "PROCENT"};
        String[] nazwyStylu = {Jezyk.t("zd.serca"), Jezyk.t("zd.pasek"), Jezyk.t("zd.liczba"), Jezyk.t("zd.procent")};
        wiersz(g, x, ry, Jezyk.t("zd.styl"), Jezyk.t("zd.styl_opis"), x + w - 18 - szerChipow(nazwyStylu), a);
        chipy(g, x + w - 18, ry + srodek, a, nazwyStylu,
            i -> style[i].equals(k.zdStyl), i -> k.zdStyl = style[i]);
        // krok 0.1 zaokraglany, zeby nie narastal blad float
        ry = wierszLicznika(g, x, ry, w, a, "zd.wysokosc",
            String.format(Locale.ROOT, "%+.1f", k.zdWysokosc),
            () -> k.zdWysokosc = Math.max(-1.0F, Math.round((k.zdWysokosc - 0.1F) * 10f) / 10f),
            () -> k.zdWysokosc = Math.min(1.0F, Math.round((k.zdWysokosc + 0.1F) * 10f) / 10f));
        // Scale is kept within 0.5..2.0 and shown as 50%..200%.
        ry = wierszLicznika(g, x, ry, w, a, "zd.skala", Math.round(k.zdSkala * 100) + "%",
            () -> k.zdSkala = Math.max(0.5F, Math.round((k.zdSkala - 0.1F) * 10f) / 10f),
            () -> k.zdSkala = Math.min(2.0F, Math.round((k.zdSkala + 0.1F) * 10f) / 10f));
        // Opacity never drops below 0.2, so the bars cannot become fully invisible from here.
        ry = wierszLicznika(g, x, ry, w, a, "zd.alfa", Math.round(k.zdAlfa * 100) + "%",
            () -> k.zdAlfa = Math.max(0.2F, Math.round((k.zdAlfa - 0.1F) * 10f) / 10f),
            () -> k.zdAlfa = Math.min(1.0F, Math.round((k.zdAlfa + 0.1F) * 10f) / 10f));
        String[] kiedy = {Jezyk.t("zd.walka"), Jezyk.t("zd.zawsze")};
        wiersz(g, x, ry, Jezyk.t("zd.kiedy"), Jezyk.t("zd.kiedy_opis"), x + w - 18 - szerChipow(kiedy), a);
        chipy(g, x + w - 18, ry + srodek, a, kiedy,
            i -> i == ("ZAWSZE".equals(k.zdKiedy) ? 1 : 0), i -> k.zdKiedy = i == 0 ? "WALKA" : "ZAWSZE");
        ry = separator(g, x, ry, w, a);
        String[] kogo = {Jezyk.t("zd.wrogowie"), Jezyk.t("kf.wszyscy")};
        wiersz(g, x, ry, Jezyk.t("zd.kogo"), Jezyk.t("zd.kogo_opis"), x + w - 18 - szerChipow(kogo), a);
        chipy(g, x + w - 18, ry + srodek, a, kogo,
            i -> i == ("WSZYSCY".equals(k.zdKogo) ? 1 : 0), i -> k.zdKogo = i == 0 ? "WROGOWIE" : "WSZYSCY");
        ry = separator(g, x, ry, w, a);
        ry = wierszPrzelacznika(g, x, ry, w, a, "zd.panel", k.zdPanel,
            () -> k.zdPanel = !k.zdPanel);
        // This is the last row, so the returned y is not used.
        wierszLicznika(g, x, ry, w, a, "zd.czas", k.zdPanelCzas + " s",
            () -> k.zdPanelCzas = Math.max(2, k.zdPanelCzas - 1),
            () -> k.zdPanelCzas = Math.min(10, k.zdPanelCzas + 1));
    }

}
