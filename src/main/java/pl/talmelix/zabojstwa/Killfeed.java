/*
 * Turns recognised death messages into kill-feed rows and draws them as an animated HUD panel. The
 * input path runs wiadomosc, then Rozpoznawanie, then zdarzenie, then dodaj. dodaj classifies the
 * row, updates the per-player streak map SERIE, picks an icon, pushes out surplus rows and appends
 * to WPISY. Each frame, rysuj drops rows whose exit has finished, lays out the rest and smooths
 * their positions using the static gora and ostatniaKlatka. When the feed is empty during HUD
 * layout editing, cached sample rows are drawn instead. wyczysc resets both WPISY and SERIE.
 */
package pl.talmelix.zabojstwa;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.WeatheringCopper;
import net.minecraft.world.scores.PlayerTeam;

import pl.talmelix.Konfig;
import pl.talmelix.TalmelixClient;
import pl.talmelix.hud.HudUklad;
import pl.talmelix.moduly.Modul;
import pl.talmelix.ping.Obecni;
import pl.talmelix.ping.Rysuj;

/**
 * Okienko zabojstw, domyslnie w prawym gornym rogu. Smierci rozpoznaje
 * {@link Rozpoznawanie}; tu powstaja wpisy: kto kogo zabil, czy to swoi, seria
 * zabojstw z rzedu oraz ikona tego, czym zabito - przedmiot z wiadomosci, bron
 * z reki zabojcy albo zgadnieta po przyczynie.
 */
public final class Killfeed {

    /** Rodzaj wpisu, od niego zalezy kolor akcentu. */
    enum Rodzaj { MOJE, SWOI, SMIERC, OBCE }

    private static final int WIERSZ = 36;   // wysokosc wiersza w px bez skali
    private static final int ODSTEP = 4;
    private static final int IKONA = 32;
    private static final int PAD = 14;
    private static final int PRZERWA = 10;
    private static final int MARGINES = 16;
    private static final float MIN_SZEROKOSC = 200f;
    /**
     * Animation timings in milliseconds: entry slide, white flash fade, normal exit, and the
     * shorter exit used for a row that a newer one pushed out.
     */
    private static final long WJAZD_MS = 280;
    private static final long BLYSK_MS = 900;
    private static final long WYJAZD_MS = 450;
    private static final long WYPCHNIETY_MS = 260; // wyjazd wpisu wypchnietego przez nowy
    private static final long OKNO_SERII = 10_000;  // kolejne zabojstwo w tym czasie to ciag
    /**
     * Team-size cap used by swoj; a larger team is not treated as own players.
     */
    private static final int MAX_DRUZYNA = 60;

    private static final int TLO = 0xb30d1016;
    private static final int OBRYS = 0x1affffff;
    private static final int TEKST = 0xffe8ecf1;
    private static final int DRUGI = 0xff8b93a1;
    private static final int ZLOTO = 0xfff2c94c;
    private static final int ZIELEN = 0xff5ce07a;
    private static final int CZERWIEN = 0xffff5a5a;

    private Killfeed() {}

