/*
 * Keeps a single WebSocket link to a ping relay. Outgoing pings, chat, positions, team state,
 * cosmetics and map data are sent as JSON objects tagged by "t", and incoming ones are routed to
 * the matching client modules. Each connection attempt gets a generation number, and callbacks
 * from older attempts are ignored or aborted. Failures schedule a new attempt on a single daemon
 * timer thread, with the delay doubling from 2 s up to 60 s. Outgoing messages are chained so that
 * only one sendText is in flight at a time. Incoming frames are reassembled in the listener,
 * parsed, and mostly handed to the Minecraft client thread; the state flags are volatile so other
 * threads can read them through the getters.
 */
package pl.talmelix.ping;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.net.http.WebSocketHandshakeException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;

import pl.talmelix.Dostep;
import pl.talmelix.Jezyk;
import pl.talmelix.Konfig;
import pl.talmelix.TalmelixClient;
import pl.talmelix.czat.Czat;
import pl.talmelix.druzyna.Oficerowie;
import pl.talmelix.druzyna.StanDruzyny;
import pl.talmelix.kosmetyki.Emotki;
import pl.talmelix.kosmetyki.Kosmetyki;
import pl.talmelix.mapa.Miejsca;
import pl.talmelix.mapa.Plan;
import pl.talmelix.mapa.Wspolna;
import pl.talmelix.moduly.BlokadyAdmina;
import pl.talmelix.ogloszenia.Ogloszenia;
import pl.talmelix.ustawienia.Przesylki;

/**
 * Trwałe połączenie z przekaźnikiem pingów (WebSocket). Przy zerwaniu ponawia ze
 * wzrastającym opóźnieniem.
 */
public final class Przekaznik {
	private final Konfig konfig;
	private final Consumer<Ping> odebrano;
	private final Consumer<UUID> usunieto;
	/**
	 * One client is reused for every attempt; its connect timeout is separate from the handshake
	 * timeout set per WebSocket in polacz.
	 */
	private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
	/**
	 * Only reconnect delays run here. A daemon thread does not keep the JVM alive, and shutdownNow
	 * in zamknij cancels any pending retry.
	 */
	private final ScheduledExecutorService zegar =
		Executors.newSingleThreadScheduledExecutor(r -> {
			Thread t = new Thread(r, "Talmelix-przekaznik");
			t.setDaemon(true);
			return t;
		});

	/**
	 * Set only in onOpen of the current generation and cleared on close, failure or reconnect.
	 * While it is null, every outgoing message is silently dropped.
	 */
	private volatile WebSocket ws;
	/**
	 * Once set by zamknij it is never cleared, so polacz and ponow stop for good.
	 */
	private volatile boolean zamkniety;
	/** Czy przekaźnik przyznał rolę oficera. */
	private volatile boolean oficer;
	/** Nick, pod którym zalogowałeś się na przekaźniku. */
	private volatile String nick = "";
	/** Czy przekaźnik uznał nas za właściciela. */
	private volatile boolean wlasciciel;

	/** Powód ostatniego niepowodzenia. */
	private volatile String blad = "";

	// Przekaźnik odesłał "witaj" — dopiero wtedy połączenie jest potwierdzone.
	private volatile boolean potwierdzony;

	/** Przekaźnik odmówił dostępu. */
	private volatile boolean odrzucony;

	/**
	 * Incremented by every polacz and polaczPonownie. Callbacks and scheduled retries compare
	 * their captured value with it, and only the newest attempt may change state.
	 */
	private volatile int pokolenie;
	/**
	 * Counts consecutive failed attempts for the backoff in ponow. It is reset to zero by a
	 * successful onOpen and by polaczPonownie.
	 */
	private int proba;

	public Przekaznik(Konfig konfig, Consumer<Ping> odebrano, Consumer<UUID> usunieto) {
		this.konfig = konfig;
		this.odebrano = odebrano;
		this.usunieto = usunieto;
	}

	public boolean polaczony() {
		// True as soon as the socket opens, even before the relay sends "witaj"; potwierdzony()
		// also requires that greeting.
		return ws != null;
	}

	public boolean oficer() {
		return oficer;
	}

	public boolean wlasciciel() {
		return wlasciciel;
	}

