/*
 * Polls the Windows media session by running a bundled PowerShell script in a background daemon
 * thread, and turns its JSON output lines into the current track. aktywny starts or stops the
 * thread. petla runs the script, feeds each output line to odbierz, and restarts PowerShell 10 s
 * after it exits or fails. odbierz publishes the parsed track, diagnostic data and any error
 * through volatile fields, which stan, poziom and utwor read from other threads. On other systems
 * nothing is started, and stan and poziom report that.
 */
package pl.talmelix.muzyka;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import pl.talmelix.Jezyk;
import pl.talmelix.TalmelixClient;

/** Co teraz gra - odczyt sesji multimediow Windows skryptem PowerShella. */
public final class Odtwarzacz {

	private Odtwarzacz() {
	}

	public record Utwor(String tytul, String wykonawca, String album, long dlugosc,
		boolean gra, long pozycja, long odebrano) {

		/** Biezaca pozycja; w trakcie grania liczona od chwili odebrania. */
		public long teraz() {
			// While playing, the position is advanced by the time since receipt and shifted by
			// muzKorekta, then clamped to [0, dlugosc] when the length is known. For example,
			// pozycja 30000 received 2000 ms ago with dlugosc 31000 gives 31000.
			long p = gra ? pozycja + (System.currentTimeMillis() - odebrano) : pozycja;
			if (TalmelixClient.konfig != null)
				p += TalmelixClient.konfig.muzKorekta;
			p = Math.max(0, p);
			return dlugosc > 0 ? Math.min(p, dlugosc) : p;
		}

		public String klucz() {
			// The "\0" separator keeps artist "a" with title "bc" distinct from artist "ab" with
			// title "c".
			return wykonawca + "\0" + tytul;
		}
	}

	/**
	 * Written by the reader thread and read elsewhere. It is null when nothing plays, after an
	 * error, or after a stop.
	 */
	private static volatile Utwor utwor;
	/** Surowe dane ze skryptu do diagnostyki. */
	public record Diagnostyka(String aplikacja, long surowa, long wiek, long odebrano) {
	}

	private static volatile Diagnostyka diagnostyka;
	private static Thread watek;

	private static volatile Process proces;
	private static volatile boolean dziala;
	private static volatile String blad;
	private static volatile String sesje = "";
	/**
	 * Time of the last parsed JSON line. It stays 0 until the first one, which stan reports as
	 * still starting.
	 */
	private static volatile long odpowiedz;

	public static Utwor utwor() {
		return utwor;
	}

	public static Diagnostyka diagnostyka() {
		return diagnostyka;
	}

	public static boolean dziala() {
		return dziala && windows();
	}

	/** Ustawia utwor recznie (do testow). */
	public static void ustawTestowy(Utwor u) {
		utwor = u;
	}

	public static boolean windows() {
		return System.getProperty("os.name", "").toLowerCase().contains("win");
	}

	/**
	 * Ignores calls that do not change the state. A request to turn on when the system is not
	 * Windows falls through to zatrzymaj, which resets dziala to false.
	 */
	public static synchronized void aktywny(boolean wl) {
		/* W trybie testowym odczyt nie jest uruchamiany. */
		if (wl == dziala || TalmelixClient.TEST)
			return;
		dziala = wl;
		if (wl && windows()) {
			watek = new Thread(Odtwarzacz::petla, "Talmelix-Muzyka");
			watek.setDaemon(true);
			watek.start();
		} else
			zatrzymaj();
	}

	/**
	 * Checks in a fixed priority: not Windows, then a track, then an error, then no reply yet,
	 * then sessions without a title, then nothing.
	 */
	public static String stan() {
		if (!windows())
			return Jezyk.t("muz.diag.windows");
		Utwor u = utwor;
		Diagnostyka d = diagnostyka;
		if (u != null)
			return Jezyk.t(u.gra() ? "muz.stan_gra" : "muz.stan_pauza", u.wykonawca() + " — " + u.tytul(),
				aplikacja(d == null ? "" : d.aplikacja()));
		if (blad != null)
			return Jezyk.t("muz.stan_blad", blad);
		if (odpowiedz == 0)
			return Jezyk.t("muz.stan_start");
		if (!sesje.isBlank())
			return Jezyk.t("muz.stan_bez_tytulu", aplikacje(sesje));
		return Jezyk.t("muz.diag.nic");
	}

