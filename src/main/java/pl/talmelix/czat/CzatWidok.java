/*
 * Shared chat drawing helpers used by CzatHud: colour constants, message components, wrapping,
 * 2×-scaled text, nick trimming, avatars and time labels. zawin and rysujLinie go together, since
 * lines are wrapped at half the requested width because rysujLinie draws them at double scale.
 * linia builds one styled component per message, with a distinct header for private messages and a
 * label in place of gif content. glowa first maps a chat nick to a Minecraft nick through Obecni
 * and Czat.znani, draws that player's skin face, and otherwise draws a coloured circle with the
 * nick's initial.
 */
package pl.talmelix.czat;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;

import pl.talmelix.Jezyk;
import pl.talmelix.celownik.Celownik;
import pl.talmelix.ping.Rysuj;

/**
 * Wspólne narzędzia rysowania czatu: avatary graczy, kolory, linie, godziny.
 */
public final class CzatWidok {

    private CzatWidok() {}

    // kolory (ARGB)
    public static final int TLO = 0xF20D1016;
    public static final int TEKST = 0xFFE8ECF1;
    public static final int DRUGI = 0xFF8B93A1;
    public static final int ZIELONY = 0xFF5FD38D;
    public static final int PRYWATNA = 0xFFB98CFF;
    /** Treść prywatnej wiadomości. */
    public static final int PRYWATNA_TEKST = 0xFFE3D6FF;       // chłodny lawendowy odcień
    /** Kolor nicku: oficerowie złoci, reszta jak zwykły tekst. */
    public static int kolorNicku(boolean oficer) {
        return oficer ? Rysuj.ZLOTO : TEKST;        // jak reszta tekstu
    }

    /**
     * LINIA is the row height, in scaled units, for one line drawn by rysujLinie.
     */
    public static final int LINIA = 20;

    /** Nagłówek kanału lub ksywka prywatnej. */
    public static String nazwa(String odbiorca) {
        // A null or empty recipient gives the channel header; otherwise the result is "@" plus the
        // name.
        return odbiorca == null || odbiorca.isEmpty() ? "# Talmelix" : "@" + odbiorca;
    }

    /** Komponent jednej linijki wiadomości. */
    public static Component linia(Czat.Wiadomosc w, boolean zKanalem) {
        MutableComponent c = Component.empty();
        // A gif message is replaced by a copy carrying the label text, which leaves the caller's
        // record unchanged.
        if (Gify.doPokazania(w) != null) {
            w = new Czat.Wiadomosc(w.id(), w.autor(), w.oficer(), Jezyk.t("gif.etykieta"), w.kiedy(), w.doKogo());
        }
        // The reassigned w cannot be captured by the style lambdas, so a final copy is taken.
        final Czat.Wiadomosc wd = w;
        if (wd.prywatna()) {
            // If the author is the local player (ignoring case), the header names the recipient
            // from doKogo; otherwise it names the author.
            boolean moja = wd.autor().equalsIgnoreCase(Czat.ja());
            String kto = moja ? Jezyk.t("czat.ja_do", wd.doKogo()) : Jezyk.t("czat.do_mnie", wd.autor());
            // fioletowy nagłówek i jaśniejsza treść prywatnej
            c.append(Component.literal(kto + ": ").withStyle(s ->
                    s.withColor(0xB98CFF).withBold(true)));
            c.append(Component.literal(wd.tekst()).withStyle(s -> s.withColor(0xE3D6FF)));
            return c;
        }
        if (zKanalem) c.append(Component.literal("# ").withStyle(ChatFormatting.DARK_GRAY));
        c.append(Component.literal(wd.autor() + ": ").withStyle(s ->
                s.withColor(kolorNicku(wd.oficer()) & 0xFFFFFF).withBold(true)));
        // treść w kolorze zwykłego tekstu
        c.append(Component.literal(wd.tekst()).withStyle(s -> s.withColor(0xE8ECF1)));
        return c;
    }

    /** Zawinięcie linii do szerokości — tekst rysowany jest 2× większy,
     * więc szerokość przeliczamy. */
    public static List<FormattedCharSequence> zawin(Font font, Component c, float szer) {
        // The width is halved for the 2× drawing and floored at 20, so 424 wraps at 212 font
        // units.
        return font.split(c, Math.max(20, Math.round(szer * 0.5f)));
    }

