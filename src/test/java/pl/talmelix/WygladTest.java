/* Jobs 37–38: sky, fog, particles, post effect, look presets, sky preview; zoom, time and weather, fullbright, freelook. */
package pl.talmelix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;

import org.joml.Vector4f;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import pl.talmelix.atmosfera.Atmosfera;
import pl.talmelix.atmosfera.Mgla;
import pl.talmelix.atmosfera.Niebo;
import pl.talmelix.atmosfera.Shadery;
import pl.talmelix.freelook.Freelook;
import pl.talmelix.moduly.Modul;
import pl.talmelix.utilsy.Utilsy;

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
     * Job 37: the Winter look chosen in Visuals → Colours turns the visual modules on; a sky
     * preview tile picks the style; world frames then draw the sky and the particles, the post
     * effect runs, and the fog hooks (as MglaMixin calls them) pull the fog in and tint it.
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
        assertTrue(Mgla.dziala() && Niebo.dziala());
        assertTrue(Mgla.koniec(192f) < 192f && Mgla.poczatek(100f) < 100f && Niebo.koniec(192f) < 192f);
        Vector4f c = new Vector4f(0, 0, 0, 1);
        Mgla.barwa(c);
        assertTrue(c.x > 0 && c.z > 0 && c.w == 1);
    }

    /**
     * Job 38: holding C zooms the FOV (ZoomMixin) to the set level and the wheel (MyszMixin) zooms
     * further, letting go returns; "Czas i pogoda" set to night and rain moves the clock and the
     * rain level (CzasMixin, PogodaMixin); Fullbright raises gamma (JasnoscMixin); holding Left
     * Alt detaches the camera: third person, mouse turns (ObrotMixin) move the camera pose
     * (KameraMixin) and not the player, and letting go brings first person back.
     */
    @Test
    void utilsy() throws InterruptedException {
        Gra.odblokuj();
        Gra.linia("join utilsy.example.net");
        Konfig k = TalmelixClient.konfig;
        k.zmPlynnie = false;
        Gra.linia("key key.talmelix.zoom hold");
        Gra.linia("tick");
        assertTrue(Utilsy.zoomuje());
        Utilsy.mnoznikFov();
        Thread.sleep(120);
        assertEquals(1 / k.zmPoziom, Utilsy.mnoznikFov(), 1e-3);
        Utilsy.kolkoZoomu(1);
        Thread.sleep(120);
        assertEquals(1 / (k.zmPoziom * 1.25f), Utilsy.mnoznikFov(), 1e-3);
        assertEquals(1 / (k.zmPoziom * 1.25f), Utilsy.czuloscZoomu(), 1e-3);
        Gra.linia("key key.talmelix.zoom release");
        Gra.linia("tick");
        Thread.sleep(120);
        assertEquals(1f, Utilsy.mnoznikFov());

        Pomoc.ustawienia(Modul.CZAS);
        Pomoc.klik(Jezyk.t("cz.NOC"));
        Pomoc.klik(Jezyk.t("cz.p.DESZCZ"));
        Gra.linia("esc");
        assertEquals(1000L, Utilsy.czas(1000L));
        Modul.CZAS.przelacz();
        Modul.FULLBRIGHT.przelacz();
        Gra.linia("tick 80");
        assertEquals(18000L, Utilsy.czas(1000L) % 24000);
        assertTrue(Utilsy.deszcz(0f) > 0.9f);
        assertEquals(0f, Utilsy.burza(0f));
        assertEquals(12.0, Utilsy.gamma(0.5), 0.01);

        LocalPlayer p = Minecraft.getInstance().player;
        float yaw = p.getYRot();
        Gra.linia("key key.talmelix.freelook hold");
        Gra.linia("tick");
        assertTrue(Freelook.aktywny());
        assertFalse(Minecraft.getInstance().options.getCameraType().isFirstPerson());
        Freelook.obroc(100, 0);
        float[] u = Freelook.ustawienie(p.getYRot(), p.getXRot());
        assertEquals(yaw + 15, u[0], 1e-4);
        assertEquals(yaw, p.getYRot());
        Gra.linia("key key.talmelix.freelook release");
        Gra.linia("tick");
        assertFalse(Freelook.aktywny());
        Thread.sleep(350);
        Gra.linia("tick");
        assertTrue(Minecraft.getInstance().options.getCameraType().isFirstPerson());
    }
}
