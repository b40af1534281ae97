/*
 * Draws the crosshair settings page of this menu screen and, when one is open, a modal colour
 * palette over it. It draws a live preview, a zoomed preview, copy and paste buttons, and then
 * four cards: shape, colours, aiming colour and motion. Every widget registers its own Klik
 * rectangle in kliki while it is drawn, so the click map is rebuilt during rendering and always
 * matches what is on screen. Most click actions edit the shared Konfig through zmienHud. The
 * palette overlay empties kliki so that only its own regions react.
 */
package pl.talmelix.menu;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.IntConsumer;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import pl.talmelix.Jezyk;
import pl.talmelix.Konfig;
import pl.talmelix.TalmelixClient;
import pl.talmelix.celownik.Celownik;
import pl.talmelix.celownik.EdytorCelownika;
import pl.talmelix.celownik.Hd;
import pl.talmelix.moduly.Modul;
import pl.talmelix.ping.Dzwieki;
import pl.talmelix.ping.Rysuj;

public final class MenuTemerii extends Screen {

	/**
	 * A hit rectangle in menu units paired with its action; trafia includes all four edges, so a
	 * point exactly at x + w or y + h still counts as a hit.
	 */
	record Klik(float x, float y, float w, float h, Runnable akcja) {
		boolean trafia(double mx, double my) {
			return mx >= x && mx <= x + w && my >= y && my <= y + h;
		}
	}

	/**
	 * Filled by the drawing methods as they paint each control, so each lambda captures the loop
	 * value or config field current at that frame.
	 */
	private final List<Klik> kliki = new ArrayList<>();
	private KartaSocjalna karta;

	/**
	 * Result text of the last copy or paste; it is drawn only while fewer than 2500 ms have passed
	 * since celKomunikatOd.
	 */
	private String celKomunikat = "";
	private long celKomunikatOd;
	/**
	 * rysujPalete reads this without a null check, so it must be set before that method runs; the
	 * palette button in wierszKolorow assigns it.
	 */
	private Paleta paleta;
	private EditBox poleKoloru;
	/**
	 * True only for the span of the programmatic setValue call in rysujPalete.
	 */
	private boolean ustawiamPole;

