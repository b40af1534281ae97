/*
 * Shows a static, modal preview of a settings package. It lists each field that would change as a
 * group pill, a field label and an old → new value pair. otworz stores the sender, the offer id
 * and the package, and asks Przesylki.roznice once for the change list. rysuj redraws the window
 * each frame while it is open, clamps the scroll offset and adds click areas to the caller's kliki
 * list. The button actions apply or reject the package through Przesylki, then call zamknij, which
 * clears the shared static state.
 */
package pl.talmelix.menu;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

import pl.talmelix.Jezyk;
import pl.talmelix.moduly.Modul;
import pl.talmelix.ping.Dzwieki;
import pl.talmelix.ping.Rysuj;
import pl.talmelix.ustawienia.Paczka;
import pl.talmelix.ustawienia.Przesylki;

/**
 * Okno podglądu (GUI, nie czat): co się zmieni po zastosowaniu paczki ustawień –
 * wiersze {@code <grupa> <pole> <stara> → <nowa>}. Czysto wizualne.
 */
public final class PodgladUstawien {

	/**
	 * ARGB colours: main text, secondary text, and NA_ZLOCIE for text on the gold active main
	 * button.
	 */
	private static final int TEKST = 0xFFE8ECF1, DRUGI = 0xFF8B93A1, NA_ZLOCIE = 0xFF1A1405;

	/**
	 * Row height in pixels, also used as the scroll distance per wheel notch.
	 */
	private static final float WIERSZ = 30;

	// stan okna
	private static String od;             // kto przesłał (null = ze schowka)
	private static String idOferty;       // id przesyłki; null = bez „Odrzuć"
	private static JsonObject paczka;
	private static List<Paczka.Zmiana> zmiany;
	private static float przewin;
	private static float[] lista;         // {x,y,w,h} – obszar listy

	/** Status najnowszego zastosowania (np. „zastosowano 12 ustawień"). */
	static String info = "";

	private PodgladUstawien() {}

	/** Otwiera okno. {@code odKogo} = nick nadawcy (null gdy ze schowka),
	 *  {@code id} = id przesyłki (null → sam „Zastosuj"). */
	public static void otworz(String odKogo, String id, JsonObject p) {
		od = odKogo;
		idOferty = id;
		paczka = p;
		// The change list is computed only here, and rysuj reads zmiany without a null check while
		// paczka is set.
		zmiany = Przesylki.roznice(p);
		// Every newly opened package starts scrolled to the top.
		przewin = 0;
	}

	public static boolean otwarty() { return paczka != null; }

	/**
	 * Both fields are cleared together, so otwarty() and ileZmian() agree after closing.
	 */
	public static void zamknij() { paczka = null; zmiany = null; }

	/** Liczba zmian w otwartej paczce (0 gdy okno zamknięte). */
	public static int ileZmian() { return zmiany == null ? 0 : zmiany.size(); }

	/** Przewijanie listy kółkiem myszy. */
	static boolean przewin(double px, double py, double dy) {
		if (!otwarty()) return false;
		// The offset is not clamped here; rysuj clamps it on the next frame. For example, przewin
		// 0 with dy -2 becomes 60.
		przewin -= (float) dy * WIERSZ;
		return true;
	}