    /** Wiadomosc z czatu: jesli to smierc, trafia do tablicy. */
    public static void wiadomosc(Component wiad, long teraz) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return;
        // Stops until a player and level exist; a null result from rozpoznaj means the message was
        // not recognised as a death.
        var s = Rozpoznawanie.rozpoznaj(wiad, Rozpoznawanie.zGry(mc));
        if (s != null) zdarzenie(s, teraz);
    }

    /** Smierc juz rozpoznana: dodaje wpis, gdy modul jest wlaczony. */
    static void zdarzenie(Rozpoznawanie.Smierc s, long teraz) {
        // This is checked here rather than in wiadomosc, so a Smierc passed in directly obeys the
        // module switch too.
        if (!Modul.KILLFEED.wlaczony()) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return;
        dodaj(mc, s.zabojca(), s.ofiara(), s.bron(), s.przyczyna(), s.przedmiot(), teraz);
    }

    private static void dodaj(Minecraft mc, String zabojca, String ofiara, String bron,
                              String przyczyna, ItemStack zWiadomosci, long teraz) {
        Konfig k = TalmelixClient.konfig;

        // Every name comparison below ignores case, so "Steve" and "steve" count as the same
        // player.
        String ja = mc.player.getGameProfile().name();
        // zabojca to ofiara: samobojstwo, wpis bez zabojcy
        if (zabojca != null && zabojca.equalsIgnoreCase(ofiara)) zabojca = null;
        // The victim test comes first in the ternary below, so an own player dying is always
        // SMIERC, even when an own player killed them.
        boolean zs = zabojca != null && swoj(mc, zabojca);
        boolean os = swoj(mc, ofiara);
        boolean zJa = zabojca != null && zabojca.equalsIgnoreCase(ja);
        boolean oJa = ofiara.equalsIgnoreCase(ja);
        // SMIERC - zginal swoj, MOJE - moje zabojstwo, SWOI - zabojstwo swojego, OBCE - reszta
        var rodzaj = os ? Rodzaj.SMIERC : zs ? (zJa ? Rodzaj.MOJE : Rodzaj.SWOI) : Rodzaj.OBCE;

        // seria: kolejne zabojstwo w oknie od poprzedniego, bez smierci pomiedzy
        int seria = 0;
        if (zabojca != null) {
            // Each SERIE value is {count, time of last kill}. Example: a stored [2, 1000] and a
            // kill at 8000 gives 7000 < 10000, so the streak becomes 3; at 12000 it restarts at 1.
            long[] s = SERIE.get(zabojca.toLowerCase(Locale.ROOT));
            seria = s != null && teraz - s[1] < OKNO_SERII ? (int) s[0] + 1 : 1;
            SERIE.put(zabojca.toLowerCase(Locale.ROOT), new long[]{seria, teraz});
        }
        // This runs after the killer update, so a victim's streak ends at their death; names are
        // lowercased so the map keys match.
        SERIE.remove(ofiara.toLowerCase(Locale.ROOT)); // smierc zrywa serie ofiary
        // Past 200 entries, streaks whose window has expired are pruned so the map stays bounded.
        if (SERIE.size() > 200) SERIE.values().removeIf(s -> teraz - s[1] > OKNO_SERII);

        // Streaks are updated before this filter, so hidden kills by strangers still count toward
        // their streaks.
        if (k.kfTylkoSwoi && rodzaj == Rodzaj.OBCE) return;

        // ikona: przedmiot z wiadomosci, potem bron z reki zabojcy, na koncu zgadnieta
        // z przyczyny - wtedy nazwa broni jest pokazywana jako tekst
        ItemStack ikona = zWiadomosci;
        String nazwa = null;
        // Only reached when the message carried no item; a suicide has no killer and skips
        // straight to guessing.
        if (ikona == null && zabojca != null) ikona = wReku(mc, zabojca, bron);
        if (ikona == null) {
            ikona = zgadnij(przyczyna, bron, zabojca != null);
            // Names longer than 24 characters keep 23 characters plus an ellipsis, e.g. a
            // 30-character name becomes 24 characters. The text is shown only with a guessed icon.
            nazwa = bron != null && !bron.isBlank()
                    ? (bron.length() > 24 ? bron.substring(0, 23) + "…" : bron) : null;
        }

        // nadmiar aktywnych wpisow jest wypychany od najstarszych
        int linie = linie();
        int aktywne = 0;
        for (var w : WPISY) if (!w.wypchniety && teraz < w.znika) aktywne++;
        for (var w : WPISY) {
            if (aktywne < linie) break;
            if (!w.wypchniety && teraz < w.znika) {
                // Setting znika to now starts the row's exit at once, using the shorter
                // WYPCHNIETY_MS timing.
                w.znika = teraz;
                w.wypchniety = true;
                aktywne--;
            }
        }
        // ikona is never null here, because zgadnij always returns a stack when nothing else was
        // found; opis relies on this.
        WPISY.add(new Wpis(zabojca, ofiara, ikona, nazwa, rodzaj, zs, os, zJa, oJa, seria, teraz, teraz + czasMs()));
    }

    /** Swoj: ja, gracz z {@link Obecni} albo z mojej druzyny, o ile druzyna nie jest
     *  za duza ani nie obejmuje wiekszosci serwera. */
    public static boolean swoj(Minecraft mc, String nick) {
        if (nick == null) return false;
        // The local player and anyone listed by Obecni are own players whatever the team state.
        if (mc.player != null && nick.equalsIgnoreCase(mc.player.getGameProfile().name())) return true;
        if (Obecni.gracz(nick) != null) return true;
        if (mc.player == null) return false;
        PlayerTeam moja = mc.player.getTeam();
        if (moja == null) return false;
        int ile = moja.getPlayers().size();
        var lacze = mc.getConnection();
        int naSerwerze = lacze == null ? 0 : lacze.getOnlinePlayers().size();
        // A team is ignored when it has more than 60 members, or covers 70% or more of a server
        // with at least 10 online. Example: 8 of 10 gives 80 ≥ 70, so it is ignored; 6 of 10 gives
        // 60 < 70, so it counts.
        if (ile > MAX_DRUZYNA || (naSerwerze >= 10 && ile * 10 >= naSerwerze * 7)) return false;
        for (String p : moja.getPlayers()) if (p.equalsIgnoreCase(nick)) return true;
        return false;
    }

    private static ItemStack wReku(Minecraft mc, String nick, String bron) {
        Player gracz = null;
        // The local player is matched first. Otherwise the killer must be among the level's loaded
        // players, or no icon comes from their hand.
        if (nick.equalsIgnoreCase(mc.player.getGameProfile().name())) {
            gracz = mc.player;
        } else for (var p : mc.level.players()) {
            if (p.getGameProfile().name().equalsIgnoreCase(nick)) { gracz = p; break; }
        }
        if (gracz == null) return null;
        ItemStack s = gracz.getMainHandItem();
        if (s.isEmpty()) return null;
        // gdy nazwa broni jest znana, przedmiot w rece musi do niej pasowac
        if (bron != null && !bron.isBlank()) {
            String n = s.getHoverName().getString().toLowerCase(Locale.ROOT);
            String b = bron.toLowerCase(Locale.ROOT);
            if (!n.contains(b) && !b.contains(n)) return null;
        }
        // The copy keeps the row's icon from following later changes to the held stack.
        return s.copy();
    }

    /** Ikona zgadnieta po tekscie przyczyny smierci. */
    private static ItemStack zgadnij(String przyczyna, String bron, boolean zabojca) {
        // The first matching phrase wins, so order decides overlaps. With a killer, "magic" is
        // tested before "shot", so a cause containing both gets the potion.
        String p = przyczyna.toLowerCase(Locale.ROOT);
        String b = bron == null ? "" : bron.toLowerCase(Locale.ROOT);
        Item i;
        // The weapon name only refines projectile deaths, into crossbow or trident; otherwise a
        // plain iron sword is the fallback.
        if (zabojca) {
            if (b.contains("magic") || p.contains("magic")) i = Items.POTION;
            else if (p.contains("shot")) {
                i = b.contains("crossbow") ? Items.CROSSBOW
                        : b.contains("trident") ? Items.TRIDENT : Items.BOW;
            }
            else if (p.contains("blown up")) i = Items.TNT;
            else if (p.contains("fireball")) i = Items.FIRE_CHARGE;
            else if (p.contains("impaled") || p.contains("skewered")) i = Items.TRIDENT;
            else if (p.contains("spear")) i = Items.IRON_SPEAR;
            else if (p.contains("smashed")) i = Items.MACE;
            else if (p.contains("squash") || p.contains("squish")) i = Items.ANVIL;
            else if (p.contains("pummeled")) i = Items.SNOWBALL;
            else if (p.contains("stung")) i = Items.HONEYCOMB;
            else if (p.contains("frozen")) i = Items.POWDER_SNOW_BUCKET;
            else if (p.contains("fall") || p.contains("fell") || p.contains("knocked")) i = Items.FEATHER;
            else if (p.contains("lava")) i = Items.LAVA_BUCKET;
            else if (p.contains("burned") || p.contains("flames")) i = Items.FIRE_CHARGE;
            else if (p.contains("drowned")) i = Items.WATER_BUCKET;
            else i = Items.IRON_SWORD;
        } else {
            // Deaths without a killer use a separate list, falling back to a skeleton skull.
            if (p.contains("lava")) i = Items.LAVA_BUCKET;
            else if (p.contains("out of the world")) i = Items.ENDER_EYE;
            else if (p.contains("fell") || p.contains("ground") || p.contains("doomed")) i = Items.FEATHER;
            else if (p.contains("drowned")) i = Items.WATER_BUCKET;
            else if (p.contains("blew up")) i = Items.TNT;
            else if (p.contains("burned") || p.contains("flames")) i = Items.FIRE_CHARGE;
            else if (p.contains("froze")) i = Items.POWDER_SNOW_BUCKET;
            else if (p.contains("starved")) i = Items.ROTTEN_FLESH;
            else if (p.contains("suffocated")) i = Items.GRAVEL;
            else if (p.contains("withered")) i = Items.WITHER_ROSE;
            else if (p.contains("kinetic")) i = Items.ELYTRA;
            else if (p.contains("lightning"))
                i = Items.LIGHTNING_ROD.weathering().pick(WeatheringCopper.WeatherState.UNAFFECTED);
            else i = Items.SKELETON_SKULL;
        }
        // A new one-item stack is built each time, so rows never share icon stacks.
        return new ItemStack(i);
    }

    /** Liczba wierszy z konfiguracji, od 3 do 8. */
    private static int linie() {
        // Example: kfLinie 12 gives 8 and 0 gives 3; the result also sets the panel height and the
        // push-out limit.
        return Math.max(3, Math.min(8, TalmelixClient.konfig.kfLinie));
    }

    private static long czasMs() {
        // Display time is clamped to 3 to 15 seconds, e.g. kfCzas 20 gives 15000 ms.
        return Math.max(3, Math.min(15, TalmelixClient.konfig.kfCzas)) * 1000L;
    }

    /** Czas wyjazdu: wypchniety znika szybciej. */
    private static long wyjazd(Wpis w) {
        return w.wypchniety ? WYPCHNIETY_MS : WYJAZD_MS;
    }

    /**
     * Clears both rows and streaks together, so no streak survives a reset of the feed.
     */
    public static void wyczysc() {
        WPISY.clear();
        SERIE.clear();
    }

    // ---- rysowanie ----------------------------------------------------------

    public static void rysuj(GuiGraphicsExtractor g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        // Hidden HUD or a disabled module skips drawing; rows still age, since all timing uses
        // wall-clock time.
        if (!Modul.KILLFEED.wlaczony() || mc.player == null || mc.gui.hud.isHidden()) return;

        long teraz = System.currentTimeMillis();
        // Frame time is clamped to 0 to 0.1 s. The first frame, with ostatniaKlatka still 0,
        // therefore smooths by at most 0.1 s instead of jumping.
        float dt = Math.max(0, Math.min(0.1f, (teraz - ostatniaKlatka) / 1000f));
        ostatniaKlatka = teraz;

        // usun wpisy po zakonczonym wyjezdzie
        WPISY.removeIf(w -> teraz - w.znika > wyjazd(w));

        List<Wpis> lista = WPISY;
        if (lista.isEmpty()) {
            // Outside layout editing an empty feed draws nothing; in editing, the sample rows are
            // shown.
            if (!HudUklad.edycja()) return;
            lista = przyklady(mc, teraz); // podglad w edycji ukladu HUD
        }

        Font font = mc.font;
        // Screen size is divided by Rysuj.SKALA so that all geometry below is in unscaled pixels.
        float ekranW = g.guiWidth() / Rysuj.SKALA, ekranH = g.guiHeight() / Rysuj.SKALA;
        int n = lista.size();
        float[] szer = new float[n];
        float boxW = MIN_SZEROKOSC;
        // The box is as wide as the widest row but never narrower than 200.
        for (int i = 0; i < n; i++) boxW = Math.max(boxW, szer[i] = szerokosc(font, lista.get(i)));
        // Height is fixed by the line count, not by how many rows exist. Example: 5 lines gives
        // 5·36 + 4·4 = 196.
        float boxH = linie() * WIERSZ + (linie() - 1) * ODSTEP;

        // zjezdza pod ikony efektow
        float celGora = MARGINES + efekty(mc);
        // The top edge eases toward its target, so the panel glides when effect icons appear; NaN
        // marks the first frame.
        gora = Float.isNaN(gora) ? celGora : gora + (celGora - gora) * wygladz(dt, 10f);

        // The default position keeps the box MARGINES from the right edge at the smoothed top.
        float[] xy = HudUklad.miejsce(HudUklad.Element.KILLFEED, boxW, boxH,
                ekranW - MARGINES - boxW, gora, ekranW, ekranH);
        // kotwica z ukladu wyznacza strone wjazdu i wyrownanie wierszy
        float[] p = TalmelixClient.konfig.hudUklad.get(HudUklad.Element.KILLFEED.name());
        // Without a four-value saved layout, the anchor defaults to top-right (1, 0).
        float ax = p != null && p.length == 4 ? p[2] : 1f;
        float ay = p != null && p.length == 4 ? p[3] : 0f;
        // Example: ax 0.9 aligns rows right and slides them in from the right; 0.1 uses the left;
        // 0.5 centres them and drops them from above.
        int strona = ax > 0.75f ? 1 : ax < 0.25f ? -1 : 0;

        // pozycje docelowe; przy kotwicy u dolu (ay > 0.75) stos rosnie ku gorze
        float[] cel = new float[n];
        float suma = 0;
        // Each offset adds a full row step scaled by wysokosc, so rows below a shrinking row slide
        // up smoothly.
        for (int i = 0; i < n; i++) {
            cel[i] = suma;
            suma += (WIERSZ + ODSTEP) * wysokosc(lista.get(i), teraz);
        }
        // A bottom anchor shifts the stack so its end meets the box bottom. Example: boxH 196 and
        // 3 full rows (suma 120) start 196 + 4 - 120 = 80 below the box top.
        float start = xy[1] + (ay > 0.75f ? boxH + ODSTEP - suma : 0);

        Rysuj.start(g);
        for (int i = 0; i < n; i++) {
            Wpis w = lista.get(i);
            // plynne dojscie do pozycji docelowej
            float c = start + cel[i];
            // Positions ease toward the target and snap once within half a pixel, so a finished
            // move ends exactly on the target.
            w.y = Float.isNaN(w.y) || Math.abs(c - w.y) < 0.5f
                    ? c : w.y + (c - w.y) * wygladz(dt, 14f);
            // A sample row with a future od still holds its slot and position but is not drawn
            // yet.
            if (teraz < w.od) continue; // wpis jeszcze nie wystartowal
            float rx = strona > 0 ? xy[0] + boxW - szer[i]
                    : strona < 0 ? xy[0] : xy[0] + (boxW - szer[i]) / 2;
            wiersz(g, font, w, rx, w.y, szer[i], strona, teraz);
        }
        Rysuj.koniec(g);
    }

    /** Ulamek wysokosci wiersza, jaki zajmuje wpis; maleje w drugiej czesci wyjazdu. */
    private static float wysokosc(Wpis w, long teraz) {
        // t is the fraction of the exit elapsed, negative before exit. Height stays full until
        // 35%, then falls by smoothstep. Example: t 0.675 gives u 0.5 and height 0.5.
        float t = (float) (teraz - w.znika) / wyjazd(w);
        if (t <= 0.35f) return 1f;
        float u = Math.min(1f, (t - 0.35f) / 0.65f);
        return 1f - u * u * (3f - 2f * u);
    }

    /**
     * Streak state keyed by lowercase nick: {count, last kill time}.
     */
    private static final Map<String, long[]> SERIE = new HashMap<>();

    /**
     * Sample rows are kept while editing is seen at least once per second, so their staggered
     * entry does not restart every frame.
     */
    private static List<Wpis> przyklady;
    private static long przykladyWidziane;

    private static float wygladz(float dt, float tempo) {
        // Frame-rate independent smoothing factor. Example: dt 0.016 s at tempo 10 gives about
        // 0.148 of the remaining distance.
        return 1f - (float) Math.exp(-dt * tempo);
    }

    private static float gora = Float.NaN;
    private static long ostatniaKlatka;

    /** Przesuniecie w dol pod ikony efektow: jeden rzad dla dobrych, dwa gdy jest zly. */
    private static float efekty(Minecraft mc) {
        boolean dobre = false, zle = false;
        for (MobEffectInstance e : mc.player.getActiveEffects()) {
            if (!e.showIcon()) continue;
            if (e.getEffect().value().isBeneficial()) dobre = true; else zle = true;
        }
        // Only effects that show an icon count. Beneficial ones move the panel down 52; any
        // harmful one moves it 104, for two icon rows.
        return zle ? 52f + 32f + 20f : dobre ? 52f : 0f;
    }

    // ---- geometria (oddzielona od rysowania) --------------------------------

    private static float tw(Font font, String s) {
        return Rysuj.szerokosc(font, Component.literal(s), 1f);
    }

    private static Component seria(Wpis w) {
        return Component.literal("×" + w.seria).withStyle(ChatFormatting.BOLD);
    }

    private static float blokBroni(Font font, Wpis w) {
        // Without weapon text the block is just the icon. With text it becomes a dark pill:
        // padding, icon, padding, text and a 10 px tail.
        return w.bron == null ? IKONA : 4 + IKONA + 4 + tw(font, w.bron) + 10;
    }

    private static float szerokosc(Font font, Wpis w) {
        // This must match the x advances in wiersz exactly, or rows would be clipped or padded
        // unevenly.
        float s = 2 * PAD + blokBroni(font, w) + PRZERWA + tw(font, w.ofiara);
        if (w.zabojca != null) s += tw(font, w.zabojca) + PRZERWA;
        // The streak badge appears only from 2 kills and only with a killer, the same condition
        // wiersz uses to draw it.
        if (w.seria >= 2 && w.zabojca != null)
            s += PRZERWA + Rysuj.szerokosc(font, seria(w), 1f) + 12;
        return s;
    }

    /**
     * OBCE gets 0, which wiersz treats as no accent: no tint, glow or side bar, and a plain
     * outline.
     */
    private static int akcent(Rodzaj r) {
        return switch (r) {
            case MOJE -> ZLOTO;
            case SWOI -> ZIELEN;
            case SMIERC -> CZERWIEN;
            case OBCE -> 0;
        };
    }

    // ---- wpis ---------------------------------------------------------------

    /** Jeden wpis: tlo z akcentem, blysk, polysk, obrys, listwa, nicki, ikona i seria. */
    private static void wiersz(GuiGraphicsExtractor g, Font font, Wpis w, float x, float y, float rw,
                               int strona, long teraz) {
        long wiek = teraz - w.od;
        // a is the row's opacity. It fades in over 160 ms and fades out quadratically over the
        // exit. Example: 80 ms old gives 0.5.
        float wej = Rysuj.easeOut(wiek / (float) WJAZD_MS);
        float wyj = Math.max(0f, Math.min(1f, (float) (teraz - w.znika) / wyjazd(w)));
        float zgas = wyj * wyj;
        float a = Math.min(Math.min(1f, wiek / 160f), 1f - zgas);
        // Rows that are almost invisible are skipped entirely.
        if (a <= 0.01f) return;
        // wjazd z boku strony kotwicy, przy srodku z gory
        float dx = strona * ((1f - wej) * (rw * 0.5f + 48f) + zgas * 36f);
        float dy = strona == 0 ? -(1f - wej) * 16f : 0f;
        // Positions are snapped to even values, so the scaled drawing lands on whole pixels.
        x = parzyste(x + dx);
        y = parzyste(y + dy);
        int akcent = akcent(w.rodzaj);
        // The flash fades quadratically over 900 ms and brightens the outline as well as the
        // overlay.
        float blysk = 1f - Math.min(1f, wiek / (float) BLYSK_MS);
        blysk *= blysk;
        boolean ja = w.zabojcaJa || w.ofiaraJa;
        // Layer order is background, accent tint and glow, flash, sheen, then outline, so the
        // outline stays on top.
        Rysuj.sprite(g, "maly", x, y, rw, WIERSZ, Rysuj.alfa(TLO, a));
        if (akcent != 0) {
            Rysuj.sprite(g, "maly", x, y, rw, WIERSZ, Rysuj.alfa(0x1c000000 | (akcent & 0xffffff), a));
            poswiata(g, x, y, rw, strona, akcent, a);
        }
        if (blysk > 0) {
            Rysuj.sprite(g, "maly", x, y, rw, WIERSZ,
                    Rysuj.alfa(akcent != 0 ? 0x66ffffff : 0x40ffffff, a * blysk));
        }
        polysk(g, x, y, rw, wiek, a);
        // The outline is stronger when the local player is the killer or the victim.
        int obrys = akcent == 0 ? OBRYS : Rysuj.alfa(akcent, (ja ? 0.75f : 0.4f) + 0.25f * blysk);
        Rysuj.sprite(g, "maly_obrys", x, y, rw, WIERSZ, Rysuj.alfa(obrys, a));
        if (akcent != 0) {
            // The accent bar sits at the inner edge on the anchor side: 8 px in on the right, 4 px
            // on the left.
            float bx = strona > 0 ? x + rw - 8 : x + 4;
            g.fill(Math.round(bx), Math.round(y + 8), Math.round(bx + 4), Math.round(y + WIERSZ - 8),
                    Rysuj.alfa(akcent, a));
        }
        float cx = x + PAD;
        float ty = y + 10;
        if (w.zabojca != null) {
            // Killer colour: gold for the local player, green for other own players, plain text
            // for the rest.
            int kz = !w.zabojcaSwoj ? TEKST : w.zabojcaJa ? ZLOTO : ZIELEN;
            Rysuj.tekstL(g, font, Component.literal(w.zabojca), cx, ty, 1f, Rysuj.alfa(kz, a));
            cx += tw(font, w.zabojca) + PRZERWA;
        }
        // ikona wskakuje ze sprezyna i zwija sie przy wyjezdzie
        float zwin = Math.min(1f, wyj / 0.6f);
        // The icon's pop starts 60 ms after entry and lasts 340 ms. During the first 60% of the
        // exit it shrinks to zero.
        float skala = sprezyna((wiek - 60L) / 340f) * (1f - zwin * zwin);
        float blok = blokBroni(font, w);
        float ix = cx;
        if (w.bron != null) {
            Rysuj.sprite(g, "maly", cx, y + 4, blok, 28f, Rysuj.alfa(0x47000000, a));
            Rysuj.tekstL(g, font, Component.literal(w.bron), cx + 4 + IKONA + 4, ty, 1f,
                    Rysuj.alfa(DRUGI, a));
            ix = cx + 4;
        }
        // Inside the pill the icon shifts right by the 4 px padding; its centre is half an icon in
        // from ix.
        przedmiot(g, w.ikona, ix + IKONA / 2f, y + 18, skala);
        cx += blok + PRZERWA;
        Rysuj.tekstL(g, font, Component.literal(w.ofiara), cx, ty, 1f,
                Rysuj.alfa(w.ofiaraSwoj ? CZERWIEN : TEKST, a));
        cx += tw(font, w.ofiara);
        if (w.seria >= 2 && w.zabojca != null) {
            Component s = seria(w);
            float sw = Rysuj.szerokosc(font, s, 1f) + 12;
            // A streak badge on an own death uses gold instead of the red accent.
            int ks = akcent != 0 && w.rodzaj != Rodzaj.SMIERC ? akcent : ZLOTO;
            cx += PRZERWA;
            Rysuj.sprite(g, "maly", cx, y + 7, sw, 22f, Rysuj.alfa(0x33000000 | (ks & 0xffffff), a));
            Rysuj.tekstL(g, font, s, cx + 6, ty, 1f, Rysuj.alfa(ks, a));
        }
    }

    /** Poswiata w kolorze akcentu, slabnaca od krawedzi po stronie kotwicy. */
    private static void poswiata(GuiGraphicsExtractor g, float x, float y, float rw, int strona,
                                 int akcent, float a) {
        int pasy = 12;
        // The glow spans 60% of the row width, capped at 150. Example: rw 300 gives 150 split into
        // twelve 12.5 px bands.
        float zasieg = Math.min(rw * 0.6f, 150f);
        float pw = zasieg / pasy;
        int y0 = Math.round(y + 3), y1 = Math.round(y + WIERSZ - 3);
        for (int i = 0; i < pasy; i++) {
            // Band strength falls linearly from 0.26 at the edge toward 0.26/12 for the innermost
            // band.
            float sila = 0.26f * (1f - (float) i / pasy);
            int e0, e1;
            // Bands start 3 px inside the anchor-side edge; a centred anchor uses the left edge.
            if (strona > 0) {   // od prawej krawedzi
                e1 = Math.round(x + rw - 3 - i * pw);
                e0 = Math.round(x + rw - 3 - (i + 1) * pw);
            } else {
                e0 = Math.round(x + 3 + i * pw);
                e1 = Math.round(x + 3 + (i + 1) * pw);
            }
            g.fill(e0, y0, e1, y1, Rysuj.alfa(0xff000000 | (akcent & 0xffffff), sila * a));
        }
    }

    /** Jasny pasek przeczesuje wpis raz od lewej do prawej. */
    private static void polysk(GuiGraphicsExtractor g, float x, float y, float rw, long wiek, float a) {
        // The sweep runs from 90 to 650 ms of the row's age, smoothstepped. Its centre travels
        // from 40 px before the row to 40 px past it.
        float t = (wiek - 90L) / 560f;
        if (t <= 0 || t >= 1) return;
        t = t * t * (3 - 2 * t);
        float srodek = x - 40 + (rw + 80) * t;
        // The scissor keeps the sweep inside the row, 2 px inset from each edge.
        g.enableScissor(Math.round(x + 2), Math.round(y + 2), Math.round(x + rw - 2), Math.round(y + WIERSZ - 2));
        for (int yy = 2; yy < WIERSZ - 2; yy += 2) {
            // The x offset varies with row height, slanting the stripe; 9 four-pixel columns fade
            // out from its centre.
            float sx = srodek + (WIERSZ / 2f - yy) * 0.45f; // ukos
            for (int i = -4; i <= 4; i++) {
                float sila = 0.2f * (1f - Math.abs(i) / 5f);
                int e0 = Math.round(sx + i * 4);
                g.fill(e0, Math.round(y + yy), e0 + 4, Math.round(y + yy + 2), Rysuj.alfa(0xffffffff, sila * a));
            }
        }
        g.disableScissor();
    }

    private static void przedmiot(GuiGraphicsExtractor g, ItemStack s, float cx, float cy, float skala) {
        // Scales at or below 0.02 are skipped, which also covers the spring's start and the fully
        // collapsed exit.
        if (s == null || s.isEmpty() || skala <= 0.02f) return;
        g.pose().pushMatrix();
        g.pose().translate(parzyste(cx), parzyste(cy));
        // A 16 px item at scale 2·skala fills the 32 px icon slot, centred by the -8 offset.
        g.pose().scale(2f * skala); // przedmiot ma 16px bez skali
        g.item(s, -8, -8);
        g.pose().popMatrix();
    }

    /** Wygaszenie z lekkim przeskokiem ponad cel (ease-out back). */
    private static float sprezyna(float t) {
        t = Math.max(0, Math.min(1, t));
        float c = 1.70158f;
        float u = t - 1;
        // At t = 0 this gives 1 - 2.70158 + 1.70158 = 0, and at t = 1 it gives 1. In between it
        // rises slightly above 1 before settling.
        return 1 + (c + 1) * u * u * u + c * u * u;
    }

    /** Zaokragla do najblizszej liczby parzystej. */
    private static float parzyste(float v) {
        // Example: 7.4 gives round(3.7)·2 = 8; 5 gives round(2.5)·2 = 6.
        return Math.round(v / 2) * 2;
    }

    private static List<Wpis> przyklady(Minecraft mc, long teraz) {
        // Samples are rebuilt after more than a second unseen, which restarts their staggered
        // entry at 0, 120, 240 and 360 ms.
        if (przyklady == null || teraz - przykladyWidziane > 1_000) {
            String ja = mc.player.getGameProfile().name();
            // A znika of Long.MAX_VALUE means teraz is always before it, so the samples never
            // start an exit.
            long z = Long.MAX_VALUE; // nie znikaja
            List<Wpis> l = new ArrayList<>();
            l.add(new Wpis("Kolega", "Najezdzca", new ItemStack(Items.BOW), null,
                    Rodzaj.SWOI, true, false, false, false, 1, teraz, z));
            l.add(new Wpis("Wrog_77", "Kolega", new ItemStack(Items.CROSSBOW), null,
                    Rodzaj.SMIERC, false, true, false, false, 1, teraz + 120, z));
            l.add(new Wpis(null, "Kolega", new ItemStack(Items.LAVA_BUCKET), null,
                    Rodzaj.SMIERC, false, true, false, false, 0, teraz + 240, z));
            l.add(new Wpis(ja, "Wrog_123", new ItemStack(Items.DIAMOND_SWORD), null,
                    Rodzaj.MOJE, true, false, true, false, 2, teraz + 360, z));
            przyklady = l;
        }
        przykladyWidziane = teraz;
        int linie = linie();
        // gdy przykladow wiecej niz linii, zostaja ostatnie
        return przyklady.size() > linie
                ? przyklady.subList(przyklady.size() - linie, przyklady.size()) : przyklady;
    }

    /** Wpisy jako tekst. */
    public static List<String> opis() {
        List<String> l = new ArrayList<>();
        // Each line reads killer > victim : icon item id path : weapon text : kind : streak. A
        // suicide shows "null" as the killer.
        for (var w : WPISY)
            l.add(w.zabojca + " > " + w.ofiara + " : "
                    + BuiltInRegistries.ITEM.getKey(w.ikona.getItem()).getPath()
                    + " : " + w.bron + " : " + w.rodzaj + " : " + w.seria);
        return l;
    }

    /**
     * One row of the feed. Only znika, wypchniety and y change after creation: the first two when
     * a row is pushed out, y on every frame.
     */
    private static final class Wpis {
        final String zabojca;   // null = smierc bez zabojcy
        final String ofiara;
        final ItemStack ikona;
        final String bron;      // nazwa broni pokazywana tekstem albo null
        final Rodzaj rodzaj;
        final boolean zabojcaSwoj, ofiaraSwoj, zabojcaJa, ofiaraJa;
        final int seria;        // kolejne pod rzad; od 2 pokazywana
        final long od;          // od tej chwili biegnie wjazd
        long znika;
        boolean wypchniety;
        /** Aktualna pozycja pionowa; NaN = jeszcze nie ustawiona. */
        float y = Float.NaN;

        Wpis(String zabojca, String ofiara, ItemStack ikona, String bron,
             Rodzaj rodzaj, boolean zabojcaSwoj, boolean ofiaraSwoj,
             boolean zabojcaJa, boolean ofiaraJa, int seria, long od, long znika) {
            this.zabojca = zabojca;
            this.ofiara = ofiara;
            this.ikona = ikona;
            this.bron = bron;
            this.rodzaj = rodzaj;
            this.zabojcaSwoj = zabojcaSwoj;
            this.ofiaraSwoj = ofiaraSwoj;
            this.zabojcaJa = zabojcaJa;
            this.ofiaraJa = ofiaraJa;
            this.seria = seria;
            this.od = od;
            this.znika = znika;
        }
    }

    /**
     * Rows in insertion order, oldest first; both the push-out loop in dodaj and the layout in
     * rysuj depend on this order.
     */
    private static final List<Wpis> WPISY = new ArrayList<>();
}
