/*
 * Turns a chat message into a death record by trying three readings in order: a death.*
 * translation found in the component tree, the whole-text patterns from Staty, and a chain of
 * regexes over the flattened text. tekst flattens the message and przedmiot pulls an item from a
 * hover for both the pattern and loose paths. The loose path resolves each side with nick and
 * checks the pair in para against a Znani lookup. Znani is built either by zGry from the client's
 * player list and loaded world, or by znani from a plain list, and is passed into every call.
 */
package pl.talmelix.zabojstwa;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.world.item.ItemStack;

import pl.talmelix.staty.Staty;

/**
 * Wyłuskiwanie zdarzenia "gracz X zabił gracza Y" (albo "X zginął sam") z wiadomości czatu.
 * Trzy tory: klucz tłumaczenia death.* ukryty w komponencie, wzorce z {@link Staty} oraz luźna
 * heurystyka na parze nicków.
 */
public final class Rozpoznawanie {

    /**
     * Only static members; no instances are made.
     */
    private Rozpoznawanie() {}

    /** Źródło wiedzy o znanych graczach. */
    public interface Znani {
        /** Kanoniczny nick znanego gracza albo null. */
        String znany(String nick);

        /**
         * Name of the local player, substituted wherever the text says "you"/"ty"; the
         * implementation from znani returns an empty string rather than null when none is set.
         */
        String ja();
    }

    /**
     * Records which track produced a Smierc; pewna treats KLUCZ and WZOR as certain and everything
     * else as loose.
     */
    public enum Zrodlo {
        /** Klucz tłumaczenia death.* w komponencie wiadomości. */
        KLUCZ,
        /** Wzorce z {@link Staty}. */
        WZOR,
        /** Luźna para nicków. */
        LUZNY,
        SWIAT
    }

    /** Rozpoznana śmierć: zabójca null, gdy zginął sam. */
    public record Smierc(String ofiara, String zabojca, String bron, String przyczyna, ItemStack przedmiot,
                         Zrodlo zrodlo) {
        /** Pewna, gdy pochodzi z klucza albo ze wzorca. */
        public boolean pewna() {
            return zrodlo == Zrodlo.KLUCZ || zrodlo == Zrodlo.WZOR;
        }
    }

    /* ---------- Wzorce luźne ---------- */

    // nick jak na serwerze: litery, cyfry, podkreślnik, od 1 do 16 znaków
    private static final String NICK = "[A-Za-z0-9_]{1,16}";

    // token nicku (z opcjonalną kropką z przodu) albo polskie "ty"/"cię"/"ciebie"
    private static final Pattern TOKEN = Pattern.compile("(?iu:cię)(?![\\p{L}\\p{N}_])|\\.?[A-Za-z0-9_]{1,16}|(?i:ty|cię|ciebie)");
    /**
     * Removes a bracketed annotation of at most 32 characters; the opening and closing brackets
     * are drawn from separate sets, so they need not be a matching pair, e.g. "(VIP]" is also
     * removed.
     */
    private static final Pattern NAWIASY = Pattern.compile("[\\[({⟦【][^\\])}⟧】]{0,32}[\\])}⟧】]");
    // kody kolorów: hex (&#ffaa00) i zwykłe (&c, &f)
    private static final Pattern KOD_HEX = Pattern.compile("(?i)&#?[0-9a-f]{6}|&[0-9a-fk-or]");

    // prefiks rang i ozdobników przed treścią, np. "[VIP] " albo ">> "
    private static final String PREFIKS = "(?:\\[[^\\]]{0,24}\\]\\s*|[^\\p{L}\\p{N}\\s]+\\s*)*";

    // opcjonalny łącznik broni ("using X", "używając X")
    private static final String BRON = "(?:\\s+(?:using|with|wielding|holding|używając|uzywajac|za pomocą)\\s+(.+?))?";

    // końcowe spacje, kropki i wykrzykniki
    private static final String KONIEC_ZDANIA = "[\\s!.]*";