	/**
	 * ky advances by each card's fixed height (150, 406, 290, 290, 290), so adding a row to a card
	 * means enlarging the matching constant as well, or rows will overlap the next section.
	 */
	private void ustawieniaCelownika(GuiGraphicsExtractor g, float x, float y, float w, float a) {
		naglowekModulu(g, Modul.CELOWNIK, x, y, a);
		Konfig k = TalmelixClient.konfig;
		float ky = y + 76.0f;

		float srodek = 14.0f;
		// Skala podglądu liczona od skali interfejsu gry.
		int gs = Math.max(1,
				Math.round(minecraft.getWindow().getGuiScale()));
		// A celSkala of 0 means automatic and falls back to the rounded GUI scale; for example, a
		// GUI scale of 2.6 gives gs = 3, and with celSkala 0 that also makes s = 3.
		int s = k.celSkala > 0 ? k.celSkala : gs;
		boolean[][] maska = Celownik.maska(k);
		Celownik.Wyglad wyglad = Celownik.wyglad(k);
		// Podgląd blaknie razem z menu.
		wyglad = new Celownik.Wyglad(wyglad.rgb(), wyglad.odwrocony(), wyglad.tecza(), wyglad.obrys(),
				wyglad.krycie() * a, wyglad.poswiata());
		karta(g, x, ky, w, 100 + 50, a);
		float bx = x + 16;
		float by = ky + 16;
		float bw = 170, bh = 118;
		// Niebo i ziemia, jak w grze — dobrze widać paski krzyżyka i jasność.
		int x0 = Math.round(bx);
		int y0 = Math.round(by);
		int x1 = Math.round(bx + bw);
		int y1 = Math.round(by + bh);
		// The horizon sits at 55% of the box height: with bh = 118 it falls about 65 units below
		// the top, and the 6-unit strip under it is a darker grass edge.
		int ys = Math.round(by + bh * 0.55f);
		g.fillGradient(x0, y0, x1, ys, Rysuj.alfa(0xFF6F9FDB, a), Rysuj.alfa(0xFFB7D2F2, a));
		g.fill(x0, ys, x1, y1, Rysuj.alfa(0xFF4EA734, a));
		g.fill(x0, ys, x1, ys + 6, Rysuj.alfa(0xFF6A9A45, a));
		g.pose().pushMatrix();
		// The pose is scaled by 2/gs and the centre coordinates are multiplied by gs/2, so the two
		// cancel for the centre point; with gs = 3, a menu x of 100 becomes 150 and is drawn back
		// at 100, while the crosshair itself is sized in the scaled space.
		g.pose().scale(2f / gs);
		Celownik.podglad(g, k, Math.round((bx + bw / 2) * gs / 2f), Math.round((by + bh / 2) * gs / 2f), s, k.celObrys,
				Celownik.szerPoswiaty(k, s), wyglad);
		g.pose().popMatrix();

		// Drugi podgląd — ten sam krzyżyk w powiększeniu, widać w nim każdą opcję
		// (przerwa, kropka, grubość).
		float zx = bx + bw + 12;
		g.fill(Math.round(zx), y0, Math.round(zx + bh), y1, Rysuj.alfa(0xFF5A6070, a));
		// The zoom fills about 104 units, clamped to 2..10; a 15-cell mask gives 104 / 15 = 6.
		int z = Math.max(2, Math.min(10, 104 / maska.length));
		// The outline is scaled by the same ratio as the zoom: celObrys 1 with z = 6 and s = 3
		// gives 2, and any nonzero outline stays at least 1.
		int oz = k.celObrys > 0 ? Math.max(1, Math.round(k.celObrys * z / (float) s)) : 0;
		Celownik.podglad(g, k, Math.round(zx + bh / 2), Math.round(by + bh / 2), z, oz,
				k.celPoswiata ? Math.max(1, z / 2) : 0, wyglad);
		float px = zx + bh + 14;
		float pw = x + w - 16 - px;
		przyciskGlowny(g, px, by, pw, Jezyk.t("cel.rysuj"), true, a, () -> {
			Dzwieki.klik();
			// The editor receives this screen, so it can return here.
			minecraft.gui.setScreen(new EdytorCelownika(this));
		});
		przycisk(g, px, by + 38, pw, Jezyk.t("cel.kopiuj"), a, () -> {
			minecraft.keyboardHandler.setClipboard(Celownik.kod(k));
			celKomunikat = Jezyk.t("cel.skopiowano");
			celKomunikatOd = System.currentTimeMillis();
			Dzwieki.klik();
		});
		przycisk(g, px, by + 76, pw, Jezyk.t("cel.wklej"), a, () -> {
			// The config is saved only when the clipboard code parses; on failure nothing is
			// written and only the error message is shown.
			boolean ok = Celownik.wczytajKod(k, minecraft.keyboardHandler.getClipboard());
			if (ok)
				k.zapisz();
			celKomunikat = Jezyk.t(ok ? "cel.wczytano" : "cel.zly_kod");
			celKomunikatOd = System.currentTimeMillis();
			Dzwieki.klik();
		});
		if (System.currentTimeMillis() - celKomunikatOd < 2500) {
			t(g, przytnij(celKomunikat, pw), px, by + 112, 0xFF8B93A1, a);
		}
		ky += 100 + 50;

		ky = sekcja(g, Jezyk.t("cel.sek_ksztalt"), x, ky, a);
		karta(g, x, ky, w, 406.0f, a);
		float ry = ky;
		String[] kk = Celownik.KSZTALTY;
		// Right-aligns the tiles, which are 36 wide with a 6-unit gap; adding back one gap makes
		// the last tile end exactly at x + w - 18. With 5 shapes the row starts at x + w - 222.
		float kx = x + w - 18 - kk.length * 42 + 6;
		wiersz(g, x, ry, Jezyk.t("cel.ksztalt"), Jezyk.t("cel.ksztalt_opis"), kx, a);
		for (String nazwa : kk) {
			float sy = ry + srodek - 3;
			boolean wyb = nazwa.equals(k.celKsztalt);
			Rysuj.sprite(g, "maly", kx, sy, 36, 36, Rysuj.alfa(najechane(kx, sy, 36, 36) ? 0x38FFFFFF : 0x1FFFFFFF, a));
			// The small tiles use fixed arguments; only the custom mask comes from the config, so
			// every tile is drawn the same way whatever the current length or thickness.
			boolean[][] mm = Celownik.maska(nazwa, 4, "KROPKA".equals(nazwa) ? 2 : 1, 2, false, k.celWlasny);
			// The integer zoom keeps the tile near 30 units: a 9-cell mask gives 3, and anything
			// wider than 30 cells still gets 1.
			int zz = Math.max(1, 30 / mm.length);
			Celownik.narysuj(g, Celownik.ksztalt(mm, zz, 0), Math.round(kx + 18), Math.round(sy + 18), 0xE8ECF1, false, a);
			if (wyb) {
				Rysuj.ramka(g, Math.round(kx - 4), Math.round(sy - 4), 44, 44, 2, Rysuj.alfa(0xFFF2C94C, a));
			}
			kliki.add(new Klik(kx, sy, 36, 36, () -> {
				zmienHud(() -> k.celKsztalt = nazwa);
				// Własny kształt bez pełnej maski 15×15 od razu otwiera edytor.
				if ("WLASNY".equals(nazwa) && k.celWlasny.length() != 15 * 15)
					minecraft.gui.setScreen(new EdytorCelownika(this));
			}));
			kx += 42;
		}

		ry = separator(g, x, ry, w, a);
		String[] hd = Hd.SZABLONY;
		kx = x + w - 18 - hd.length * 42 + 6;
		wiersz(g, x, ry, Jezyk.t("cel.hd"), Jezyk.t("cel.hd_opis"), kx, a);
		for (String nazwa : hd) {
			float sy = ry + srodek - 3;
			Rysuj.sprite(g, "maly", kx, sy, 36, 36, Rysuj.alfa(najechane(kx, sy, 36, 36) ? 0x38FFFFFF : 0x1FFFFFFF, a));
			g.pose().pushMatrix();
			g.pose().scale(2f / gs);
			// After the 2/gs scale, a size of 13 * gs / 2 comes out as 13 menu units for any GUI
			// scale.
			Celownik.kafelekHd(g, nazwa, Math.round((kx + 18) * gs / 2f), Math.round((sy + 18) * gs / 2f), 13 * gs / 2f,
					0xE8ECF1, a);
			g.pose().popMatrix();
			if (nazwa.equals(k.celKsztalt)) {
				Rysuj.ramka(g, Math.round(kx - 4), Math.round(sy - 4), 44, 44, 2, Rysuj.alfa(0xFFF2C94C, a));
			}
			kliki.add(new Klik(kx, sy, 36, 36, () -> zmienHud(() -> k.celKsztalt = nazwa)));
			kx += 42;
		}

		ry = separator(g, x, ry, w, a);
		// Each stepper clamps its field: length 1..12, thickness 1..5, gap 0..10, scale 0..8 (0
		// shown as automatic), and opacity 10..100 in steps of 10.
		ry = wierszLicznika(g, x, ry, w, a, "cel.dlugosc", String.valueOf(k.celDlugosc),
				() -> k.celDlugosc = Math.max(1, k.celDlugosc - 1),
				() -> k.celDlugosc = Math.min(12, k.celDlugosc + 1));
		ry = wierszLicznika(g, x, ry, w, a, "cel.grubosc", String.valueOf(k.celGrubosc),
				() -> k.celGrubosc = Math.max(1, k.celGrubosc - 1),
				() -> k.celGrubosc = Math.min(5, k.celGrubosc + 1));
		ry = wierszLicznika(g, x, ry, w, a, "cel.przerwa", String.valueOf(k.celPrzerwa),
				() -> k.celPrzerwa = Math.max(0, k.celPrzerwa - 1), () -> k.celPrzerwa = Math.min(10, k.celPrzerwa + 1));
		// 0 = automatycznie, według skali interfejsu.
		ry = wierszLicznika(g, x, ry, w, a, "cel.skala",
				k.celSkala == 0 ? Jezyk.t("cel.auto") : k.celSkala + " px",
				() -> k.celSkala = Math.max(0, k.celSkala - 1), () -> k.celSkala = Math.min(8, k.celSkala + 1));
		wierszPrzelacznika(g, x, ry, w, a, "cel.kropka", k.celKropka, () -> k.celKropka = !k.celKropka);
		ky += 406.0f;

		// — Kolory —
		ky = sekcja(g, Jezyk.t("cel.sek_kolory"), x, ky, a);
		karta(g, x, ky, w, 290.0f, a);
		ry = ky;
		// Two special codes go before the plain colours: -2 for inverted and -3 for rainbow;
		// probka draws both of them specially.
		int[] glowne = new int[Celownik.KOLORY.length + 2];
		glowne[0] = -2;
		glowne[1] = -3;
		System.arraycopy(Celownik.KOLORY, 0, glowne, 2, Celownik.KOLORY.length);
		wierszKolorow(g, x, ry, w, a, "cel.kolor", glowne,
				k.celOdwrocony ? -2 : k.celTecza ? -3 : k.celKolor, k.celKolor, c -> {
					// Both flags are set on every choice, so the special modes exclude each other.
					// celKolor is written only for real colours, so after picking inverted or
					// rainbow the palette still opens on the last plain colour, passed as obecny.
					k.celOdwrocony = c == -2;
					k.celTecza = c == -3;
					if (c >= 0)
						k.celKolor = c;
				}, "cel.paleta_glowny");
		ry = separator(g, x, ry, w, a);
		// Obrys jako chipy: brak, 1 px, 2 px.
		String[] obrysy = { Jezyk.t("cel.brak"), "1 px", "2 px" };
		wiersz(g, x, ry, Jezyk.t("cel.obrys"), Jezyk.t("cel.obrys_opis"), x + w - 18 - szerChipow(obrysy), a);
		// The chip index doubles as the outline width in pixels: 0, 1 or 2.
		chipy(g, x + w - 18, ry + srodek, a, obrysy, i -> k.celObrys == i, i -> k.celObrys = i);
		ry = separator(g, x, ry, w, a);
		wierszKolorow(g, x, ry, w, a, "cel.kolor_obrysu", Celownik.KOLORY_OBRYSU, k.celKolorObrysu, k.celKolorObrysu,
				c -> k.celKolorObrysu = c, "cel.kolor_obrysu");
		ry = separator(g, x, ry, w, a);
		ry = wierszLicznika(g, x, ry, w, a, "cel.krycie", k.celKrycie + "%",
				() -> k.celKrycie = Math.max(10, k.celKrycie - 10),
				() -> k.celKrycie = Math.min(100, k.celKrycie + 10));
		wierszPrzelacznika(g, x, ry, w, a, "cel.poswiata", k.celPoswiata, () -> k.celPoswiata = !k.celPoswiata);
		ky += 290.0f;

		// — Kolor celowania —
		ky = sekcja(g, Jezyk.t("cel.sek_cel"), x, ky, a);
		karta(g, x, ky, w, 290.0f, a);
		ry = ky;
		// Wartość ujemna: paleta startuje od domyślnego czerwonego.
		wierszKolorow(g, x, ry, w, a, "cel.gracz", Celownik.KOLORY_GRACZ, k.celNaGraczu,
				k.celNaGraczu < 0 ? 0xFF4A4A : k.celNaGraczu, c -> k.celNaGraczu = c, "cel.gracz");
		ry = separator(g, x, ry, w, a);
		String[] zasiegi = { "CIOS", "DALEKO" };
		String[] nazwyZasiegu = { Jezyk.t("cel.cios"), Jezyk.t("cel.daleko") };
		wiersz(g, x, ry, Jezyk.t("cel.zasieg"), Jezyk.t("cel.zasieg_opis"), x + w - 18 - szerChipow(nazwyZasiegu),
				a);
		// The chip index maps to the stored string constant; a stored value that matches none of
		// them leaves every chip unhighlighted.
		chipy(g, x + w - 18, ry + srodek, a, nazwyZasiegu, i -> zasiegi[i].equals(k.celZasieg), i -> k.celZasieg = zasiegi[i]);
		ry = separator(g, x, ry, w, a);
		// As with celNaGraczu, a negative celSwoi opens the palette on a default green, while the
		// stored value stays negative until a colour is confirmed.
		wierszKolorow(g, x, ry, w, a, "cel.swoi", Celownik.KOLORY_SWOI, k.celSwoi, k.celSwoi < 0 ? 0x5CFF6E : k.celSwoi,
				c -> k.celSwoi = c, "cel.swoi");
		ry = separator(g, x, ry, w, a);
		ry = wierszPrzelacznika(g, x, ry, w, a, "cel.trafienie", k.celTrafienie, () -> k.celTrafienie = !k.celTrafienie);
		String[] wsk = { "GRA", "PIERSCIEN", "BRAK" };
		String[] nazwyWsk = { Jezyk.t("cel.pasek"), Jezyk.t("cel.pierscien"), Jezyk.t("cel.brak") };
		wiersz(g, x, ry, Jezyk.t("cel.wskaznik"), Jezyk.t("cel.wskaznik_opis"), x + w - 18 - szerChipow(nazwyWsk), a);
		chipy(g, x + w - 18, ry + srodek, a, nazwyWsk, i -> wsk[i].equals(k.celWskaznik), i -> k.celWskaznik = wsk[i]);
		ky += 290.0f;

		// — Ruch i rozmiar —
		ky = sekcja(g, Jezyk.t("cel.sek_ruch"), x, ky, a);
		karta(g, x, ky, w, 290.0f, a);
		ry = ky;
		ry = wierszPrzelacznika(g, x, ry, w, a, "cel.ruch", k.celRuch, () -> k.celRuch = !k.celRuch);
		ry = wierszPrzelacznika(g, x, ry, w, a, "cel.odrzut", k.celOdrzut, () -> k.celOdrzut = !k.celOdrzut);
		String[] celow = { "ZOSTAW", "KROPKA", "UKRYJ" };
		String[] nazwyCelow = { Jezyk.t("cel.zostaw"), Jezyk.t("cel.tylko_kropka"), Jezyk.t("cel.ukryj") };
		wiersz(g, x, ry, Jezyk.t("cel.celowanie"), Jezyk.t("cel.celowanie_opis"),
				x + w - 18 - szerChipow(nazwyCelow), a);
		chipy(g, x + w - 18, ry + srodek, a, nazwyCelow, i -> celow[i].equals(k.celCelowanie),
				i -> k.celCelowanie = celow[i]);
		ry = separator(g, x, ry, w, a);
		ry = wierszPrzelacznika(g, x, ry, w, a, "cel.odleglosc", k.celOdleglosc, () -> k.celOdleglosc = !k.celOdleglosc);
		wierszPrzelacznika(g, x, ry, w, a, "cel.trzecia", k.celTrzeciaOsoba,
				() -> k.celTrzeciaOsoba = !k.celTrzeciaOsoba);
	}

