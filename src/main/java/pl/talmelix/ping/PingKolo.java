/*
 * Radial wheel screen for placing a ping, opened with a possibly null target cel. Each frame,
 * extractRenderState first checks whether the ping key is still held (skipped when TEST is set)
 * and commits if not. Otherwise it maps the mouse offset from the centre to the hovered region
 * (centre, one of three slots, or the leader button) and draws. Officers switch between the player
 * wheel and the orders wheel by clicking the centre. zatwierdz is guarded by zakonczone, so key
 * release, mouse release and the per-frame check commit at most once.
 */
package pl.talmelix.ping;

import com.mojang.blaze3d.platform.InputConstants;

import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

import pl.talmelix.Jezyk;
import pl.talmelix.TalmelixClient;

/**
 * Koło do stawiania pingów — zwykłe albo rozkazów (dla oficera). Puszczenie klawisza
 * zatwierdza wybór; krótkie naciśnięcie bez ruchu myszą to tap. Gdy klawisz nie jest
 * już trzymany ({@code !TEST && !trzymany()}), koło samo się zamyka i zatwierdza.
 */
public final class PingKolo extends Screen {

    /**
     * Slot size, the radius at which slot centres settle after sliding in, and the radius of the
     * central dead zone. All are in scaled GUI units.
     */
    private static final int SLOT = 76;
    private static final int PROMIEN = 130;
    private static final int KORONA = 68;
    private static final int MARTWA_STREFA = 40;
    /** Czas wjazdu koła (easeOut). */
    private static final int ANIMACJA_MS = 120;
    /** Krótsze naciśnięcie = tap: ping tam, gdzie patrzysz. */
    private static final int TAP_MS = 250;
    /**
     * Slot directions in degrees on a y-down screen: −90 is up, 30 is lower right, 150 is lower
     * left. Both type arrays are indexed against this, so neither may have more than three
     * entries.
     */
    private static final float[] KATY = {-90, 30, 150};

    /** Przycisk „prowadzę" po prawej koła rozkazów. */
    private static final int PROWADZE_BOK = 60;
    /**
     * Horizontal offset of the leader button from the wheel centre. Its hit box is half its side
     * plus 8 in each direction.
     */
    private static final int PROWADZE_X = 270;

    private static final int SLOT_TLO = 0x9E000000;
    private static final int SLOT_RAMKA = 0x2EFFFFFF;
    private static final int SLOT_TLO_WYBR = 0x38FFFFFF;
    private static final int SLOT_RAMKA_WYBR = 0xFFFFFFFF;
    private static final int ROZK_TLO = 0xC71A1405;
    private static final int ROZK_TLO_WYBR = 0x4DF2C94C;
    private static final int KORONA_TLO = 0x40F2C94C;

    private enum Najechane { SRODEK, SLOT, PROWADZE }

    /** {@code null}, gdy nie ma celu w zasięgu. */
    private final Pingi.Cel cel;
    /**
     * Read once at construction, so a rank change while the wheel is open has no effect.
     */
    private final boolean oficer;

    private final long otwarte = System.currentTimeMillis();
    private boolean rozkazy;
    /**
     * Reset whenever the mode is switched, so the slide-in animation replays.
     */
    private long przelaczono = otwarte;
    private Najechane najechane = Najechane.SRODEK;
    private int slot = -1;
    /**
     * Set once the mouse leaves the dead zone toward a slot, and never cleared, which rules out a
     * tap.
     */
    private boolean ruszono;
    private boolean zakonczone;

    public PingKolo(Pingi.Cel cel) {
        super(Component.literal("Ping"));
        this.cel = cel;
        this.oficer = Pingi.oficer();
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mx, int my, float delta) {
        // bez przyciemniania — koło jest na wierzchu świata
    }

    // =======================================================================
    // Stan
    // =======================================================================

    private PingType[] typy() {
        return rozkazy ? PingType.KOLO_ROZKAZOW : PingType.KOLO_GRACZA;
    }

    /**
     * Priority order is the leader button (orders mode only), then the dead zone, then the slot
     * nearest by angle.
     */
    private void ustalNajechane(float dx, float dy) {
        if (rozkazy && Math.abs(dx - PROWADZE_X) <= PROWADZE_BOK / 2f + 8 && Math.abs(dy) <= PROWADZE_BOK / 2f + 8) {
            najechane = Najechane.PROWADZE;
            slot = -1;
            return;
        }
        if (dx * dx + dy * dy < MARTWA_STREFA * MARTWA_STREFA) {
            najechane = Najechane.SRODEK;
            slot = -1;
            return;
        }
        ruszono = true;
        // ekran: y w dół, więc kąty rosną zgodnie z ruchem wskazówek zegara
        double kat = Math.toDegrees(Math.atan2(dy, dx));
        int najlepszy = 0;
        double roznica = 999;
        for (int i = 0; i < KATY.length; i++) {
            // Wrapped angle difference in the range 0–180. The +540 keeps Java's negative
            // remainder positive. Example: kat=100 gives 170 to −90, 70 to 30 and 50 to 150, so
            // slot 2 wins.
            double r = Math.abs(((kat - KATY[i]) % 360 + 540) % 360 - 180);
            if (r < roznica) {
                roznica = r;
                najlepszy = i;
            }
        }
        najechane = Najechane.SLOT;
        slot = najlepszy;
    }

