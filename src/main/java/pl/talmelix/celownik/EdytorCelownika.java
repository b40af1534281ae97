/*
 * Screen for editing a 15x15 custom crosshair grid, with a live preview, symmetry choice, clear
 * and load-from-shape buttons. Every render pass redraws the panel and rebuilds the list of
 * clickable areas, which `mouseClicked` then tests. Left drag paints and right drag erases through
 * `ustaw`, which mirrors each change by the chosen symmetry. Closing, by the done button, the menu
 * key or Escape, writes the grid to the config as the `WLASNY` shape, saves it and returns to the
 * previous screen.
 */
package pl.talmelix.celownik;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import pl.talmelix.Jezyk;
import pl.talmelix.Konfig;
import pl.talmelix.TalmelixClient;
import pl.talmelix.ping.Dzwieki;
import pl.talmelix.ping.Rysuj;

/**
 * Edytor własnego celownika rysowanego na siatce 15x15.
 */
public final class EdytorCelownika extends Screen {

	/**
	 * Panel and cell sizes are in units already divided by `Rysuj.SKALA`, the same units as `mx`
	 * and `my`.
	 */
	private static final int SZER = 720, WYS = 440, KOMORKA = 22;

	private static final int PANEL = 0xF20D1016, OBRYS = 0x1AFFFFFF;
	private static final int TEKST = 0xFFE8ECF1, DRUGI = 0xFF8B93A1;
	private static final int PRZYCISK = 0x1FFFFFFF, PRZYCISK_HOVER = 0x38FFFFFF, PRZYCISK_RAMKA = 0x33FFFFFF;
	private static final int NA_ZLOCIE = 0xFF1A1405;

	private final Screen poprzedni;
	/**
	 * Indexed as `siatka[y][x]`, row first.
	 */
	private final boolean[][] siatka;
	private record Klik(float x, float y, float w, float h, Runnable akcja) {
	}
	/**
	 * Rebuilt on every render, so clicks are tested against the layout drawn last; the first
	 * matching area wins.
	 */
	private final List<Klik> kliki = new ArrayList<>();
	/**
	 * 0 means no symmetry, 1 a left-right mirror, 2 four-way; the screen opens with four-way.
	 */
	private int symetria = 2;
	/**
	 * Null while no button is held on the grid; true paints and false erases during a drag.
	 */
	private Boolean maluje;

	/**
	 * Mouse position and grid origin in scaled units, set while rendering; `komorka` relies on the
	 * grid origin from the last frame.
	 */
	private float mx, my, siatkaX, siatkaY;

	public EdytorCelownika(Screen poprzedni) {
		super(Component.literal("Celownik"));
		this.poprzedni = poprzedni;
		Konfig k = TalmelixClient.konfig;
		// brak zapisanej siatki 15x15: startujemy z bieżącego kształtu
		boolean pusty = k.celWlasny == null || k.celWlasny.length() != 225;
		this.siatka = pusty
			? Celownik.doSiatki(Celownik.maska("WLASNY".equals(k.celKsztalt) ? "KRZYZ" : k.celKsztalt,
				k.celDlugosc, k.celGrubosc, k.celPrzerwa, k.celKropka, ""))
			: Celownik.wlasna(k.celWlasny);
	}

	@Override
	public boolean isPauseScreen() {return false;}