	// Wiersz ze swoim licznikiem-stepperem po prawej.
	private float wierszLicznika(GuiGraphicsExtractor g, float x, float ry, float w, float a, String klucz,
			String wartosc, Runnable minus, Runnable plus) {
		// The description key is always klucz + "_opis". The stepper sits 172 units from the right
		// edge, and both buttons go through zmienHud. The y after the separator is returned so
		// calls can be chained.
		wiersz(g, x, ry, Jezyk.t(klucz), Jezyk.t(klucz + "_opis"), x + w - 172, a);
		licznik(g, x + w - 172, ry + 14, wartosc, a, () -> zmienHud(minus),
				() -> zmienHud(plus));
		return separator(g, x, ry, w, a);
	}

	private float wierszPrzelacznika(GuiGraphicsExtractor g, float x, float ry, float w, float a, String klucz, boolean wl,
			Runnable zmien) {
		// The toggle sits 66 units from the right edge and is offset 2 units lower than the
		// steppers.
		wiersz(g, x, ry, Jezyk.t(klucz), Jezyk.t(klucz + "_opis"), x + w - 66, a);
		przelacznik(g, x + w - 66, ry + 14 + 2, wl, a, () -> zmienHud(zmien));
		return separator(g, x, ry, w, a);
	}

	// Rząd próbek koloru od lewej do prawej, na końcu przycisk palety.
	private void wierszKolorow(GuiGraphicsExtractor g, float x, float ry, float w, float a, String klucz, int[] probki,
			int wybrany, int obecny, IntConsumer ustaw, String tytulPalety) {
		float srodek = 14.0f;
		// Swatches and the palette button each take a 36-unit step, and the trailing gap is added
		// back; 6 swatches start 246 units left of the right margin.
		float sx = x + w - 18 - (probki.length + 1) * 36 + 6;
		wiersz(g, x, ry, Jezyk.t(klucz), Jezyk.t(klucz + "_opis"), sx, a);
		boolean wsrodProbek = false;
		for (int c : probki) {
			// Records whether the selection is one of the offered swatches, which decides if the
			// palette button shows a custom colour.
			wsrodProbek |= c == wybrany;
			probka(g, sx, ry + srodek, c, c == wybrany, a, () -> ustaw.accept(c));
			sx += 36;
		}
		// Przycisk palety: tęczowa ramka, w środku własny kolor albo plus.
		float py = ry + srodek;
		int x0 = Math.round(sx);
		int y0 = Math.round(py);
		// A custom colour is a non-negative selection that matches no swatch; the palette button
		// is then filled with it and gets the gold selection frame.
		boolean wlasny = !wsrodProbek && wybrany >= 0;
		// The top and bottom edges are 15 strips, each 2 units wide, stepping the hue from 0
		// towards 1; the side edges use two fixed colours.
		for (int i = 0; i < 30; i += 2) {
			int kol = 0xFF000000 | Celownik.hsv(i / 30f, 0.7f, 1f);
			g.fill(x0 + i, y0, x0 + i + 2, y0 + 3, Rysuj.alfa(kol, a));
			g.fill(x0 + i, y0 + 27, x0 + i + 2, y0 + 30, Rysuj.alfa(kol, a));
		}
		g.fill(x0, y0 + 3, x0 + 3, y0 + 27, Rysuj.alfa(0xFFFF6B6B, a));
		g.fill(x0 + 27, y0 + 3, x0 + 30, y0 + 27, Rysuj.alfa(0xFF7DB4FF, a));
		g.fill(x0 + 3, y0 + 3, x0 + 27, y0 + 27, Rysuj.alfa(wlasny ? 0xFF000000 | wybrany : 0xFF2A2F3A, a));
		if (!wlasny) {
			g.fill(x0 + 9, y0 + 14, x0 + 21, y0 + 16, Rysuj.alfa(0xFFE8ECF1, a));
			g.fill(x0 + 14, y0 + 9, x0 + 16, y0 + 21, Rysuj.alfa(0xFFE8ECF1, a));
		}
		if (wlasny) {
			Rysuj.ramka(g, x0 - 4, y0 - 4, 38, 38, 2, Rysuj.alfa(0xFFF2C94C, a));
		} else if (najechane(sx, py, 30, 30)) {
			Rysuj.ramka(g, x0 - 4, y0 - 4, 38, 38, 2, Rysuj.alfa(0x66FFFFFF, a));
		}
		kliki.add(new Klik(sx, py, 30, 30, () -> {
			// The palette receives the setter and the starting colour directly; unlike swatch
			// clicks, this click does not go through zmienHud.
			paleta = new Paleta(Jezyk.t(tytulPalety), obecny, ustaw);
			Dzwieki.klik();
		}));
	}