    // =======================================================================
    // Rysowanie
    // =======================================================================

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float delta) {
        // Catches a key release that arrives as no event. Once zatwierdz has run, nothing more is
        // drawn.
        if (!TalmelixClient.TEST && !trzymany()) {
            zatwierdz();
            return;
        }
        if (zakonczone) return;

        // Screen and mouse values are divided by Rysuj.SKALA, and hover is measured as an offset
        // from the centre.
        float cx = width / Rysuj.SKALA / 2f;
        float cy = height / Rysuj.SKALA / 2f;
        ustalNajechane(mx / Rysuj.SKALA - cx, my / Rysuj.SKALA - cy);

        Rysuj.start(g);

        // Slots slide out from the centre as the eased fraction of ANIMACJA_MS grows.
        float wjazd = Rysuj.easeOut((System.currentTimeMillis() - przelaczono) / (float) ANIMACJA_MS);
        PingType[] typy = typy();
        for (int i = 0; i < typy.length; i++) {
            double kat = Math.toRadians(KATY[i]);
            float sx = cx + (float) (Math.cos(kat) * PROMIEN * wjazd);
            float sy = cy + (float) (Math.sin(kat) * PROMIEN * wjazd);
            boolean wybrany = najechane == Najechane.SLOT && slot == i;
            if (rozkazy) {
                Rysuj.slot(g, sx, sy, SLOT, wybrany ? ROZK_TLO_WYBR : ROZK_TLO, wybrany ? Rysuj.ZLOTO : Rysuj.ZLOTO_CIEMNE, wybrany ? 3 : 2);
            } else {
                Rysuj.slot(g, sx, sy, SLOT, wybrany ? SLOT_TLO_WYBR : SLOT_TLO, wybrany ? SLOT_RAMKA_WYBR : SLOT_RAMKA, wybrany ? 3 : 2);
            }
            Rysuj.ikona(g, typy[i].ikona, sx, sy, 3f, 0xFFFFFFFF);
            // The hovered slot drops its label because its name appears in the centre tooltip.
            if (!wybrany) {
                Rysuj.tekst(g, font, typy[i].nazwa(), sx, sy + SLOT / 2f + 8, 0.75f, 0xFFFFFFFF);
            }
        }

        if (rozkazy) {
            rysujProwadze(g, cx + PROWADZE_X, cy);
        }
        rysujSrodek(g, cx, cy);
        Rysuj.koniec(g);
    }

    private void rysujSrodek(GuiGraphicsExtractor g, float cx, float cy) {
        // The centre shows, in order of priority: the hovered slot's tooltip, the leader tooltip,
        // the orders-mode hint, the officer's crown button, or the plain ping/cancel hint.
        int ramkaTooltipa = rozkazy ? Rysuj.ZLOTO_CIEMNE : Rysuj.TOOLTIP_RAMKA;
        if (najechane == Najechane.SLOT) {
            PingType t = typy()[slot];
            // bez celu w zasięgu da się postawić tylko pomoc
            String druga = Jezyk.t(cel == null && t != PingType.POMOC ? "kolo.za_daleko" : "kolo.postaw");
            Rysuj.tooltip(g, font, t.nazwa(), t.tekst, druga, cx, cy, ramkaTooltipa);
        } else if (najechane == Najechane.PROWADZE) {
            Rysuj.tooltip(g, font, Jezyk.t(TalmelixClient.prowadze ? "kolo.prowadzisz" : "kolo.prowadze"),
                    Rysuj.ZLOTO, Jezyk.t(TalmelixClient.prowadze ? "kolo.przestan" : "kolo.sztandar"),
                    cx, cy, Rysuj.ZLOTO_CIEMNE);
        } else if (rozkazy) {
            Rysuj.tooltip(g, font, Jezyk.t("kolo.rozkazy"), Rysuj.ZLOTO, Jezyk.t("kolo.wroc"), cx, cy, Rysuj.ZLOTO_CIEMNE);
        } else if (oficer) {
            Rysuj.slot(g, cx, cy, KORONA, KORONA_TLO, Rysuj.ZLOTO, 3);
            Rysuj.ikona(g, "officer_crown", cx, cy, 3f, 0xFFFFFFFF);
            Rysuj.tooltip(g, font, Jezyk.t("kolo.rozkazy"), Rysuj.ZLOTO, Jezyk.t("kolo.otworz"), cx, cy + KORONA / 2f + 34, Rysuj.ZLOTO_CIEMNE);
        } else {
            Rysuj.tooltip(g, font, Jezyk.t("kolo.ping"), 0xFFFFFFFF, Jezyk.t("kolo.anuluj"), cx, cy, Rysuj.TOOLTIP_RAMKA);
        }
    }

    private void rysujProwadze(GuiGraphicsExtractor g, float x, float y) {
        boolean wybrany = najechane == Najechane.PROWADZE;
        boolean wl = TalmelixClient.prowadze;
        // The background is full when leading is on, and only slightly lit when the button is
        // merely hovered.
        int tlo = wl ? ROZK_TLO_WYBR : wybrany ? 0x26F2C94C : ROZK_TLO;
        Rysuj.slot(g, x, y, PROWADZE_BOK, tlo, wl || wybrany ? Rysuj.ZLOTO : Rysuj.ZLOTO_CIEMNE, wybrany ? 3 : 2);
        Rysuj.ikona(g, "leader_banner", x, y, 2.5f, wl || wybrany ? 0xFFFFFFFF : 0xB0FFFFFF);
        Rysuj.tekst(g, font, Jezyk.t(wl ? "kolo.prowadze_wl" : "kolo.prowadze_wyl"), x, y + PROWADZE_BOK / 2f + 8, 0.75f,
                wl ? Rysuj.ZLOTO : 0xFFFFFFFF);
    }

    // =======================================================================
    // Wejście
    // =======================================================================

    @Override
    public boolean mouseClicked(MouseButtonEvent e, boolean podwojny) {
        // Only a left click by an officer is handled here. A centre click flips modes and restarts
        // the slide-in, and a leader-button click toggles leading. Everything else goes to the
        // superclass.
        if (e.button() == 0 && oficer) {
            if (najechane == Najechane.SRODEK) {
                rozkazy = !rozkazy;
                przelaczono = System.currentTimeMillis();
                Dzwieki.klik();
                return true;
            }
            if (najechane == Najechane.PROWADZE) {
                TalmelixClient.przelaczProwadze(minecraft);
                return true;
            }
        }
        return super.mouseClicked(e, podwojny);
    }

    /** Puszczenie klawisza zatwierdza wybór. */
    @Override
    public boolean keyReleased(KeyEvent e) {
        // Releasing the ping key commits. The per-frame held check may commit too, and the
        // zakonczone guard makes the later call do nothing.
        if (TalmelixClient.klawiszPing.matches(e)) {
            zatwierdz();
            return true;
        }
        return super.keyReleased(e);
    }

    /** To samo dla klawisza przypisanego do przycisku myszy. */
    @Override
    public boolean mouseReleased(MouseButtonEvent e) {
        if (TalmelixClient.klawiszPing.matchesMouse(e)) {
            zatwierdz();
            return true;
        }
        return super.mouseReleased(e);
    }

    /** Czy klawisz pingu jest wciąż wciśnięty — odczyt bezpośrednio z okna. */
    private boolean trzymany() {
        // Reads the bound key straight from the GLFW window: mouse buttons through
        // glfwGetMouseButton, keyboard keys through InputConstants.isKeyDown.
        InputConstants.Key k = KeyMappingHelper.getBoundKeyOf(TalmelixClient.klawiszPing);
        long okno = minecraft.getWindow().handle();
        if (k.getType() == InputConstants.Type.MOUSE) {
            return GLFW.glfwGetMouseButton(okno, k.getValue()) == GLFW.GLFW_PRESS;
        }
        return InputConstants.isKeyDown(minecraft.getWindow(), k.getValue());
    }

    private void zatwierdz() {
        // The flag is set before onClose so any re-entry during closing returns at once.
        if (zakonczone) return;
        zakonczone = true;
        Minecraft mc = minecraft;
        onClose();
        switch (najechane) {
            case SRODEK -> {
                // A tap is a release over the centre within 250 ms, without ever having reached a
                // slot, outside orders mode. For example, releasing at 180 ms places a ping where
                // the player looks, while 300 ms places nothing.
                boolean tap = !ruszono && !rozkazy
                        && System.currentTimeMillis() - otwarte < TAP_MS;
                if (tap) Pingi.tap(mc, cel);
            }
            case SLOT -> Pingi.postaw(mc, typy()[slot], cel);
            default -> {}
        }
    }

    // =======================================================================
    // Testy
    // =======================================================================

    public int najechanySlot() {
        // −1 when no slot is hovered.
        return slot;
    }

    public boolean trybRozkazow() {
        return rozkazy;
    }
}
