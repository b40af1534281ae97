/*
 * Helpers for the menu, map and look tests: find a text the open screen drew and click it, open
 * the menu with its key, and put every Konfig field back as it was before a test.
 */
package pl.talmelix;

import com.google.gson.Gson;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

/** Klikanie w napisy ekranu i zapas konfiguracji. */
final class Pomoc {
    private static final Gson GSON = new Gson();

    private Pomoc() {
    }

    static Screen ekran() {
        return Minecraft.getInstance().gui.screen();
    }

    /**
     * Pozycja {x, y} napisu narysowanego przez otwarty ekran, gdy stoi w dwóch klatkach z rzędu
     * (menu wjeżdża i rozjaśnia się po otwarciu i zmianie zakładki); null, gdy go nie ma.
     */
    static int[] gdzie(String tekst) {
        return gdzie(tekst, false);
    }

    static int[] gdzie(String tekst, boolean ostatni) {
        int[] bylo = null;
        for (int i = 0; i < 40; i++) {
            int[] p = null;
            for (String l : Gra.linia("screen").split("\n")) {
                String[] c = l.split(" ", 3);
                if (c.length == 3 && c[0].equals("[ekran]") && c[2].equals(tekst) && c[1].matches("-?\\d+,-?\\d+")) {
                    p = new int[] {Integer.parseInt(c[1].split(",")[0]), Integer.parseInt(c[1].split(",")[1])};
                    if (!ostatni) break;
                }
            }
            if (p != null && bylo != null && p[0] == bylo[0] && p[1] == bylo[1]) return p;
            bylo = p;
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        return bylo;
    }

    /** Klika w napis (tuż za jego lewym górnym rogiem), pierwszy albo ostatni narysowany taki. */
    static String klik(String tekst, boolean ostatni) {
        int[] p = gdzie(tekst, ostatni);
        if (p == null) throw new AssertionError("na ekranie nie ma napisu: " + tekst);
        return Gra.linia("click " + (p[0] + 2) + " " + (p[1] + 2));
    }

    static String klik(String tekst) {
        return klik(tekst, false);
    }

    /**
     * Menu klawiszem (prawy Shift), jak gracz. Panel aktualizacji, który po sprawdzeniu przy starcie
     * otwiera się sam raz, jest wtedy już zgłoszony.
     */
    static Screen menu() {
        Gra.czekaj(() -> !pl.talmelix.aktualizacje.Aktualizator.pracuje());
        pl.talmelix.aktualizacje.Aktualizator.nowe = false;
        Gra.linia("key key.talmelix.menu tap");
        Gra.linia("tick");
        return ekran();
    }

    /** Menu → Moduły → zębatka na kafelku modułu (pod jego nazwą), czyli jego ustawienia. */
    static void ustawienia(pl.talmelix.moduly.Modul m) {
        menu();
        klik(Jezyk.t("menu.zakladka.MODULY"));
        int[] t = gdzie(m.nazwa());
        Gra.linia("click " + (t[0] + 8) + " " + (t[1] + 30));
    }

    static String zapas() {
        Gra.czekaj(() -> true); // pierwszy test w JVM: gra startuje tu, konfig jest dopiero po starcie
        return GSON.toJson(TalmelixClient.konfig);
    }

    /** Każde pole konfigu z zapasu z powrotem, zapisane na dysk. */
    static void przywroc(String zapas) {
        Konfig z = GSON.fromJson(zapas, Konfig.class);
        try {
            for (Field f : Konfig.class.getDeclaredFields())
                if (!Modifier.isStatic(f.getModifiers())) f.set(TalmelixClient.konfig, f.get(z));
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        TalmelixClient.konfig.zapisz();
    }
}
