/*
 * Turns key presses into pings. celuj picks the target under the crosshair. postaw checks rights,
 * the help toggle and the spam limit, then builds a Ping, adds it to TalmelixClient.PINGI, sends it
 * through przekaznik and plays a sound. tick moves pings that follow a player, and odebrano hands
 * incoming pings to the client thread. Server addresses are compared through klucz, which
 * normalises an address and caches the last result in one volatile slot.
 */
package pl.talmelix.ping;

import java.util.Arrays;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import pl.talmelix.Jezyk;
import pl.talmelix.TalmelixClient;

/**
 * Operacje na pingach - to, co wolaja klawisze i kolo.
 */
public final class Pingi {

	private Pingi() {
	}

	/** cel - miejsce i, gdy w nim jest gracz, jego identyfikator, pod ktorym pamietamy ping. */
	public record Cel(Vec3 pos, UUID gracz) {
	}

	/**
	 * Cel pod celownikiem. Najpierw gracz na linii wzroku przed pierwszym blokiem - ping leci nad
	 * jego glowe. Gdy go nie ma, pole przed trafiona sciana bloku.
	 */
	public static Cel celuj(Minecraft mc) {
		// Callers must make sure mc.player is set, because this method does not check it.
		Player ja = mc.player;
		double zasieg = TalmelixClient.konfig.zasieg;
		Vec3 oko = ja.getEyePosition();
		Vec3 kierunek = ja.getViewVector(1f);
		Vec3 koniec = oko.add(kierunek.scale(zasieg));

		// The squared distance to the hit block caps the player search, so a player behind a wall
		// is not chosen. With no block hit, the full range squared is used instead.
		HitResult blok = ja.pick(zasieg, 1f, false);
		double doBloku = blok.getType() == HitResult.Type.BLOCK
				? blok.getLocation().distanceToSqr(oko) : zasieg * zasieg;

		// The search box is the player's box swept along the view ray and grown by one block, so
		// players near the ray are candidates.
		AABB obszar = ja.getBoundingBox().expandTowards(kierunek.scale(zasieg)).inflate(1.0);
		EntityHitResult gracz = ProjectileUtil.getEntityHitResult(ja, oko, koniec, obszar,
				e -> e instanceof Player && e != ja && !e.isSpectator(), doBloku);
		if (gracz != null) {
			Entity e = gracz.getEntity();
			return new Cel(nadGlowa(e), e.getUUID());
		}

		// Returns null when neither a player nor a block is in range, and postaw reports that as
		// too far.
		if (blok.getType() != HitResult.Type.BLOCK) {
			return null;
		}
		BlockHitResult b = (BlockHitResult) blok;
		// Uses the centre of the block beside the hit face, so the ping sits in the air in front
		// of the surface. For example, the top face of the block at (3,64,5) gives (3.5,65.5,5.5).
		return new Cel(Vec3.atCenterOf(b.getBlockPos().relative(b.getDirection())), null);
	}

	private static final double NAD_GLOWA = 0.7;

	/**
	 * The point is 0.7 above the top of the entity's bounding box.
	 */
	private static Vec3 nadGlowa(Entity e) {
		return new Vec3(e.getX(), e.getY() + e.getBbHeight() + NAD_GLOWA, e.getZ());
	}

	/** Adres biezacego serwera malymi literami; "lokalny" w grze jednoosobowej, "?" gdy nie wiadomo. */
	public static String serwer(Minecraft mc) {
		ServerData s = mc.getCurrentServer();
		if (s != null) {
			return s.ip.toLowerCase();
		}
		return mc.hasSingleplayerServer() ? "lokalny" : "?";
	}

	/**
	 * Czy dwa adresy to ten sam serwer. Porownujemy klucze: domena bez dalszych subdomen i bez
	 * domyslnego portu, IP i adresy w nawiasach bez zmian.
	 */
	public static boolean tenSam(String a, String b) {
		// Two nulls count as the same, and a single null never matches.
		if (a == null || b == null) {
			return a == b;
		}
		// Exact equality short-circuits the check. Otherwise the keys are compared:
		// "a.play.example.com:25565" loses its default port, its second-to-last label "example" is
		// not in the set, so it keeps two labels and becomes "example.com".
		return a.equals(b) || klucz(a).equals(klucz(b));
	}