	/** Nick potwierdzony przez przekaźnik. */
	public String nick() {
		return nick;
	}

	/** Opis ostatniego błędu połączenia. */
	public String blad() {
		return blad;
	}

	public boolean potwierdzony() {
		return potwierdzony && ws != null;
	}

	public boolean odrzucony() {
		return odrzucony;
	}

	/** Uruchamia połączenie. */
	public void polacz() {
		// Returns without connecting when the object is closed or the config reports no relay, so
		// a stale retry cannot reopen a closed relay.
		if (zamkniety || !konfig.maPrzekaznik()) return;
		final int moje;
		synchronized (this) { moje = ++pokolenie; }
		// The trimmed key is URL-encoded and added as a query parameter. If the configured address
		// already has a query part, it is joined with "&" instead of "?".
		String adres = konfig.przekaznik + (konfig.przekaznik.contains("?") ? "&" : "?") + "klucz="
			+ URLEncoder.encode(konfig.klucz.trim(), StandardCharsets.UTF_8);
		http.newWebSocketBuilder()
			.connectTimeout(Duration.ofSeconds(10))
			.buildAsync(URI.create(adres), new Sluchacz(moje))
			.whenComplete((w, e) -> {
				// Only the newest attempt records an error and schedules a retry, so a failure
				// from a socket replaced by polaczPonownie changes nothing.
				if (e != null && moje == pokolenie) {
					blad = opisz(e);
					// An HTTP 403 handshake, or a message containing 403, is treated as access
					// denied and marks the state rejected, but the retry below is still scheduled.
					if (odrzucenie(e)) {
						odrzucony = true;
						Minecraft.getInstance().execute(Dostep::odrzucono);
					}
					TalmelixClient.LOG.info("Przekaźnik pingów niedostępny: {}", blad);
					ponow(moje);
				}
			});
	}

	/** Nawiązuje połączenie od nowa. */
	public void polaczPonownie() {
		// Resets every flag and the backoff counter before aborting the old socket, so the new
		// attempt starts from a clean state with a 2 s first delay.
		WebSocket stary = ws;
		ws = null;
		oficer = false;
		blad = "";
		potwierdzony = false;
		odrzucony = false;
		proba = 0;
		synchronized (this) { pokolenie++; } // wcześniejszy socket, który się jeszcze odezwie, nas nie obchodzi
		if (stary != null) stary.abort();
		polacz();
	}

	public void zamknij() {
		zamkniety = true;
		WebSocket w = ws;
		ws = null;
		// Sends a normal close rather than aborting; the resulting onClose reaches ponow, which
		// returns early because zamkniety is set.
		if (w != null) w.sendClose(WebSocket.NORMAL_CLOSURE, "koniec");
		zegar.shutdownNow();
	}

	// --- Wysyłanie ---

	public void wyslij(Ping p) {
		JsonObject o = new JsonObject();
		o.addProperty("t", "ping");
		o.addProperty("id", p.id.toString());
		o.addProperty("typ", p.typ.name());
		o.addProperty("x", p.x);
		o.addProperty("y", p.y);
		o.addProperty("z", p.z);
		o.addProperty("wymiar", p.wymiar);
		o.addProperty("serwer", p.serwer);
		o.addProperty("autor", p.autor);
		o.addProperty("autorId", p.autorId.toString());
		if (p.gracz != null) o.addProperty("gracz", p.gracz.toString());
		// Sends the remaining lifetime span, not an absolute expiry; the receiving side caps it at
		// 120000 ms.
		o.addProperty("czas", p.wygasa - p.postawiony);
		wyslij(o);
	}

	/** Wysyła ogłoszenie. */
	public void wyslijOgloszenie(String tekst, int czas) {
		JsonObject o = new JsonObject();
		o.addProperty("t", "ogloszenie");
		o.addProperty("tekst", tekst);
		o.addProperty("czas", czas);
		wyslij(o);
	}

	/**
	 * Every field is required; a missing one throws, and onText catches that and drops the whole
	 * message.
	 */
	private static Ogloszenia.Ogloszenie ogloszenie(JsonObject o) {
		return new Ogloszenia.Ogloszenie(
			o.get("id").getAsString(),
			o.get("autor").getAsString(),
			o.get("tekst").getAsString(),
			o.get("czas").getAsInt(),
			o.get("kiedy").getAsLong());
	}

