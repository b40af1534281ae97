/*
 * Builds and reads shareable settings codes. zbierz turns a Konfig and key bindings into a JSON
 * object, kod compresses that into a prefixed base64url string, and odczytaj reverses this with
 * size limits and a trial merge. roznice lists per-field differences for display, scal builds a
 * new Konfig from allowed fields only, and zastosuj copies that result into the live config by
 * reflection; klawisze extracts bindings separately. The allowed set is always what Gson emits for
 * a Konfig minus PRYWATNE, so those names never go out through or come in from a code.
 */
package pl.talmelix.ustawienia;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import pl.talmelix.Konfig;

/**
 * Paczka — ustawienia + mapowanie klawiszy w <b>jednym</b> kodzie tekstowym.
 *
 * <p>Format: {@code TMR1.<base64url(deflate(json))>}. JSON to kopia pól
 * {@link Konfig} bez prywatnych plus pod kluczem {@code klawisze} mapa klawiszy.
 *
 * <p><b>Granica zaufania:</b> paczka zawsze przechodzi przez {@link #scal}, które
 * bierze z niej <i>wyłącznie pola, które Konfig już zna</i>, z pominięciem prywatnych.
 *
 * <p>Rozmiar ograniczony: długość kodu i rozmiar po dekompresji.
 */
public final class Paczka {

	/** Prefiks formatu kodu. */
	public static final String PREFIKS = "TMR1.";
	/** Największa długość kodu przed dekompresją. */
	public static final int MAX_KOD = 16_000;
	/** Największy rozmiar po dekompresji — chroni przed bombą dekompresyjną. */
	private static final int MAX_JSON = 256 * 1024;

	/** Pola, które nie wchodzą do paczki i nie są z niej przejmowane. */
	public static final Set<String> PRYWATNE = Set.of("przekaznik", "klucz",
		"dostepDo", "dostepKlucz", "blokadyAdmina", "oficerTest", "jezyk", "stroj",
		"nogiRzeczy", "nogi", "uszyKolor", "uszyWariant", "czatWyciszeni");
	/** Osobna sekcja, nie pole {@link Konfig}. */
	public static final String KLAWISZE = "klawisze";

	/**
	 * Plain Gson without pretty printing keeps the JSON compact before compression.
	 */
	private static final Gson GSON = new Gson();

	private Paczka() {
	}

	/** Jedna zmiana między moim konfigiem a paczką. */
	public record Zmiana(String pole, JsonElement stara, JsonElement nowa) {

		/** Pole główne: {@code pole.klucz} → {@code pole}; bez kropki całe pole. */
		public String glowne() {
			// Splits at the first dot, so "a.b.c" gives "a" here and "b.c" from klucz.
			int i = pole.indexOf('.');
			return i < 0 ? pole : pole.substring(0, i);
		}

		/** Klucz za kropką: {@code pole.klucz} → {@code klucz}; bez kropki null. */
		public String klucz() {
			int i = pole.indexOf('.');
			return i < 0 ? null : pole.substring(i + 1);
		}
	}

	// ---- zbieranie / kod ------------------------------------------------------------

	/** Moje ustawienia jako paczka — bez prywatnych, plus mapa klawiszy. */
	public static JsonObject zbierz(Konfig k, Map<String, String> klawisze) {
		// Default Gson leaves out null fields, so a null setting is simply absent from the pack.
		JsonObject o = GSON.toJsonTree(k).getAsJsonObject();
		for (String p : PRYWATNE)
			o.remove(p);
		JsonObject kl = new JsonObject();
		// A null binding map still produces an empty klawisze object, so the key is always
		// present.
		if (klawisze != null)
			klawisze.forEach(kl::addProperty);
		o.add(KLAWISZE, kl);
		return o;
	}

	/** Paczka → kod tekstowy do wklejenia. */
	public static String kod(JsonObject o) {
		byte[] json = o.toString().getBytes(StandardCharsets.UTF_8);
		Deflater d = new Deflater(Deflater.BEST_COMPRESSION);
		d.setInput(json);
		d.finish();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		// Deflates in 4 KiB chunks until the stream is finished; end then releases the native
		// deflater.
		while (!d.finished())
			out.write(buf, 0, d.deflate(buf));
		d.end();
		return PREFIKS + Base64.getUrlEncoder().withoutPadding().encodeToString(out.toByteArray());
	}