    /** Rysuje linię czcionką bazową 2× powiększoną. */
    public static void rysujLinie(GuiGraphicsExtractor g, Font font, FormattedCharSequence l,
                                  float x, float y, int kolor) {
        // Push and pop keep the translate and scale from affecting later drawing.
        g.pose().pushMatrix();
        g.pose().translate(x, y);
        g.pose().scale(2f);
        g.text(font, l, 0, 0, kolor, false);
        g.pose().popMatrix();
    }

    public static String przytnij(Font font, String s, float max) {
        // A string that already fits is returned unchanged; otherwise the budget is halved to font
        // units, the ellipsis width is reserved, and the cut text gets an ellipsis.
        if (Rysuj.szerokosc(font, Component.literal(s), 1f) <= max) return s;
        int gui = Math.round(max * 0.5f) - font.width("\u2026");
        return font.plainSubstrByWidth(s, Math.max(0, gui)) + "\u2026";
    }

    /** Nick oficera lub znajomego → jego nick Minecrafta. */
    public static String mcNick(String nick) {
        // Online players are checked before known contacts, and the first case-insensitive match
        // with a non-null Minecraft nick wins; null means no mapping.
        for (pl.talmelix.ping.Obecni.Gracz g : pl.talmelix.ping.Obecni.wszyscy()) {
            if (g.nick().equalsIgnoreCase(nick) && g.mc() != null) return g.mc();
        }
        for (Czat.Znany z : Czat.znani()) {
            if (z.nick.equalsIgnoreCase(nick) && z.mc != null) return z.mc;
        }
        return null;
    }

    /** Rysuje kwadrat avatara gracza: twarz ze skina, a gdy nie ma połączenia/gracza —
     * kolorowy kafelek z inicjałem i kolorem wyliczonym z nicku. */
    public static void glowa(GuiGraphicsExtractor g, Font font, String nick,
                             float x, float y, int r, float a) {
        Minecraft mc = Minecraft.getInstance();
        net.minecraft.client.multiplayer.PlayerInfo info = null;
        // Skin lookup needs a connection; it tries the mapped Minecraft nick first, then the chat
        // nick itself.
        if (mc.getConnection() != null) {
            String mcn = mcNick(nick);
            if (mcn != null) info = mc.getConnection().getPlayerInfo(mcn);
            if (info == null) info = mc.getConnection().getPlayerInfo(nick); // ksywka == mc nick
        }
        if (info != null) {
            net.minecraft.client.gui.components.PlayerFaceExtractor.extractRenderState(
                    g, info.getSkin(), Math.round(x), Math.round(y), r, Rysuj.alfa(0xFFFFFFFF, a));
            return;
        }
        // awatar z inicjałem: odcień z nicku (spójny między przebiegami)
        float barwa = (nick.toLowerCase().hashCode() & 0xFFFF) / 65535f;
        int kolor = 0xFF000000 | Celownik.hsv(barwa, 0.35f, 0.42f);
        Rysuj.sprite(g, "kolo", x, y, r, r, Rysuj.alfa(kolor, a));
        // An empty nick gets "?" so substring never runs on it.
        String litera = nick.isEmpty() ? "?" : nick.substring(0, 1).toUpperCase();
        Component c = Component.literal(litera).withStyle(ChatFormatting.BOLD);
        // Avatars 40 or larger draw the initial at double size.
        float s = r >= 40 ? 2f : 1f;
        Rysuj.tekstL(g, font, c, x + r / 2f - Rysuj.szerokosc(font, c, s) / 2f,
                y + r / 2f - Rysuj.wysokosc(font, s) / 2f + s, s, Rysuj.alfa(0xFFFFFFFF, a));
    }

    /**
     * The time is formatted as HH:mm in the system's default time zone.
     */
    public static String godzina(long ms) {
        return Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault())
                .toLocalTime().format(DateTimeFormatter.ofPattern("HH:mm"));
    }

    public static String temu(long ms) {
        // Elapsed seconds are clamped at zero, so future timestamps read as now.
        long s = Math.max(0, (System.currentTimeMillis() - ms) / 1000);
        // Non-positive timestamps show a dash; otherwise 150 s yields czat.min with 2.
        if (ms <= 0) return "\u2014";
        if (s < 60) return Jezyk.t("czat.teraz");
        if (s < 3600) return Jezyk.t("czat.min", s / 60);
        if (s < 86400) return Jezyk.t("czat.godz", s / 3600);
        return Jezyk.t("czat.dni", s / 86400);
    }
}