	/** Wysyła stan gracza drużynie. */
	public void wyslijStan(StanDruzyny.Stan s) {
		JsonObject o = new JsonObject();
		o.addProperty("t", "stan");
		o.addProperty("gracz", s.gracz().toString());
		o.addProperty("serwer", s.serwer());
		o.addProperty("hp", s.hp());
		o.addProperty("max", s.max());
		o.addProperty("abs", s.abs());
		o.addProperty("pancerz", s.pancerz());
		o.addProperty("jedzenie", s.jedzenie());
		wyslij(o);
	}

	/** Wysyła gotową wiadomość mapy. */
	public void wyslijMapa(JsonObject o) {
		wyslij(o);
	}

	/** Wysyła swoje położenie. */
	public void wyslijMiejsce(String serwer, String wymiar, double x, double z, float yaw) {
		JsonObject o = new JsonObject();
		o.addProperty("t", "miejsce");
		o.addProperty("serwer", serwer);
		o.addProperty("wymiar", wymiar);
		// Zaokrąglenie do dziesiątych części — krótszy JSON.
		o.addProperty("x", Math.round(x * 10) / 10.0);
		o.addProperty("z", Math.round(z * 10) / 10.0);
		// Math.round of a float yields an int, so yaw is sent as whole degrees.
		o.addProperty("yaw", Math.round(yaw));
		wyslij(o);
	}

	/** Rozsyła swój strój, uszy i nick Minecrafta pozostałym. */
	public void wyslijKosmetyki(String mcNick, Map<String, String> stroj, String uszyWariant, String uszyKolor) {
		JsonObject o = new JsonObject();
		o.addProperty("t", "kosmetyki");
		o.addProperty("mc", mcNick);
		JsonObject s = new JsonObject();
		// Each costume entry becomes a string property of the nested "stroj" object.
		stroj.forEach(s::addProperty);
		o.add("stroj", s);
		// The ears object is included only when a variant is given; the colour may then still be
		// null.
		if (uszyWariant != null) {
			JsonObject u = new JsonObject();
			u.addProperty("w", uszyWariant);
			u.addProperty("k", uszyKolor);
			o.add("uszy", u);
		}
		wyslij(o);
	}

	/** Rozsyła emotkę pozostałym. */
	public void wyslijEmotke(String mcNick, String nazwa) {
		JsonObject o = new JsonObject();
		o.addProperty("t", "emotka");
		o.addProperty("mc", mcNick);
		o.addProperty("nazwa", nazwa);
		wyslij(o);
	}

	/** Wysyła wiadomość czatu; doKogo różne od null oznacza wiadomość prywatną. */
	public void wyslijCzat(String tekst, String doKogo) {
		JsonObject o = new JsonObject();
		o.addProperty("t", "czat");
		o.addProperty("tekst", tekst);
		if (doKogo != null) o.addProperty("do", doKogo);
		wyslij(o);
	}

	/** Wysyła bieżący serwer. */
	public void wyslijSerwer(String serwer) {
		JsonObject o = new JsonObject();
		o.addProperty("t", "serwer");
		o.addProperty("serwer", serwer);
		wyslij(o);
	}

	/** Zaczyna albo przerywa prowadzenie gracza. */
	public void wyslijProwadze(boolean wl, UUID gracz, String serwer, String wymiar, Vec3 v) {
		// The shared helper fills server, dimension and full-precision x, y, z; the type tag is
		// added afterwards.
		JsonObject o = miejsce(serwer, wymiar, v);
		o.addProperty("t", "prowadze");
		o.addProperty("wl", wl);
		o.addProperty("gracz", gracz.toString());
		wyslij(o);
	}

	/** Wysyła pozycję, opcjonalnie powiązaną z pingiem. */
	public void wyslijPozycje(UUID ping, String serwer, String wymiar, Vec3 v) {
		JsonObject o = miejsce(serwer, wymiar, v);
		o.addProperty("t", "pozycja");
		if (ping != null) o.addProperty("ping", ping.toString());
		wyslij(o);
	}