	// ---- odczyt ---------------------------------------------------------------------

	/** Kod → paczka. Pomija białe znaki i tekst przed prefiksem; błędy zgłasza
	 * jako {@link IllegalArgumentException}. */
	public static JsonObject odczytaj(String tekst) {
		if (tekst == null)
			throw new IllegalArgumentException("pusty");
		// All whitespace is removed, including inside the code, so line-wrapped pastes still
		// decode; anything before the first prefix is discarded.
		String s = tekst.replaceAll("\\s+", "");
		int i = s.indexOf(PREFIKS);
		if (i < 0)
			throw new IllegalArgumentException("brak prefiksu");
		s = s.substring(i + PREFIKS.length());
		// The limit applies only to the base64 part after the prefix.
		if (s.length() > MAX_KOD)
			throw new IllegalArgumentException("za długi");
		// Invalid base64 makes the decoder throw IllegalArgumentException, the same type as the
		// other rejections here.
		byte[] spakowane = Base64.getUrlDecoder().decode(s);
		Inflater inf = new Inflater();
		inf.setInput(spakowane);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		try {
			while (!inf.finished()) {
				int n = inf.inflate(buf);
				// Zero output while the inflater wants more input or a dictionary means the data
				// ended early; without this check the loop would never end.
				if (n == 0 && (inf.needsInput() || inf.needsDictionary()))
					throw new IllegalArgumentException("ucięty");
				out.write(buf, 0, n);
				// Checked after each chunk, so at most one 4 KiB buffer beyond the limit is
				// produced before rejection.
				if (out.size() > MAX_JSON)
					throw new IllegalArgumentException("za duży");
			}
		} catch (DataFormatException e) {
			throw new IllegalArgumentException("uszkodzony", e);
		} finally {
			inf.end();
		}
		try {
			JsonElement e = JsonParser.parseString(out.toString(StandardCharsets.UTF_8));
			if (!e.isJsonObject())
				throw new IllegalArgumentException("nie obiekt");
			JsonObject wejscie = e.getAsJsonObject();
			// The merged result is thrown away; this only makes Gson type mismatches fail now, before
			// anything is applied. The returned object still holds every key from the code, and
			// filtering happens again in scal.
			scal(new Konfig(), wejscie); // walidacja: co nie wejdzie, rzuci ten sam błąd
			return wejscie;
		} catch (JsonParseException ex) {
			throw new IllegalArgumentException("uszkodzony", ex);
		}
	}

	// ---- różnice --------------------------------------------------------------------

	/** Klucze dostępne z paczki — te same co w Gsonie Konfigu, minus prywatne. */
	private static Set<String> dozwolone(Konfig k) {
		// A field that is null in k is missing from the Gson tree and therefore from this set.
		Set<String> s = new LinkedHashSet<>(GSON.toJsonTree(k).getAsJsonObject().keySet());
		s.removeAll(PRYWATNE);
		return s;
	}

	/** Różnice między moim konfigiem a paczką; pola-obiekty po kluczach, klawisze osobno. */
	public static List<Zmiana> roznice(Konfig k, Map<String, String> klawisze, JsonObject paczka) {
		List<Zmiana> l = new ArrayList<>();
		JsonObject moje = GSON.toJsonTree(k).getAsJsonObject();
		for (String pole : dozwolone(k)) {
			if (!paczka.has(pole))
				continue;
			JsonElement a = moje.get(pole);
			JsonElement b = paczka.get(pole);
			// Non-object values, or a side that is missing, are compared whole: one Zmiana per
			// field.
			if (a == null || b == null || !a.isJsonObject() || !b.isJsonObject()) {
				if (!rowne(a, b))
					l.add(new Zmiana(pole, a, b));
				continue;
			}
			// Obiekt — po kluczu, żeby zmiana jednego wpisu nie pokazywała
			// całości jako „zmienione".
			Set<String> klucze = new LinkedHashSet<>(a.getAsJsonObject().keySet());
			klucze.addAll(b.getAsJsonObject().keySet());
			for (String kl : klucze) {
				JsonElement x = a.getAsJsonObject().get(kl);
				JsonElement y = b.getAsJsonObject().get(kl);
				if (!rowne(x, y))
					l.add(new Zmiana(pole + "." + kl, x, y));
			}
		}
		if (paczka.has(KLAWISZE) && paczka.get(KLAWISZE).isJsonObject() && klawisze != null) {
			JsonObject kl = paczka.getAsJsonObject(KLAWISZE);
			for (var e : klawisze.entrySet()) {
				JsonElement nowy = kl.get(e.getKey());
				if (nowy != null && nowy.isJsonPrimitive() && !nowy.getAsString().equals(e.getValue()))
					l.add(new Zmiana(KLAWISZE + "." + e.getKey(), GSON.toJsonTree(e.getValue()), nowy));
			}
		}
		return l;
	}