	// ── rysowanie ──
	static void rysuj(GuiGraphicsExtractor g, float ekranW, float ekranH, float mx, float my, List<MenuTemerii.Klik> kliki) {
		if (!otwarty()) return;
		Font font = Minecraft.getInstance().font;

		g.fill(0, 0, Math.round(ekranW), Math.round(ekranH), 0x99000000);
		// Registered before any button, this no-op area covers the whole screen under the modal.
		kliki.add(new MenuTemerii.Klik(0, 0, 100000, 100000, () -> {}));

		// The panel keeps a 20 px margin per side and has even sizes: a 500 px wide screen gives
		// min(760, 460) = 460.
		float w = parz(Math.min(760, ekranW - 40));
		float h = parz(Math.min(520, ekranH - 40));
		float x = parz((ekranW - w) / 2f);
		float y = parz((ekranH - h) / 2f);

		Rysuj.sprite(g, "panel", x - 2, y + 4, w + 4, h + 4, 0x66000000);
		Rysuj.sprite(g, "panel", x, y, w, h, 0xFF11141B);
		Rysuj.sprite(g, "panel_obrys", x, y, w, h, 0x33FFFFFF);

		tb(g, font, Jezyk.t("ust.podglad_tytul"), x + 24, y + 22, 0xFFF2C94C);
		String skad = (od == null ? Jezyk.t("ust.ze_schowka") : Jezyk.t("ust.od", od));
		t(g, font, przytnij(font, skad, w - 48), x + 24, y + 46, DRUGI);
		String ile = zmiany.isEmpty() ? Jezyk.t("ust.bez_zmian") : Jezyk.t("ust.ile_zmian", zmiany.size());
		t(g, font, przytnij(font, ile, w - 48), x + 24, y + 70, TEKST);

		// lista zmian (z przewijaniem)
		float ly = y + 100, lh = h - 100 - 64;
		lista = new float[] {x + 16, ly, w - 32, lh};
		float calosc = zmiany.size() * WIERSZ;
		// Clamps the offset to the overflow: 20 rows give calosc 600, and with h 520 the list is
		// 356 high, so przewin stays within 0..244.
		przewin = Math.max(0, Math.min(przewin, Math.max(0, calosc - lh)));
		// Clipping keeps partly visible rows inside the list area.
		g.enableScissor(Math.round(x + 16), Math.round(ly), Math.round(x + w - 16), Math.round(ly + lh));
		float ry = ly - przewin;
		for (int i = 0; i < zmiany.size(); i++) {
			// Only rows touching the visible band are drawn, but ry advances for every row so
			// positions stay correct.
			if (ry + WIERSZ >= ly && ry <= ly + lh) {
				Paczka.Zmiana z = zmiany.get(i);
				if (i % 2 == 0) Rysuj.sprite(g, "maly", x + 16, ry, w - 32, WIERSZ - 2, 0x0AFFFFFF);
				// pigułka grupy + etykieta pola + wartości (stara → nowa)
				String grupa = grupa(z);
				float gw = szer(font, grupa) + 14;
				Rysuj.sprite(g, "maly", x + 22, ry + 3, gw, WIERSZ - 8, 0x1FF2C94C);
				t(g, font, grupa, x + 29, ry + 5, 0xFFF2C94C);
				float lx = x + 22 + gw + 10;
				String nowa = wartosc(z, z.nowa()), stara = wartosc(z, z.stara());
				// Each value is capped at 22% of the panel width. Values are laid out right to
				// left from prawo: new value, arrow, then old value.
				float nw = Math.min(szer(font, nowa), w * 0.22f);
				float sw = Math.min(szer(font, stara), w * 0.22f);
				float prawo = x + w - 28;
				t(g, font, przytnij(font, nowa, w * 0.22f), prawo - nw, ry + 5, TEKST);
				String strz = " → ";
				float stw = szer(font, strz);
				t(g, font, strz, prawo - nw - stw, ry + 5, DRUGI);
				t(g, font, przytnij(font, stara, w * 0.22f), prawo - nw - stw - sw, ry + 5, DRUGI);
				// etykieta pola między pigułką a wartościami (przycięta do miejsca)
				// The label gets whatever is left. If this is very small or negative, przytnij
				// cuts the label to one character plus an ellipsis.
				float miejsce = (prawo - nw - stw - sw) - lx - 12;
				t(g, font, przytnij(font, etykieta(z), miejsce), lx, ry + 5, TEKST);
			}
			ry += WIERSZ;
		}
		g.disableScissor();
		// pasek przewijania
		if (calosc > lh) {
			// Thumb height is proportional to the visible share: 356·356/600 ≈ 211. Its top moves
			// from ly to ly+145 as przewin goes from 0 to 244.
			float ph = lh * lh / calosc;
			float py = ly + (lh - ph) * przewin / (calosc - lh);
			Rysuj.sprite(g, "maly", x + w - 12, py, 4, ph, 0x40FFFFFF);
		}

		// przyciski od lewej: [Zastosuj] [Odrzuć] [Anuluj]
		float by = y + h - 50, bx = x + w - 24;
		String anuluj = Jezyk.t("ust.anuluj");
		float aw = Math.max(110, szerB(font, anuluj) + 30); bx -= aw;
		przycisk(g, font, bx, by, aw, anuluj, false, true, mx, my, kliki, () -> { zamknij(); Dzwieki.klik(); });
		if (idOferty != null) {
			String odrzuc = Jezyk.t("ust.odrzuc");
			float ow = Math.max(110, szerB(font, odrzuc) + 30); bx -= ow + 8;
			przycisk(g, font, bx, by, ow, odrzuc, false, true, mx, my, kliki, () ->
					{ Przesylki.zdecyduj(idOferty, false); zamknij(); Dzwieki.klik(); });
		}
		String zastosuj = Jezyk.t("ust.zastosuj");
		float zw = Math.max(140, szerB(font, zastosuj) + 30); bx -= zw + 8;
		// Apply is disabled only when there are no changes and no offer id; an offer can still be
		// accepted with zero changes.
		boolean mozna = !zmiany.isEmpty() || idOferty != null;
		przycisk(g, font, bx, by, zw, zastosuj, true, mozna, mx, my, kliki, () -> {
			if (idOferty != null) Przesylki.zdecyduj(idOferty, true);
			else Przesylki.zastosuj(paczka);
			// The count is read before zamknij nulls zmiany; swapping these steps would throw.
			info = Jezyk.t("ust.zastosowano", zmiany.size());
			zamknij(); Dzwieki.klik();
		});
	}

