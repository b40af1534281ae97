/*
 * Keeps the one current leader on the client in a static volatile field, whose position fields
 * pozycja updates as reports arrive. przelacz toggles leadership, through the relay or locally via
 * ustaw. ustaw also refreshes TalmelixClient.prowadze and announces changes in chat with a sound.
 * tick sends the player's own position once per second while leading or while a help ping is up.
 * nadGlowa uses the live player when loaded, else the last reported position.
 */
package pl.talmelix.ping;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import pl.talmelix.Jezyk;
import pl.talmelix.TalmelixClient;

/**
 * Kto wlasnie prowadzi i gdzie stoi. Strona klienta.
 */
public final class Prowadzacy {

	public final String nick;
	public final UUID gracz;
	/**
	 * pozycja rewrites these on the current instance, while nick and gracz stay fixed.
	 */
	public volatile String serwer;
	public volatile String wymiar;
	public volatile double x;
	public volatile double y;
	public volatile double z;

	/** Wysokosc strzalki nad glowa prowadzacego. */
	public static final double NAD_GLOWA = 1.35;

	public Prowadzacy(String nick, UUID gracz, String serwer, String wymiar, double x, double y, double z) {
		this.nick = nick;
		this.gracz = gracz;
		this.serwer = serwer;
		this.wymiar = wymiar;
		this.x = x;
		this.y = y;
		this.z = z;
	}

	private static volatile Prowadzacy teraz;

	public static Prowadzacy teraz() {
		return teraz;
	}

	/** czy to ja prowadze. */
	public static boolean toJa(Minecraft mc) {
		Prowadzacy p = teraz;
		return p != null && mc.player != null && p.gracz.equals(mc.player.getUUID());
	}

	/** Czas ostatniego wyslania pozycji. */
	private static long ostatniaPozycja;

	/** Wlacza albo wylacza wlasne prowadzenie; z przekaznikiem prosba idzie przez niego. */
	public static void przelacz(Minecraft mc) {
		if (mc.player == null || mc.level == null || !Pingi.oficer()) {
			return;
		}
		// The requested state is the opposite of whether the local player leads now.
		boolean wl = !toJa(mc);
		Vec3 v = mc.player.position();
		if (TalmelixClient.konfig.maPrzekaznik()) {
			// With a relay, only the request is sent, and teraz is left unchanged here.
			TalmelixClient.przekaznik.wyslijProwadze(wl, mc.player.getUUID(),
					Pingi.serwer(mc), Pingi.wymiar(mc), v);
			return;
		}
		/* Bez przekaznika ustawiamy prowadzenie lokalnie - do prob na jednym kompie. */
		ustaw(wl ? new Prowadzacy(mc.player.getGameProfile().name(), mc.player.getUUID(),
				Pingi.serwer(mc), Pingi.wymiar(mc), v.x, v.y, v.z) : null, null);
	}

	/** Ustawia nowego prowadzacego (albo null) i oglasza zmiane na czacie z dzwiekiem. */
	public static void ustaw(Prowadzacy nowy, String poprzedni) {
		Minecraft mc = Minecraft.getInstance();
		Prowadzacy stary = teraz;
		// teraz is swapped first so that toJa sees the new leader when prowadze is recomputed.
		teraz = nowy;
		TalmelixClient.prowadze = toJa(mc);
		if (nowy == null) {
			// Clearing when nobody was leading is silent.
			if (stary != null) {
				Dzwieki.klik();
				// With no local player, the ended-by-someone-else text is used.
				czat(mc, stary.gracz.equals(mc.player == null ? null : mc.player.getUUID())
						? Jezyk.t("prow.ty_koniec") : Jezyk.t("prow.koniec", stary.nick));
			}
			return;
		}
		// Announces only when the leader's UUID changes, so updating the same leader stays quiet.
		// poprzedni selects the takeover text when it names someone other than the new leader.
		if (stary == null || !stary.gracz.equals(nowy.gracz)) {
			Dzwieki.prowadze();
			czat(mc, toJa(mc) ? Jezyk.t("prow.ty")
					: poprzedni != null && !poprzedni.equals(nowy.nick)
							? Jezyk.t("prow.przejal", nowy.nick, poprzedni)
							: Jezyk.t("prow.prowadzi", nowy.nick));
		}
	}

	/** rozlaczenie: nie zostawiamy strzalki wiszacej w powietrzu. */
	public static void wyczysc() {
		// Unlike ustaw(null, ...), this plays no sound and sends no chat message.
		teraz = null;
		TalmelixClient.prowadze = false;
	}

	/** Aktualizuje pozycje prowadzacego, jesli to ten sam gracz. */
	public static void pozycja(UUID gracz, String serwer, String wymiar, double x, double y, double z) {
		Prowadzacy p = teraz;
		// Reports about anyone other than the current leader are ignored.
		if (p == null || !p.gracz.equals(gracz)) {
			return;
		}
		p.serwer = serwer;
		p.wymiar = wymiar;
		p.x = x;
		p.y = y;
		p.z = z;
	}

	/** gdzie rysowac strzalke nad graczem. Gdy nie ma go w zasiegu - ostatnia znana pozycja. */
	public Vec3 nadGlowa(Minecraft mc, float tick) {
		Player g = mc.level == null ? null : mc.level.getPlayerByUUID(gracz);
		if (g != null && !g.isRemoved()) {
			Vec3 v = g.getPosition(tick);
			return new Vec3(v.x, v.y + g.getBbHeight() + NAD_GLOWA, v.z);
		}
		// Without a loaded player, a height of 1.8 is assumed. For example, a stored y of 64 gives
		// 67.15.
		return new Vec3(x, y + 1.8 + NAD_GLOWA, z);
	}

	/** Punkt tuz nad czubkiem glowy prowadzacego. */
	public Vec3 glowa(Minecraft mc, float tick) {
		Vec3 s = nadGlowa(mc, tick);
		// Removes NAD_GLOWA and adds 0.15, so 67.15 becomes 65.95, which is 0.15 above the 1.8
		// head.
		return new Vec3(s.x, s.y - NAD_GLOWA + 0.15, s.z);
	}

	/** Raz na sekunde, z przekaznikiem: wysyla pozycje, gdy prowadzimy i gdy wisi nasza pomoc. */
	public static void tick(Minecraft mc) {
		if (mc.player == null || mc.level == null || !TalmelixClient.konfig.maPrzekaznik()) {
			return;
		}
		long t = System.currentTimeMillis();
		// Returns unless 1000 ms have passed since the last send. The timestamp is updated even
		// when nothing ends up being sent.
		if (t - ostatniaPozycja < 1000) {
			return;
		}
		ostatniaPozycja = t;
		Vec3 v = mc.player.position();
		String serwer = Pingi.serwer(mc);
		String wymiar = Pingi.wymiar(mc);
		if (toJa(mc)) {
			// Sends with a null id while leading, and again with the help ping's id if one is up,
			// so one tick can send twice.
			TalmelixClient.przekaznik.wyslijPozycje(null, serwer, wymiar, v);
		}
		Ping pomoc = TalmelixClient.PINGI.pomocGracza(mc.player.getUUID());
		if (pomoc != null) {
			TalmelixClient.przekaznik.wyslijPozycje(pomoc.id, serwer, wymiar, v);
		}
	}

	private static void czat(Minecraft mc, String tekst) {
		mc.gui.hud.getChat().addClientSystemMessage(
				Component.literal("[Talmelix] ").withStyle(ChatFormatting.GOLD)
						.append(Component.literal(tekst).withStyle(ChatFormatting.YELLOW)));
	}
}
