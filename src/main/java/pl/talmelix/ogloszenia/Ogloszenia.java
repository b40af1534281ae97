/*
 * Collects officer announcements on the client. wyslij hands the text to the relay, or, when there
 * is no relay, builds a local announcement and passes it straight to odebrano. odebrano drops
 * duplicates by id, puts the newest entry first in a bounded history, marks it active with a start
 * time, plays a sound and copies it to chat. The HUD reads aktywne and pokazaneOd each frame and
 * calls schowaj once the time is up. Every method that touches historia, aktywne or pokazaneOd is
 * synchronized on the class.
 */
package pl.talmelix.ogloszenia;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;

import pl.talmelix.Jezyk;
import pl.talmelix.TalmelixClient;
import pl.talmelix.ping.Pingi;

/**
 * Ogłoszenia oficerskie.
 *
 * Z przekaźnikiem ogłoszenie idzie przez niego; bez przekaźnika pokazujemy je tylko sobie.
 * Powtórki rozpoznajemy po identyfikatorze i pomijamy.
 */
public final class Ogloszenia {

    /**
     * Cap on kept announcements; both odebrano and historia(List) trim to it.
     */
    private static final int HISTORIA = 15;

    /**
     * czas is the display time in seconds, since the HUD multiplies it by 1000; kiedy is a
     * millisecond timestamp.
     */
    public record Ogloszenie(String id, String autor, String tekst, int czas, long kiedy) { }

    /** Nowe na górze. */
    private static final List<Ogloszenie> historia = new ArrayList<>();

    /**
     * Announcement shown on the HUD right now; null when nothing is shown or after schowaj.
     */
    private static Ogloszenie aktywne;
    private static long pokazaneOd;

    private Ogloszenia() { }

    /** Wysyła ogłoszenie przez przekaźnik, a bez niego pokazuje je od razu lokalnie. */
    public static void wyslij(String tekst, int czas) {
        // Trimming first means whitespace-only text counts as empty and is never sent.
        tekst = tekst.trim();
        if (tekst.isEmpty()) return;

        if (TalmelixClient.konfig.maPrzekaznik()) {
            TalmelixClient.przekaznik.wyslijOgloszenie(tekst, czas);
            return;
        }

        // Bez przekaźnika — sami dla siebie.
        var mc = Minecraft.getInstance();
        String nick = mc.player == null ? "?" : mc.player.getGameProfile().name();
        // A random UUID gives the local announcement an id that the duplicate check in odebrano
        // will not match.
        odebrano(new Ogloszenie(UUID.randomUUID().toString(), nick, tekst, czas, System.currentTimeMillis()));
    }

    /** Przyjmuje ogłoszenie: zapisuje w historii, pokazuje na HUD, gra dźwięk i dopisuje do czatu. */
    public static synchronized void odebrano(Ogloszenie o) {
        // A linear scan over at most 15 entries. An id already in history returns early, so a
        // repeated delivery neither restarts the HUD timer nor plays the sound again.
        if (historia.stream().anyMatch(h -> h.id().equals(o.id()))) return;

        // Insert at the front and trim from the tail: with 15 entries stored, a 16th pushes out
        // the oldest.
        historia.add(0, o);
        while (historia.size() > HISTORIA) historia.remove(historia.size() - 1);

        aktywne = o;
        pokazaneOd = System.currentTimeMillis();

        var mc = Minecraft.getInstance();
        if (TalmelixClient.konfig.dzwieki) {
            mc.getSoundManager().play(SimpleSoundInstance.forUI(
                    SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, 1.2f, 0.5f * TalmelixClient.konfig.glosnosc));
        }

        // I do czatu — HUD gaśnie, a słowa zostają.
        mc.gui.hud.getChat().addClientSystemMessage(
                Component.literal(Jezyk.t("ogl.czat")).withStyle(ChatFormatting.GOLD)
                        .append(Component.literal(o.autor() + ": ").withStyle(ChatFormatting.YELLOW))
                        .append(Component.literal(o.tekst()).withStyle(ChatFormatting.WHITE)));
    }

    /** Podmienia historię na otrzymaną listę (najwyżej {@link #HISTORIA} pierwszych). */
    public static synchronized void historia(List<Ogloszenie> lista) {
        historia.clear();
        // subList keeps the first entries of the received list, so a list of 20 stores only its
        // first 15. aktywne is left unchanged here.
        historia.addAll(lista.subList(0, Math.min(lista.size(), HISTORIA)));
    }

    /**
     * Returns an immutable copy, so callers can iterate without holding the lock.
     */
    public static synchronized List<Ogloszenie> wszystkie() { return List.copyOf(historia); }

    public static synchronized Ogloszenie aktywne() { return aktywne; }

    public static synchronized long pokazaneOd() { return pokazaneOd; }

    public static synchronized void schowaj() { aktywne = null; }

    /** Ogłaszać mogą tylko oficerowie. */
    public static boolean moge() { return Pingi.oficer(); }
}