	// ── pomocnicze ──

	/** do której grupy należy zmiana (klucz tłumaczenia "ust.grupa.*") */
	static String grupa(Paczka.Zmiana z) {
		// Exact names are checked first, then prefixes in order, and anything unmatched falls into
		// the pings group. For example, "celX" gives the crosshair group.
		String p = z.glowne();
		if (p.equals("klawisze")) return Jezyk.t("ust.grupa.klawisze");
		if (p.equals("moduly")) return Jezyk.t("ust.grupa.moduly");
		if (p.startsWith("czat")) return Jezyk.t("ust.grupa.czat");
		if (p.startsWith("czPora") || p.startsWith("czPogoda") || p.startsWith("fb") || p.startsWith("zm"))
			return Jezyk.t("ust.grupa.utilsy");
		if (p.startsWith("cel")) return Jezyk.t("ust.grupa.celownik");
		if (p.startsWith("muz")) return Jezyk.t("ust.grupa.muzyka");
		if (p.startsWith("zab")) return Jezyk.t("ust.grupa.zabojstwa");
		if (p.startsWith("kf")) return Jezyk.t("ust.grupa.killfeed");
		if (p.startsWith("zd")) return Jezyk.t("ust.grupa.zdrowie");
		if (p.startsWith("at") || p.startsWith("nb") || p.startsWith("mg") || p.startsWith("dzKaluze") || p.startsWith("tr") || p.startsWith("sh"))
			return Jezyk.t("ust.grupa.visuals");
		if (p.startsWith("fl")) return Jezyk.t("ust.grupa.freelook");
		if (p.startsWith("hud")) return Jezyk.t("ust.grupa.hud");
		if (p.startsWith("mapa")) return Jezyk.t("ust.grupa.mapa");
		if (p.equals("wlasneMenuGlowne") || p.equals("menuMotyw") || p.equals("guiSkala")) return Jezyk.t("ust.grupa.menu");
		return Jezyk.t("ust.grupa.pingi");
	}

	/** Etykieta pola: nazwa modułu, przetłumaczony klawisz albo tłumaczenie pola
	 *  (z dopisanym kluczem, jeśli zmiana go ma). */
	static String etykieta(Paczka.Zmiana z) {
		String kl = z.klucz();
		if (z.glowne().equals("moduly") && kl != null) {
			// A key that is not a Modul constant is shown as is.
			try { return Modul.valueOf(kl).nazwa(); } catch (IllegalArgumentException ignored) { return kl; }
		}
		if (z.glowne().equals("klawisze") && kl != null) return Component.translatable(kl).getString();
		String klucz = "ust.pole." + z.glowne();
		String s = Jezyk.t(klucz);
		// A result equal to the key means Jezyk.t found no translation. For "zabDzwiek" the
		// fallback is "Dzwiek"; a name with no later capital letter stays whole.
		if (s.equals(klucz)) { // brak tłumaczenia – nazwa pola od pierwszej wielkiej litery
			s = z.glowne();
			for (int i = 1; i < s.length(); i++) if (Character.isUpperCase(s.charAt(i))) { s = s.substring(i); break; }
		}
		return kl == null ? s : s + " · " + kl;
	}

