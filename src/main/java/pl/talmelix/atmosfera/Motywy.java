/*
 * Applies a named look preset and returns per-preset colours. zastosuj stores the name in the
 * shared TalmelixClient.konfig, turns on five modules, sets sky, particle, fog and hit fields for
 * that preset, then saves. cienie and swiatla take the name as an argument, but mglaNoc reads
 * konfig.shMotyw, so it only follows a preset once zastosuj or loaded config has set that field.
 * Any name other than ZIMA, ZLOTO or SAKURA, including GALAKTYKA, takes the default branch.
 */
package pl.talmelix.atmosfera;

import pl.talmelix.Konfig;
import pl.talmelix.TalmelixClient;

/**
 * Zestawy spójnych ustawień w jednym przycisku. Jeden motyw przełącza cały wygląd
 * (niebo, atmosfera, mgła, kolorowe trafienia).
 */
public final class Motywy {

    private Motywy() {}

    public static final String[] NAZWY = {"GALAKTYKA", "ZIMA", "ZLOTO", "SAKURA"};

    /** Kolor cieni dla motywu. */
    static float[] cienie(String nazwa) {
        // Every call builds a new array, so a caller can change the result without affecting later
        // calls; a null name throws NullPointerException from the string switch.
        return switch (nazwa) {
            case "ZIMA" -> new float[]{0.44F, 0.49F, 0.58F};
            case "ZLOTO" -> new float[]{0.50F, 0.46F, 0.52F};
            case "SAKURA" -> new float[]{0.50F, 0.45F, 0.53F};
            default -> new float[]{0.46F, 0.43F, 0.60F};
        };
    }

    /** Kolor oświetlenia dla motywu. */
    static float[] swiatla(String nazwa) {
        return switch (nazwa) {
            case "ZIMA" -> new float[]{0.50F, 0.52F, 0.55F};
            case "ZLOTO" -> new float[]{0.58F, 0.52F, 0.42F};
            case "SAKURA" -> new float[]{0.57F, 0.49F, 0.50F};
            default -> new float[]{0.55F, 0.50F, 0.52F};
        };
    }

    /** Kolor mgły nocnej dla bieżącego motywu; jaśniejszy wariant dla kłębów. */
    static int mglaNoc(boolean kleby) {
        // The preset comes from the stored config, not a parameter, and kleby picks the second
        // value of each pair; a null shMotyw throws NullPointerException.
        return switch (TalmelixClient.konfig.shMotyw) {
            case "ZIMA" -> kleby ? 0x4C5C8A : 0x1C2A4A;
            case "ZLOTO" -> kleby ? 0x6A5470 : 0x2E2238;
            case "SAKURA" -> kleby ? 0x7A5480 : 0x34203E;
            default -> kleby ? 0x5A4C92 : 0x2A1C4E;
        };
    }

    /**
     * Włącza potrzebne moduły i ustawia efekty danego motywu, po czym zapisuje konfigurację.
     */
    public static void zastosuj(String nazwa) {
        Konfig k = TalmelixClient.konfig;
        k.shMotyw = nazwa;
        k.moduly.put("SHADERY", true);
        k.moduly.put("ATMOSFERA", true);
        k.moduly.put("MGLA", true);
        k.moduly.put("TRAFIENIA", true);
        k.moduly.put("NIEBO", true);

        // Only the fields a branch writes are changed: SAKURA leaves atKolor as it was, and
        // nbPlaneta is set only in the default branch.
        switch (nazwa) {
            case "ZIMA" -> {
                k.nbStyl = "ZORZA";
                k.atStyl = "SNIEG";
                k.atKolor = "BIEL";
                k.atGestosc = 200;
                k.mgGestosc = 0.6F;
                k.trKolor = "BLEKIT";
            }
            case "ZLOTO" -> {
                k.nbStyl = "ZACHOD";
                k.atStyl = "PYL";
                k.atKolor = "ZLOTO";
                k.atGestosc = 180;
                k.mgGestosc = 0.4F;
                k.trKolor = "ZLOTO";
            }
            case "SAKURA" -> {
                k.nbStyl = "MGLAWICA";
                k.atStyl = "PLATKI";
                k.atGestosc = 160;
                k.mgGestosc = 0.3F;
                k.trKolor = "CZERWIEN";
            }
            default -> { // GALAKTYKA
                k.nbStyl = "GALAKTYKA";
                k.nbPlaneta = true;
                k.atStyl = "ISKRY";
                k.atKolor = "FIOLET";
                k.atGestosc = 120;
                k.mgGestosc = 0.4F;
                k.trKolor = "FIOLET";
            }
        }
        // Runs after the switch so every preset gets the same mgBarwa, and zapisz comes last so
        // the saved config holds all the writes above.
        k.mgBarwa = 0.5F;
        k.zapisz();
    }
}
