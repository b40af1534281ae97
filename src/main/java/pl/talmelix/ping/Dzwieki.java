/*
 * Plays UI sounds for pings and a few interface actions, all through graj. graj does nothing when
 * sounds are off in config and scales the volume by the configured glosnosc. Each ping type maps
 * to one sound with its own pitch and volume; types not listed play nothing.
 */
package pl.talmelix.ping;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;

import pl.talmelix.TalmelixClient;

/**
 * Dźwięki pingów i interfejsu.
 *
 * Rozkazy grają na rogach kozy, wybranych po numerze wariantu.
 */
public final class Dzwieki {

    /**
     * Indices into the goat horn sound variants list.
     */
    private static final int ROG_PUSH = 0, ROG_ZBIORKA = 5, ROG_COFKA = 6;

    private Dzwieki() { }

    /** Gra dźwięk pingu. Jeden dźwięk na typ. */
    public static void ping(PingType typ) {
        switch (typ) {
            case WROG -> graj(SoundEvents.NOTE_BLOCK_BELL.value(), 0.6f, 0.9f);
            case BAIT -> graj(SoundEvents.NOTE_BLOCK_PLING.value(), 1.9f, 0.8f);
            case POMOC -> graj(SoundEvents.AMETHYST_BLOCK_CHIME, 1.0f, 1.6f);

            // Rogi kozy!
            case PUSH -> graj(SoundEvents.GOAT_HORN_SOUND_VARIANTS.get(ROG_PUSH).value(), 1.0f, 0.5f);
            case ZBIORKA -> graj(SoundEvents.GOAT_HORN_SOUND_VARIANTS.get(ROG_ZBIORKA).value(), 1.0f, 0.5f);
            case COFKA -> graj(SoundEvents.GOAT_HORN_SOUND_VARIANTS.get(ROG_COFKA).value(), 1.0f, 0.5f);
            default -> { }
        }
    }

    /** "Prowadzę!" — dzwon. */
    public static void prowadze() {
        graj(SoundEvents.BELL_BLOCK, 1.0f, 0.6f);
    }

    public static void klik() {
        graj(SoundEvents.UI_BUTTON_CLICK.value(), 1.0f, 0.4f);
    }

    /**
     * Arguments are pitch, then volume, in the order SimpleSoundInstance.forUI takes them.
     */
    private static void graj(SoundEvent dzwiek, float wysokosc, float glosnosc) {
        if (!TalmelixClient.konfig.dzwieki) return;
        Minecraft.getInstance().getSoundManager().play(
                SimpleSoundInstance.forUI(dzwiek, wysokosc, glosnosc * TalmelixClient.konfig.glosnosc));
    }
}
