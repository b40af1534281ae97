/*
 * Tracks kills and deaths read from chat in sessions tied to one server, and saves them as a JSON
 * list in the config directory. Chat lines enter through wiadomosc. A war-start line opens a WOJNA
 * session, or keeps the running one on the same server, and an end line closes it. Any other
 * recognised death goes into a bounded buffer and, while a session runs, into its Gracz tallies.
 * The lazily loaded session list, the buffer and the last-save time are static state guarded by
 * the class monitor, so public entry points are synchronized and private helpers rely on the
 * caller already holding the lock.
 */
package pl.talmelix.staty;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

import pl.talmelix.TalmelixClient;
import pl.talmelix.ping.Pingi;
import pl.talmelix.zabojstwa.Rozpoznawanie;

/**
 * Statystyki wydarzeń.
 *
 * <p><b>WOJNA</b> zaczyna się komunikatem <i>"WAR HAS BEGUN! Duration: Hh Mm"</i>,
 * kończy <i>"WAR HAS ENDED"</i>. <b>RECZNA</b> — zaczynana i kończona ręcznie.
 *
 * <p>Zgony i zabójstwa z czatu rozpoznaje {@link Rozpoznawanie}.
 *
 * <p>Powtórzony start wojny na tym samym serwerze nie przerywa liczenia.
 * To samo wydarzenie + inny serwer = <b>nowa sesja</b>.
 *
 * <p>Buforuje <b>wszystkie</b> zdarzenia, nie tylko te z sesji: wojna dolicza
 * wstecz zdarzenia od 19:00. Zapis najwyżej co 30 s przy zdarzeniach
 * oraz po starcie i końcu sesji.
 */
public final class Staty {

	/** <i>"Player was slain by Mob"</i> — zabójstwo: ofiara, zabójca i opcjonalnie
	 * broń po {@code using}. */
	public static final Pattern ZABOJSTWO = Pattern.compile(
		"^(\\S+) was [a-z' ]+? by (\\S+?)(?: using (.+?))?\\s*$");

	/** Zgony bez zabójcy. */
	public static final Pattern SMIERC = Pattern.compile("^(\\S+) (?:"
		+ "died"
		+ "|fell (?:from a high place|off .+|out of the world)"
		+ "|hit the ground too hard"
		+ "|was doomed to fall"
		+ "|froze to death"
		+ "|drowned"
		+ "|blew up"
		+ "|burned to death"
		+ "|went up in flames"
		+ "|starved to death"
		+ "|suffocated in a wall"
		+ "|withered away"
		+ "|experienced kinetic energy"
		+ "|tried to swim in lava"
		+ "|was struck by lightning"
		+ ")\\s*$");

	/**
	 * Matched with find, so the text may sit anywhere in the line; "Duration: 2h 30m" yields
	 * groups 2 and 30, "Duration: 45m" yields null and 45, and a line with neither part still
	 * starts a war with both groups null.
	 */
	static final Pattern START = Pattern.compile("WAR HAS BEGUN! Duration: (?:(\\d+)h )?(?:(\\d+)m)?");
	static final Pattern KONIEC = Pattern.compile("WAR HAS ENDED");

	/** Godzina rozpoczęcia wojny; od niej liczy się zdarzenia wstecz. */
	static final LocalTime GODZINA_WOJNY = LocalTime.of(19, 0);

	/**
	 * Three hours in ms (10,800,000), used when the start message gives a zero duration.
	 */
	private static final long DOMYSLNY_CZAS_MS = 3 * 60 * 60_000L;
	/**
	 * Once the buffer exceeds this size, the oldest event is dropped from the front.
	 */
	private static final int MAX_BUFOR = 5000;

	/** Jedno zdarzenie: {@code zabojca == null} = zgon „sam”. */
	public record Zdarzenie(long t, String ofiara, String zabojca, String bron) { }

	/** Wyniki jednego gracza w jednej sesji. */
	public static final class Gracz {
		/**
		 * Keys in the three maps below are nicks or weapon names as written in the event, not
		 * lower-cased, so they can differ in case from the gracze keys.
		 */
		public String nick;
		public int k, d;
		public Map<String, Integer> bron = new LinkedHashMap<>();
		public Map<String, Integer> zabojcy = new LinkedHashMap<>();
		public Map<String, Integer> ofiary = new LinkedHashMap<>();

		/**
		 * With zero deaths the kill count itself is returned: 5 kills and 0 deaths gives 5.0,
		 * while 6 kills and 4 deaths gives 1.5.
		 */
		public float kd() {
			return d == 0 ? k : (float) k / d;
		}
	}

	public static final class Sesja {
		public String id;
		/** WOJNA / RECZNA. */
		public String typ;
		/** Sesja jest przypięta do serwera — to samo wydarzenie + inny serwer = nowa. */
		public String serwer;
		/** Kto prowadził zapis. */
		public String ja;
		/** Od kiedy liczyć zdarzenia. */
		public long od;
		/**
		 * Creation time of the session; for a war, od can be earlier than this.
		 */
		public long start;
		/** 0 = trwa. */
		public long koniec;
		/** Deklarowany czas wydarzenia, ms. */
		public long planowany;
		/**
		 * Keyed by lower-cased nick so case variants merge into one Gracz, whose nick keeps the
		 * spelling seen first.
		 */
		public Map<String, Gracz> gracze = new LinkedHashMap<>();
		/** Tylko zdarzenia, w których jestem stroną. */
		public List<Zdarzenie> moje = new ArrayList<>();

