/*
 * Full-screen map screen with a map area on the left and a fixed-width side panel on the right
 * (team, goals, points), plus a drawing toolbox that only officers get. Each frame,
 * extractRenderState draws everything and rebuilds the list of click targets. mouseClicked then
 * checks the click against those targets before it falls back to map actions. Drag and release
 * handlers share state fields for panning, pen strokes, moving a point and the right-click ping
 * gesture. The zoom, tool, colour and line thickness live in static fields, so the next opening of
 * the screen reuses them. Coordinates are kept in GUI units, which are raw mouse pixels divided by
 * Rysuj.SKALA.
 */
package pl.talmelix.mapa;

import java.util.ArrayList;
import java.util.List;

import org.lwjgl.glfw.GLFW;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import pl.talmelix.Jezyk;
import pl.talmelix.TalmelixClient;
import pl.talmelix.ping.Dzwieki;
import pl.talmelix.ping.PingType;
import pl.talmelix.ping.Pingi;
import pl.talmelix.ping.Rysuj;
import pl.talmelix.xaero.XaeroMost;

/**
 * Mapa pełnoekranowa. Panel z prawej (drużyna, cele, punkty), przybornik rysowania dla oficerów
 * (PPM = ping).
 */
public class MapaEkran extends Screen {

	/** Poziomy zbliżenia. */
	public static final float[] ZOOM = {0.5f, 1, 2, 4, 8, 16};

	/**
	 * Width in GUI units of the right-hand panel; szerMapy subtracts it from the screen width to
	 * get the map area.
	 */
	private static final int PANEL = 330;
	private static final int PANEL_TLO = 0xF20D1016;
	private static final int OBRYS = 0x1AFFFFFF;
	private static final int TEKST = 0xFFE8ECF1;
	private static final int DRUGI = 0xFF8B93A1;
	private static final int ZIELONY = 0xFF5FD38D;

	/** Kolory rysowania. */
	public static final int[] KOLORY = {0xFFF2C94C, 0xFFFF5A5A, 0xFF5AA9FF, 0xFFFFFFFF, 0xFF5FD38D};

	/** Narzędzia przybornika. */
	enum Narzedzie {
		/**
		 * Each constant carries the sprite name that Rysuj.ikona draws on its toolbox button.
		 */
		REKA("narz_reka"), PIORO("narz_pioro"), TEKST("narz_tekst"), PUNKT("narz_punkt"),
		GUMKA("narz_gumka");

		final String ikona;

		Narzedzie(String ikona) {
			this.ikona = ikona;
		}
	}

	/**
	 * A clickable rectangle in GUI units, together with the action it runs; the bounds test
	 * includes the edges.
	 */
	private record Klik(float x, float y, float w, float h, Runnable akcja) {
		boolean trafia(double px, double py) {
			return px >= x && px <= x + w && py >= y && py <= y + h;
		}
	}

	// Ostatnio użyte ustawienia, pamiętane między otwarciami ekranu.
	private static int ostatniZoom = 3;

	/**
	 * Gives other code the zoom index in use, which each new MapaEkran also starts from; the
	 * default index 3 means a scale of 4.
	 */
	public static int ostatniZoom() {
		return ostatniZoom;
	}

	private static Narzedzie ostatnieNarzedzie = Narzedzie.REKA;
	private static int ostatniKolor;
	private static boolean ostatnioGruby;

	/** Tryb pola wpisywania. */
	private enum Pole {
		BRAK, TEKST, PUNKT, CEL
	}

	private final Screen poprzedni;

	/**
	 * World X and Z at the centre of the map area. When both are zero, init recentres them on the
	 * player.
	 */
	double cx;
	double cz;
	int zoom = ostatniZoom;
	Narzedzie narzedzie = ostatnieNarzedzie;
	int kolor = ostatniKolor;
	boolean gruby = ostatnioGruby;

	// Tryb przesuwania mapy i kreślenia.
	private boolean ciagnie;
	/**
	 * Points of the pen stroke being drawn, in world coordinates as {x, z}; it is null when no
	 * stroke is active.
	 */
	private List<double[]> kreska;
	private float mx, my;
	/**
	 * Click targets registered during the last frame. They are cleared and rebuilt on each render,
	 * so they always match what is on screen.
	 */
	private final List<Klik> kliki = new ArrayList<>();

	// Pole wpisywania.
	private EditBox pole;
	private Pole trybPola = Pole.BRAK;
	/**
	 * World block coordinates that a TEKST or PUNKT entry is placed at, captured when the field
	 * opens.
	 */
	private int poleX, poleZ;
	/**
	 * Time in milliseconds of the first click on the trash button; a second click within 3000 ms
	 * clears the drawings.
	 */
	private long wyczyscOd;
	/**
	 * Set by a short right-click as {worldX, worldZ, screenX, screenY}; while it is non-null the
	 * ping menu is shown.
	 */
	private double[] menuPingu;
	private float poleGX, poleGY, poleW;
	/**
	 * Id of the point being dragged with the left button; it is saved with terrain height when the
	 * button is released.
	 */
	private String przesuwany;
	/**
	 * prawyX/prawyY are where the right button went down. przeciagniete adds up how far it has
	 * been dragged, in GUI units, to tell a click from a pan.
	 */
	private double prawyX, prawyY, przeciagniete;
	private boolean prawy;

	public MapaEkran(Screen poprzedni) {
		super(Component.literal("Mapa"));
		this.poprzedni = poprzedni;
	}

	/**
	 * Runs on first open and again on every resize, so the EditBox is rebuilt each time. Its
	 * visibility follows trybPola, which keeps an open field open across a resize.
	 */
	@Override
	protected void init() {
		// Pierwsze otwarcie: środek mapy na graczu.
		if (cx == 0 && cz == 0 && minecraft.player != null)
			doMnie();

		String stary = pole != null ? pole.getValue() : "";
		pole = new EditBox(font, 0, 0, 150, 12, Component.literal("Mapa"));
		pole.setBordered(false);
		pole.setMaxLength(60);
		pole.setTextColor(TEKST);
		pole.visible = trybPola != Pole.BRAK;
		addWidget(pole);
		if (pole.visible) {
			ulozPole();
			pole.setValue(stary);
		}
	}