	/** 0 = jest utwor, 1 = brak utworu, 2 = blad albo system inny niz Windows. */
	public static int poziom() {
		if (!windows() || blad != null)
			return 2;
		return utwor != null ? 0 : 1;
	}

	/** Czytelna nazwa aplikacji z jej identyfikatora; nieznane - czesc po ostatnim '!'. */
	public static String aplikacja(String id) {
		if (id == null || id.isBlank())
			return "?";
		// The .exe suffix is stripped case-insensitively before matching. For example,
		// "Spotify.exe" gives "Spotify", and "X.App_1!Player" gives "Player". One fixed identifier
		// maps directly to Firefox.
		String s = id.replaceAll("(?i)\\.exe$", "");
		String m = s.toLowerCase();
		if (m.equals("308046b0af4a39cb"))
			return "Firefox";
		if (m.contains("chrome"))
			return "Chrome";
		if (m.contains("msedge"))
			return "Edge";
		if (m.contains("opera"))
			return "Opera";
		if (m.contains("brave"))
			return "Brave";
		if (m.contains("spotify"))
			return "Spotify";
		int i = s.lastIndexOf('!');
		return i >= 0 ? s.substring(i + 1) : s;
	}

	private static String aplikacje(String lista) {
		StringBuilder sb = new StringBuilder();
		// Entries are split on ", ", and a trailing " (pauza)" (8 characters) becomes a pause
		// symbol. For example, "chrome.exe (pauza), Spotify.exe" gives "Chrome ⏸, Spotify".
		for (String c : lista.split(", ")) {
			if (c.isBlank())
				continue;
			if (!sb.isEmpty())
				sb.append(", ");
			boolean pauza = c.endsWith(" (pauza)");
			sb.append(aplikacja(pauza ? c.substring(0, c.length() - 8) : c)).append(pauza ? " ⏸" : "");
		}
		return sb.toString();
	}

	private static String powershell() {
		String root = System.getenv("SystemRoot");
		// Prefers the absolute path under SystemRoot. If that is missing, it falls back to the
		// bare name, which the OS resolves when starting the process.
		if (root != null) {
			File f = new File(root, "System32\\WindowsPowerShell\\v1.0\\powershell.exe");
			if (f.isFile())
				return f.getAbsolutePath();
		}
		return "powershell.exe";
	}

	private static String zalogowany;

	private static void ustawBlad(String b) {
		// Stores the message cut to 160 characters plus an ellipsis. It logs the full text only
		// when it differs from the last logged one, so an error that repeats every 10 s is logged
		// once.
		blad = b == null ? null : (b.length() > 160 ? b.substring(0, 160) + "…" : b);
		if (b != null && !b.equals(zalogowany)) {
			zalogowany = b;
			TalmelixClient.LOG.warn("Muzyka: {}", b);
		}
	}

	/**
	 * Destroying the process ends the blocked readLine in petla, and the interrupt ends its sleep,
	 * so the thread exits promptly.
	 */
	public static synchronized void zatrzymaj() {
		dziala = false;
		Process p = proces;
		if (p != null)
			p.destroy();
		if (watek != null)
			watek.interrupt();
		watek = null;
		utwor = null;
	}