	/** Wspólny kształt miejsca w wiadomościach prowadzenia i pozycji. */
	private static JsonObject miejsce(String serwer, String wymiar, Vec3 v) {
		JsonObject o = new JsonObject();
		o.addProperty("serwer", serwer);
		o.addProperty("wymiar", wymiar);
		o.addProperty("x", v.x);
		o.addProperty("y", v.y);
		o.addProperty("z", v.z);
		return o;
	}

	/** Prosi o usunięcie pingu u pozostałych. */
	public void wyslijUsuniecie(UUID id) {
		JsonObject o = new JsonObject();
		o.addProperty("t", "usun");
		o.addProperty("id", id.toString());
		wyslij(o);
	}

	public void wyslijJson(JsonObject o) {
		wyslij(o);
	}

	/**
	 * Wysyłki idą w kolejce: JDK nie pozwala na kolejny sendText na tym samym
	 * gnieździe przed zakończeniem poprzedniego.
	 */
	private CompletableFuture<?> kolejka = CompletableFuture.completedFuture(null);

	/**
	 * Synchronized so that two threads cannot read and replace kolejka at the same time, which
	 * keeps messages in call order.
	 */
	private synchronized void wyslij(JsonObject o) {
		WebSocket w = ws;
		if (w == null) return; // brak połączenia — wiadomość przepada
		String tekst = o.toString();
		// handle zdejmuje wyjątek poprzedniego uderzenia, żeby jeden błąd sieci
		// nie zamroził kolejki do końca świata.
		kolejka = kolejka.handle((x, e) -> null).thenCompose(x -> w.sendText(tekst, true));
	}

	private void ponow(int moje) {
		// A retry is skipped if a newer attempt has already started. Otherwise the socket and
		// confirmation are cleared before the closed check, so a closed object still reports no
		// connection.
		if (moje != pokolenie) return; // przyszła już nowsza próba
		ws = null;
		potwierdzony = false;
		if (zamkniety) return;
		// Powtarzamy bez końca, z opóźnieniem rosnącym do 60 s.
		long sek = Math.min(60, 2L << Math.min(proba++, 5));
		// The generation is checked again when the timer fires, so a manual reconnect made during
		// the wait makes this task do nothing.
		zegar.schedule(() -> { if (moje == pokolenie) polacz(); }, sek, TimeUnit.SECONDS);
	}

	private static String opisz(Throwable e) {
		// A real HTTP status from the handshake takes precedence: 403 is access denied, 500 and
		// above is a server failure, and any other positive code is reported as it is.
		int kod = kodOdpowiedzi(e);
		if (kod == 403) return Jezyk.t("konto.odrzucony");
		if (kod >= 500) return Jezyk.t("konto.awaria", kod);
		if (kod > 0) return Jezyk.t("konto.kod", kod);
		// Without a status, the text of the direct cause, or the class name if it has none, is
		// searched for "403" and otherwise shown as a network error.
		Throwable t = e.getCause() != null ? e.getCause() : e;
		String m = t.getMessage() == null ? t.getClass().getSimpleName() : t.getMessage();
		if (m.contains("403")) return Jezyk.t("konto.odrzucony");
		return Jezyk.t("konto.brak_sieci", m);
	}

	/** Wyłuskuje kod odpowiedzi HTTP z łańcucha wyjątków — odpowiedź przychodzi opakowana. */
	private static int kodOdpowiedzi(Throwable e) {
		// Walks the whole cause chain, because the handshake exception usually arrives wrapped,
		// and returns 0 when no handshake response is found.
		for (Throwable t = e; t != null; t = t.getCause())
			if (t instanceof WebSocketHandshakeException h && h.getResponse() != null)
				return h.getResponse().statusCode();
		return 0;
	}

	/** Czy błąd oznacza odmowę dostępu (HTTP 403). */
	private static boolean odrzucenie(Throwable e) {
		int kod = kodOdpowiedzi(e);
		if (kod > 0) return kod == 403;
		Throwable t = e.getCause() != null ? e.getCause() : e;
		return t.getMessage() != null && t.getMessage().contains("403");
	}

	// --- Odbieranie ---