	/**
	 * Centres the map on the player's current position and does nothing when there is no player.
	 */
	void doMnie() {
		if (minecraft.player == null)
			return;
		cx = minecraft.player.getX();
		cz = minecraft.player.getZ();
	}

	/**
	 * Returning false keeps the game running while the map is open.
	 */
	@Override
	public boolean isPauseScreen() {
		return false;
	}

	@Override
	public void extractBackground(GuiGraphicsExtractor g, int mx, int my, float delta) {
		// Jednolite ciemne tło.
		g.fill(0, 0, width, height, 0xFF0E1218);
	}

	/**
	 * Map width in GUI units: the screen width divided by the scale, minus the panel.
	 */
	float szerMapy() {
		return width / Rysuj.SKALA - PANEL;
	}

	/**
	 * Converts a map-area X to world X through the centre and zoom. Example: map width 800, zoom
	 * 2, screen X 500 gives cx + (500 - 400) / 2 = cx + 50.
	 */
	double swiatX(double ekranX) {
		return cx + (ekranX - szerMapy() / 2f) / ZOOM[zoom];
	}

	double swiatZ(double ekranY) {
		return cz + (ekranY - height / Rysuj.SKALA / 2f) / ZOOM[zoom];
	}

	private boolean oficer() {
		return Plan.moge();
	}

	/**
	 * Order matters here: click targets added later lie on top. mouseClicked scans them from the
	 * end, so the panel, the ping menu and the corner buttons win over the map toolbox beneath
	 * them.
	 */
	@Override
	public void extractRenderState(GuiGraphicsExtractor g, int myszX, int myszY, float delta) {
		extractBackground(g, myszX, myszY, delta);
		kliki.clear();
		mx = myszX / Rysuj.SKALA;
		my = myszY / Rysuj.SKALA;
		float w = szerMapy(), h = height / Rysuj.SKALA;
		float z = ZOOM[zoom];
		Font font = this.font;

		// Rysować mogą tylko oficerowie.
		if (!oficer() && narzedzie != Narzedzie.REKA)
			narzedzie = Narzedzie.REKA;

		// Asks for the 256-block tiles that cover the visible rectangle, given as first and last
		// tile on each axis, followed by the tile at the centre. floorDiv puts negative
		// coordinates in the right tile; for example -1 falls in tile -1 and not 0.
		Wspolna.chce(Math.floorDiv((int) (cx - w / 2 / z), 256), Math.floorDiv((int) (cz - h / 2 / z), 256),
				Math.floorDiv((int) (cx + w / 2 / z), 256), Math.floorDiv((int) (cz + h / 2 / z), 256),
				Math.floorDiv((int) cx, 256), Math.floorDiv((int) cz, 256));
		int siatka = TalmelixClient.konfig.mapaSiatka;

		Rysuj.start(g);
		// Przycięcie do obszaru mapy.
		g.enableScissor(0, 0, Math.round(w), Math.round(h));
		// Drawing layers from the bottom up: terrain, grid, saved drawings, the stroke in
		// progress, markers, points, then grid labels and the compass on top. All of it is clipped
		// to the map area.
		MapaRender.teren(g, 0, 0, w, h, cx, cz, z);
		Siatka.rysuj(g, font, 0, 0, w, h, cx, cz, z, siatka, false);
		MapaRender.rysunki(g, minecraft, 0, 0, w, h, cx, cz, z);
		kreskaWToku(g, w, h, z);
		MapaRender.znaczniki(g, minecraft, 0, 0, w, h, cx, cz, z, true);
		MapaRender.punkty(g, minecraft, 0, 0, w, h, cx, cz, z, true);
		if (siatka > 0)
			Siatka.etykiety(g, font, 0, 0, w, h, cx, cz, z);
		MapaRender.kompas(g, font, w - 44, siatka > 0 ? 72 : 50, 18);
		g.disableScissor();

		// Panel tytułu.
		float lx = siatka > 0 ? 46 : 16, ly = siatka > 0 ? 30 : 16;
		Rysuj.sprite(g, "panel", lx, ly, 300, 58, PANEL_TLO);
		Rysuj.tekstL(g, font, Component.literal(Jezyk.t("mapa.tytul")).withStyle(ChatFormatting.BOLD), lx + 14, ly + 8,
				1, TEKST);
		Rysuj.tekstL(g, font,
				Component.literal(
						przytnij(Kafelki.serwer() + " \u00b7 " + krotki(Kafelki.wymiar()), 270)),
				lx + 14, ly + 30, 1, DRUGI);

		// Przybornik i współrzędne kursora.
		if (oficer())
			przybornik(g, lx, ly + 68);
		// The cursor readout is shown only while the cursor is over the map and not over the
		// panel.
		if (mx < w) {
			String wsp = Siatka.opis(swiatX(mx), swiatZ(my)) + "   X " + (int) Math.floor(swiatX(mx)) + "   Z "
					+ (int) Math.floor(swiatZ(my));
			Rysuj.sprite(g, "maly", lx, h - 84, Rysuj.szerokosc(font, Component.literal(wsp), 1) + 24, 30, PANEL_TLO);
			Rysuj.tekstL(g, font, Component.literal(wsp), lx + 12, h - 78, 1, TEKST);
		}

		// Przyciski w rogu mapy: zbliżenie, do mnie, siatka.
		przycisk(g, w - 16 - 34, h - 46, 34, "+", () -> przybliz(1, w / 2, h / 2));
		przycisk(g, w - 16 - 72, h - 46, 34, "\u2212", () -> przybliz(-1, w / 2, h / 2));
		String doMnie = Jezyk.t("mapa.do_mnie");
		float dw = Rysuj.szerokosc(font, Component.literal(doMnie).withStyle(ChatFormatting.BOLD), 1) + 24;
		przycisk(g, w - 16 - 72 - 8 - dw, h - 46, dw, doMnie, this::doMnie);
		String nazwaSiatki = Jezyk.t("mapa.siatka." + siatka);
		float sw = Rysuj.szerokosc(font, Component.literal(nazwaSiatki).withStyle(ChatFormatting.BOLD), 1) + 24;
		// Each press moves the grid setting by +2 mod 3, so it cycles 0 → 2 → 1 → 0, and saves the
		// config right away.
		przycisk(g, w - 16 - 72 - 8 - dw - 8 - sw, h - 46, sw, nazwaSiatki, () -> {
			TalmelixClient.konfig.mapaSiatka = (TalmelixClient.konfig.mapaSiatka + 2) % 3;
			TalmelixClient.konfig.zapisz();
		});

		panel(g, w, h);
		menuPingu(g);
		polePodklad(g);
		Rysuj.koniec(g);
		// The EditBox is drawn after Rysuj.koniec, in real pixels, on top of the podklad
		// background that polePodklad drew.
		if (pole.visible)
			pole.extractRenderState(g, myszX, myszY, delta);
	}