    // 1) "X was/has been/got/is <czasownik> by/to Y"
    private static final Pattern L_BYL = Pattern.compile(
            "(?i)^(.+?)\\s+(?:was|were|has been|have been|got|is|just got)\\s+"
            + "([a-z' -]{2,40}?)\\s+(?:by|to)\\s+(.+?)" + BRON + KONIEC_ZDANIA + "$");
    // 2) "X killed by/slain by/eliminated by/murdered by/shot by Y"
    private static final Pattern L_PRZEZ = Pattern.compile(
            "(?i)^(.+?)\\s+(killed by|slain by|eliminated by|murdered by|shot by|destroyed by|died to|died by|fell to|died at the hands of)\\s+(.+?)"
                    + BRON + KONIEC_ZDANIA + "$");
    // 3) wiadomość do mnie: "(you were) killed by Y" / "(zostałeś) zabity przez Y"
    private static final Pattern L_MNIE = Pattern.compile(
            "(?i)^" + PREFIKS + "(?:you were |you got |you have been |zostałeś |zostałaś |zostales |zostalas )?"
                    + "(killed|slain|eliminated|murdered|shot|zabity|zabita|zabitý|zabity)\\s+(?:by|przez)\\s+"
                    + "(.+?)" + BRON + KONIEC_ZDANIA + "$");
    // 3b) polskie: "X został <czasownik> przez Y", "X zginął z rąk Y", "X zginęła od Y"
    private static final Pattern L_ZOSTAL = Pattern.compile(
            "(?i)^(.+?)\\s+(?:(?:został[ao]?|zostal[ao]?)\\s+(\\S+)\\s+przez|"
                    + "zginął z rąk|zginęła z rąk|"
                    + "zginal z rak|zginela z rak|zginęła od|zginął od)\\s+(.+?)"
                    + BRON + KONIEC_ZDANIA + "$");
    // 4) "Y killed/slew/eliminated/... X" – czasowniki w stronie czynnej (EN/PL)
    private static final Pattern L_ZABIL = Pattern.compile(
            "(?i)^(.+?)\\s+(?:has\\s+|just\\s+|have\\s+)?(killed|slew|slayed|eliminated|murdered|destroyed|obliterated|finished off|"
                    + "took out|ended|clapped|smoked|annihilated|wrecked|knocked out|"
                    + "zabił|zabiła|zabil|zabila|zabiłeś|zabiłaś|wyeliminował|wyeliminowała|wyeliminowałeś)"
                    + "\\s+(.+?)" + BRON + KONIEC_ZDANIA + "$");

    // 4b) moje zabójstwo: "+1 Kill: X", "Zabiłeś X", "killed: X"
    private static final Pattern L_ZABILEM = Pattern.compile(
            "(?i)^" + PREFIKS + "(?:\\+\\s*\\d+\\s*)?(?:kill(?:ed)?|eliminated|zabójstwo|zabojstwo|zabito|zabiłeś|zabiłaś|zabiles|zabilas)"
                    + "\\s*[:!»|-]?\\s+" + "(.+?)" + BRON + KONIEC_ZDANIA + "$");

    // 5) "Y ⚔ X" / "Y --> X" – zabójca, symbol, ofiara
    private static final Pattern L_STRZALKA = Pattern.compile(
            "^(.+?)\\s*([⚔🗡☠✖✗✘💀🏹➹→➜➡⇒➤▶]+|-+>|=+>)\\s*(.+?)$");
    // strzałki, których używa też zwykły czat – wtedy obaj muszą być znani
    private static final Pattern STRZALKA_CZATU = Pattern.compile("[→➜➡⇒➤▶]|-+>|=+>");

    // 6) śmierć bez sprawcy: "X <przyczyna>" (np. "X drowned", "X utonął")
    private static final Pattern L_SAM = Pattern.compile(
            "(?i)^(.+?)\\s+(died|fell (?:from a high place|off .+|out of the world)|hit the ground too hard|was doomed to fall"
                    + "|froze to death|drowned|blew up|burned to death|went up in flames|starved to death"
                    + "|suffocated in a wall|withered away|experienced kinetic energy|tried to swim in lava"
                    + "|was struck by lightning|zginął|zginęła|zginal|zginela|umarł|umarła|umarl|umarla"
                    + "|spadł|spadła|utonął|utonęła|spłonął|spłonęła)[\\s!.]*$");

    /** Linia zwykłego czatu gracza: "([…] )*<NICK>". */
    private static final Pattern CZAT = Pattern.compile("^\\s*(?:\\[[^\\]]{0,24}\\]\\s*)*<[^>]{1,40}>");