	// Samo pole koloru, bez tekstu obok — kolor najlepiej widać gołym okiem.
	private void probka(GuiGraphicsExtractor g, float px, float sy, int rgb, boolean wybrana, float a,
			Runnable akcja) {
		int x0 = Math.round(px);
		int y0 = Math.round(sy);
		if (rgb == -2) { // odwrócony: połowa biała, połowa czarna
			g.fill(x0, y0, x0 + 15, y0 + 30, Rysuj.alfa(0xFFFFFFFF, a));
			g.fill(x0 + 15, y0, x0 + 30, y0 + 30, Rysuj.alfa(0xFF000000, a));
		} else if (rgb == -3) { // tęcza — przesuwające się paski
			// The hue cycles once every 4000 ms: at 1000 ms into a cycle the stripes start at hue
			// 0.25 and shift by 1/15 per stripe.
			float barwa = System.currentTimeMillis() % 4000 / 4000f;
			for (int i = 0; i < 30; i += 2) {
				g.fill(x0 + i, y0, x0 + i + 2, y0 + 30,
						Rysuj.alfa(0xFF000000 | Celownik.hsv(barwa + i / 30f, 0.72f, 1f), a));
			}
		} else if (rgb < 0) { // inna wartość ujemna — ciemne pole z kreską
			g.fill(x0, y0, x0 + 30, y0 + 30, Rysuj.alfa(0xFF2A2F3A, a));
			g.fill(x0 + 8, y0 + 14, x0 + 22, y0 + 16, Rysuj.alfa(0xFF8B93A1, a));
		} else {
			g.fill(x0, y0, x0 + 30, y0 + 30, Rysuj.alfa(0xFF000000 | rgb, a));
		}
		if (wybrana) {
			Rysuj.ramka(g, x0 - 4, y0 - 4, 38, 38, 2, Rysuj.alfa(0xFFF2C94C, a));
		} else if (najechane(px, sy, 30, 30)) {
			Rysuj.ramka(g, x0 - 4, y0 - 4, 38, 38, 2, Rysuj.alfa(0x66FFFFFF, a));
		}
		// Every swatch click is wrapped in zmienHud, so callers pass a bare setter.
		kliki.add(new Klik(px, sy, 30, 30, () -> zmienHud(akcja)));
	}