	/** Linia właśnie rysowana, za kursorem. */
	private void kreskaWToku(GuiGraphicsExtractor g, float w, float h, float z) {
		if (kreska == null || kreska.size() < 2)
			return;
		int[] p = new int[kreska.size() * 2];
		for (int i = 0; i < kreska.size(); i++) {
			p[i * 2] = (int) Math.floor(kreska.get(i)[0]);
			p[i * 2 + 1] = (int) Math.floor(kreska.get(i)[1]);
		}
		MapaRender.linia(g, p, 0, 0, w, h, cx, cz, z, KOLORY[kolor], gruby ? 3 : 1);
	}

	/** Menu wyboru pingu, PPM na mapie. */
	private void menuPingu(GuiGraphicsExtractor g) {
		if (menuPingu == null)
			return;
		List<PingType> typy = new ArrayList<>();
		for (PingType t : PingType.values())
			if (t != PingType.POMOC && (!t.rozkaz || Pingi.oficer()))
				typy.add(t);

		float x = (float) menuPingu[2] + 6, y = (float) menuPingu[3] + 6;
		float szer = 0;
		for (PingType t : typy)
			szer = Math.max(szer, Rysuj.szerokosc(font, Component.literal(t.nazwa()), 1));
		szer += 56;
		float wys = typy.size() * 34 + 8;
		x = Math.min(x, szerMapy() - szer - 4);
		y = Math.min(y, height / Rysuj.SKALA - wys - 4);

		Rysuj.sprite(g, "panel", x, y, szer, wys, PANEL_TLO);
		Rysuj.sprite(g, "panel_obrys", x, y, szer, wys, 0x40F2C94C);
		float ry = y + 4;
		for (PingType t : typy) {
			boolean hover = mx >= x && mx <= x + szer && my >= ry && my <= ry + 34;
			if (hover)
				Rysuj.sprite(g, "maly", x + 4, ry, szer - 8, 34, 0x1AFFFFFF);
			Rysuj.ikona(g, t.ikona, x + 22, ry + 17, 1, 0xFFFFFFFF);
			Rysuj.tekstL(g, font, Component.literal(t.nazwa()), x + 40, ry + 8, 1, hover ? t.ramka : TEKST);
			double wx = menuPingu[0], wz = menuPingu[1];
			// Each row captures the world position from the moment of the right-click. The ping is
			// placed at the centre of that block, half a block above the terrain height, and the
			// menu then closes.
			klik(x, ry, szer, 34, () -> {
				int ix = (int) Math.floor(wx), iz = (int) Math.floor(wz);
				Pingi.postaw(minecraft, t,
						new Pingi.Cel(new Vec3(ix + 0.5, wysokosc(ix, iz) + 0.5, iz + 0.5), null));
				menuPingu = null;
			});
			ry += 34;
		}
	}