    /**
     * Czat z separatorem po nicku ("[tag] Nick: …", "Nick » …"), poprzedzony co najwyżej trzema
     * blokami prefiksu (tag w nawiasach, słowo z ozdobnikiem albo skrót z wielkich liter).
     */
    private static final Pattern CZAT_SEP = Pattern.compile(
            "^\\s*(?:(?:\\[[^\\]]{0,24}\\]|\\S*[^\\sA-Za-z0-9_]\\S*|[A-Z0-9+]{2,8})\\s+){0,3}"
                    + "([A-Za-z0-9_]{1,16})\\s*(?::|»|>>|\\|)\\s");

    /** Słowa, które w miejscu zabójcy oznaczają przyczynę, a nie gracza. */
    private static final Set<String> NIE_ZABOJCA = Set.of(
            "the", "a", "an", "his", "her", "their", "own", "void", "lava", "fire", "magic",
            "world", "border", "fall", "explosion", "unknown", "something", "itself", "himself",
            "herself", "nature", "lightning", "game", "bed", "everyone", "all");

    // wymóg znajomości w parze: wystarczy jeden, musi być znana ofiara, muszą być znani obaj
    private static final int JEDEN = 0;
    private static final int OFIARA = 1;
    private static final int OBAJ = 2;

    /* ---------- Przyczyny z kluczy ---------- */

    /** Człon klucza death.* → przyczyna. */
    private static final Map<String, String> PRZYCZYNY = new HashMap<>();

    static {
        // Keys are single dot-separated segments of a death.* translation key, and values are the
        // normalized cause names; the map is filled once at class load and only read afterwards.
        String[][] p = {
                {"arrow", "shot"}, {"trident", "impaled"}, {"explosion", "blown up"},
                {"fireworks", "blown up"}, {"badRespawnPoint", "blown up"},
                {"fireball", "fireball"}, {"witherSkull", "fireball"}, {"thrown", "pummeled"},
                {"sting", "stung"}, {"freeze", "frozen"}, {"anvil", "squashed"},
                {"fallingBlock", "squashed"}, {"fallingStalactite", "skewered"},
                {"stalagmite", "impaled"}, {"mace_smash", "smashed"}, {"spear", "spear"},
                {"fall", "fell"}, {"fell", "fell"}, {"lava", "lava"}, {"drown", "drowned"},
                {"inFire", "burned"}, {"onFire", "burned"}, {"hotFloor", "burned"},
                {"campfire", "burned"}, {"outOfWorld", "out of the world"},
                {"outsideBorder", "out of the world"}, {"starve", "starved"},
                {"inWall", "suffocated"}, {"cramming", "suffocated"}, {"wither", "withered"},
                {"flyIntoWall", "kinetic"}, {"lightningBolt", "lightning"}, {"magic", "magic"},
                {"indirectMagic", "magic"}, {"sonic_boom", "magic"}, {"dragonBreath", "magic"},
                {"thorns", "slain"}, {"player", "slain"}, {"mob", "slain"}, {"generic", "died"},
                {"cactus", "pricked"}, {"sweetBerryBush", "pricked"}
        };
        for (String[] x : p) {
            PRZYCZYNY.put(x[0], x[1]);
        }
    }

    /* ---------- Rozpoznawanie ---------- */

    /** Wiadomość czatu → śmierć pewna, luźna albo null. */
    public static Smierc rozpoznaj(Component wiadomosc, Znani znani) {
        // Structured and pattern readings win; the loose heuristic runs only when both of them
        // return null.
        Smierc s = scisle(wiadomosc, znani);
        if (s != null) {
            return s;
        }
        // The text and item are computed again here, because scisle does not hand them back.
        return luzno(tekst(wiadomosc), przedmiot(wiadomosc), znani);
    }

    /** Tylko tory pewne: klucz tłumaczenia i wzorce. */
    public static Smierc scisle(Component wiadomosc, Znani znani) {
        // The key track reads the message's structured arguments, so it runs before any text
        // matching.
        Smierc s = zKlucza(wiadomosc, znani);
        if (s != null) {
            return s;
        }
        return wzor(tekst(wiadomosc), przedmiot(wiadomosc));
    }