	/** Tekst wartości: klawisz → nazwa klawisza, boolean → wł./wył., kolor → #HEX, liczba → zwięźle,
	 *  tablica → pierwsze dwie wartości w %, brak → „domyślnie" (moduły) albo „brak". */
	static String wartosc(Paczka.Zmiana z, JsonElement e) {
		// Both a missing element and JSON null count as "no value".
		if (e == null || e.isJsonNull()) return Jezyk.t(z.glowne().equals("moduly") ? "ust.domyslnie" : "ust.brak");
		if (z.glowne().equals("klawisze")) return Przesylki.nazwaKlawisza(e.getAsString());
		if (e.isJsonPrimitive()) {
			JsonPrimitive p = e.getAsJsonPrimitive();
			if (p.isBoolean()) return Jezyk.t(p.getAsBoolean() ? "ust.wl" : "ust.wyl");
			if (p.isNumber()) {
				double d = p.getAsDouble();
				// Non-negative whole numbers in colour fields (name contains "kolor", or celNaGraczu
				// and celSwoi) are shown as six-digit hex with alpha masked off, e.g. 16711680
				// becomes #FF0000; their negative "off" value stays a number.
				if ((z.glowne().toLowerCase().contains("kolor") || z.glowne().equals("celNaGraczu")
						|| z.glowne().equals("celSwoi")) && d == Math.rint(d) && d >= 0)
					return String.format("#%06X", (int) d & 0xFFFFFF);
				// Whole values lose their decimals (2.0 → "2"); others keep two decimals with a
				// dot regardless of locale (1.5 → "1.50").
				return d == Math.rint(d) ? String.valueOf((long) d) : String.format(Locale.ROOT, "%.2f", d);
			}
			return p.getAsString();
		}
		if (e.isJsonArray()) { // tablica – pierwsze dwie wartości w %
			StringBuilder b = new StringBuilder();
			for (int i = 0; i < Math.min(2, e.getAsJsonArray().size()); i++) {
				if (i > 0) b.append(", ");
				// Elements are read as fractions, so 0.75 becomes "75%"; elements after the second
				// are ignored.
				b.append(Math.round(e.getAsJsonArray().get(i).getAsDouble() * 100)).append('%');
			}
			return b.toString();
		}
		// JSON objects have no compact form and show only an ellipsis.
		return "…";
	}

	/**
	 * Rounds to the nearest even number: 461 → round(230.5) = 231 → 462.
	 */
	private static float parz(float v) { return Math.round(v / 2) * 2; }

	private static void t(GuiGraphicsExtractor g, Font font, String s, float x, float y, int kolor) {
		Rysuj.tekstL(g, font, Component.literal(s), x, y, 1f, kolor);
	}

	private static void tb(GuiGraphicsExtractor g, Font font, String s, float x, float y, int kolor) {
		Rysuj.tekstL(g, font, Component.literal(s).withStyle(ChatFormatting.BOLD), x, y, 1f, kolor);
	}

	private static float szer(Font font, String s) { return Rysuj.szerokosc(font, Component.literal(s), 1f); }

	private static float szerB(Font font, String s) {
		return Rysuj.szerokosc(font, Component.literal(s).withStyle(ChatFormatting.BOLD), 1f);
	}

	private static String przytnij(Font font, String s, float max) {
		if (szer(font, s) <= max) return s;
		while (s.length() > 1 && szer(font, s + "…") > max) s = s.substring(0, s.length() - 1);
		return s + "…";
	}

	private static void przycisk(GuiGraphicsExtractor g, Font font, float x, float y, float w, String tekst,
								 boolean glowny, boolean aktywny, float mx, float my,
								 List<MenuTemerii.Klik> kliki, Runnable akcja) {
		float h = 30;
		// Hover is only detected on active buttons.
		boolean hover = aktywny && mx >= x && mx <= x + w && my >= y && my <= y + h;
		if (glowny) Rysuj.sprite(g, "maly", x, y, w, h, aktywny ? (hover ? 0xFFFFD970 : 0xFFF2C94C) : 0x1FFFFFFF);
		else {
			Rysuj.sprite(g, "maly", x, y, w, h, hover ? 0x38FFFFFF : 0x1FFFFFFF);
			Rysuj.sprite(g, "maly_obrys", x, y, w, h, 0x33FFFFFF);
		}
		// Text is centred using the bold width, since tb draws it bold.
		tb(g, font, tekst, x + w / 2f - szerB(font, tekst) / 2f, y + 6,
				glowny && aktywny ? NA_ZLOCIE : (aktywny ? TEKST : DRUGI));
		// An inactive button adds no click area, so its action can never run.
		if (aktywny) kliki.add(new MenuTemerii.Klik(x, y, w, h, akcja));
	}
}