	private void odbierz(JsonObject o) {
		// A missing or non-string "t" throws here and the message is dropped by onText. Unknown
		// tags fall through to the empty default.
		String t = o.get("t").getAsString();
		Minecraft mc = Minecraft.getInstance();
		switch (t) {
			case "witaj" -> {
				// A missing "oficer" resets the role to false, while a missing "wlasciciel" keeps
				// the previous value.
				oficer = o.has("oficer") && o.get("oficer").getAsBoolean();
				if (o.has("wlasciciel")) wlasciciel = o.get("wlasciciel").getAsBoolean();
				nick = o.has("nick") ? o.get("nick").getAsString() : "";
				blad = "";
				potwierdzony = true;
				odrzucony = false;
				TalmelixClient.LOG.info("Połączono z przekaźnikiem pingów jako {} (oficer: {})",
					nick, oficer);
				// Module updates after the greeting run on the client thread. The leader state is
				// cleared and the server, cosmetics and access state are re-announced for the
				// fresh session.
				mc.execute(() -> {
					Dostep.potwierdzono();
					Prowadzacy.wyczysc();
					Obecni.zglosSerwer(mc);
					Kosmetyki.odnow();
				});
			}
			case "blokady" -> mc.execute(() -> BlokadyAdmina.odebrano(o));
			case "ogloszenie" -> {
				Ogloszenia.Ogloszenie g = ogloszenie(o);
				mc.execute(() -> Ogloszenia.odebrano(g));
			}
			case "historia" -> {
				List<Ogloszenia.Ogloszenie> lista = new ArrayList<>();
				for (JsonElement e : o.getAsJsonArray("ogloszenia"))
					lista.add(ogloszenie(e.getAsJsonObject()));
				mc.execute(() -> Ogloszenia.historia(lista));
			}
			// Team state, locations, the present-players list, deletions and pings go to their
			// handlers directly on the WebSocket thread, unlike most other cases.
			case "stan" -> StanDruzyny.odebrano(new StanDruzyny.Stan(
				o.get("nick").getAsString(),
				o.has("oficer") && o.get("oficer").getAsBoolean(),
				o.has("gracz") ? UUID.fromString(o.get("gracz").getAsString()) : null,
				o.get("serwer").getAsString(),
				o.get("hp").getAsFloat(), o.get("max").getAsFloat(), o.get("abs").getAsFloat(),
				o.get("pancerz").getAsInt(), o.get("jedzenie").getAsInt(),
				System.currentTimeMillis()));
			case "czat" -> {
				var w = new Czat.Wiadomosc(
					o.get("id").getAsString(),
					o.get("autor").getAsString(),
					o.has("oficer") && o.get("oficer").getAsBoolean(),
					o.get("tekst").getAsString(),
					o.get("kiedy").getAsLong(),
					// Adresat wiadomości prywatnej; bez niego wiadomość jest ogólna.
					o.has("do") && o.get("do").isJsonPrimitive() ? o.get("do").getAsString() : null);
				mc.execute(() -> Czat.odebrano(w));
			}
			case "emotka" -> {
				// Kto wykonał emotkę i którą.
				String kto = o.has("mc") ? o.get("mc").getAsString() : "";
				String nazwa = o.has("nazwa") ? o.get("nazwa").getAsString() : "";
				mc.execute(() -> Emotki.odebrano(kto, nazwa));
			}
			case "teren", "teren_indeks", "teren_zmiana" -> mc.execute(() -> Wspolna.odebrano(t, o));
			case "plan", "rysunek", "rysunek_usun", "rysunki_wyczysc",
				 "punkt", "punkt_usun", "cel", "cel_usun" -> mc.execute(() -> Plan.odebrano(t, o));
			case "miejsce" -> Miejsca.odebrano(new Miejsca.Miejsce(
				o.get("nick").getAsString(),
				o.has("oficer") && o.get("oficer").getAsBoolean(),
				o.get("serwer").getAsString(), o.get("wymiar").getAsString(),
				o.get("x").getAsDouble(), o.get("z").getAsDouble(),
				o.has("yaw") ? o.get("yaw").getAsFloat() : 0f, System.currentTimeMillis()));
			case "obecni" -> {
				List<Obecni.Gracz> gracze = new ArrayList<>();
				for (JsonElement e : o.getAsJsonArray("gracze")) {
					JsonObject g = e.getAsJsonObject();
					// Kosmetyki obecnych dolatują razem z listą.
					String uszy = null, uszyKolor = null;
					Map<String, String> stroj = new HashMap<>();
					if (g.has("k") && g.get("k").isJsonObject()) {
						JsonObject k = g.getAsJsonObject("k");
						if (k.has("uszy") && k.get("uszy").isJsonObject()) {
							JsonObject u = k.getAsJsonObject("uszy");
							// An ears object without keys defaults to variant "A" and colour
							// "AUTO"; if the ears object is absent, both stay null.
							uszy = u.has("w") ? u.get("w").getAsString() : "A";
							uszyKolor = u.has("k") ? u.get("k").getAsString() : "AUTO";
						}
						if (k.has("stroj") && k.get("stroj").isJsonObject())
							for (var r : k.getAsJsonObject("stroj").entrySet())
								if (r.getValue().isJsonPrimitive())
									stroj.put(r.getKey(), r.getValue().getAsString());
					}
					String mcNick = g.has("mc") && g.get("mc").isJsonPrimitive()
						? g.get("mc").getAsString() : null;
					gracze.add(new Obecni.Gracz(
						g.get("nick").getAsString(),
						g.has("oficer") && g.get("oficer").getAsBoolean(),
						g.has("serwer") ? g.get("serwer").getAsString() : "", mcNick, uszy, uszyKolor, stroj));
				}
				Obecni.ustaw(gracze);
			}
			case "prowadzacy" -> {
				// A "brak" key means nobody is leading, and null is passed on. Otherwise nick,
				// player, server, dimension and x, y, z are all required.
				Prowadzacy p = o.has("brak") ? null : new Prowadzacy(
					o.get("nick").getAsString(),
					UUID.fromString(o.get("gracz").getAsString()),
					o.get("serwer").getAsString(), o.get("wymiar").getAsString(),
					o.get("x").getAsDouble(), o.get("y").getAsDouble(), o.get("z").getAsDouble());
				// An explicit JSON null for the previous leader is treated the same as a missing
				// key.
				String poprzedni = o.has("poprzedni") && !o.get("poprzedni").isJsonNull()
					? o.get("poprzedni").getAsString() : null;
				mc.execute(() -> Prowadzacy.ustaw(p, poprzedni));
			}
			case "pozycja" -> {
				String serwer = o.get("serwer").getAsString();
				String wymiar = o.get("wymiar").getAsString();
				double x = o.get("x").getAsDouble(), y = o.get("y").getAsDouble(), z = o.get("z").getAsDouble();
				if (o.has("ping")) {
					// Pozycję pingu przestawiamy tylko, gdy jego gracza nie widać
					// w naszym świecie.
					UUID id = UUID.fromString(o.get("ping").getAsString());
					mc.execute(() -> {
						for (Ping p : TalmelixClient.PINGI.wszystkie()) {
							if (!p.id.equals(id)) continue;
							// Applied to every ping with that id when no world is loaded, the ping
							// has no player, or that player is not loaded locally.
							if (mc.level == null || p.gracz == null || mc.level.getPlayerByUUID(p.gracz) == null) {
								// The marker is placed 2.5 blocks above the reported y.
								p.x = x; p.y = y + 1.8 + 0.7; p.z = z;
							}
						}
					});
				} else if (o.has("gracz")) {
					UUID gracz = UUID.fromString(o.get("gracz").getAsString());
					mc.execute(() -> Prowadzacy.pozycja(gracz, serwer, wymiar, x, y, z));
				}
			}
			case "odmowa" -> {
				UUID id = o.has("id") && !o.get("id").isJsonNull() ? UUID.fromString(o.get("id").getAsString()) : null;
				// Kod tłumaczymy lokalnie; gdy go brak, bierzemy gotowy powód.
				String powod = o.has("kod")
					? Jezyk.t("odmowa." + o.get("kod").getAsString(), o.has("ile") ? o.get("ile").getAsString() : "")
					: o.has("powod") ? o.get("powod").getAsString() : "Ping odrzucony";
				mc.execute(() -> {
					// The refused ping is removed locally before the red chat message is shown.
					if (id != null) TalmelixClient.PINGI.usun(id); // odrzucony ping znika
					Pingi.komunikat(mc, powod, ChatFormatting.RED);
				});
			}
			case "ustawienia" -> mc.execute(() -> Przesylki.odebrano(o));
			case "ustawienia_wyslane" -> mc.execute(() -> Przesylki.wyslane(o));
			case "ustawienia_odp" -> mc.execute(() -> Przesylki.odpowiedz(o));
			case "oficer_wynik" -> mc.execute(() -> Oficerowie.wynik(o));
			case "usun" -> usunieto.accept(UUID.fromString(o.get("id").getAsString()));
			case "ping" -> {
				PingType typ = PingType.zNazwy(o.get("typ").getAsString());
				// An unknown type name returns null and the ping is ignored.
				if (typ == null) return;
				// Czas z wiadomości (najwyżej 2 minuty), a bez niego — z ustawień typu.
				long czas = o.has("czas") ? Math.min(o.get("czas").getAsLong(), 120000L) : konfig.czasMs(typ);
				odebrano.accept(new Ping(
					UUID.fromString(o.get("id").getAsString()),
					typ,
					o.get("x").getAsDouble(), o.get("y").getAsDouble(), o.get("z").getAsDouble(),
					o.get("wymiar").getAsString(), o.get("serwer").getAsString(),
					o.get("autor").getAsString(),
					// Bez autorId wyprowadzamy je z nicka.
					o.has("autorId") ? UUID.fromString(o.get("autorId").getAsString())
						: new UUID(0L, o.get("autor").getAsString().hashCode()),
					o.has("gracz") ? UUID.fromString(o.get("gracz").getAsString()) : null,
					System.currentTimeMillis(), czas));
			}
			default -> {}
		}
	}