	@Override
	public void extractRenderState(GuiGraphicsExtractor g, int myszX, int myszY, float delta) {
		super.extractRenderState(g, myszX, myszY, delta);
		mx = myszX / Rysuj.SKALA;
		my = myszY / Rysuj.SKALA;
		kliki.clear();

		float ekranW = width / Rysuj.SKALA, ekranH = height / Rysuj.SKALA;
		float px = Math.round((ekranW - SZER) / 2f), py = Math.round((ekranH - WYS) / 2f);

		Rysuj.start(g);
		Rysuj.sprite(g, "panel", px, py, SZER, WYS, PANEL);
		Rysuj.sprite(g, "panel_obrys", px, py, SZER, WYS, OBRYS);

		tekst(g, Jezyk.t("cel.edytor"), px + 28, py + 24, 0xFFF2C94C, true);
		tekst(g, Jezyk.t("cel.edytor_pomoc"), px + 28, py + 48, DRUGI, false);

		siatkaX = px + 28;
		siatkaY = py + 82;
		int n = 15;
		int bok = n * KOMORKA;
		Konfig k = TalmelixClient.konfig;
		// Alpha is forced opaque; inverted or rainbow crosshairs are shown white because the grid
		// cannot show those effects.
		int kolor = 0xFF000000 | (k.celOdwrocony || k.celTecza ? 0xFFFFFF : k.celKolor);

		for (int y = 0; y < n; y++) {
			for (int x = 0; x < n; x++) {
				int x0 = Math.round(siatkaX + x * KOMORKA), y0 = Math.round(siatkaY + y * KOMORKA);
				// Row and column 7 (`n / 2`) get a lighter background to mark the centre lines.
				boolean os = x == n / 2 || y == n / 2;
				int tlo = (x + y) % 2 == 0 ? 0xFF1B1F28 : 0xFF161A22;
				if (os) tlo = 0xFF222836;
				g.fill(x0, y0, x0 + KOMORKA, y0 + KOMORKA, siatka[y][x] ? kolor : tlo);
			}
		}
		Rysuj.ramka(g, Math.round(siatkaX) - 2, Math.round(siatkaY) - 2, bok + 4, bok + 4, 2, PRZYCISK_RAMKA);
		int[] pod = komorka(mx, my);
		if (pod != null) {
			Rysuj.ramka(g, Math.round(siatkaX + pod[0] * KOMORKA), Math.round(siatkaY + pod[1] * KOMORKA), KOMORKA, KOMORKA, 2, 0xAAF2C94C);
		}

		// podgląd
		float rx = siatkaX + bok + 28, rw = (px + SZER - 28) - rx, ry = siatkaY;
		tekst(g, Jezyk.t("cel.podglad"), rx, ry - 4, DRUGI, false);
		podglad(g, rx, ry + 20, rw, 112);

		ry += 152;
		tekst(g, Jezyk.t("cel.symetria"), rx, ry, TEKST, false);
		String[] sym = {Jezyk.t("cel.sym_brak"), Jezyk.t("cel.sym_lustro"), Jezyk.t("cel.sym_4")};
		float cx = rx;
		for (int i = 0; i < sym.length; i++) {
			float w = szerB(sym[i]) + 20;
			// A copy of the loop index, because the lambda needs an effectively final value.
			int nr = i;
			chip(g, cx, ry + 24, w, sym[i], symetria == i, () -> symetria = nr);
			cx += w + 6;
		}

		ry += 78;
		float pw = (rw - 8) / 2f;
		przycisk(g, rx, ry, pw, Jezyk.t("cel.wyczysc"), false, () -> {for (boolean[] w : siatka) Arrays.fill(w, false);});
		przycisk(g, rx + pw + 8, ry, pw, Jezyk.t("cel.z_ksztaltu"), false, () -> {
			String ks = "WLASNY".equals(k.celKsztalt) ? "KRZYZ" : k.celKsztalt;
			boolean[][] m = Celownik.doSiatki(Celownik.maska(ks, k.celDlugosc, k.celGrubosc, k.celPrzerwa, k.celKropka, ""));
			// Rows are cloned so the grid does not share arrays with the generated mask.
			for (int y = 0; y < n; y++) siatka[y] = m[y].clone();
		});

		przycisk(g, px + SZER - 28 - 160, py + WYS - 58, 160, Jezyk.t("cel.gotowe"), true, this::onClose);

		Rysuj.koniec(g);
	}

	/**
	 * Sky gradient over the top 55%, then grass with a lighter six-unit strip. The crosshair is
	 * built at `celSkala`, or at the GUI scale when that is 0 or less, so it matches its in-game
	 * size.
	 */
	private void podglad(GuiGraphicsExtractor g, float x, float y, float w, float h) {
		int x0 = Math.round(x), y0 = Math.round(y), x1 = Math.round(x + w), y1 = Math.round(y + h);
		int ys = Math.round(y + h * 0.55f);
		g.fillGradient(x0, y0, x1, ys, 0xFF6F9FDB, 0xFFB7D2F2);
		g.fill(x0, ys, x1, y1, 0xFF4E7A34);
		g.fill(x0, ys, x1, ys + 6, 0xFF6A9A45);

		Konfig k = TalmelixClient.konfig;
		int gs = Math.max(1, Math.round(minecraft.getWindow().getGuiScale()));
		int s = k.celSkala > 0 ? k.celSkala : gs;
		Celownik.Ksztalt ks = Celownik.ksztalt(siatka, s, k.celObrys, Celownik.szerPoswiaty(k, s));
		g.pose().pushMatrix();
		// The `2/gs` scale and the centre coordinates multiplied by `gs/2` cancel out, so the
		// crosshair lands at the preview centre. For example, at `gs` 3 a centre of 300 becomes
		// 450, and 450 × 0.667 ≈ 300.
		g.pose().scale(2f / gs);
		Celownik.narysuj(g, new Celownik.Ksztalt[]{ks}, Math.round((x + w / 2) * gs / 2f), Math.round((y + h / 2) * gs / 2f),
			0, Celownik.wyglad(k));
		g.pose().popMatrix();

		Rysuj.ramka(g, x0, y0, x1 - x0, y1 - y0, 2, PRZYCISK_RAMKA);
	}

	private int[] komorka(float x, float y) {
		// `floor` rather than a cast, so points just left of or above the grid give -1 instead of
		// 0 and are rejected.
		int cx = (int) Math.floor((x - siatkaX) / KOMORKA), cy = (int) Math.floor((y - siatkaY) / KOMORKA);
		if (cx < 0 || cy < 0 || cx >= 15 || cy >= 15) return null;
		return new int[]{cx, cy};
	}