	private void rysujPalete(GuiGraphicsExtractor g, float ekranW, float ekranH, float a) {
		kliki.clear(); // pod zaciemnieniem reaguje tylko paleta
		// The dimming covers the whole screen, and the full-screen Klik below treats any click
		// outside the panel as cancel.
		g.fill(0, 0, Math.round(ekranW), Math.round(ekranH), Rysuj.alfa(0x99000000, a));
		// Kliknięcie w czerń zamyka bez zmiany.
		kliki.add(new Klik(0, 0, ekranW, ekranH, this::anulujPalete));
		// The palette is drawn centred, and paleta.x and paleta.y are read only after this call,
		// for the title, the field and the buttons.
		paleta.rysuj(g, ekranW / 2, ekranH / 2, a);
		// The empty action covers the 380×300 panel body, giving clicks inside the panel a region
		// of their own besides the cancelling backdrop.
		kliki.add(new Klik(paleta.x, paleta.y, 380, 300, () -> {}));
		tb(g, paleta.tytul, paleta.x + 20, paleta.y + 18, 1f, 0xFFF2C94C, a);

		t(g, "HEX", paleta.poleX, paleta.poleY, 0xFF8B93A1, a);
		float fy = paleta.poleY + 22;
		Rysuj.sprite(g, "maly", paleta.poleX, fy, paleta.poleW, 34,
				Rysuj.alfa(poleKoloru.isFocused() ? 0x1FFFFFFF : 0x12FFFFFF, a));
		Rysuj.sprite(g, "maly_obrys", paleta.poleX, fy, paleta.poleW, 34,
				Rysuj.alfa(poleKoloru.isFocused() ? 0x80F2C94C : 0x33FFFFFF, a));
		// The EditBox works in screen pixels while the menu works in its own units, so its bounds
		// are converted with Rysuj.SKALA and reapplied every frame.
		poleKoloru.setX(Math.round((paleta.poleX + 12) * Rysuj.SKALA));
		poleKoloru.setY(Math.round((fy + 12) * Rysuj.SKALA));
		poleKoloru.setWidth(Math.round((paleta.poleW - 20) * Rysuj.SKALA));
		String hex = String.format(Locale.ROOT, "#%06X", paleta.rgb());
		// The field is refreshed from the palette only when it is not focused, so the player's
		// partial hex input is never overwritten mid-typing.
		if (!poleKoloru.isFocused() && !hex.equals(poleKoloru.getValue())) {
			ustawiamPole = true; // flaga odróżnia zmianę z kodu od wpisu gracza
			poleKoloru.setValue(hex);
			ustawiamPole = false;
		}
		kliki.add(new Klik(paleta.poleX, fy, paleta.poleW, 34, () -> {
			setFocused(poleKoloru);
			poleKoloru.setFocused(true);
		}));

		float bw = 116;
		// Both buttons are 116 wide and right-aligned in the 380-wide panel with a 20-unit margin
		// and a 10-unit gap: cancel starts at x + 118 and done at x + 244.
		przycisk(g, paleta.x + 380 - 20 - bw * 2 - 10, paleta.przyciskiY, bw, Jezyk.t("cel.anuluj"), a,
				this::anulujPalete);
		przyciskGlowny(g, paleta.x + 380 - 20 - bw, paleta.przyciskiY, bw, Jezyk.t("cel.gotowe"), true, a,
				this::zamknijPalete);
	}

}
