/*
 * Shows a radial wheel of up to twelve emotes around the screen centre while the emote key is
 * held. It highlights the emote in the pointer's direction. On release or left click it either
 * plays that emote or, if nothing is highlighted, interrupts the player's running emote. Each
 * frame, extractRenderState first polls the key, then recomputes the highlighted slot from the
 * mouse before drawing. Every exit path goes through zatwierdz, and its zakonczone flag lets only
 * the first commit take effect.
 */
package pl.talmelix.kosmetyki;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.List;

import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

import pl.talmelix.Jezyk;
import pl.talmelix.TalmelixClient;
import pl.talmelix.ping.Dzwieki;
import pl.talmelix.ping.Rysuj;

/**
 * Koło emotek: przytrzymaj klawisz, najedź, puść.
 */
public final class EmotkiKolo extends Screen {
    private static final int SLOT = 64;
    /**
     * Radius around the centre, in the scaled drawing units, inside which no slot is highlighted;
     * the check is done on squared values, so 40 becomes 1600.
     */
    private static final int MARTWA_STREFA = 40;
    private static final int ANIMACJA_MS = 120;
    private static final int MAX = 12;
    private static final int SLOT_TLO = 0x9E000000, SLOT_RAMKA = 0x2EFFFFFF, SLOT_TLO_WYBR = 0x4DF2C94C;

    private final List<String> emotki;
    /**
     * Moment the wheel opened; the slide-out animation measures its progress from here.
     */
    private final long otwarte = System.currentTimeMillis();
    /**
     * Highlighted index into emotki, or -1 for none.
     */
    private int slot = -1;
    private boolean zakonczone;

    public EmotkiKolo() {
        super(Component.literal("Emotki"));
        List<String> d = Emotki.dostepne();
        // Lists longer than MAX keep only their first twelve entries, so the wheel never shows
        // more than twelve slots.
        this.emotki = d.size() > MAX ? d.subList(0, MAX) : d;
    }

    @Override public boolean isPauseScreen() { return false; }
    @Override public void extractBackground(GuiGraphicsExtractor g, int mx, int my, float delta) {}

    /**
     * Grows the circle so each slot gets about 90 units of arc, with 118 as the minimum: 12 emotes
     * give 1080/2π ≈ 171.9, while 8 give 114.6 and so use 118.
     */
    private float promien() { return Math.max(118f, emotki.size() * 90 / (float) (2 * Math.PI)); }
    /**
     * Slot 0 sits at -90°, straight up on a y-down screen, and the rest follow clockwise at even
     * spacing; with 4 emotes, slot 1 is at 0°, to the right. The max guards the division when the
     * list is empty.
     */
    private float kat(int i) { return (float) Math.toRadians(-90f + 360f * i / Math.max(1, emotki.size())); }