	private void ustaw(int x, int y, boolean wartosc) {
		// 14 is the last index, so x mirrors to 14−x. With four-way symmetry, setting (2,3) also
		// sets (12,3), (2,11) and (12,11).
		int n = 14;
		siatka[y][x] = wartosc;
		if (symetria >= 1) siatka[y][n - x] = wartosc;
		if (symetria == 2) {siatka[n - y][x] = wartosc;
			siatka[n - y][n - x] = wartosc;}
	}

	@Override
	public boolean mouseClicked(MouseButtonEvent e, boolean podwojny) {
		float x = (float) (e.x() / Rysuj.SKALA), y = (float) (e.y() / Rysuj.SKALA);
		if (e.button() == 0) {
			// Only the left button can hit a button or chip, and those areas are checked before
			// the grid.
			for (Klik k : kliki) {
				if (x >= k.x() && x <= k.x() + k.w() && y >= k.y() && y <= k.y() + k.h()) {
					k.akcja().run();
					Dzwieki.klik();
					return true;
				}
			}
		}
		int[] c = komorka(x, y);
		if (c != null && (e.button() == 0 || e.button() == 1)) {
			// Remembers whether this press paints or erases so the drag continues the same way.
			maluje = e.button() == 0;
			ustaw(c[0], c[1], maluje);
			return true;
		}
		return super.mouseClicked(e, podwojny);
	}

	@Override
	public boolean mouseDragged(MouseButtonEvent e, double dx, double dy) {
		// While painting, drags outside the grid are still consumed, but they change nothing.
		if (maluje == null) return super.mouseDragged(e, dx, dy);
		int[] c = komorka((float) (e.x() / Rysuj.SKALA), (float) (e.y() / Rysuj.SKALA));
		if (c != null) ustaw(c[0], c[1], maluje);
		return true;
	}

	@Override
	public boolean mouseReleased(MouseButtonEvent e) {
		maluje = null;
		return super.mouseReleased(e);
	}

	@Override
	public boolean keyPressed(KeyEvent e) {
		if (TalmelixClient.klawiszMenu.matches(e)) {
			onClose();
			return true;
		}
		return super.keyPressed(e);
	}

	@Override
	public void onClose() {
		Konfig k = TalmelixClient.konfig;
		k.celWlasny = Celownik.zapisz(siatka);
		k.celKsztalt = "WLASNY";
		k.zapisz();
		minecraft.gui.setScreen(poprzedni);
	}

	private void tekst(GuiGraphicsExtractor g, String s, float x, float y, int kolor, boolean gruby) {
		Component c = gruby ? Component.literal(s).withStyle(ChatFormatting.BOLD) : Component.literal(s);
		Rysuj.tekstL(g, font, c, x, y, 1f, kolor);
	}

	private float szerB(String s) {
		return Rysuj.szerokosc(font, Component.literal(s).withStyle(ChatFormatting.BOLD), 1f);
	}

	private boolean najechane(float x, float y, float w, float h) {
		return mx >= x && mx <= x + w && my >= y && my <= y + h;
	}

	/**
	 * Buttons are 30 units high; the main button is gold. Its click area is registered only after
	 * it is drawn.
	 */
	private void przycisk(GuiGraphicsExtractor g, float x, float y, float w, String s, boolean glowny, Runnable akcja) {
		float h = 30;
		boolean hover = najechane(x, y, w, h);
		if (glowny) {
			Rysuj.sprite(g, "maly", x, y, w, h, hover ? 0xFFFFD970 : 0xFFF2C94C);
		} else {
			Rysuj.sprite(g, "maly", x, y, w, h, hover ? PRZYCISK_HOVER : PRZYCISK);
			Rysuj.sprite(g, "maly_obrys", x, y, w, h, PRZYCISK_RAMKA);
		}
		tekst(g, s, x + w / 2 - szerB(s) / 2, y + 6, glowny ? NA_ZLOCIE : TEKST, true);
		kliki.add(new Klik(x, y, w, h, akcja));
	}

	private void chip(GuiGraphicsExtractor g, float x, float y, float w, String s, boolean wybrany, Runnable akcja) {
		float h = 30;
		if (wybrany) {
			Rysuj.sprite(g, "maly", x, y, w, h, 0xFFF2C94C);
			tekst(g, s, x + w / 2 - szerB(s) / 2, y + 6, NA_ZLOCIE, true);
		} else {
			Rysuj.sprite(g, "maly", x, y, w, h, najechane(x, y, w, h) ? PRZYCISK_HOVER : PRZYCISK);
			Rysuj.sprite(g, "maly_obrys", x, y, w, h, PRZYCISK_RAMKA);
			tekst(g, s, x + w / 2 - szerB(s) / 2, y + 6, TEKST, false);
		}
		kliki.add(new Klik(x, y, w, h, akcja));
	}

	/**
	 * Applies the current symmetry, exactly as a mouse click would.
	 */
	public void testUstaw(int x, int y, boolean wartosc) {
		ustaw(x, y, wartosc);
	}
}