	/**
	 * One listener per attempt, bound to that attempt's generation, so its callbacks can tell
	 * whether they are still current.
	 */
	private final class Sluchacz implements WebSocket.Listener {
		private final int moje;
		/**
		 * Collects text fragments until a frame with last set arrives; it is used only by this
		 * listener's socket.
		 */
		private final StringBuilder bufor = new StringBuilder();

		Sluchacz(int moje) {
			this.moje = moje;
		}

		@Override
		public void onOpen(WebSocket webSocket) {
			// A socket that opens after a newer attempt began is aborted, so only one live socket
			// is kept.
			if (moje != pokolenie) {
				webSocket.abort();
				return;
			}
			ws = webSocket;
			if (zamkniety) {
				ws = null;
				webSocket.abort();
				return;
			}
			proba = 0;
			// The JDK WebSocket delivers nothing until demand is requested, so this first request
			// starts the flow of messages.
			webSocket.request(1);
		}

		@Override
		public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
			bufor.append(data);
			if (last) {
				String tekst = bufor.toString();
				// Cleared before parsing so the next message starts empty even if handling throws.
				bufor.setLength(0);
				// Messages from a stale generation are still read in full but not handled.
				if (moje == pokolenie) {
					try {
						odbierz(JsonParser.parseString(tekst).getAsJsonObject());
					} catch (Exception e) {
						// Malformed JSON, missing fields or bad UUIDs in any handler end here, and
						// only that one message is lost.
						TalmelixClient.LOG.debug("Zła wiadomość z przekaźnika: {}", tekst);
					}
				}
			}
			// Demand is renewed after every fragment, including partial and stale ones, or the
			// socket would stop delivering. Returning null means the data may be reused once the
			// method returns, which is fine because it was already copied into bufor.
			webSocket.request(1);
			return null;
		}

		@Override
		public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason) {
			TalmelixClient.LOG.info("Przekaźnik zamknął połączenie ({} {})", statusCode, reason);
			// Close code 4003 is treated as access denied, like HTTP 403 at handshake. ponow still
			// runs afterwards and schedules another attempt.
			if (statusCode == 4003 && moje == pokolenie) {
				// 4003 — przekaźnik odmówił dostępu.
				odrzucony = true;
				blad = Jezyk.t("konto.odrzucony");
				Minecraft.getInstance().execute(Dostep::odrzucono);
			}
			ponow(moje);
			return null;
		}

		@Override
		public void onError(WebSocket webSocket, Throwable error) {
			TalmelixClient.LOG.info("Błąd przekaźnika: {}", error.getMessage());
			ponow(moje); // po błędzie onClose nie przyjdzie, więc ponawiamy tu
		}
	}
}
