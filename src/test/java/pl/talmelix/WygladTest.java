/* Sky, fog, particles, post effect, look presets, sky preview; zoom, time and weather, fullbright, freelook. */
package pl.talmelix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import pl.talmelix.atmosfera.Atmosfera;
import pl.talmelix.atmosfera.Niebo;
import pl.talmelix.atmosfera.Shadery;
import pl.talmelix.freelook.Freelook;
import pl.talmelix.moduly.Modul;

class WygladTest {
    private String zapas;

    @BeforeEach
    void przed() {
        zapas = Pomoc.zapas();
    }

    @AfterEach
    void po() {
        Gra.linia("key key.talmelix.zoom release");
        Gra.linia("key key.talmelix.freelook release");
        Freelook.testWylacz();
        Gra.wyczysc();
        new pl.talmelix.menu.MenuTemerii().pokaz("DRUZYNA");
        Pomoc.przywroc(zapas);
        Gra.linia("tick 40");
    }

    /**
     * The Winter look chosen in Visuals → Colours turns the visual modules on; a sky
     * preview tile picks the style; world frames then draw the sky and the particles, the post
     * effect runs, and the game's fog (through MglaMixin) comes in closer and tinted.
     */
    @Test
    void wyglad() throws InterruptedException {
        Gra.odblokuj();
        Gra.linia("join wyglad.example.net");
        assertTrue(Gra.linia("world").contains("0 wierzcholkow"));
        Pomoc.ustawienia(Modul.WIZUALIA);
        Pomoc.klik(Jezyk.t("wiz.KOLORY"));
        Pomoc.klik(Jezyk.t("sh.ZIMA"));
        Konfig k = TalmelixClient.konfig;
        assertEquals("ZIMA", k.shMotyw);
        assertEquals("SNIEG", k.atStyl);
        for (Modul m : new Modul[] {Modul.NIEBO, Modul.ATMOSFERA, Modul.MGLA, Modul.SHADERY, Modul.TRAFIENIA})
            assertTrue(m.wlaczony(), m.name());
        Pomoc.klik(Jezyk.t("wiz.NIEBO"));
        Pomoc.klik(Niebo.Styl.METEORY.nazwa());
        assertEquals(Niebo.Styl.METEORY, Niebo.styl());
        Gra.linia("esc");
        Gra.linia("tick 20");
        Gra.linia("world");
        Thread.sleep(100);
        String swiat = Gra.linia("world");
        assertTrue(swiat.matches("(?s).*debug_quads: [1-9].*") && swiat.contains("talmelix_poswiata"), swiat);
        assertEquals(200, Atmosfera.testIle());
        assertTrue(Shadery.testAktywny());
        // The stand-in's own fog: 172.8-192.0, colour 0.62 0.75 1.00.
        float[] mgla = liczby(swiat, "mgla (\\S+)-(\\S+) kolor (\\S+) (\\S+) (\\S+),");
        assertTrue(mgla[0] < 172.8f && mgla[1] < 192f, swiat);
        assertFalse(mgla[2] == 0.62f && mgla[3] == 0.75f && mgla[4] == 1f, swiat);
    }

    /**
     * Through the game's own frame, wheel and mouse: holding C zooms the field of view
     * (ZoomMixin) to the set level and slows mouse turns (ObrotMixin); the wheel (MyszMixin) zooms
     * further, letting go returns; "Czas i pogoda" set to night and rain moves the clock and the
     * rain level (CzasMixin, PogodaMixin); Fullbright raises gamma (JasnoscMixin); holding Left
     * Alt detaches the camera: third person, mouse turns move the camera (KameraMixin) and not the
     * player, and letting go brings first person back.
     */
    @Test
    void utilsy() throws InterruptedException {
        Gra.odblokuj();
        Gra.linia("join utilsy.example.net");
        Konfig k = TalmelixClient.konfig;
        k.zmPlynnie = false;
        LocalPlayer p = Minecraft.getInstance().player;
        assertEquals(70f, fov(), 0.1);
        Gra.linia("key key.talmelix.zoom hold");
        Gra.linia("tick");
        assertEquals(70 / k.zmPoziom, fov(), 0.1);
        Gra.linia("scroll 1");
        assertEquals(70 / (k.zmPoziom * 1.25f), fov(), 0.1);
        float yaw = p.getYRot();
        Gra.linia("mouse 100 0");
        assertEquals(yaw + 15 / (k.zmPoziom * 1.25f), p.getYRot(), 1e-3);
        Gra.linia("key key.talmelix.zoom release");
        Gra.linia("tick");
        assertEquals(70f, fov(), 0.1);

        Pomoc.ustawienia(Modul.CZAS);
        Pomoc.klik(Jezyk.t("cz.NOC"));
        Pomoc.klik(Jezyk.t("cz.p.DESZCZ"));
        Gra.linia("esc");
        String wzor = "czas (\\S+), deszcz (\\S+), burza (\\S+), gamma (\\S+)";
        float[] przed = liczby(Gra.linia("world"), wzor);
        assertTrue(przed[0] % 24000 < 7000 && przed[1] == 0 && przed[3] == 0.5f);
        Modul.CZAS.przelacz();
        Modul.FULLBRIGHT.przelacz();
        Gra.linia("tick 80");
        float[] po = liczby(Gra.linia("world"), wzor);
        assertEquals(18000f, po[0] % 24000);
        assertTrue(po[1] > 0.9f);
        assertEquals(0f, po[2]);
        assertEquals(12f, po[3], 0.01);

        yaw = p.getYRot();
        Gra.linia("key key.talmelix.freelook hold");
        Gra.linia("tick");
        assertTrue(Freelook.aktywny());
        assertFalse(Minecraft.getInstance().options.getCameraType().isFirstPerson());
        Gra.linia("mouse 100 0");
        assertEquals(yaw, p.getYRot());
        assertEquals(yaw + 15, liczby(Gra.linia("world"), "kamera: yaw (\\S+) ")[0], 0.05);
        Gra.linia("key key.talmelix.freelook release");
        Gra.linia("tick");
        assertFalse(Freelook.aktywny());
        Thread.sleep(350);
        Gra.linia("tick");
        assertTrue(Minecraft.getInstance().options.getCameraType().isFirstPerson());
    }

    /** Pole widzenia z klatki świata, gdy zoom dojdzie do celu (druga klatka po 120 ms). */
    private static float fov() throws InterruptedException {
        Gra.linia("world");
        Thread.sleep(120);
        return liczby(Gra.linia("world"), "fov (\\S+),")[0];
    }

    /** Liczby z grup wzoru w tym, co wypisała klatka świata. */
    private static float[] liczby(String swiat, String wzor) {
        Matcher m = Pattern.compile(wzor).matcher(swiat);
        assertTrue(m.find(), swiat);
        float[] w = new float[m.groupCount()];
        for (int i = 0; i < w.length; i++) w[i] = Float.parseFloat(m.group(i + 1));
        return w;
    }
}