    /** Znani gracze z listy graczy serwera i z obecnych w świecie. */
    public static Znani zGry(Minecraft mc) {
        // Keyed by lower-case name, so a player present both in the list and in the world
        // collapses to one entry, with the world's casing written last.
        Map<String, String> nicki = new HashMap<>();
        // getConnection is null when the client is not connected, so the player list is then
        // skipped.
        ClientPacketListener lacze = mc.getConnection();
        if (lacze != null) {
            for (PlayerInfo i : lacze.getOnlinePlayers()) {
                nicki.put(i.getProfile().name().toLowerCase(Locale.ROOT), i.getProfile().name());
            }
        }
        if (mc.level != null) {
            for (AbstractClientPlayer p : mc.level.players()) {
                nicki.put(p.getGameProfile().name().toLowerCase(Locale.ROOT), p.getGameProfile().name());
            }
        }
        // With no local player, ja becomes empty, and the ja() lookup then returns "".
        String ja = mc.player == null ? "" : mc.player.getGameProfile().name();
        return znani(nicki.values(), ja);
    }

    /** Znani gracze z podanej listy, bez gry. */
    public static Znani znani(Iterable<String> lista, String ja) {
        // A later name whose lower-case form repeats an earlier one overwrites it; ja is inserted
        // last, so its casing always wins.
        Map<String, String> m = new HashMap<>();
        for (String n : lista) {
            m.put(n.toLowerCase(Locale.ROOT), n);
        }
        if (ja != null && !ja.isEmpty()) {
            m.put(ja.toLowerCase(Locale.ROOT), ja);
        }
        return new Znani() {
            @Override
            public String znany(String nick) {
                // Case-insensitive lookup that returns the stored casing, e.g. "steve" gives
                // "Steve" when "Steve" was listed; a null or unknown nick gives null.
                return nick == null ? null : m.get(nick.toLowerCase(Locale.ROOT));
            }

            @Override
            public String ja() {
                return ja == null ? "" : ja;
            }
        };
    }

    /* ---------- Tor "klucza" ---------- */

    /**
     * Z klucza death.*: ofiara z pierwszego argumentu, zabójca z drugiego, broń z trzeciego.
     * Przedmiot z hovera broni, a gdy go nie ma – z hovera całej wiadomości.
     */
    private static Smierc zKlucza(Component wiad, Znani znani) {
        // Depth starts at 0; the search returns the first death.* translation found depth-first.
        TranslatableContents t = klucz(wiad, 0);
        if (t == null) {
            return null;
        }
        Object[] a = t.getArgs();
        // Without arguments there is no victim to name, so the key track gives up and the caller
        // falls through to the patterns.
        if (a.length == 0) {
            return null;
        }
        String ofiara = nickZArg(a[0], znani);
        if (ofiara == null) {
            return null;
        }
        // The full key is kept for both the killer rule below and przyczynaZKlucza.
        String k = t.getKey();
        // przy badRespawnPoint drugi argument nie jest zabójcą
        String zabojca = a.length >= 2 && !k.startsWith("death.attack.badRespawnPoint")
                ? nickZArg(a[1], znani) : null;
        String bron = null;
        ItemStack przedmiot = null;
        // The third argument is read as the weapon: its visible text, with any outer brackets
        // removed, becomes bron, and its own ShowItem hover becomes the item.
        if (a.length >= 3) {
            Component b = arg(a[2]);
            bron = czysc(b.getString());
            przedmiot = przedmiot(b);
        }
        // The fallback scans the whole message, so it can pick up an item hover from any part of
        // it, not only from the weapon.
        if (przedmiot == null) {
            przedmiot = przedmiot(wiad);
        }
        // zabójca równy ofierze to śmierć bez sprawcy
        if (zabojca != null && zabojca.equalsIgnoreCase(ofiara)) {
            zabojca = null;
        }
        return new Smierc(ofiara, zabojca, bron, przyczynaZKlucza(k), przedmiot, Zrodlo.KLUCZ);
    }