	/** Przybornik rysowania. */
	private void przybornik(GuiGraphicsExtractor g, float x, float y) {
		float szer = 242;
		Rysuj.sprite(g, "panel", x, y, szer, 108, PANEL_TLO);

		// Narzędzia.
		float bx = x + 6;
		for (Narzedzie n : Narzedzie.values()) {
			boolean wyb = n == narzedzie;
			boolean hover = mx >= bx && mx <= bx + 42 && my >= y + 6 && my <= y + 48;
			Rysuj.sprite(g, "maly", bx, y + 6, 42, 42, wyb ? Rysuj.ZLOTO : hover ? 0xFF3A3F4B : 0xFF22262F);
			Rysuj.ikona(g, n.ikona, bx + 21, y + 27, 2, wyb ? 0xFF1A1405 : TEKST);
			// Switching tools closes any open entry field, so a pending TEKST or PUNKT entry is
			// dropped rather than moved to the new tool.
			klik(bx, y + 6, 42, 42, () -> {
				ostatnieNarzedzie = n;
				narzedzie = n;
				zamknijPole();
				pl.talmelix.ping.Dzwieki.klik();
			});
			bx += 46;
		}

		// Palety kolorów.
		float ky = y + 58;
		bx = x + 10;
		for (int i = 0; i < KOLORY.length; i++) {
			boolean wyb = i == kolor;
			if (wyb)
				Rysuj.ramka(g, Math.round(bx - 3), Math.round(ky - 3), 32, 32, 2, 0xFFFFFFFF);
			g.fill(Math.round(bx), Math.round(ky), Math.round(bx + 26), Math.round(ky + 26), KOLORY[i]);
			int ii = i;
			klik(bx - 3, ky - 3, 32, 32, () -> {
				ostatniKolor = ii;
				kolor = ii;
				pl.talmelix.ping.Dzwieki.klik();
			});
			bx += 34;
		}
		bx += 4;

		// Grubość linii, klik przełącza.
		boolean hoverG = mx >= bx && mx <= bx + 42 && my >= ky - 3 && my <= ky + 29;
		Rysuj.sprite(g, "maly", bx, ky - 3, 42, 32, hoverG ? 0xFF3A3F4B : 0xFF22262F);
		g.fill(Math.round(bx + 9), Math.round(ky + 13 - (gruby ? 4 : 1)), Math.round(bx + 33),
				Math.round(ky + 13 + (gruby ? 4 : 1)), KOLORY[kolor]);
		klik(bx, ky - 3, 42, 32, () -> {
			// Flips the instance and the static thickness together, so the choice lasts to the
			// next opening.
			gruby = ostatnioGruby = !gruby;
			pl.talmelix.ping.Dzwieki.klik();
		});
		bx += 46;

		// Kosz, bez potwierdzenia nie kasuje. Drugi klik w ciągu 3 sekund.
		boolean pyta = System.currentTimeMillis() - wyczyscOd < 3000;
		boolean hoverK = mx >= bx && mx <= bx + 42 && my >= ky - 3 && my <= ky + 29;
		Rysuj.sprite(g, "maly", bx, ky - 3, 42, 32, pyta ? 0xFFB33A3A : hoverK ? 0xFF3A3F4B : 0xFF22262F);
		Rysuj.ikona(g, "narz_kosz", bx + 21, ky + 13, 1, TEKST);
		// On the first click it only arms the timer, which turns the button red and changes the
		// caption. A click within 3 s clears the drawings in the player's dimension and resets the
		// timer.
		klik(bx, ky - 3, 42, 32, () -> {
			if (System.currentTimeMillis() - wyczyscOd < 3000) {
				Plan.wyczyscRysunki(Pingi.wymiar(minecraft));
				wyczyscOd = 0;
			} else
				wyczyscOd = System.currentTimeMillis();
			pl.talmelix.ping.Dzwieki.klik();
		});

		// Podpis wybranego narzędzia albo ostrzeżenie przed czyszczeniem.
		String podp = pyta ? Jezyk.t("mapa.wyczysc_pewny") : Jezyk.t("mapa.narz." + narzedzie.name());
		Component c = Component.literal(podp);
		float pw = Rysuj.szerokosc(font, c, 1) + 20;
		Rysuj.sprite(g, "maly", x, y + 112, pw, 28, PANEL_TLO);
		Rysuj.tekstL(g, font, c, x + 10, y + 117, 1, pyta ? 0xFFFF8A8A : DRUGI);
	}
	/**
	 * Fills the panel background with a 1-px edge line, then stacks the sections from the top;
	 * each section returns the Y at which the next one starts.
	 */
	private void panel(GuiGraphicsExtractor g, float mapaW, float h) {
		float x = mapaW, pw = PANEL;
		g.fill(Math.round(x), 0, Math.round(x + pw), Math.round(h), PANEL_TLO);
		g.fill(Math.round(x), 0, Math.round(x) + 1, Math.round(h), OBRYS);

		float px = x + 20, py = 24, szer = pw - 40;
		Font font = this.font;
		py = sekcja(g, Jezyk.t("mapa.druzyna"), px, py);
		List<Miejsca.Miejsce> druzyna = Miejsca.tutaj(minecraft);
		if (druzyna.isEmpty()) {
			Rysuj.tekstL(g, font, Component.literal(Jezyk.t("mapa.druzyna_brak")), px, py, 1, DRUGI);
			py += 30;
		}
		// Shows at most four teammates. Clicking a row centres the map on that teammate.
		for (int i = 0; i < Math.min(4, druzyna.size()); i++) {
			Miejsca.Miejsce m = druzyna.get(i);
			wierszPanelu(g, px, py, szer);
			MapaRender.strzalka(g, px + 8, py + 10, 180, m.oficer() ? Rysuj.ZLOTO : 0xFF7FE0A0);
			Rysuj.tekstL(g, font, Component.literal(m.nick()), px + 24, py + 2, 1,
					m.oficer() ? Rysuj.ZLOTO : TEKST);
			prawo(g, odleglosc(m.x(), m.z()), px + szer, py + 2);
			klik(px - 6, py - 4, szer + 12, 30, () -> {
				cx = m.x();
				cz = m.z();
				pl.talmelix.ping.Dzwieki.klik();
			});
			py += 32;
		}

		py += 10;
		// Cele, potem punkty.
		py = sekcjaCele(g, px, py, szer, h);

		py += 10;
		sekcjaPunkty(g, px, py, szer, h);
	}

	/**
	 * Only draws the hover highlight for a 30-px row; registering the click is left to the caller.
	 */
	private void wierszPanelu(GuiGraphicsExtractor g, float px, float py, float szer) {
		if (mx >= px - 6 && mx <= px + szer + 6 && my >= py - 4 && my <= py + 26)
			Rysuj.sprite(g, "maly", px - 6, py - 4, szer + 12, 30, 0x14FFFFFF);
	}

	private void prawo(GuiGraphicsExtractor g, String s, float prawa, float y) {
		Rysuj.tekstL(g, font, Component.literal(s), prawa - Rysuj.szerokosc(font, Component.literal(s), 1), y, 1, DRUGI);
	}

	/**
	 * Horizontal distance from the player, cut to whole metres; it is empty when there is no
	 * player.
	 */
	private String odleglosc(double x, double z) {
		if (minecraft.player == null)
			return "";
		return (int) Math.hypot(x - minecraft.player.getX(), z - minecraft.player.getZ()) + " m";
	}

	// Cele do zrobienia z planu.
	private float sekcjaCele(GuiGraphicsExtractor g, float px, float py, float szer, float h) {
		py = sekcja(g, Jezyk.t("mapa.cele"), px, py);
		List<Plan.Cel> cele = Plan.cele();
		if (cele.isEmpty()) {
			Rysuj.tekstL(g, font, Component.literal(Jezyk.t("mapa.cele_brak")), px, py, 1, DRUGI);
			py += 30;
		}

		boolean of = oficer();
		for (int i = 0; i < Math.min(6, cele.size()); i++) {
			Plan.Cel c = cele.get(i);
			boolean hover = mx >= px - 6 && mx <= px + szer + 6 && my >= py - 4 && my <= py + 26;
			wierszPanelu(g, px, py, szer);
			Rysuj.ramka(g, Math.round(px), Math.round(py + 2), 18, 18, 2, c.zrobione() ? ZIELONY : DRUGI);
			if (c.zrobione())
				g.fill(Math.round(px + 5), Math.round(py + 7), Math.round(px + 13), Math.round(py + 15), ZIELONY);
			Rysuj.tekstL(g, font, Component.literal(przytnij(c.tekst(), szer - 60)), px + 28, py + 2, 1,
					c.zrobione() ? DRUGI : TEKST);

			if (of) {
				// Klik na kwadracik odhacza cel.
				klik(px - 6, py - 4, 34, 30, () -> {
					Plan.odhacz(c);
					pl.talmelix.ping.Dzwieki.klik();
				});
				if (hover)
					usun(g, px + szer - 14, py + 2, () -> Plan.usun("cel", c.id()));
			}
			py += 30;
		}
		if (cele.size() > 6) {
			Rysuj.tekstL(g, font, Component.literal("+" + (cele.size() - 6)), px, py, 1, DRUGI);
			py += 24;
		}

		// Dodawanie nowych celi, pole wpisywania.
		if (of && trybPola != Pole.CEL) {
			String dodaj = "+ " + Jezyk.t("mapa.cel_dodaj");
			boolean hover = mx >= px && mx <= px + szer && my >= py && my <= py + 24;
			Rysuj.tekstL(g, font, Component.literal(dodaj), px, py + 2, 1, hover ? Rysuj.ZLOTO : DRUGI);
			float poleY = py;
			klik(px, py, szer, 24, () -> otworzPole(Pole.CEL, px - 6, poleY - 4, szer + 12, 0, 0));
			py += 28;
		} else if (trybPola == Pole.CEL)
			py += 30;
		return py;
	}