		public boolean trwa() {
			return koniec == 0;
		}

		/** Moje wyniki w tej sesji. */
		public Gracz mnie() {
			// Null when no player was known at creation, and also when this player never appeared
			// in an event.
			return ja == null ? null : gracze.get(ja.toLowerCase());
		}

		Gracz gracz(String nick) {
			// Creates the entry on first reference, so a victim or killer gets a Gracz even with
			// zero kills.
			return gracze.computeIfAbsent(nick.toLowerCase(), k -> {
				Gracz g = new Gracz();
				g.nick = nick;
				return g;
			});
		}

		/** Księguje zdarzenie w wynikach i — jeśli dotyczy mnie — w dzienniku. */
		void dodaj(Zdarzenie z) {
			Gracz o = gracz(z.ofiara());
			// Every event costs the victim a death, with or without a killer; only killer events
			// touch the maps.
			o.d++;
			if (z.zabojca() != null) {
				Gracz k = gracz(z.zabojca());
				k.k++;
				o.zabojcy.merge(z.zabojca(), 1, Integer::sum);
				k.ofiary.merge(z.ofiara(), 1, Integer::sum);
				if (z.bron() != null && !z.bron().isBlank())
					k.bron.merge(z.bron().strip(), 1, Integer::sum);
			}
			// Compared case-insensitively; a session created with no player name never fills this
			// list.
			if (ja != null && (z.ofiara().equalsIgnoreCase(ja)
				|| (z.zabojca() != null && z.zabojca().equalsIgnoreCase(ja))))
				moje.add(z);
		}
	}

	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

	/** Ostatnie zdarzenia, także sprzed sesji — start wojny dolicza je wstecz. */
	private static final List<Zdarzenie> BUFOR = new ArrayList<>();
	/**
	 * Null until the first sesje() call loads it from disk.
	 */
	private static List<Sesja> sesje;
	/**
	 * Epoch ms of the last save attempt, set even when the write then fails.
	 */
	private static long ostatniZapis;
	/** Set when loading failed; the next save first moves the old file aside. */
	private static boolean niewczytane;
	/** Server on which the buffered events were seen. */
	private static String serwerBufora;

	private Staty() {
	}

	private static Path plik() {
		return FabricLoader.getInstance().getConfigDir().resolve("talmelix").resolve("staty.json");
	}

	public static synchronized List<Sesja> sesje() {
		// Loads once; a missing, unreadable or malformed file leaves an empty list, and the next
		// save moves an unreadable or malformed file aside before writing.
		if (sesje == null) {
			sesje = new ArrayList<>();
			try {
				if (Files.exists(plik())) {
					List<Sesja> s = GSON.fromJson(Files.readString(plik(), StandardCharsets.UTF_8),
						new TypeToken<List<Sesja>>() { }.getType());
					if (s != null)
						sesje.addAll(s);
				}
			} catch (Exception e) {
				TalmelixClient.LOG.warn("Staty: nie wczytano {}: {}", plik(), e.toString());
				niewczytane = true;
			}
		}
		return sesje;
	}

	public static synchronized void zapisz() {
		ostatniZapis = System.currentTimeMillis();
		try {
			Files.createDirectories(plik().getParent());
			if (niewczytane && Files.exists(plik()))
				Files.move(plik(), plik().resolveSibling("staty.json." + ostatniZapis + ".bak"));
			niewczytane = false;
			// Writing to a sibling temp file and then moving it over the target means a failed
			// write leaves the previous file in place; errors are only logged.
			Path tmp = plik().resolveSibling("staty.json.tmp");
			Files.writeString(tmp, GSON.toJson(sesje()), StandardCharsets.UTF_8);
			Files.move(tmp, plik(), StandardCopyOption.REPLACE_EXISTING);
		} catch (Exception e) {
			TalmelixClient.LOG.warn("Staty: nie zapisano {}: {}", plik(), e.toString());
		}
	}

	/** Trwająca sesja — pierwsza bez końca albo null. */
	public static synchronized Sesja trwa() {
		// Other code opens a session only after closing or checking the running one, so normally
		// at most one is open.
		for (Sesja s : sesje()) {
			if (s.trwa())
				return s;
		}
		return null;
	}

	private static String ja() {
		Minecraft mc = Minecraft.getInstance();
		return mc.player == null ? null : mc.player.getGameProfile().name();
	}

	private static String serwer() {
		Minecraft mc = Minecraft.getInstance();
		// "?" when no level is loaded, so sessions started outside a world share that server key.
		return mc.level == null ? "?" : Pingi.serwer(mc);
	}

	// ---- wejście z czatu ------------------------------------------------------------

	/** Wejście z czystego tekstu. */
	public static void wiadomosc(String tekst, long teraz) {
		wiadomosc(Component.literal(tekst), teraz);
	}

