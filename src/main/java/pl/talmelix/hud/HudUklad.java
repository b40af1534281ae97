/*
 * Keeps each HUD element's placement in the config as a fractional anchor (hudUklad) and a scale
 * (hudSkala). It resolves them to screen positions when the element is drawn. miejsce is called by
 * drawing code for each element: it computes the position, records the drawn rectangle and time
 * for the editor, and queues a scale matrix. zacznijSkale pushes that matrix and zakonczSkale pops
 * it, keeping at most one open. ustaw turns an edited rectangle back into an anchor, and resetuj
 * removes both entries.
 */
package pl.talmelix.hud;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * Gdzie stoi każdy element HUD-a — w ułamkach ekranu.
 *
 * <p>Dla każdego elementu zapisywany jest punkt zaczepienia (ułamek szerokości
 * i wysokości ekranu) oraz to, który punkt elementu (lewy/środek/prawy,
 * góra/środek/dół) jest do niego przyczepiony. Dzięki temu element zostaje
 * na miejscu przy zmianie rozdzielczości i własnego rozmiaru.
 */
public final class HudUklad {

    private HudUklad() {}

    /** Elementy HUD-a z własnym miejscem. */
    public enum Element {
        /**
         * Order matters: the editor treats later constants as lying on top, and name() keys both
         * the config maps and the translation.
         */
        DRUZYNA, KARTA_MUZYKI, PASEK_MUZYKI, OGLOSZENIE, ROZKAZ,
        SERIA, KILLFEED, CZAT, POWIADOMIENIE, CEL;

        /** Nazwa wyświetlana w edytorze. */
        public String nazwa() {
            // Translation key is "edytor." followed by the constant name, for example
            // "edytor.CZAT".
            return pl.talmelix.Jezyk.t("edytor." + name());
        }
    }

    /** Gdzie element był ostatnio rysowany: {@code [x, y, szerokość, wysokość]}. */
    private static final java.util.Map<Element, float[]> OSTATNIE = new java.util.EnumMap<>(Element.class);
    /** Kiedy ostatnio rysowany. */
    private static final java.util.Map<Element, Long> KIEDY = new java.util.EnumMap<>(Element.class);
    /** Jak długo po ostatnim rysowaniu element uznajemy za widoczny (ms). */
    private static final long WIDOCZNY_MS = 150L;

    /** Zakres skali elementu. */
    public static final float MIN_SKALA = 0.5f, MAX_SKALA = 3.0f;

    /** Czy otwarty jest edytor HUD-a. */
    public static boolean edycja() { return net.minecraft.client.Minecraft.getInstance().gui.screen() instanceof EdytorHud; }

    /**
     * Wyznacza miejsce elementu z uwzględnieniem jego skali i zapamiętuje
     * prostokąt dla edytora. Jeśli trwa rysowanie, od razu nakłada macierz
     * skali elementu (zamykając poprzednią).
     */
    public static float[] miejsce(Element e, float w, float h, float domX, float domY, float ekranW, float ekranH) {
        // Position is computed with the scaled size, so clamping keeps the scaled element on
        // screen.
        float s = skala(e);
        float[] xy = pozycja(e, w * s, h * s, domX, domY, ekranW, ekranH);
        // Zapamiętujemy rozmiar już po przeskalowaniu.
        OSTATNIE.put(e, new float[] { xy[0], xy[1], w * s, h * s });
        // This timestamp makes prostokat return the rectangle for WIDOCZNY_MS afterwards.
        KIEDY.put(e, System.currentTimeMillis());
        var g = pl.talmelix.ping.Rysuj.rysuje();
        // Scale 1 queues nothing; any other scale queues [x, y, s] for scaling around the top-left
        // corner.
        czeka = s == 1f ? null : new float[] { xy[0], xy[1], s };
        // While Rysuj is drawing, the previous element's matrix is popped before this one is
        // pushed, so scales never compound.
        if (g != null) { zakonczSkale(g); zacznijSkale(g); }
        return xy;
    }

    public static float[] pozycja(Element e, float w, float h, float domX, float domY, float ekranW, float ekranH) {
        float[] p = pl.talmelix.TalmelixClient.konfig.hudUklad.get(e.name());
        float x = domX, y = domY;
        // Stored entry is [anchor fraction X, anchor fraction Y, pivot X, pivot Y], and the
        // element's pivot point is placed on the anchor. [1, 0, 1, 0] on a width of 640 with w =
        // 100 gives x = 540, the right edge at the screen edge. Entries of any other length fall
        // back to the defaults.
        if (p != null && p.length == 4) {
            x = p[0] * ekranW - p[2] * w;
            y = p[1] * ekranH - p[3] * h;
        }
        // Ograniczenie do ekranu i zaokrąglenie do parzystych wartości.
        x = Math.max(0, Math.min(ekranW - w, x));
        y = Math.max(0, Math.min(ekranH - h, y));
        // Rounded to even values: x = 37 gives 18.5, which rounds to 19, so x becomes 38.
        x = Math.round(x / 2) * 2;
        y = Math.round(y / 2) * 2;
        return new float[] { x, y };
    }

