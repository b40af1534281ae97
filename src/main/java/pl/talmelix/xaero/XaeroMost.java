/*
 * Adds waypoints to Xaero's Minimap, and counts them, using only reflection, so the class loads
 * and runs whether or not the mod is installed. `dodaj` follows a chain of lookups: the minimap
 * module, its current session, the world manager, the current world, and the current waypoint set.
 * It skips a waypoint that already exists, builds a new one with a palette colour and initials,
 * adds it, and saves the world. Every reflective failure becomes a `Wynik` value and never an
 * exception. `liczba` walks the same chain to read the set size.
 */
package pl.talmelix.xaero;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Iterator;

import net.fabricmc.loader.api.FabricLoader;

import pl.talmelix.TalmelixClient;

/**
 * Most do Xaero's Minimap.
 * Mapa jest OPCJONALNA — kod wywołuje ją wyłącznie gdy mod jest obecny, a każdy błąd refleksji
 * degraduje do "nie dodano" (potem kopiowanie współrzędnych), nigdy nie wywala pomiaru.
 * Dostęp przez refleksję, nie import.
 */
public final class XaeroMost {
    private XaeroMost() {}

    /**
     * DODANO means the waypoint was added and saved; JUZ_JEST means a matching waypoint was found;
     * BRAK_XAERO is returned only when `jest()` is false; BLAD covers a missing session, world or
     * set, and any thrown error.
     */
    public enum Wynik { DODANO, JUZ_JEST, BRAK_XAERO, BLAD }

    public static boolean jest() {
        return FabricLoader.getInstance().isModLoaded("xaerominimap");
    }

    // Kolory z palety Xaero (nazwy enuma WaypointColor); kolor RGB -> najbliższy z palety.
    private static final String[] NAZWY = {"GOLD", "RED", "BLUE", "WHITE", "GREEN", "YELLOW", "AQUA", "PURPLE", "GRAY"};
    /**
     * Each entry pairs with the `NAZWY` entry at the same index. Only the low 24 bits are
     * compared, so the alpha byte plays no part.
     */
    private static final int[] ARGB = {0xFFFFAA00, 0xFFFF5555, 0xFF5555FF, 0xFFFFFFFF, 0xFF55FF55,
            0xFFFFFF55, 0xFF55FFFF, 0xFFFF55FF, 0xFFAAAAAA};

    /**
     * Picks the palette name with the smallest squared RGB distance; on a tie, strict `<` keeps
     * the earlier entry. Example: 0xFF0000 is (255,0,0); its distance to RED (255,85,85) is
     * 0+7225+7225=14450, to GOLD (255,170,0) it is 28900, so RED wins. The WHITE default is never
     * returned, because the first distance is always below Long.MAX_VALUE.
     */
    static String kolorXaero(int rgb) {
        int r = (rgb >> 16) & 0xFF, g = (rgb >> 8) & 0xFF, b = rgb & 0xFF;
        String naj = "WHITE";
        long min = Long.MAX_VALUE;
        for (int i = 0; i < NAZWY.length; i++) {
            int dr = r - ((ARGB[i] >> 16) & 0xFF), dg = g - ((ARGB[i] >> 8) & 0xFF), db = b - (ARGB[i] & 0xFF);
            long d = (long) dr * dr + (long) dg * dg + (long) db * db;
            if (d < min) { min = d; naj = NAZWY[i]; }
        }
        return naj;
    }

    /** Inicjały z nazwy ("Stara Kopalnia 2" -> "SK", "T-72B3" -> "T-"). */
    static String inicjaly(String nazwa) {
        String n = nazwa.trim();
        if (n.isEmpty()) return "T";
        String[] slowa = n.split("\\s+");
        // A single word gives its first two characters, and a one-character word gives just that
        // character. With two or more words, only the first letters of the first two words are
        // used.
        String s = slowa.length > 1 ? "" + slowa[0].charAt(0) + slowa[1].charAt(0) : n.substring(0, Math.min(2, n.length()));
        return s.toUpperCase();
    }