	private static void petla() {
		/* Skrypt podajemy PowerShellowi na stdin (-Command -). */
		String skrypt;
		// A missing resource yields a null stream, and the resulting exception is reported as an
		// error. The thread then ends without retrying.
		try (InputStream in = Odtwarzacz.class.getResourceAsStream("/assets/talmelix/muzyka/media.ps1")) {
			skrypt = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (Exception e) {
			ustawBlad("brak skryptu media.ps1: " + e);
			return;
		}
		while (dziala) {
			try {
				Process p = new ProcessBuilder(powershell(), "-NoProfile", "-NonInteractive", "-Command", "-")
					.redirectErrorStream(true)
					.start();
				proces = p;
				// Wrapping the script in a script block and closing stdin lets PowerShell read the
				// whole script as one command and then see the end of input.
				p.getOutputStream().write(("& {\n" + skrypt + "\n}\n\n").getBytes(StandardCharsets.UTF_8));
				p.getOutputStream().close();
				try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
					String linia;
					while (dziala && (linia = r.readLine()) != null)
						odbierz(linia.trim());
				}
				p.destroy();
				// Records the exit code only if the stop was not requested and no earlier error
				// explains it.
				if (dziala && blad == null)
					ustawBlad(Jezyk.t("muz.blad_koniec", p.waitFor()));
			} catch (InterruptedException e) {
				break;
			} catch (Exception e) {
				ustawBlad(Jezyk.t("muz.blad_powershell", e.getMessage() == null ? e.toString() : e.getMessage()));
			}
			utwor = null;
			if (!dziala)
				break;
			try {
				// Waits 10 s before restarting PowerShell. An interrupt from zatrzymaj ends the
				// loop instead.
				Thread.sleep(10_000);
			} catch (InterruptedException e) {
				break;
			}
		}
	}

	private static void odbierz(String linia) {
		if (!linia.startsWith("{")) {
			/* Linia spoza JSON-a: pierwsza zawierajaca litery (bez echa
			 * PowerShella ">>" i "PS ") zostaje zapamietana jako blad. */
			if (blad == null && linia.length() > 3 && !linia.startsWith(">>") && !linia.startsWith("PS ")
				&& linia.matches(".*\\p{L}.*"))
				ustawBlad(linia);
			return;
		}
		try {
			// Malformed JSON, or a missing track field, throws and is silently dropped. The
			// previous track stays in place, though diagnostyka may already have been updated.
			JsonObject o = JsonParser.parseString(linia).getAsJsonObject();
			/* Czas ostatniej odpowiedzi skryptu. */
			odpowiedz = System.currentTimeMillis();
			if (o.has("blad")) {
				ustawBlad(o.get("blad").getAsString());
				utwor = null;
				return;
			}
			ustawBlad(null);
			// Clearing zalogowany lets the same error be logged again after a successful reply.
			zalogowany = null;
			sesje = o.has("sesje") ? o.get("sesje").getAsString() : "";
			if (!o.has("tytul") || o.get("tytul").getAsString().isBlank()) {
				utwor = null;
				return;
			}
			long teraz = System.currentTimeMillis();
			diagnostyka = new Diagnostyka(
				o.has("aplikacja") ? o.get("aplikacja").getAsString() : "",
				o.has("surowa") ? o.get("surowa").getAsLong() : -1,
				o.has("wiek") ? o.get("wiek").getAsLong() : -1,
				teraz);
			Utwor nowy = new Utwor(o.get("tytul").getAsString(), o.get("wykonawca").getAsString(),
				o.get("album").getAsString(), o.get("dlugosc").getAsLong(),
				o.get("gra").getAsBoolean(), o.get("pozycja").getAsLong(), teraz);

			// Same playing track: the script's position is compared with the position extrapolated
			// from the old anchor. For example, old pozycja 10000 received 1000 ms ago and new
			// pozycja 11100 differ by 100 < 250, so the old anchor is kept. A seek gives a large
			// difference and a new anchor.
			Utwor stary = utwor;
			/* Ten sam grajacy utwor, pozycja zgodna z wyliczona: zostaje stary
			 * punkt odniesienia, zeby licznik nie skakal przy kazdym odczycie. */
			if (stary != null && stary.gra() && nowy.gra() && stary.klucz().equals(nowy.klucz())
				&& Math.abs(stary.pozycja() + (teraz - stary.odebrano()) - nowy.pozycja()) < 250)
				nowy = new Utwor(nowy.tytul(), nowy.wykonawca(), nowy.album(), nowy.dlugosc(),
					true, stary.pozycja(), stary.odebrano());
			utwor = nowy;
		} catch (Exception ignored) {
		}
	}
}
