/*
 * Computes client-side values that other code reads in place of the game's: Fullbright gamma, zoom
 * FOV and mouse sensitivity, and local time and weather. tick updates the fade level, the zoom key
 * state and the smoothed time and weather once per tick. mnoznikFov animates the zoom by real
 * elapsed time on each call. NaN in poziomZoomu, czas, deszcz and burza means "no override", so
 * the getters then return the server value they are given.
 */
package pl.talmelix.utilsy;

import net.minecraft.client.Minecraft;

import pl.talmelix.Konfig;
import pl.talmelix.TalmelixClient;
import pl.talmelix.moduly.Modul;

/**
 * Drobne narzędzia klienta: Fullbright, Zoom oraz czas i pogoda widziane
 * lokalnie. Gotowe wartości (FOV, gamma, czas, pogoda) wystawiają metody
 * poniżej.
 *
 * Zoom działa tylko przy przytrzymanym {@link TalmelixClient#klawiszZoom};
 * kółko zmienia poziom, puszczenie klawisza płynnie wraca do normalnego FOV.
 */
public final class Utilsy {

    private Utilsy() {}

    // --- FULLBRIGHT: jasność podbita gammą ----------------------------------
    // Po wyłączeniu opada miękko (0.25 na tick).
    private static float jasnosc;

    // --- ZOOM: ogniskowa (FOV) -----------------------------------------------
    private static float zoom = 1f;        // aktualny mnożnik, 1 = normalnie
    /**
     * NaN while not zooming. It is set from the config on the first mnoznikFov call or wheel step,
     * and reset by tick when the key is released.
     */
    private static float poziomZoomu = Float.NaN;
    private static boolean zoomuje;
    /**
     * nanoTime of the previous mnoznikFov call; 0 before the first call.
     */
    private static long ostatnio;

    // --- CZAS/POGODA ----------------------------------------------------------
    private static double czas = Double.NaN;     // płynny zegar
    /**
     * NaN means the server's rain and thunder levels are used unchanged.
     */
    private static float deszcz = Float.NaN;
    private static float burza = Float.NaN;

    /** Co tick: wygaszanie Fullbrighta, stan zoomu, czas i pogoda. */
    public static void tick(Minecraft mc) {
        // Eases a quarter of the way to 1 or 0 per tick: from 0 it goes to 0.25, then 0.4375.
        // Below 0.002 it snaps to 0, so gamma returns the game value exactly.
        jasnosc += ((Modul.FULLBRIGHT.wlaczony() ? 1f : 0f) - jasnosc) * 0.25f;
        if (jasnosc < 0.002f) jasnosc = 0f;

        // Zoom needs the module enabled, no open screen, a player and the held zoom key.
        zoomuje = Modul.ZOOM.wlaczony() && mc.gui.screen() == null
                && mc.player != null && TalmelixClient.klawiszZoom.isDown();
        if (!zoomuje) poziomZoomu = Float.NaN; // kolejny zoom startuje z progu

        czasPogoda(mc);
    }

    /** Gamma z gry z dosypanym Fullbrightem. */
    public static double gamma(double zGry) {
        if (jasnosc <= 0f) return zGry;
        // fbJasnosc is clamped to 0.1–1, giving a target of 2.1–12, and the result blends toward
        // it by jasnosc. Example: game 0.5, fbJasnosc 1, jasnosc 0.5 gives 0.5+(12−0.5)·0.5=6.25.
        double cel = 1f + 11f * Math.max(0.1f, Math.min(1f, TalmelixClient.konfig.fbJasnosc));
        return zGry + (cel - zGry) * jasnosc;
    }

    /** Mnożnik FOV. 1 = bez zoomu. */
    public static float mnoznikFov() {
        long teraz = System.nanoTime();
        // The step is capped at 0.1 s so a stall cannot jump the animation. The first call uses 0
        // and does not move.
        float dt = ostatnio == 0 ? 0f : Math.min(0.1f, (teraz - ostatnio) / 1e9f);
        ostatnio = teraz;

        // Każdy zoom startuje z poziomu z konfiguracji.
        if (zoomuje && Float.isNaN(poziomZoomu)) {
            poziomZoomu = Math.max(1.5f, Math.min(30f, TalmelixClient.konfig.zmPoziom));
        }
        // Target FOV multiplier; for example, level 4 gives 0.25.
        float cel = zoomuje ? 1f / poziomZoomu : 1f;

        // Wykładniczy doskok do celu. Puszczenie klawisza wraca do 1 tym
        // samym najazdem co wejście.
        float tempo = TalmelixClient.konfig.zmPlynnie ? 14f : 80f;
        // Frame-rate independent easing. At 60 fps (dt≈0.0167), tempo 14 covers about 21% of the
        // remaining gap per frame and tempo 80 about 74%.
        zoom += (cel - zoom) * (1f - (float) Math.exp(-dt * tempo));
        // Snaps to exactly 1 so an inactive zoom reports no change.
        if (Math.abs(zoom - 1f) < 0.001f) zoom = 1f;
        return zoom;
    }