    /**
     * Szuka w drzewie komponentu (argumenty tłumaczeń i rodzeństwo, do głębokości 8) pierwszego
     * tłumaczenia z kluczem death.*.
     */
    private static TranslatableContents klucz(Component c, int glebokosc) {
        // The depth cap stops the recursion after nine levels, counting both argument and sibling
        // steps.
        if (c == null || glebokosc > 8) {
            return null;
        }
        // A non-death translation is searched through its Component arguments first; siblings are
        // searched afterwards for every component, translatable or not.
        if (c.getContents() instanceof TranslatableContents t) {
            if (t.getKey().startsWith("death.")) {
                return t;
            }
            for (Object o : t.getArgs()) {
                if (o instanceof Component a) {
                    TranslatableContents w = klucz(a, glebokosc + 1);
                    if (w != null) {
                        return w;
                    }
                }
            }
        }
        for (Component s : c.getSiblings()) {
            TranslatableContents w = klucz(s, glebokosc + 1);
            if (w != null) {
                return w;
            }
        }
        return null;
    }

    /**
     * A non-Component argument becomes a literal of its String.valueOf text, so a null argument
     * reads as the literal "null".
     */
    private static Component arg(Object o) {
        return o instanceof Component c ? c : Component.literal(String.valueOf(o));
    }

    /**
     * Resolves a name in this order: a ShowEntity hover whose UUID is in the player list, then a
     * known nick among the text tokens, then the text without bracketed parts, then the full
     * cleaned text.
     */
    private static String nickZArg(Object o, Znani znani) {
        Component c = arg(o);
        // najpierw hover ShowEntity: UUID gracza z listy graczy
        String zHover = c.<String>visit((styl, tekst) -> {
            HoverEvent hover = styl.getHoverEvent();
            if (hover instanceof HoverEvent.ShowEntity e) {
                // Every step up to the player list is null-checked, so the hover path yields
                // nothing outside a connected client.
                Minecraft mc = Minecraft.getInstance();
                ClientPacketListener lacze = mc == null ? null : mc.getConnection();
                PlayerInfo i = lacze == null ? null : lacze.getPlayerInfo(e.entity().uuid);
                if (i != null) {
                    return Optional.of(i.getProfile().name());
                }
            }
            return Optional.empty();
        }, Style.EMPTY).orElse(null);
        if (zHover != null) {
            return zHover;
        }
        String s = czysc(c.getString());
        if (s == null || s.isEmpty()) {
            return null;
        }
        // znany nick w tekście argumentu ma pierwszeństwo
        String n = nick(s, false, znani);
        if (n != null && znani.znany(n) != null) {
            return znani.znany(n);
        }
        // inaczej tekst bez dopisków w nawiasach, a gdy nic nie zostanie – całość
        String bez = NAWIASY.matcher(s).replaceAll("").strip();
        return bez.isEmpty() ? s : bez;
    }

    /**
     * Scans the key's segments from the last one down to index 1 and returns the first mapped
     * cause. For example, "death.attack.arrow.item" skips "item" and maps "arrow" to "shot". With
     * no mapped segment, the third segment is returned raw, and a key of two segments or fewer
     * gives "died".
     */
    static String przyczynaZKlucza(String k) {
        String[] cz = k.split("\\.");
        for (int i = cz.length - 1; i >= 1; i--) {
            String p = PRZYCZYNY.get(cz[i]);
            if (p != null) {
                return p;
            }
        }
        return cz.length > 2 ? cz[2] : "died";
    }

    /* ---------- Tor "wzorca" ---------- */

    /** Wzorce zabójstwa i śmierci z {@link Staty}. */
    private static Smierc wzor(String t, ItemStack przedmiot) {
        Matcher m = Staty.ZABOJSTWO.matcher(t);
        if (m.matches()) {
            String ofiara = m.group(1);
            // The cause is cut from the raw text, starting 5 characters after group 1's length and
            // ending 4 characters before group 2 starts; Math.max keeps the end from falling
            // before the start. For example, with a group 1 of length 5 and group 2 starting at
            // 20, the cut is t.substring(10, 16).
            String przyczyna = t.substring(ofiara.length() + 5, Math.max(ofiara.length() + 5, m.start(2) - 4));
            return new Smierc(czysc(ofiara), czysc(m.group(2)), czysc(m.group(3)), przyczyna, przedmiot, Zrodlo.WZOR);
        }
        m = Staty.SMIERC.matcher(t);
        if (m.matches()) {
            // The cause is everything after group 1's length, stripped; unlike the names, it is
            // not run through czysc.
            return new Smierc(czysc(m.group(1)), null, null, t.substring(m.group(1).length()).strip(),
                    przedmiot, Zrodlo.WZOR);
        }
        return null;
    }

    /* ---------- Tor "luźny" ---------- */