	public static synchronized void wiadomosc(Component wiad, long teraz) {
		// Start is tested before end, and both before death parsing, so a start or end line is
		// never counted as a death.
		String t = wiad.getString().strip();
		Matcher m = START.matcher(t);
		if (m.find()) {
			zacznijWojne(m, teraz);
			return;
		}
		if (KONIEC.matcher(t).find()) {
			Sesja s = trwa();
			if (s != null && "WOJNA".equals(s.typ))
				zakoncz(s, teraz);
			return;
		}
		// Śmierć liczy i gdy sesji nie ma: START może przyjść później,
		// a zacznijWojne wciągnie ją wstecz z bufora.
		Rozpoznawanie.Smierc smierc = Rozpoznawanie.scisle(wiad, Rozpoznawanie.zGry(Minecraft.getInstance()));
		// A null result means the line is not a recognised death and is ignored.
		if (smierc == null)
			return;
		Zdarzenie z = new Zdarzenie(teraz, smierc.ofiara(), smierc.zabojca(), smierc.bron());
		String sw = serwer();
		if (!sw.equals(serwerBufora)) {
			BUFOR.clear();
			serwerBufora = sw;
		}
		// Buffered whether or not a session runs, so a later war start can count it backwards.
		BUFOR.add(z);
		if (BUFOR.size() > MAX_BUFOR)
			BUFOR.remove(0);
		Sesja s = trwa();
		if (s != null) {
			s.dodaj(z);
			// Saves at most once per 30 s of event time; events in between are held only in memory
			// until the next save or session change.
			if (teraz - ostatniZapis > 30_000)
				zapisz();
		}
	}

	// ---- sesje ----------------------------------------------------------------------

	private static void zacznijWojne(Matcher m, long teraz) {
		Sesja stara = trwa();
		if (stara != null) {
			// A start on another server, or during a manual session, closes the running session at
			// now and opens a new one.
			if ("WOJNA".equals(stara.typ) && stara.serwer.equals(serwer()))
				return; // powtórka komunikatu na tym samym serwerze — trwa dalej
			zakoncz(stara, teraz);
		}
		// Missing groups count as 0; for 2h 30m this gives (2·3600 + 30·60)·1000 = 9,000,000 ms.
		long planowany = (Long.parseLong(m.group(1) == null ? "0" : m.group(1)) * 3600L
			+ Long.parseLong(m.group(2) == null ? "0" : m.group(2)) * 60L) * 1000L;
		Sesja s = nowa("WOJNA", teraz);
		s.planowany = planowany > 0 ? planowany : DOMYSLNY_CZAS_MS;
		// Liczymy od dzisiejszej 19:00, chyba że ta jeszcze nie nadeszła.
		long dziewietnasta = LocalDate.now().atTime(GODZINA_WOJNY).atZone(ZoneId.systemDefault()).toInstant()
			.toEpochMilli();
		// A start at 20:15 counts buffered events from 19:00; a start at 18:00 counts only from
		// 18:00, so nothing earlier is taken.
		s.od = Math.min(dziewietnasta, teraz);
		// Buffered events inside [od, teraz] are replayed in arrival order before the session is
		// added and saved.
		for (Zdarzenie z : BUFOR) {
			if (z.t() >= s.od && z.t() <= teraz && s.serwer.equals(serwerBufora))
				s.dodaj(z);
		}
		sesje().add(s);
		zapisz();
	}

	private static Sesja nowa(String typ, long teraz) {
		Sesja s = new Sesja();
		s.id = UUID.randomUUID().toString();
		s.typ = typ;
		// Server and player are fixed when the session is created, not re-read later.
		s.serwer = serwer();
		s.ja = ja();
		s.start = teraz;
		s.od = teraz;
		return s;
	}

	/** Ręczna sesja; nic nie robi, gdy jakaś już trwa. */
	public static synchronized void zacznijRecznie(long teraz) {
		if (trwa() != null)
			return; // trwa coś — najpierw zatrzymać
		sesje().add(nowa("RECZNA", teraz));
		zapisz();
	}

	public static synchronized void zatrzymaj(long teraz) {
		Sesja s = trwa();
		if (s != null)
			zakoncz(s, teraz);
	}

	private static void zakoncz(Sesja s, long teraz) {
		s.koniec = teraz;
		zapisz();
	}

	/** Wojna bez komunikatu końca wygasa godzinę po planowanym końcu;
	 * jako koniec zapisuje się planowany koniec. */
	public static synchronized void tick(long teraz) {
		Sesja s = trwa();
		// Example: a war started at 20:00 with 3 h planned expires on the first tick after 24:00
		// and is closed with koniec at 23:00.
		if (s != null && "WOJNA".equals(s.typ) && teraz > s.start + s.planowany + 3_600_000L)
			zakoncz(s, s.start + s.planowany);
	}

	/** Wyłącznie testy. */
	public static synchronized void testWyczysc() {
		// Replaces the list without touching the file; ostatniZapis is left as it was.
		sesje = new ArrayList<>();
		BUFOR.clear();
	}
}