    /**
     * `nazwa` must be non-null; a null throws inside the try block and ends as BLAD. The two null
     * checks below stop the chain early when no map session, world or waypoint set is active.
     */
    public static Wynik dodaj(String nazwa, int x, int y, int z, int rgb) {
        if (!jest()) return Wynik.BRAK_XAERO;
        try {
            Class<?> moduly = Class.forName("xaero.hud.minimap.BuiltInHudModules");
            Object modul = moduly.getField("MINIMAP").get(null);
            Object sesja = modul.getClass().getMethod("getCurrentSession").invoke(modul);
            if (sesja == null) return Wynik.BLAD; // brak sesji mapy
            Object manager = sesja.getClass().getMethod("getWorldManager").invoke(sesja);
            Object swiat = manager.getClass().getMethod("getCurrentWorld").invoke(manager);
            if (swiat == null) return Wynik.BLAD;
            Object zestaw = swiat.getClass().getMethod("getCurrentWaypointSet").invoke(swiat);
            if (zestaw == null) return Wynik.BLAD;
            Class<?> klasaWp = Class.forName("xaero.common.minimap.waypoints.Waypoint");
            // duplikat: ta sama nazwa i xz -> nie dublujemy
            Method getX = klasaWp.getMethod("getX"), getZ = klasaWp.getMethod("getZ"), getName = klasaWp.getMethod("getName");
            // A duplicate means the same name and the same x and z; y is not compared, so a
            // waypoint differing only in height returns JUZ_JEST.
            for (Object w : (Iterable<?>) zestaw.getClass().getMethod("getWaypoints").invoke(zestaw))
                if (nazwa.equals(getName.invoke(w)) && (int) getX.invoke(w) == x && (int) getZ.invoke(w) == z)
                    return Wynik.JUZ_JEST;
            Class<?> klasaKolor = Class.forName("xaero.hud.minimap.waypoint.WaypointColor");
            Class<?> klasaCel = Class.forName("xaero.hud.minimap.waypoint.WaypointPurpose");
            // The constant name comes from `kolorXaero`, so it must match a constant of the
            // WaypointColor enum; if it does not, the lookup throws and the result is BLAD.
            Object kolor = klasaKolor.getField(kolorXaero(rgb)).get(null);
            // zwykły waypoint (cel NORMAL)
            Object cel = klasaCel.getField("NORMAL").get(null);
            Constructor<?> k = klasaWp.getConstructor(int.class, int.class, int.class, String.class,
                    String.class, klasaKolor, klasaCel, boolean.class);
            // The initials from `inicjaly` are passed as the second string, after the full name.
            Object wp = k.newInstance(x, y, z, nazwa, inicjaly(nazwa), kolor, cel, false);
            zestaw.getClass().getMethod("add", klasaWp).invoke(zestaw, wp);
            // utrwal od razu
            Object io = sesja.getClass().getMethod("getWorldManagerIO").invoke(sesja);
            // Saving happens after `add`, so if this lookup or call throws, the result is BLAD
            // even though the waypoint is already in the in-memory set.
            io.getClass().getMethod("saveWorld", swiat.getClass()).invoke(io, swiat);
            return Wynik.DODANO;
        } catch (Throwable t) {
            TalmelixClient.LOG.warn("Xaero: nie udało się dodać waypointu ({}), zostaje kopiowanie współrzędnych", t.toString());
            return Wynik.BLAD;
        }
    }

    /** Liczba waypointów Minimapy w bieżącym zestawie; -1 gdy nie da się odczytać. */
    public static int liczba() {
        // Unlike `dodaj`, there is no `jest()` check and no null check. A missing mod, session,
        // world or set throws, and every such case collapses to -1.
        try {
            Object modul = Class.forName("xaero.hud.minimap.BuiltInHudModules").getField("MINIMAP").get(null);
            Object sesja = modul.getClass().getMethod("getCurrentSession").invoke(modul);
            Object swiat = sesja.getClass().getMethod("getWorldManager").invoke(sesja);
            swiat = swiat.getClass().getMethod("getCurrentWorld").invoke(swiat);
            Object zestaw = swiat.getClass().getMethod("getCurrentWaypointSet").invoke(swiat);
            return (int) zestaw.getClass().getMethod("size").invoke(zestaw);
        } catch (Throwable t) {
            return -1;
        }
    }
}