    public static boolean zoomuje() {
        return zoomuje;
    }

    /**
     * Kółko przy przytrzymanym klawiszu zmienia poziom zoomu o czynnik 1.25
     * na ząbek, w zakresie 1.5–30.
     */
    public static void kolkoZoomu(double y) {
        // A wheel step before mnoznikFov has set a level starts from the raw config value; the
        // clamp below bounds it. Example: 4 with y=1 gives 5, and with y=−1 gives 3.2.
        if (Float.isNaN(poziomZoomu)) poziomZoomu = TalmelixClient.konfig.zmPoziom;
        poziomZoomu = (float) Math.max(1.5, Math.min(30, poziomZoomu * Math.pow(1.25, y)));
    }

    /** Czułość myszy na zoomie — ten sam mnożnik co FOV, poza zoomem 1. */
    public static double czuloscZoomu() {
        // Sensitivity scales by the same factor as the FOV; values near 1 report exactly 1.
        return zoom < 0.999f ? zoom : 1.0;
    }

    // --- CZAS/POGODA -----------------------------------------------------------

    private static void czasPogoda(Minecraft mc) {
        Konfig k = TalmelixClient.konfig;

        // Module off or no world clears all three overrides, so server values apply again.
        if (!Modul.CZAS.wlaczony() || mc.level == null) {
            czas = Double.NaN;
            burza = Float.NaN;
            deszcz = Float.NaN;
            return;
        }

        // Pora: docelowy czas zegara świata, do którego gładko przesuwa się
        // NAJKRÓTSZĄ drogą po obręczy doby.
        long cel = switch (k.czPora) {
            case "RANO" -> 23500L;
            case "DZIEN" -> 6000L;
            case "ZACHOD" -> 12300L;
            case "NOC" -> 18000L;
            default -> -1L; // inna pora — czas z serwera
        };
        if (cel < 0) {
            czas = Double.NaN;
        } else {
            // The smooth clock is seeded from the world's clock on first use.
            if (Double.isNaN(czas)) czas = mc.level.getDefaultClockTime();
            double teraz = Math.floorMod((long) czas, 24000L);
            // Signed shortest distance in [−12000, 12000). Example: teraz 23000, cel 6000 gives
            // (−17000+36000)%24000−12000=7000, so the clock moves forward through midnight.
            double roznica = ((cel - teraz) % 24000.0 + 36000.0) % 24000.0 - 12000.0;
            // Moves 12% of the gap per tick, and lands exactly on the target once within 2.
            double krok = Math.abs(roznica) < 2.0 ? roznica : roznica * 0.12;
            czas += krok;
            // Only negative values are wrapped back into range; growth above 24000 is handled by
            // the floorMod above.
            if (czas < 0) czas += 24000.0 * (Math.floor(-czas / 24000.0) + 1);
        }

        // Pogoda płynnie do poziomów deszczu i burzy; inaczej z serwera.
        float celPogody = switch (k.czPogoda) {
            case "CZYSTO" -> 0f;
            // Rain targets 1 for both DESZCZ and BURZA. Thunder separately targets 1 only for
            // BURZA.
            case "DESZCZ", "BURZA" -> 1f;
            default -> -1f;
        };
        if (celPogody < 0f) {
            deszcz = burza = Float.NaN;
        } else {
            // Seeded from the world's current levels, clamped to 0–1, so the fade starts where the
            // world is.
            if (Float.isNaN(deszcz)) deszcz = Math.max(0f, Math.min(1f, mc.level.getRainLevel(1f)));
            if (Float.isNaN(burza)) burza = Math.max(0f, Math.min(1f, mc.level.getThunderLevel(1f)));
            // Closes 5% of the gap per tick.
            deszcz += (celPogody - deszcz) * 0.05f;
            burza += (("BURZA".equals(k.czPogoda) ? 1f : 0f) - burza) * 0.05f;
        }
    }

    /** Płynny zegar albo wartość serwera, kiedy moduł nie działa. */
    public static long czas(long zSerwera) {
        // The cast truncates the fractional clock.
        return Double.isNaN(czas) ? zSerwera : (long) czas;
    }

    /** Poziom deszczu albo wartość serwera, kiedy moduł nie działa. */
    public static float deszcz(float zSerwera) {
        return Float.isNaN(deszcz) ? zSerwera : deszcz;
    }

    public static float burza(float zSerwera) {
        return Float.isNaN(burza) ? zSerwera : burza;
    }
}