	/**
	 * After one of these second-level labels, one more label is kept. For example,
	 * "shop.foo.co.uk" has "co" second to last, so it keeps three labels and becomes "foo.co.uk".
	 */
	private static final Set<String> DRUGI_POZIOM =
			Set.of("com", "net", "org", "edu", "gov", "co", "biz", "info", "waw", "krakow", "eu");

	private record Pamiec(String adres, String klucz) {
	}

	/*
	 * Ostatnio policzony klucz - tenSam wola klucz co tick dla tych samych adresow.
	 */
	private static volatile Pamiec pamiec = new Pamiec("", "");

	/** Normalizuje adres: male litery, bez kropek na koncu, bez portu 25565, domena skrocona do rejestrowanej. */
	public static String klucz(String adres) {
		// The volatile field is read once so the address and key come from the same record. Only
		// the last address is cached, so alternating between two addresses recomputes every time.
		Pamiec m = pamiec;
		if (m.adres().equals(adres)) {
			return m.klucz();
		}

		String h = adres.trim().toLowerCase(Locale.ROOT);
		String port = "";
		// For a bracketed address, the host is kept up to and including ']', and anything after
		// "]:" is taken as the port.
		if (h.startsWith("[")) {
			int k = h.indexOf(']');
			if (k > 0 && h.startsWith(":", k + 1)) {
				port = h.substring(k + 2);
			}
			if (k > 0) {
				h = h.substring(0, k + 1);
			}
		} else {
			// Only a lone colon counts as a port separator. An unbracketed address with several
			// colons is left whole.
			int d = h.lastIndexOf(':');
			if (d >= 0 && h.indexOf(':') == d) {
				port = h.substring(d + 1).trim();
				h = h.substring(0, d).trim();
			}
		}
		while (h.endsWith(".")) {
			h = h.substring(0, h.length() - 1);
		}
		// The default port is dropped so that "host" and "host:25565" give the same key.
		if (port.equals("25565")) {
			port = "";
		}

		// Numeric dotted addresses and bracketed hosts are never shortened.
		if (!h.startsWith("[") && !h.matches("[0-9.]+")) {
			String[] cz = h.split("\\.");
			// Keeps the last two labels, or three when there are at least three labels and the
			// next-to-last one is in DRUGI_POZIOM.
			int ile = cz.length >= 3 && DRUGI_POZIOM.contains(cz[cz.length - 2]) ? 3 : 2;
			if (cz.length > ile) {
				h = String.join(".", Arrays.copyOfRange(cz, cz.length - ile, cz.length));
			}
		}

		String k = port.isEmpty() ? h : h + ":" + port;
		pamiec = new Pamiec(adres, k);
		return k;
	}

	/** Pelny identyfikator wymiaru. */
	public static String wymiar(Minecraft mc) {
		return mc.level.dimension().identifier().toString();
	}

	/** dowodca, gdy jest przekaznik; bez niego to tryb proby na konfigu. */
	public static boolean oficer() {
		return TalmelixClient.konfig.maPrzekaznik()
				? TalmelixClient.przekaznik.oficer() : TalmelixClient.konfig.oficerTest;
	}