    /**
     * Luźna heurystyka na tekście wiadomości (do 200 znaków, nie czat gracza). Kolejne wzorce
     * dają parę ofiara–zabójca, którą sprawdza {@link #para}.
     */
    public static Smierc luzno(String t, ItemStack przedmiot, Znani znani) {
        // Overlong text and lines recognized as ordinary player chat are rejected before any
        // pattern runs; after that, the first pattern that matches decides the reading, even if
        // para then rejects it.
        if (t == null || t.isEmpty() || t.length() > 200 || czat(t, znani)) {
            return null;
        }
        Matcher m = L_MNIE.matcher(t);
        if (m.matches()) {
            // L_MNIE captures the verb, the killer and the weapon as groups 1–3; the victim is
            // always the local player.
            return para(znani.ja(), nick(m.group(2), false, znani), m.group(3), slowo(m.group(1)), przedmiot, znani, JEDEN);
        }
        m = L_BYL.matcher(t);
        if (m.matches()) {
            // The victim is taken as the token nearest the verb (scanning from the end), and the
            // killer as the token nearest the verb on the other side (scanning from the start).
            return para(nick(m.group(1), true, znani), nick(m.group(3), false, znani), m.group(4), slowo(m.group(2)), przedmiot, znani, JEDEN);
        }
        m = L_PRZEZ.matcher(t);
        if (m.matches()) {
            return para(nick(m.group(1), true, znani), nick(m.group(3), false, znani), m.group(4), slowo(m.group(2)), przedmiot, znani, JEDEN);
        }
        m = L_ZOSTAL.matcher(t);
        if (m.matches()) {
            // Group 2 exists only in the "został X przez" branch; for the "z rąk"/"od" forms it is
            // null, and the substituted "zabity" normalizes to "slain".
            return para(nick(m.group(1), true, znani), nick(m.group(3), false, znani), m.group(4),
                    slowo(m.group(2) == null ? "zabity" : m.group(2)), przedmiot, znani, JEDEN);
        }
        m = L_ZABILEM.matcher(t);
        if (m.matches()) {
            // The local player is the killer, and OFIARA requires the victim to be known, because
            // a bare "killed: X" carries no other evidence.
            return para(nick(m.group(1), false, znani), znani.ja(), m.group(2), "slain",
                    przedmiot, znani, OFIARA);
        }
        // Here the killer comes before the verb, so the groups are swapped: group 1 is the killer
        // and group 3 the victim.
        m = L_ZABIL.matcher(t);
        if (m.matches()) {
            // "zabiłeś/wyeliminowałeś X" – zabójcą jestem ja
            String zab = m.group(2).toLowerCase(Locale.ROOT).startsWith("zabiłe")
                    || m.group(2).toLowerCase(Locale.ROOT).startsWith("wyeliminowałe")
                    ? znani.ja() : nick(m.group(1), true, znani);
            return para(nick(m.group(3), false, znani), zab, m.group(4),
                    slowo(m.group(2)), przedmiot, znani, OFIARA);
        }
        // Both sides must hold at most two name tokens, which keeps longer sentences that merely
        // contain an arrow from matching.
        m = L_STRZALKA.matcher(t);
        if (m.matches() && krotki(m.group(1)) && krotki(m.group(3))) {
            boolean obaj = STRZALKA_CZATU.matcher(m.group(2)).matches();
            return para(nick(m.group(3), false, znani), nick(m.group(1), true, znani), null,
                    m.group(2).contains("🏹") ? "shot" : "slain", przedmiot, znani, obaj ? OBAJ : JEDEN);
        }
        m = L_SAM.matcher(t);
        if (m.matches()) {
            // śmierć bez sprawcy tylko dla znanego gracza
            String o = nick(m.group(1), true, znani);
            if (o != null && znani.znany(o) != null) {
                return new Smierc(znani.znany(o), null, null, slowo(m.group(2)), przedmiot, Zrodlo.LUZNY);
            }
        }
        return null;
    }

