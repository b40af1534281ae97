// Stand-in for Minecraft's net.minecraft.client.gui.Font: fixed-width text measuring and wrapping, no glyphs
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.font.TextRenderable;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

/** Każdy znak ma 6 px szerokości, wiersz 9 px. */
public class Font {
    private static final int ZNAK = 6;

    public final int lineHeight = 9;

    public int width(String tekst) {
        // Every code point counts as 6 px in this stub, unlike the real font, which sums the
        // advance width of each glyph.
        return tekst == null ? 0 : tekst.codePointCount(0, tekst.length()) * ZNAK;
    }

    public int width(Component tekst) {
        return width(tekst.getString());
    }

    public int width(FormattedCharSequence tekst) {
        return width(tekst(tekst));
    }

    /** Najdłuższy początek tekstu, który mieści się w szerokości. */
    public String plainSubstrByWidth(String tekst, int szerokosc) {
        int ile = Math.max(0, szerokosc) / ZNAK;
        int dl = tekst.codePointCount(0, tekst.length());
        return ile >= dl ? tekst : tekst.substring(0, tekst.offsetByCodePoints(0, ile));
    }

    /** Zawija tekst po słowach na wiersze nie szersze niż szerokosc (za długie słowa tnie). */
    public List<FormattedCharSequence> split(Component tekst, int szerokosc) {
        List<FormattedCharSequence> wiersze = new ArrayList<>();
        for (String akapit : tekst.getString().split("\n", -1)) {
            String wiersz = "";
            for (String slowo : akapit.split(" ", -1)) {
                String razem = wiersz.isEmpty() ? slowo : wiersz + " " + slowo;
                if (width(razem) <= szerokosc) {
                    wiersz = razem;
                    continue;
                }
                if (!wiersz.isEmpty()) wiersze.add(FormattedCharSequence.forward(wiersz, Style.EMPTY));
                while (width(slowo) > szerokosc && slowo.length() > 1) {
                    String kawalek = plainSubstrByWidth(slowo, szerokosc);
                    if (kawalek.isEmpty()) kawalek = slowo.substring(0, slowo.offsetByCodePoints(0, 1));
                    wiersze.add(FormattedCharSequence.forward(kawalek, Style.EMPTY));
                    slowo = slowo.substring(kawalek.length());
                }
                wiersz = slowo;
            }
            wiersze.add(FormattedCharSequence.forward(wiersz, Style.EMPTY));
        }
        return wiersze;
    }

    /** Tekst gotowy do rysowania w świecie: bez glifów (nic do odwiedzenia). */
    public PreparedText prepareText(FormattedCharSequence tekst, float x, float y, int kolor, boolean cien,
                                    boolean zPustymi, int tlo) {
        // The visitor never sees a glyph in this stub, while the real font emits one glyph for
        // each visible character.
        return gosc -> { };
    }

    /** Znaki sekwencji jako String. */
    static String tekst(FormattedCharSequence tekst) {
        StringBuilder sb = new StringBuilder();
        tekst.accept((i, styl, znak) -> {
            sb.appendCodePoint(znak);
            return true;
        });
        return sb.toString();
    }

    public enum DisplayMode {
        NORMAL
    }

    public interface PreparedText {
        void visit(GlyphVisitor gosc);
    }

    public interface GlyphVisitor {
        void acceptGlyph(TextRenderable.Styled glif);
    }
}
