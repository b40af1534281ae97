/*
 * Measures and draws strings glyph by glyph, so each glyph can get its own theme color, fade and
 * offset. A sung count splits the string: glyphs before it take the Motyw gradient, the glyph in
 * progress blends in, the rest is dimmed or hidden, and glyphs sung moments ago flash toward
 * white. czcionka turns a configuration name into a font, and szerokosc gives widths for layout.
 */
package pl.talmelix.muzyka;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FontDescription;
import net.minecraft.network.chat.MutableComponent;

import pl.talmelix.TalmelixClient;
import pl.talmelix.ping.Rysuj;

/** Napis rysowany znak po znaku w kolorach motywu, z postępem śpiewania, cieniem i opcjonalną poświatą.
 *  Reszta po zaśpiewanym fragmencie jest przygaszona albo ukryta; szerokość napisu się nie zmienia. */
public final class Napis {
    private Napis() {}

    public enum Reszta { PRZYGASZONA, UKRYTA }

    public static final FontDescription GLADKA = new FontDescription.Resource(TalmelixClient.id("gladka"));
    private static final FontDescription OKRAGLA = new FontDescription.Resource(TalmelixClient.id("okragla"));
    private static final FontDescription POCHYLA = new FontDescription.Resource(TalmelixClient.id("pochyla"));
    private static final FontDescription ODRECZNA = new FontDescription.Resource(TalmelixClient.id("odreczna"));
    private static final FontDescription ELEGANCKA = new FontDescription.Resource(TalmelixClient.id("elegancka"));

    /** Nazwy czcionek do wyboru w konfiguracji. */
    public static final String[] CZCIONKI = { "GLADKA", "OKRAGLA", "POCHYLA", "ODRECZNA", "ELEGANCKA", "PIKSEL" };

    /** Krój dla nazwy z konfiguracji; "PIKSEL" to null (czcionka domyślna), nieznana nazwa to {@code GLADKA}. */
    public static FontDescription czcionka(String nazwa) {
        // nazwa must not be null, because a switch on a String throws NullPointerException for
        // null.
        return switch (nazwa) {
            case "OKRAGLA" -> OKRAGLA;
            case "POCHYLA" -> POCHYLA;
            case "ODRECZNA" -> ODRECZNA;
            case "ELEGANCKA" -> ELEGANCKA;
            case "PIKSEL" -> null;
            default -> GLADKA;
        };
    }

    private static Component styl(String s, boolean gruby, boolean gladka) {
        MutableComponent k = Component.literal(s);
        if (gruby) k = k.withStyle(ChatFormatting.BOLD);
        if (gladka) k = k.withStyle(st -> st.withFont(GLADKA));
        return k;
    }

    /**
     * Measures in the default font, bold only, never in GLADKA.
     */
    public static int szerokosc(Font font, String s, boolean gruby) {
        return font.width(styl(s, gruby, false));
    }

    /** Szerokość w podanym kroju (null = czcionka pikselowa). */
    public static int szerokosc(Font font, String s, FontDescription czcionka) {
        MutableComponent k = Component.literal(s);
        if (czcionka != null) k = k.withStyle(st -> st.withFont(czcionka));
        return font.width(k);
    }

    /**
     * @param zaspiewane liczba zaśpiewanych glifów (ułamek = w trakcie zaśpiewywania pierwszego)
     * @param faza dryf motywu po tekście (to samo co na pasku)
     */
    public static void rysuj(GuiGraphicsExtractor g, Font font, String s, float x, float y, boolean gruby,
                             Motyw m, float zaspiewane, float faza, float alfa, Reszta reszta, boolean poswiata) {
        rysuj(g, font, s, x, y, gruby, false, m, zaspiewane, faza, alfa, reszta, poswiata);
    }

    /** {@code gladka} rysuje gładką czcionką; cień i poświata są wtedy przesunięte o pół piksela. */
    public static void rysuj(GuiGraphicsExtractor g, Font font, String s, float x, float y, boolean gruby,
                             boolean gladka, Motyw m, float zaspiewane, float faza, float alfa, Reszta reszta,
                             boolean poswiata) {
        // Przesunięcie cienia i poświaty
        float o = gladka ? 0.5f : 1f;
        // Nothing is drawn for empty text or near-zero alpha.
        if (alfa <= 0.01f || s.isEmpty()) return;
        int n = s.length();
        float ox = x;
        // A character outside the basic plane is drawn as one glyph, yet keeps both of its char
        // indices, which the sung count measures.
        for (int i = 0, c; i < n; i += Character.charCount(c)) {
            c = s.codePointAt(i);
            Component k = styl(Character.toString(c), gruby, gladka);
            int w = font.width(k);
            // A space only advances the pen, but it still uses up an index of the sung count.
            if (c == ' ') { ox += w; continue; }

            // With zaspiewane 3.4: glyph 3 has d 0.4 and blends 40% from dim white toward its
            // color, glyph 4 has d -0.6 and is dimmed, and glyph 2 has d 1.4.
            float d = zaspiewane - i;
            float pokaz = Math.max(0, Math.min(1, d));
            float a = alfa;
            float dy = 0;
            // Indices span the gradient from 0 to 1; max prevents division by zero for a single
            // glyph.
            int kolor = m.kolor(i / (float) Math.max(1, n - 1), faza);

            if (reszta == Reszta.UKRYTA) {
                // In hidden mode an unsung glyph is invisible, and it fades in while dropping 3
                // units into place.
                a *= Rysuj.easeOut(pokaz);  // pojawia się i opada na miejsce
                dy = (1 - Rysuj.easeOut(pokaz)) * 3f;
            } else if (d <= 0) {
                kolor = 0xFFFFFFFF;
                a *= 0.38f;                 // przygaszona
            } else if (d < 1) {
                kolor = Motyw.miesz(0x61FFFFFF, kolor, pokaz);
            }
            // Świeżo zaśpiewane znaki krótko rozjaśniają się bielą, dopóki linia nie jest zaśpiewana cała.
            if (d > 0 && d < 2.5f && zaspiewane < n)
                kolor = Motyw.miesz(kolor, 0xFFFFFFFF, (1 - d / 2.5f) * 0.65f);
            if (a > 0.01f) {
                g.pose().pushMatrix();
                g.pose().translate(ox, y + dy);
                // The shadow is drawn first, offset by o down and right, so the glyph covers it.
                rysujZnak(g, font, k, o, o, Rysuj.alfa(0x59000000, a));  // cień
                // Poświata: kolorowy obrys pod znakiem.
                if (poswiata) {
                    // The glow is the glyph's own color at a low fixed alpha, drawn to the left,
                    // to the right and above.
                    int p = Rysuj.alfa((kolor & 0x00FFFFFF) | 0x2E000000, a);
                    rysujZnak(g, font, k, -o, 0, p);
                    rysujZnak(g, font, k, o, 0, p);
                    rysujZnak(g, font, k, 0, -o, p);
                }
                g.text(font, k, 0, 0, Rysuj.alfa(kolor, a), false);
                g.pose().popMatrix();
            }
            ox += w;
        }
    }

    private static void rysujZnak(GuiGraphicsExtractor g, Font font, Component k, float dx, float dy, int kolor) {
        g.pose().pushMatrix();
        g.pose().translate(dx, dy);
        g.text(font, k, 0, 0, kolor, false);
        g.pose().popMatrix();
    }
}