	/**
	 * Shows as many 30-px rows as fit between py and 16 px above the bottom, at least one.
	 * Hovering a row swaps its distance text for the copy, Xaero and delete buttons.
	 */
	private void sekcjaPunkty(GuiGraphicsExtractor g, float px, float py, float szer, float h) {
		py = sekcja(g, Jezyk.t("mapa.punkty"), px, py);
		List<Plan.Punkt> punkty = Plan.punkty(Pingi.wymiar(minecraft));
		if (punkty.isEmpty()) {
			Rysuj.tekstL(g, font,
					Component.literal(przytnij(Jezyk.t(oficer() ? "mapa.punkty_brak_oficer" : "mapa.punkty_brak"), szer)),
					px, py, 1, DRUGI);
			return;
		}

		int miesci = Math.max(1, (int) ((h - py - 16) / 30));
		for (int i = 0; i < Math.min(miesci, punkty.size()); i++) {
			Plan.Punkt p = punkty.get(i);
			boolean hover = mx >= px - 6 && mx <= px + szer + 6 && my >= py - 4 && my <= py + 26;
			wierszPanelu(g, px, py, szer);
			// Znaczek punktu w jego kolorze i nazwa.
			Rysuj.romb(g, px + 9, py + 11, 16, p.kolor(), 0xFFFFFFFF, 1);
			Rysuj.tekstL(g, font, Component.literal(przytnij(p.nazwa(), szer - 150)), px + 24, py + 2, 1, TEKST);
			// Klik na samą nazwę zabiera na miejsce, zostawiając miejsce na guziki z wierszem.
			klik(px - 6, py - 4, szer - 110,  30, () -> {
				cx = p.x() + 0.5;
				cz = p.z() + 0.5;
				pl.talmelix.ping.Dzwieki.klik();
			});

			if (hover) {
				// Guziki tylko po najechaniu.
				float bx = px + szer - (oficer() ? 26 : 0);
				// Kopiuj współrzędne do schowka.
				String kop = Jezyk.t("mapa.kopiuj");
				float kw = Rysuj.szerokosc(font, Component.literal(kop), 1) + 14;
				bx -= kw;
				Rysuj.sprite(g, "maly", bx, py - 2, kw, 26, 0xFF2A2F3A);
				Rysuj.tekstL(g, font, Component.literal(kop), bx + 7, py + 2, 1, TEKST);
				klik(bx, py - 2, kw, 26, () -> kopiuj(p));

				if (XaeroMost.jest()) {
					float xw = Rysuj.szerokosc(font, Component.literal("Xaero").withStyle(ChatFormatting.BOLD), 1) + 14;
					bx -= xw + 4;
					Rysuj.sprite(g, "maly", bx, py - 2, xw, 26, Rysuj.ZLOTO);
					Rysuj.tekstL(g, font, Component.literal("Xaero").withStyle(ChatFormatting.BOLD), bx + 7, py + 2, 1,
							0xFF1A1405);
					klik(bx, py - 2, xw, 26, () -> doXaero(p));
				}
				if (oficer())
					usun(g, px + szer - 14, py + 2, () -> Plan.usun("punkt", p.id()));
			} else
				prawo(g, odleglosc(p.x(), p.z()), px + szer, py + 2);
			py += 30;
		}
	}

	/**
	 * Dodaje punkt do Xaero; gdy się nie da, kopiuje współrzędne do schowka.
	 */
	void doXaero(Plan.Punkt p) {
		if (minecraft.player == null)
			return;
		ChatFormatting kolor = ChatFormatting.GOLD;
		String komunikat;

		// Punkt z innego wymiaru niż ten, w którym jest gracz.
		if (!p.wymiar().equals(Pingi.wymiar(minecraft))) {
			komunikat = Jezyk.t("mapa.xaero_wymiar");
			kolor = ChatFormatting.YELLOW;
		} else
			switch (XaeroMost.dodaj(p.nazwa(), p.x(), p.y(), p.z(), p.kolor() & 0xFFFFFF)) {
				case DODANO -> komunikat = Jezyk.t("mapa.xaero_dodano", p.nazwa());
				case JUZ_JEST -> komunikat = Jezyk.t("mapa.xaero_jest", p.nazwa());
				default -> {
					kopiuj(p);
					return;
				}
			}
		minecraft.player.sendOverlayMessage(Component.literal(komunikat).withStyle(kolor));
		Dzwieki.klik();
	}

	/** Współrzędne punktu do schowka. */
	private void kopiuj(Plan.Punkt p) {
		// The clipboard gets "x y z" separated by spaces, the same text shown in the message.
		minecraft.keyboardHandler.setClipboard(p.x() + " " + p.y() + " " + p.z());
		if (minecraft.player != null)
			minecraft.player.sendOverlayMessage(
					Component.literal(Jezyk.t("mapa.skopiowano", p.nazwa(), p.x() + " " + p.y() + " " + p.z()))
							.withStyle(ChatFormatting.GOLD));
		Dzwieki.klik();
	}