    /**
     * Sprawdza parę nicków: co najmniej jeden musi być znany (według wymogu: jeden, ofiara albo
     * obaj), a ofiara i zabójca muszą się różnić.
     */
    private static Smierc para(String ofiara, String zabojca, String bron, String przyczyna,
                               ItemStack przedmiot, Znani znani, int wymog) {
        // For example, with "Steve" known, "Steve was killed by the void" resolves the killer to
        // "the", a cause word, and yields Smierc("Steve", null, null, "slain", …) instead of a
        // kill.
        if (zabojca != null && NIE_ZABOJCA.contains(zabojca.toLowerCase(Locale.ROOT))
                && wyglada(ofiara) && znani.znany(ofiara) != null) {
            // w miejscu zabójcy stoi przyczyna – znany gracz zginął bez sprawcy
            return new Smierc(znani.znany(ofiara), null, null, przyczyna, przedmiot, Zrodlo.LUZNY);
        }
        // Both names must pass wyglada, and a cause word in the victim's place rejects the pair.
        if (!wyglada(ofiara) || !wyglada(zabojca) || NIE_ZABOJCA.contains(ofiara.toLowerCase(Locale.ROOT))) {
            return null;
        }
        String o = znani.znany(ofiara);
        String k = znani.znany(zabojca);
        // At least one side must always be known, whatever the requirement level is.
        if (o == null && k == null) {
            return null;
        }
        if (wymog == OBAJ && (o == null || k == null)) {
            return null;
        }
        if (wymog == OFIARA && o == null) {
            return null;
        }
        // An unknown side keeps its parsed spelling; a known side takes the canonical casing.
        o = o == null ? ofiara : o;
        k = k == null ? zabojca : k;
        // A self-kill on the loose path is rejected outright rather than turned into a death
        // without a killer.
        if (o.equalsIgnoreCase(k)) {
            return null;
        }
        String b = czysc(bron);
        // puste, z sercem albo zaczynające się cyfrą to zdrowie, nie broń
        if (b != null && (b.isEmpty() || b.contains("❤") || Character.isDigit(b.charAt(0)))) {
            b = null;
        }
        return new Smierc(o, k, b, przyczyna, przedmiot, Zrodlo.LUZNY);
    }

    /** Wygląda na nick: 3–17 znaków, nie same cyfry. */
    private static boolean wyglada(String n) {
        // The upper bound of 17 fits a 16-character token together with its optional leading dot;
        // "123" and "ab" are both rejected.
        return n != null && n.length() >= 3 && n.length() <= 17 && !n.chars().allMatch(Character::isDigit);
    }

    /** Najwyżej dwa tokeny. */
    private static boolean krotki(String seg) {
        // Counts TOKEN matches after the formatting and bracketed parts are removed.
        return tokeny(seg).size() <= 2;
    }

    /** Linia zwykłego czatu: "<Nick> …" albo znany nick przed separatorem. */
    private static boolean czat(String t, Znani znani) {
        // CZAT matches anywhere via find but is anchored to the start; CZAT_SEP only counts when
        // the name before the separator is known, so "Info: …" from an unknown name still reaches
        // the patterns.
        if (CZAT.matcher(t).find()) {
            return true;
        }
        Matcher m = CZAT_SEP.matcher(t);
        return m.find() && znani.znany(m.group(1)) != null;
    }

    /**
     * Segment → nick. Przegląda tokeny od końca (gdy {@code ostatni}) albo od początku: najpierw
     * "ja" i znani gracze, potem pierwszy token z co najmniej 3 znakami, na końcu ostatni
     * przeglądany token.
     */
    static String nick(String seg, boolean ostatni, Znani znani) {
        // For example, with nobody known, "oh no Bob" with ostatni true checks "Bob" first and
        // returns it, since it is the first token of three or more characters.
        if (seg == null) {
            return null;
        }
        List<String> t = tokeny(seg);
        if (t.isEmpty()) {
            return null;
        }
        if (!ostatni) {
            // After reversing, the same loop from the end walks the tokens in their original
            // left-to-right order.
            t = t.reversed();
        }
        for (int i = t.size() - 1; i >= 0; i--) {
            String w = t.get(i);
            if (ja(w)) {
                return znani.ja();
            }
            String n = znani.znany(w);
            // A token with a leading dot is retried without it.
            if (n == null && w.startsWith(".")) {
                n = znani.znany(w.substring(1));
            }
            if (n != null) {
                return n;
            }
        }
        for (int i = t.size() - 1; i >= 0; i--) {
            if (t.get(i).length() >= 3) {
                return t.get(i);
            }
        }
        // When every token is shorter than three characters, the token at the end of the list is
        // returned, which is the first one the loops examined.
        return t.getLast();
    }