	/** Równość „po ludzku": liczby porównywane z tolerancją 1e-6, null i JsonNull równe. */
	private static boolean rowne(JsonElement a, JsonElement b) {
		if (a == null || a.isJsonNull())
			return b == null || b.isJsonNull();
		if (b == null || b.isJsonNull())
			return false;
		// With the tolerance, integer 1 and 1.0 count as equal, and so do 0.1 and 0.1000001.
		if (a.isJsonPrimitive() && b.isJsonPrimitive() && a.getAsJsonPrimitive().isNumber()
			&& b.getAsJsonPrimitive().isNumber())
			return Math.abs(a.getAsDouble() - b.getAsDouble()) < 1e-6;
		return a.equals(b);
	}

	// ---- scalanie -------------------------------------------------------------------

	/** Paczka → konfig: bierze wyłącznie dozwolone pola, nakłada je na kopię
	 * mojego konfigu i przepuszcza przez Gsona. Prywatne zostają moje. */
	public static Konfig scal(Konfig k, JsonObject paczka) {
		// Starting from my tree means fields absent or null in the pack keep my values; a present
		// object field replaces mine whole, with no per-key merge.
		JsonObject moje = GSON.toJsonTree(k).getAsJsonObject();
		for (String pole : dozwolone(k)) {
			if (paczka.has(pole) && !paczka.get(pole).isJsonNull())
				moje.add(pole, paczka.get(pole));
		}
		Konfig n = GSON.fromJson(moje, Konfig.class);
		if (n == null)
			throw new IllegalArgumentException("pusty");
		// Prywatne zawsze z mojego konfigu.
		for (String p : PRYWATNE)
			kopiuj(k, n, p);
		return n;
	}

	/** Wgrywa paczkę w żywy konfig pole po polu, pomijając statyczne, transient
	 * i prywatne; null nie nadpisuje. Najpierw całość waliduje {@link #scal}. */
	public static void zastosuj(Konfig k, JsonObject paczka) {
		// scal throws before any field is written, so a bad pack leaves k unchanged.
		Konfig n = scal(k, paczka);
		// Only fields declared directly in Konfig are visited, and null values in the merged copy
		// never overwrite k.
		for (var f : Konfig.class.getDeclaredFields()) {
			if (Modifier.isStatic(f.getModifiers()) || Modifier.isTransient(f.getModifiers())
				|| PRYWATNE.contains(f.getName()))
				continue;
			try {
				f.setAccessible(true);
				Object v = f.get(n);
				if (v != null)
					f.set(k, v);
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** Mapa klawiszy z paczki; przyjmuje tylko wartości postaci {@code key.*}. */
	public static Map<String, String> klawisze(JsonObject paczka) {
		Map<String, String> m = new LinkedHashMap<>();
		if (paczka.has(KLAWISZE) && paczka.get(KLAWISZE).isJsonObject()) {
			for (var e : paczka.getAsJsonObject(KLAWISZE).entrySet()) {
				// "key.keyboard.g" is kept; an upper-case value, or one with more than 60
				// characters after "key.", is silently dropped.
				if (e.getValue().isJsonPrimitive()
					&& e.getValue().getAsString().matches("key\\.[a-z0-9_.]{1,60}"))
					m.put(e.getKey(), e.getValue().getAsString());
			}
		}
		return m;
	}

	private static void kopiuj(Konfig z, Konfig na, String pole) {
		try {
			// A name in PRYWATNE that Konfig does not declare is skipped.
			Field f = Konfig.class.getDeclaredField(pole);
			f.setAccessible(true);
			f.set(na, f.get(z));
		} catch (NoSuchFieldException e) {
			// brak pola w Konfigu — nic do skopiowania
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