	/**
	 * Stawia wlasny ping: sprawdza uprawnienie do rozkazow i anty-spam, dodaje ping, rozsyla go
	 * i gra dzwiek.
	 */
	public static void postaw(Minecraft mc, PingType typ, Cel cel) {
		if (mc.player == null || mc.level == null) {
			return;
		}
		long teraz = System.currentTimeMillis();

		// Orders from a non-officer are dropped silently, before the spam check and without any
		// message.
		if (typ.rozkaz && !oficer()) {
			return;
		}

		/* Pomoc to przelacznik: gdy juz wisi, drugie uzycie ja zdejmuje. */
		UUID ja = mc.player.getUUID();
		// The toggle-off runs before the spam check, so taking help down is never blocked by the
		// limit.
		if (typ == PingType.POMOC) {
			Ping stara = TalmelixClient.PINGI.pomocGracza(ja);
			if (stara != null) {
				anuluj(stara);
				komunikat(mc, Jezyk.t("ping.pomoc_wylaczona"), ChatFormatting.GRAY);
				return;
			}
		}

		// sprawdz returns an error text when the limit blocks this type. zapisz runs only once a
		// ping is built, so refused or out-of-range attempts are not counted.
		String blad = TalmelixClient.ANTY_SPAM.sprawdz(typ, teraz);
		if (blad != null) {
			komunikat(mc, blad, ChatFormatting.RED);
			return;
		}

		UUID gracz = null;
		Vec3 pos;
		if (typ == PingType.POMOC) {
			/* Pomoc jest na mnie, a nie tam, gdzie akurat celuje kursor. */
			gracz = ja;
			pos = nadGlowa(mc.player);
		} else if (cel == null) {
			komunikat(mc, Jezyk.t("ping.za_daleko"), ChatFormatting.GRAY);
			return;
		} else {
			pos = cel.pos();
			/* Ping na wroga przykleja sie do niego, zeby gonic go, gdy ucieka. */
			if (typ == PingType.WROG) {
				// Other types leave gracz null even when aimed at a player, so only enemy and help
				// pings are moved in tick.
				gracz = cel.gracz();
			}
		}

		// A fresh random id names the ping, and anuluj later removes it by that id.
		Ping p = new Ping(UUID.randomUUID(), typ, pos.x, pos.y, pos.z, wymiar(mc), serwer(mc),
				mc.player.getGameProfile().name(), ja, gracz, teraz,
				TalmelixClient.konfig.czasMs(typ));
		TalmelixClient.ANTY_SPAM.zapisz(typ, teraz);

		TalmelixClient.PINGI.dodaj(p);
		TalmelixClient.przekaznik.wyslij(p);
		Dzwieki.ping(typ);
	}

	/** Szybki ping - typ zapisany w konfigu, bez otwierania kola. */
	public static void tap(Minecraft mc, Cel cel) {
		PingType t = TalmelixClient.konfig.tap();
		if (t != null) {
			postaw(mc, t, cel);
		}
	}

	/** Pomoc to przelacznik. Drugie uzycie zdejmuje wezwanie. */
	public static void przelaczPomoc(Minecraft mc) {
		// Passes no target, because postaw never reads cel for POMOC.
		postaw(mc, PingType.POMOC, null);
	}

	/** Usuwa ping lokalnie i rozsyla jego usuniecie. */
	public static void anuluj(Ping p) {
		TalmelixClient.PINGI.usun(p.id);
		TalmelixClient.przekaznik.wyslijUsuniecie(p.id);
	}

	/** Kazdy tick doczytuje pozycje gonionych graczy. Bez tego ping do kogos stoi w miejscu. */
	public static void tick(Minecraft mc) {
		if (mc.level == null) {
			return;
		}
		String serwer = serwer(mc);
		String wymiar = wymiar(mc);
		for (Ping p : TalmelixClient.PINGI.wszystkie()) {
			// Moves only pings that follow a player and belong to the current server and
			// dimension. tenSam lets different spellings of one address match.
			if (p.gracz == null || !tenSam(p.serwer, serwer) || !p.wymiar.equals(wymiar)) {
				continue;
			}
			Player g = mc.level.getPlayerByUUID(p.gracz);
			// A player who is not loaded leaves the ping at the last position written.
			if (g == null || g.isRemoved()) {
				continue;
			}
			Vec3 v = nadGlowa(g);
			p.x = v.x;
			p.y = v.y;
			p.z = v.z;
		}
	}

	/** Ping od znajomego - przerzucamy go na watek klienta. */
	public static void odebrano(Ping p) {
		Minecraft mc = Minecraft.getInstance();
		// Runs the body through execute, so PINGI is updated on the client thread rather than the
		// caller's. The sound uses the type of the object dodaj returns, and it plays only for
		// this server and dimension.
		mc.execute(() -> {
			Ping naLiscie = TalmelixClient.PINGI.dodaj(p);
			if (mc.level != null && tenSam(p.serwer, serwer(mc)) && p.wymiar.equals(wymiar(mc))) {
				Dzwieki.ping(naLiscie.typ);
			}
		});
	}

	public static void komunikat(Minecraft mc, String tekst, ChatFormatting kolor) {
		// Shows the text in the action-bar overlay, not in chat.
		mc.gui.hud.setOverlayMessage(Component.literal(tekst).withStyle(kolor), false);
	}
}