	/** Krzyżyk do usuwania wiersza. */
	private void usun(GuiGraphicsExtractor g, float x, float y, Runnable akcja) {
		boolean hover = mx >= x - 4 && mx <= x + 18 && my >= y - 4 && my <= y + 20;
		int k = hover ? 0xFFFF6B6B : DRUGI;
		for (int i = 0; i < 12; i += 2) {
			g.fill(Math.round(x + i), Math.round(y + i), Math.round(x + i + 3), Math.round(y + i + 3), k);
			g.fill(Math.round(x + 10 - i), Math.round(y + i), Math.round(x + 13 - i), Math.round(y + i + 3), k);
		}
		klik(x - 4, y - 4, 22, 24, () -> {
			akcja.run();
			Dzwieki.klik();
		});
	}

	// --- Widżety panelu ---

	protected float sekcja(GuiGraphicsExtractor g, String tytul, float px, float py) {
		Rysuj.tekstL(g, font, Component.literal(tytul.toUpperCase()).withStyle(ChatFormatting.BOLD), px, py, 1, Rysuj.ZLOTO);
		return py + 30;
	}

	/**
	 * A 30-px-high button. Its action is wrapped so every press also plays the click sound.
	 */
	protected void przycisk(GuiGraphicsExtractor g, float x, float y, float w, String tekst, Runnable akcja) {
		boolean hover = mx >= x && mx <= x + w && my >= y && my <= y + 30;
		Rysuj.sprite(g, "maly", x, y, w, 30, hover ? 0xFF3A3F4B : 0xF22A2F3A);
		Rysuj.sprite(g, "maly_obrys", x, y, w, 30, 0x33FFFFFF);
		Component c = Component.literal(tekst).withStyle(ChatFormatting.BOLD);
		Rysuj.tekstL(g, font, c, x + w / 2 - Rysuj.szerokosc(font, c, 1) / 2, y + 6, 1, TEKST);
		kliki.add(new Klik(x, y, w, 30, () -> {
			akcja.run();
			Dzwieki.klik();
		}));
	}

	protected void klik(float x, float y, float w, float h, Runnable akcja) {
		kliki.add(new Klik(x, y, w, h, akcja));
	}

	/**
	 * Returns s unchanged when it fits. Otherwise it cuts s to half of max in font pixels, minus
	 * the width of the ellipsis, and adds "…". Example: max 270 leaves round(135) minus the
	 * ellipsis width for the text.
	 */
	protected String przytnij(String s, float max) {
		if (Rysuj.szerokosc(font, Component.literal(s), 1) <= max)
			return s;
		int gui = Math.round(max * 0.5f) - font.width("\u2026");
		return font.plainSubstrByWidth(s, Math.max(0, gui)) + "\u2026";
	}

	/**
	 * Strips the minecraft: namespace, so "minecraft:overworld" becomes "overworld"; other
	 * namespaces stay whole.
	 */
	private static String krotki(String wymiar) {
		return wymiar.startsWith("minecraft:") ? wymiar.substring("minecraft:".length()) : wymiar;
	}

	// --- Pole wpisywania ---

	private void otworzPole(Pole tryb, float x, float y, float w, int wx, int wz) {
		trybPola = tryb;
		poleX = wx;
		poleZ = wz;
		poleGX = x;
		poleGY = y;
		poleW = w;
		pole.setValue(tryb == Pole.PUNKT
				? Jezyk.t("mapa.punkt_domyslny", Plan.punkty(Pingi.wymiar(minecraft)).size() + 1)
				: "");
		ulozPole();
		pl.talmelix.ping.Dzwieki.klik();
	}

	/** Długość, podpowiedź i miejsce pola według trybPola i podkładu; pole dostaje fokus. */
	private void ulozPole() {
		pole.setMaxLength(trybPola == Pole.CEL ? 100 : trybPola == Pole.PUNKT ? 32 : 60);
		pole.setHint(Component.literal(Jezyk.t("mapa.pole." + trybPola.name())).withStyle(ChatFormatting.DARK_GRAY));
		pole.setX(Math.round((poleGX + 10) * Rysuj.SKALA));
		pole.setY(Math.round((poleGY + 8) * Rysuj.SKALA));
		pole.setWidth(Math.round((poleW - 20) * Rysuj.SKALA));
		pole.visible = true;
		setFocused(pole);
		pole.setFocused(true);
	}

	/** Podkład pod polem wpisywania. */
	private void polePodklad(GuiGraphicsExtractor g) {
		if (trybPola == Pole.BRAK)
			return;
		Rysuj.sprite(g, "maly", poleGX, poleGY, poleW, 30, 0xF2171B24);
		Rysuj.sprite(g, "maly_obrys", poleGX, poleGY, poleW, 30, 0x99F2C94C);
	}

	/**
	 * Text that is empty after trimming saves nothing and only closes the field. TEKST and PUNKT
	 * use the block coordinates captured when the field opened and the colour chosen now.
	 */
	private void zatwierdzPole() {
		String t = pole.getValue().trim();
		if (!t.isEmpty()) {
			String wym = Pingi.wymiar(minecraft);
			switch (trybPola) {
				case TEKST -> Plan.dodajTekst(wym, poleX, poleZ, t, KOLORY[kolor]);
				case PUNKT -> Plan.dodajPunkt(wym, t, poleX, wysokosc(poleX, poleZ), poleZ, KOLORY[kolor]);
				case CEL -> Plan.dodajCel(t);
				default -> {}
			}
		}
		zamknijPole();
		pl.talmelix.ping.Dzwieki.klik();
	}

	/**
	 * Also called before the EditBox exists, hence the null check.
	 */
	private void zamknijPole() {
		trybPola = Pole.BRAK;
		if (pole != null) {
			pole.visible = false;
			pole.setFocused(false);
		}
	}