    private void ustalNajechane(float dx, float dy) {
        if (emotki.isEmpty() || dx * dx + dy * dy < MARTWA_STREFA * MARTWA_STREFA) { slot = -1; return; }
        double kat = Math.atan2(dy, dx); int najlepszy = 0; double roznica = 999;
        for (int i = 0; i < emotki.size(); i++) {
            // Folds the angle difference into 0..180 whatever its sign: both 350° and -350° come
            // out as 10°, so the slot nearest in direction wins even across the wrap point.
            double r = Math.abs(((Math.toDegrees(kat - kat(i)) % 360) + 540) % 360 - 180);
            if (r < roznica) { roznica = r; najlepszy = i; }
        }
        slot = najlepszy;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float delta) {
        // Puszczenie klawisza zamyka koło; stan klawisza sprawdzamy wprost.
        if (!TalmelixClient.TEST && !trzymany()) { zatwierdz(); return; }
        if (zakonczone) return;

        // Mouse coordinates are divided by the same SKALA as the drawing, so hover testing and
        // slot positions share one space.
        float cx = width / Rysuj.SKALA / 2f, cy = height / Rysuj.SKALA / 2f;
        ustalNajechane(mx / Rysuj.SKALA - cx, my / Rysuj.SKALA - cy);

        Rysuj.start(g);
        // Progress is the elapsed time over 120 ms, eased, and the radius is scaled by it, so the
        // slots slide outward from the centre.
        float wjazd = Rysuj.easeOut((System.currentTimeMillis() - otwarte) / (float) ANIMACJA_MS);
        float r = promien() * wjazd;
        for (int i = 0; i < emotki.size(); i++) {
            float sx = cx + (float) Math.cos(kat(i)) * r, sy = cy + (float) Math.sin(kat(i)) * r;
            boolean wybrany = slot == i;
            Rysuj.slot(g, sx, sy, SLOT, wybrany ? SLOT_TLO_WYBR : SLOT_TLO,
                    wybrany ? 0xFFF2C94C : SLOT_RAMKA, wybrany ? 3 : 2);
            String n = Emotki.ladna(emotki.get(i));
            // Draws the name's first letter large inside the slot; the name below it is cut to 13
            // characters plus an ellipsis when longer than 14.
            Rysuj.gruby(g, font, n.substring(0, 1), sx, sy - 9f, 2f, wybrany ? 0xFFF2C94C : 0xFFFFFFFF);
            Rysuj.tekst(g, font, n.length() > 14 ? n.substring(0, 13) + '…' : n,
                    sx, sy + SLOT / 2f + 8f, 0.75f, wybrany ? 0xFFF2C94C : 0xFFFFFFFF);
        }

        String gra = minecraft.player == null ? null : Emotki.aktywna(minecraft.getUser().getName());
        // Centre tooltip priority: the hovered emote first, then the empty-list notice, then an
        // interrupt hint naming the running emote, otherwise the title with a cancel hint.
        if (slot >= 0)
            Rysuj.tooltip(g, font, Emotki.ladna(emotki.get(slot)), 0xFFF2C94C,
                    Jezyk.t("emotki.zagraj"), cx, cy, 0xFFC9A227);
        else if (emotki.isEmpty())
            Rysuj.tooltip(g, font, Jezyk.t("emotki.brak"), 0xFFFFFFFF, Jezyk.t("emotki.brak_opis"), cx, cy, 0xFF4B1FC0);
        else if (gra != null)
            Rysuj.tooltip(g, font, Jezyk.t("emotki.przerwij"), 0xFFFFFFFF, Emotki.ladna(gra), cx, cy, 0xFF4B1FC0);
        else
            Rysuj.tooltip(g, font, Jezyk.t("emotki.tytul"), 0xFFFFFFFF, Jezyk.t("kolo.anuluj"), cx, cy, 0xFF4B1FC0);
        Rysuj.koniec(g);
    }

    @Override
    public boolean keyReleased(KeyEvent e) {
        if (TalmelixClient.klawiszEmotki.matches(e)) { zatwierdz(); return true; }
        return super.keyReleased(e);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent e) {
        if (TalmelixClient.klawiszEmotki.matchesMouse(e)) { zatwierdz(); return true; }
        return super.mouseReleased(e);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent e, boolean podwojny) {
        // A left click commits whatever is hovered at that moment, without waiting for the key
        // release.
        if (e.button() == 0) { zatwierdz(); return true; }   // klik też zatwierdza
        return super.mouseClicked(e, podwojny);
    }

    /** Czy klawisz otwarcia jest wciąż wciśnięty. */
    private boolean trzymany() {
        var k = KeyMappingHelper.getBoundKeyOf(TalmelixClient.klawiszEmotki);
        long okno = minecraft.getWindow().handle();
        // Polls the binding directly, mouse-button bindings through GLFW and keyboard ones through
        // InputConstants, so a release is noticed even when no release event reaches this screen.
        return k.getType() == InputConstants.Type.MOUSE
                ? GLFW.glfwGetMouseButton(okno, k.getValue()) == GLFW.GLFW_PRESS
                : InputConstants.isKeyDown(minecraft.getWindow(), k.getValue());
    }

    private void zatwierdz() {
        if (zakonczone) return;
        zakonczone = true;
        // The name is read before onClose so the interrupt branch can still look up the player's
        // active emote.
        String nick = minecraft.getUser().getName();
        onClose();
        if (slot >= 0) { Emotki.graj(emotki.get(slot)); Dzwieki.klik(); }
        else if (Emotki.aktywna(nick) != null) Emotki.przerwij(nick);   // puszczenie poza slotem przerywa trwającą emotkę
    }

    /**
     * Lets callers select by index and commit at once, bypassing the mouse.
     */
    public void wybierz(int i) { slot = i; zatwierdz(); }
    public int ile() { return emotki.size(); }
}