    /** Skala elementu — 1.0, jeśli nie ustawiona lub nieprawidłowa; inaczej ograniczona do zakresu. */
    public static float skala(Element e) {
        Float s = pl.talmelix.TalmelixClient.konfig.hudSkala.get(e.name());
        // NaN or infinite stored values fall back to 1.
        return s == null || !Float.isFinite(s) ? 1f : Math.max(MIN_SKALA, Math.min(MAX_SKALA, s));
    }

    /** Ustawia skalę zaokrągloną do 5 %; skala bliska 1.0 usuwa wpis z konfigu. */
    public static void ustawSkale(Element e, float s) {
        // Clamped, then rounded to a multiple of 0.05, so 1.23 becomes 1.25. After that rounding
        // only exactly 1.0 is within 0.03 of 1, and it is removed, so a missing entry means the
        // default scale.
        s = Math.round(Math.max(MIN_SKALA, Math.min(MAX_SKALA, s)) * 20) / 20f;
        if (Math.abs(s - 1f) < 0.03f) pl.talmelix.TalmelixClient.konfig.hudSkala.remove(e.name());
        else pl.talmelix.TalmelixClient.konfig.hudSkala.put(e.name(), s);
    }

    /** Skala czekająca na nałożenie: {@code [x, y, skala]}; null = brak. */
    private static float[] czeka;
    /** Czy macierz skali jest teraz nałożona. */
    private static boolean otwarta;

    /** Nakłada czekającą skalę (wokół lewego górnego rogu elementu), jeśli żadna nie jest otwarta. */
    public static void zacznijSkale(GuiGraphicsExtractor g) {
        // Does nothing if nothing is queued or a matrix is already open, so at most one push is
        // outstanding and zakonczSkale's pop matches it.
        if (czeka == null || otwarta) return;
        g.pose().pushMatrix();
        // Translate, scale, translate back scales around (x, y), so the top-left corner stays
        // where pozycja placed it.
        g.pose().translate(czeka[0], czeka[1]);
        g.pose().scale(czeka[2]);
        g.pose().translate(-czeka[0], -czeka[1]);
        otwarta = true;
        // Clearing the queue prevents the same scale from being pushed twice.
        czeka = null;
    }
    /** Porzuca czekającą skalę, jeśli nie została jeszcze nałożona. */
    public static void nowyElement() { if (!otwarta) czeka = null; }
    /** Zdejmuje nałożoną macierz skali. */
    public static void zakonczSkale(GuiGraphicsExtractor g) {
        // Pops only when a matrix is open, keeping pushes and pops balanced.
        if (otwarta) g.pose().popMatrix();
        otwarta = false;
        // Once Rysuj is no longer drawing, a scale still queued is dropped, so it cannot carry
        // over to the next frame's first element.
        if (pl.talmelix.ping.Rysuj.rysuje() == null) czeka = null;   // rysowanie zakończone
    }

    public static boolean wlasna(Element e) {
        // True only for a stored position; a stored scale alone does not count.
        return pl.talmelix.TalmelixClient.konfig.hudUklad.containsKey(e.name());
    }

    /** Prostokąt elementu — null, jeśli nie był rysowany niedawno. */
    public static float[] prostokat(Element e) {
        Long k = KIEDY.get(e);
        return k != null && System.currentTimeMillis() - k < WIDOCZNY_MS ? OSTATNIE.get(e) : null;
    }

    /** Zapisuje położenie elementu. Punkt zaczepienia zależy od tercji ekranu,
     *  w której leży środek elementu: lewa/górna krawędź, środek albo
     *  prawa/dolna krawędź. */
    static void ustaw(Element e, float x, float y, float w, float h, float ekranW, float ekranH) {
        float sx = (x + w / 2) / ekranW, sy = (y + h / 2) / ekranH;
        // Anchor is picked by thirds of the screen from the element's centre. With x = 500, w =
        // 100 and a width of 640, the centre 550/640 ≈ 0.86 gives ax = 1 and the stored fraction
        // is 600/640 = 0.9375. The right edge therefore keeps its place relative to the screen's
        // right side at any resolution.
        float ax = sx < 1f / 3 ? 0 : sx > 2f / 3 ? 1 : 0.5f;
        float ay = sy < 1f / 3 ? 0 : sy > 2f / 3 ? 1 : 0.5f;
        // punkt zaczepienia przesunięty o tę samą frakcję rozmiaru elementu
        pl.talmelix.TalmelixClient.konfig.hudUklad.put(e.name(), new float[] {
                (x + ax * w) / ekranW,
                (y + ay * h) / ekranH,
                ax, ay });
    }

    public static void resetuj(Element e) {
        pl.talmelix.TalmelixClient.konfig.hudUklad.remove(e.name());
        // With both entries gone, pozycja uses domX and domY again and skala returns 1.
        pl.talmelix.TalmelixClient.konfig.hudSkala.remove(e.name());   // kasuje i położenie, i skalę
    }
}