	/**
	 * Terrain height from the MOTION_BLOCKING heightmap at the block. If the chunk (x >> 4, z >>
	 * 4) is not loaded, it falls back to the player's block Y, or 64 when there is no player.
	 */
	private int wysokosc(int x, int z) {
		if (minecraft.level == null || !minecraft.level.hasChunk(x >> 4, z >> 4))
			return minecraft.player == null ? 64 : minecraft.player.getBlockY();
		return minecraft.level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z);
	}

	// --- Przybliżanie i przesuwanie ---

	void przybliz(int krok, float px, float py) {
		int nowy = Math.max(0, Math.min(ZOOM.length - 1, zoom + krok));
		if (nowy == zoom)
			return;
		float w = szerMapy(), h = height / Rysuj.SKALA;
		// Punkt świata pod (px, py) zostaje na miejscu.
		double wx = cx + (px - w / 2) / ZOOM[zoom];
		double wz = cz + (py - h / 2) / ZOOM[zoom];
		zoom = nowy;
		ostatniZoom = nowy;
		cx = wx - (px - w / 2) / ZOOM[zoom];
		cz = wz - (py - h / 2) / ZOOM[zoom];
	}

	/**
	 * Scrolling over the map zooms one step per event around the cursor; it returns true even over
	 * the panel.
	 */
	@Override
	public boolean mouseScrolled(double x, double y, double dx, double dy) {
		float px = (float) (x / Rysuj.SKALA), py = (float) (y / Rysuj.SKALA);
		if (px < szerMapy() && dy != 0)
			przybliz(dy > 0 ? 1 : -1, px, py);
		return true;
	}

	/**
	 * Order: the open EditBox gets the click first, then left-button click targets, newest first.
	 * Any click closes the ping menu and a left click stops there. An open field is closed, and
	 * clicks on the panel go to super. What is left is a map action.
	 */
	@Override
	public boolean mouseClicked(MouseButtonEvent e, boolean podwojny) {
		double x = e.x() / Rysuj.SKALA, y = e.y() / Rysuj.SKALA;
		if (pole.visible && pole.isMouseOver(e.x(), e.y()))
			return super.mouseClicked(e, podwojny);
		if (e.button() == 0)
			for (int i = kliki.size() - 1; i >= 0; i--)
				if (kliki.get(i).trafia(x, y)) {
					kliki.get(i).akcja().run();
					return true;
				}
		if (menuPingu != null) {
			menuPingu = null;
			if (e.button() == 0)
				return true;
		}
		if (trybPola != Pole.BRAK)
			zamknijPole();
		if (x >= szerMapy())
			return super.mouseClicked(e, podwojny);

		// Prawy przycisk: krótki klik to ping, przeciągnięcie przesuwa mapę.
		if (e.button() == 1) {
			prawy = true;
			prawyX = x;
			prawyY = y;
			przeciagniete = 0;
			ciagnie = true;
			return true;
		}
		// For officers, REKA and PUNKT first try to grab a point. Other tools then act on the map.
		// Non-officers, and REKA with no point under the cursor, fall through to panning.
		if (e.button() == 0 && oficer()) {
			// Ręką i narzędziem punktu da się chwycić punkt i przeciągnąć na nowe miejsce.
			if (narzedzie == Narzedzie.REKA || narzedzie == Narzedzie.PUNKT) {
				Plan.Punkt p = punktPod(x, y);
				if (p != null) {
					przesuwany = p.id();
					return true;
				}
			}
			if (narzedzie != Narzedzie.REKA) {
				narzedzieNaMapie(x, y);
				return true;
			}
		}
		ciagnie = true;
		return true;
	}

	/** Najbliższy punkt pod kursorem, w promieniu 12. */
	private Plan.Punkt punktPod(double x, double y) {
		float w = szerMapy(), h = height / Rysuj.SKALA, z = ZOOM[zoom];
		Plan.Punkt naj = null;
		double min = 12;
		for (Plan.Punkt p : Plan.punkty(Pingi.wymiar(minecraft))) {
			double d = Math.hypot(MapaRender.ekranX(0, w, cx, z, p.x() + 0.5) - x,
					MapaRender.ekranY(0, h, cz, z, p.z() + 0.5) - y);
			if (d < min) {
				min = d;
				naj = p;
			}
		}
		return naj;
	}

	/** Zwykły klik na mapie narzędziem innym niż ręka. */
	private void narzedzieNaMapie(double x, double y) {
		int wx = (int) Math.floor(swiatX(x)), wz = (int) Math.floor(swiatZ(y));
		switch (narzedzie) {
			case PIORO -> {
				kreska = new ArrayList<>();
				kreska.add(new double[] { swiatX(x), swiatZ(y) });
			}
			case TEKST -> otworzPole(Pole.TEKST, (float) x - 120, (float) y - 15, 240, wx, wz);
			case PUNKT -> otworzPole(Pole.PUNKT, (float) x - 120, (float) y + 14, 240, wx, wz);
			case GUMKA -> gumka(x, y);
			default -> {}
		}
	}

	/** Usuwa najbliższy punkt albo rysunek pod kursorem. */
	private void gumka(double x, double y) {
		float w = szerMapy(), h = height / Rysuj.SKALA, z = ZOOM[zoom];
		String wym = Pingi.wymiar(minecraft);
		String najlepszy = null;
		String typ = null;
		double min = 12;

		for (Plan.Punkt p : Plan.punkty(wym)) {
			double d = Math.hypot(MapaRender.ekranX(0, w, cx, z, p.x() + 0.5) - x,
					MapaRender.ekranY(0, h, cz, z, p.z() + 0.5) - y);
			if (d < min) {
				min = d;
				najlepszy = p.id();
				typ = "punkt";
			}
		}
		for (Plan.Rysunek r : Plan.rysunki(wym)) {
			int[] p = r.p();
			double d;
			if ("tekst".equals(r.typ())) {
				float tw = Rysuj.szerokosc(font, Component.literal(r.tekst()).withStyle(ChatFormatting.BOLD), 1) / 2;
				double ex = MapaRender.ekranX(0, w, cx, z, p[0]);
				double ey = MapaRender.ekranY(0, h, cz, z, p[1]);
				d = Math.abs(x - ex) <= tw && Math.abs(y - ey) <= 12 ? 0 : 999;
			} else {
				d = 999;
				// Pairs of consecutive points (i, i+1) and (i+2, i+3) form each segment. The +0.5
				// moves block coordinates to block centres.
				for (int i = 0; i + 3 < p.length; i += 2)
					d = Math.min(d, odcinek(x, y, MapaRender.ekranX(0, w, cx, z, p[i] + 0.5),
							MapaRender.ekranY(0, h, cz, z, p[i + 1] + 0.5),
							MapaRender.ekranX(0, w, cx, z, p[i + 2] + 0.5),
							MapaRender.ekranY(0, h, cz, z, p[i + 3] + 0.5)));
			}
			if (d < min) {
				min = d;
				najlepszy = r.id();
				typ = "rysunek";
			}
		}
		if (najlepszy != null) {
			Plan.usun(typ, najlepszy);
			Dzwieki.klik();
		}
	}

	/**
	 * Distance from point p to the segment from (x1, y1) to (x2, y2). The projection t is clamped
	 * to [0, 1], and t is 0 for a segment of zero length. Example: p (5, 3) and segment (0, 0) to
	 * (10, 0) give t = 0.5 and a distance of 3.
	 */
	private static double odcinek(double px, double py, double x1, double y1, double x2, double y2) {
		double dx = x2 - x1, dy = y2 - y1;
		double l = dx * dx + dy * dy;
		double t = l == 0 ? 0 : Math.max(0, Math.min(1, ((px - x1) * dx + (py - y1) * dy) / l));
		return Math.hypot(px - (x1 + t * dx), py - (y1 + t * dy));
	}

	/**
	 * A grabbed point wins over everything: it moves locally to the cursor block on each event. A
	 * right drag adds to the distance moved. A stroke gains a point only once the cursor is 2
	 * screen units from the last one. Panning moves the centre against the mouse, scaled by zoom.
	 */
	@Override
	public boolean mouseDragged(MouseButtonEvent e, double dx, double dy) {
		if (przesuwany != null) {
			Plan.przesunLokalnie(przesuwany, (int) Math.floor(swiatX(e.x() / Rysuj.SKALA)),
					(int) Math.floor(swiatZ(e.y() / Rysuj.SKALA)));
			return true;
		}
		if (prawy)
			przeciagniete += Math.hypot(dx, dy) / Rysuj.SKALA;
		if (kreska != null) {
			double wx = swiatX(e.x() / Rysuj.SKALA), wz = swiatZ(e.y() / Rysuj.SKALA);
			double[] ost = kreska.get(kreska.size() - 1);
			// Nowy punkt kreski dopiero co najmniej 2 px od poprzedniego.
			if (Math.hypot(wx - ost[0], wz - ost[1]) * ZOOM[zoom] >= 2)
				kreska.add(new double[] { wx, wz });
			return true;
		}
		if (ciagnie) {
			cx -= dx / Rysuj.SKALA / ZOOM[zoom];
			cz -= dy / Rysuj.SKALA / ZOOM[zoom];
			return true;
		}
		return super.mouseDragged(e, dx, dy);
	}

	@Override
	public boolean mouseReleased(MouseButtonEvent e) {
		// Released for any button, so a pan ends even if another handler returns first.
		ciagnie = false;
		if (przesuwany != null) {
			// Zapis nowego położenia z wysokością terenu w tym miejscu.
			Plan.Punkt p = Plan.punkt(przesuwany);
			przesuwany = null;
			if (p != null) {
				// Saves the dragged point with terrain height at its new block and keeps its id,
				// dimension, name and colour.
				Plan.zapiszPunkt(p.id(), p.wymiar(), p.nazwa(), p.x(), wysokosc(p.x(), p.z()), p.z(), p.kolor());
			}
			Dzwieki.klik();
			return true;
		}

		// Krótki prawy klik to ping, długi to przesunięcie mapy.
		if (prawy && e.button() == 1) {
			prawy = false;
			// A right press that moved less than 4 GUI units opens the ping menu where it went
			// down; a longer drag was a pan.
			if (przeciagniete < 4)
				menuPingu = new double[] { swiatX(prawyX), swiatZ(prawyY), prawyX, prawyY };
			return true;
		}
		if (kreska != null) {
			// Tolerancja w blokach policzona z aktualnego zbliżenia.
			int[] p = pl.talmelix.mapa.Uproszczenie.kreska(kreska, 1.5 / ZOOM[zoom], 400);
			kreska = null;
			if (p.length >= 4)
				Plan.dodajLinie(Pingi.wymiar(minecraft), p, KOLORY[kolor], gruby ? 3 : 1);
			return true;
		}
		return super.mouseReleased(e);
	}

	/**
	 * Escape closes the ping menu first. While a field is open, Enter submits, Escape closes it,
	 * and all other keys go to super so the EditBox gets them. Otherwise Space recentres on the
	 * player and the map key closes the screen.
	 */
	@Override
	public boolean keyPressed(KeyEvent e) {
		if (menuPingu != null && e.key() == GLFW.GLFW_KEY_ESCAPE) {
			menuPingu = null;
			return true;
		}
		if (trybPola != Pole.BRAK) {
			if (e.key() == GLFW.GLFW_KEY_ENTER || e.key() == GLFW.GLFW_KEY_KP_ENTER) {
				zatwierdzPole();
				return true;
			}
			if (e.key() == GLFW.GLFW_KEY_ESCAPE) {
				zamknijPole();
				return true;
			}
			return super.keyPressed(e);
		}
		if (e.key() == GLFW.GLFW_KEY_SPACE) {
			doMnie();
			return true;
		}
		if (TalmelixClient.klawiszMapa.matches(e)) {
			onClose();
			return true;
		}
		return super.keyPressed(e);
	}

	/**
	 * Goes back to the screen that opened the map and does not close to the game.
	 */
	@Override
	public void onClose() {
		minecraft.gui.setScreen(poprzedni);
	}

	// --- Dla testów ---

	public void testUstaw(double x, double z, int zoom) {
		cx = x;
		cz = z;
		this.zoom = zoom;
	}

	/**
	 * Takes an exact Narzedzie constant name; valueOf throws for any other string.
	 */
	public void testNarzedzie(String nazwa) {
		narzedzie = Narzedzie.valueOf(nazwa);
	}

	/**
	 * Maps a world position to map-area GUI coordinates using the centre and zoom in use, the
	 * inverse of swiatX/swiatZ.
	 */
	public float[] testEkran(double wx, double wz) {
		return new float[] { MapaRender.ekranX(0, szerMapy(), cx, ZOOM[zoom], wx),
				MapaRender.ekranY(0, height / Rysuj.SKALA, cz, ZOOM[zoom], wz) };
	}
}