    private static boolean ja(String w) {
        // "you", "ty" and "ciebie" also come from TOKEN's ASCII branch; "cię" needs its leading
        // alternative.
        String l = w.toLowerCase(Locale.ROOT);
        return l.equals("you") || l.equals("ty") || l.equals("cię") || l.equals("ciebie");
    }

    /** Tokeny nicków z segmentu, bez kodów formatowania i dopisków w nawiasach. */
    private static List<String> tokeny(String seg) {
        // Bracketed parts are replaced by a space rather than deleted, so the names on each side
        // of them stay separate tokens.
        String s = NAWIASY.matcher(ChatFormatting.stripFormatting(seg)).replaceAll(" ");
        List<String> w = new ArrayList<>();
        Matcher m = TOKEN.matcher(s);
        while (m.find()) {
            w.add(m.group());
        }
        return w;
    }

    /**
     * Normalizes a verb phrase to a cause word, with checks in a fixed order: "died to" and "hands
     * of" go to "slain" before any "shot" test, and anything unmatched is returned lower-cased,
     * e.g. "drowned".
     */
    private static String slowo(String s) {
        String l = s == null ? "" : s.toLowerCase(Locale.ROOT).strip();
        // For example, "shot by" becomes "shot" here and then matches the shot rule.
        if (l.endsWith(" by") && !l.startsWith("died by")) {
            l = l.substring(0, l.length() - 3);
        }
        if (l.startsWith("died to") || l.startsWith("died by") || l.startsWith("fell to")
                || l.contains("hands of")) {
            return "slain";
        }
        if (l.contains("shot") || l.contains("zastrzel") || l.contains("🏹")) {
            return "shot";
        }
        if (l.contains("blown") || l.contains("wysadz") || l.contains("blew")) {
            return "blown up";
        }
        // "zginął" bez "z rąk" to śmierć bez sprawcy
        if (l.startsWith("zabi") || l.startsWith("wyelimin")
                || (l.startsWith("zgin") && !l.contains("rąk") && !l.contains("rak"))) {
            // The "zgin" forms without "z rąk" arrive here and give "died"; "zabi"/"wyelimin"
            // forms give "slain".
            return l.startsWith("zgin") ? "died" : "slain";
        }
        if (l.contains("rąk") || l.contains("rak") || l.contains("killed")
                || l.contains("slain") || l.contains("slew")) {
            return "slain";
        }
        if (l.startsWith("spad")) {
            return "fell";
        }
        if (l.startsWith("uton")) {
            return "drowned";
        }
        if (l.startsWith("spłon") || l.startsWith("splon")) {
            return "burned";
        }
        if (l.startsWith("umar")) {
            return "died";
        }
        return l;
    }

    /* ---------- Wspólne ---------- */

    /** Komponent → płaski tekst bez kodów kolorów, z pojedynczymi spacjami. */
    public static String tekst(Component wiad) {
        String s = ChatFormatting.stripFormatting(wiad.getString());
        s = KOD_HEX.matcher(s == null ? "" : s).replaceAll("");
        return s.replace('\u00A0', ' ').replaceAll("\\s+", " ").strip();
    }

    /** Pierwszy niepusty przedmiot z hovera ShowItem albo null. */
    public static ItemStack przedmiot(Component wiad) {
        // Only a hover whose item count is above zero counts; the first such hover found wins, and
        // a new stack is created from it.
        return wiad.<ItemStack>visit((styl, tekst) -> {
            HoverEvent hover = styl.getHoverEvent();
            if (hover instanceof HoverEvent.ShowItem s && s.item().count() > 0) {
                return Optional.of(s.item().create());
            }
            return Optional.empty();
        }, Style.EMPTY).orElse(null);
    }

    /**
     * Strips formatting codes and surrounding whitespace, then removes one outer pair of square
     * brackets, e.g. "[Diamond Sword]" becomes "Diamond Sword"; "[]" becomes an empty string, and
     * a lone "[" is kept.
     */
    public static String czysc(String s) {
        if (s == null) {
            return null;
        }
        String c = ChatFormatting.stripFormatting(s).strip();
        if (c.length() > 1 && c.startsWith("[") && c.endsWith("]")) {
            c = c.substring(1, c.length() - 1).strip();
        }
        return c;
    }
}
