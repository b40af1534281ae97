/* Death recognition, own-kill feedback, kill-spot markers, beasts and
 * transformations, kill feed, hit effects, health. */
package pl.talmelix;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;
import com.mojang.authlib.GameProfile;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.core.UUIDUtil;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import pl.talmelix.menu.MenuTemerii;
import pl.talmelix.staty.Staty;
import pl.talmelix.zabojstwa.Bestie;
import pl.talmelix.zabojstwa.Killfeed;
import pl.talmelix.zabojstwa.Przemiany;
import pl.talmelix.zabojstwa.Rozpoznawanie;
import pl.talmelix.zabojstwa.Smierci;
import pl.talmelix.zabojstwa.Zabojstwa;

class ZabojstwaTest {
    private static final String DOLACZ = "join pvp.example.org";
    private Konfig byl;
    private Minecraft mc;
    private RemotePlayer alex;

    @BeforeEach
    void przed() {
        Gra.linia("tick");
        byl = kopia(TalmelixClient.konfig);
        Gra.odblokuj();
        TalmelixClient.konfig.moduly.put("ZABOJSTWA", true);
        Gra.linia(DOLACZ);
        mc = Minecraft.getInstance();
        alex = gracz("Alex", 3.5, 0.5);
        Gra.linia("tick");
    }

    @AfterEach
    void po() {
        Gra.wyczysc();
        przywroc(byl);
    }

    /** "Alex was slain by Steve" fed as the game does counts a kill in
     *  Zabojstwa, the kill feed and Staty; the next world frame draws the enabled markers. */
    @Test
    void zabojstwoZCzatuLiczySieWszedzie() {
        Staty.zacznijRecznie(System.currentTimeMillis());
        Staty.Sesja sesja = Staty.trwa();
        assertEquals(0, ile(Gra.linia("world"), "talmelix_poswiata_trojkaty"));
        try {
            Gra.linia("chat Alex was slain by Steve");
            assertEquals(1, sesja.gracze.get("steve").k);
        } finally {
            Staty.zatrzymaj(System.currentTimeMillis());
            Staty.sesje().remove(sesja);
            Staty.zapisz();
        }
        assertEquals(1, Zabojstwa.stan()[0]);
        assertEquals(List.of("Steve > Alex : iron_sword : null : MOJE : 1"), Killfeed.opis());
        String swiat = swiat();
        assertTrue(ile(swiat, "talmelix_poswiata_trojkaty") > 0, swiat);   // fala i słup
        assertTrue(ile(swiat, "text") > 0, swiat);                         // napis
    }

    /** The verb phrase "died by" gives the cause "slain" (killdebug shows it). */
    @Test
    void diedByToSlain() throws Exception {
        Gra.linia("chat Alex died by Steve");
        Gra.linia("/talmelix killdebug");
        assertTrue(Files.readString(Smierci.plikDebug()).contains("Steve > Alex (slain) [LUZNY]"));
    }

    /** After leave no kill effect is left (places, beast scene, own-death marker). */
    @Test
    void poWyjsciuNieZostajeEfekt() {
        TalmelixClient.konfig.zabPrimal = "TREX";
        Gra.linia("chat Alex was slain by Steve");
        Gra.linia("chat You were slain by Alex");
        assertArrayEquals(new int[] {1, 0, 0, 1}, Zabojstwa.stan());
        assertEquals(1, Bestie.test()[2]);
        Gra.linia("leave");
        assertArrayEquals(new int[] {0, 0, 0, 0}, Zabojstwa.stan());
        assertEquals(0, Bestie.test()[2]);
        Gra.linia(DOLACZ);
        String swiat = Gra.linia("world");
        assertFalse(swiat.contains("poswiata") || swiat.contains("debug_quads"), swiat);
    }

    /** Deaths from a title, the action bar and the world (a death event after a hit, a
     *  vanish right after a hit at low health); a repeat of one death within 2.5 s is merged. */
    @Test
    void rozpoznanieZeWszystkichZrodel() {
        RemotePlayer bob = gracz("Bob", 5.5, 0.5), carl = gracz("Carl", 6.5, 0.5), dave = gracz("Dave", 7.5, 0.5);
        carl.setHealth(5);
        Gra.linia("tick");
        // The game's own calls, into which TytulMixin and SmierciMixin hook.
        mc.gui.hud.setTitle(Component.literal("Alex was slain by Steve"));
        Gra.linia("chat Alex was slain by Steve");
        mc.gui.hud.setOverlayMessage(Component.literal("Eve was shot by Alex"), false);
        bob.handleDamageEvent(new DamageSource(mc.player));
        bob.handleEntityEvent((byte) 3);
        for (Entity e : List.of(carl, dave)) {
            ((RemotePlayer) e).handleDamageEvent(new DamageSource(mc.player));
            mc.level.removeEntity(e.getId(), Entity.RemovalReason.DISCARDED);
        }
        assertTrue(Gra.czekaj(() -> Killfeed.opis().size() >= 4), Killfeed.opis()::toString);
        Gra.linia("chat Bob was slain by Steve");
        Gra.linia("tick 12");
        assertEquals(List.of("Steve > Alex", "Alex > Eve", "Steve > Bob", "Steve > Carl"),
                Killfeed.opis().stream().map(l -> l.substring(0, l.indexOf(" :"))).toList());
    }

    /** Combo and streak, rising sound, streak panel; own death resets the streak; the
     *  kill sound chip in the menu plays its sound. (The hitmarker is drawn with fills only,
     *  which the stand-in does not record.) */
    @Test
    void informacjaOWlasnymZabojstwie() {
        gracz("Bob", 5.5, 0.5);
        Gra.linia("chat You were slain by Alex");
        assertTrue(Gra.linia("chat Alex was slain by Steve").contains("[dzwiek] minecraft:block.note_block.bell 1.00"));
        String drugie = Gra.linia("chat Bob was slain by Steve");
        assertTrue(drugie.contains("[dzwiek] minecraft:block.note_block.bell 1.12"), drugie);
        assertEquals(2, Zabojstwa.stan()[1]);
        assertEquals(2, Zabojstwa.stan()[2]);
        String hud = hud();
        assertTrue(hud.contains(Jezyk.t("zab.podwojne").toUpperCase()) && hud.contains(Jezyk.t("zab.seria", 2))
                && hud.contains(" Bob\n"), hud);
        Gra.linia("chat You were slain by Bob");
        assertEquals(0, Zabojstwa.stan()[2]);

        menuZabojstw().testPrzewin(2000);
        String klik = Gra.linia("click " + miejsce(Gra.linia("screen"), Jezyk.t("zab.ding")));
        assertTrue(klik.contains("[dzwiek] minecraft:entity.arrow.hit_player 0.90"), klik);
        assertEquals("DING", TalmelixClient.konfig.zabDzwiek);
    }

    /** Each kill-spot marker answers its own option; the own-death marker stays while
     *  the player is away and goes when he walks back to the spot. */
    @Test
    void znacznikiMiejsca() {
        Konfig k = TalmelixClient.konfig;
        k.zabFala = k.zabSlup = k.zabZnacznik = false;
        Gra.linia("chat You were slain by Alex");
        mc.player.setHealth(0);
        Gra.linia("tick");
        assertEquals(1, Zabojstwa.stan()[3]);
        mc.player.setHealth(20);
        mc.player.setPos(40.5, mc.player.getY(), 0.5);
        Gra.linia("tick");
        String swiat = Gra.linia("world");
        assertTrue(ile(swiat, "talmelix_poswiata_trojkaty") > 0 && ile(swiat, "text") > 0, swiat);
        mc.player.setPos(1.5, mc.player.getY(), 0.5);
        Gra.linia("tick");
        assertEquals(0, Zabojstwa.stan()[3]);

        Gra.linia("chat Alex was slain by Steve");
        assertEquals(0, ile(Gra.linia("world"), "talmelix_poswiata_trojkaty"));
        k.zabFala = true;
        swiat = Gra.linia("world");
        assertTrue(ile(swiat, "talmelix_poswiata_trojkaty") > 0 && ile(swiat, "text") == 0, swiat);
        k.zabFala = false;
        k.zabSlup = true;
        assertTrue(ile(Gra.linia("world"), "talmelix_poswiata_trojkaty") > 0);
        k.zabSlup = false;
        k.zabZnacznik = true;
        swiat = swiat();
        assertTrue(ile(swiat, "talmelix_poswiata_trojkaty") == 0 && ile(swiat, "text") > 0, swiat);
    }

    /** A beast scene and a transformation start on a seen kill and are drawn; the
     *  settings cards show their previews from the pre-rendered sheets. */
    @Test
    void bestieIPrzemiany() {
        Konfig k = TalmelixClient.konfig;
        gracz("Bob", 5.5, 0.5);
        Gra.linia("tick");
        k.zabPrimal = "TREX";
        Gra.linia("chat Alex was slain by Steve");
        assertArrayEquals(new int[] {1, 1}, new int[] {Bestie.test()[2], Bestie.test()[3]});
        String swiat = swiat();
        assertTrue(ile(swiat, "entity_cutout") > 0 && ile(swiat, "debug_quads") > 0, swiat);
        k.zabPrimal = "BRAK";
        k.zabPrzemiana = "LAMPION";
        Gra.linia("chat Bob was slain by Steve");
        assertEquals(1, Przemiany.aktywne());
        swiat = swiat();
        assertTrue(ile(swiat, "talmelix_poswiata") > 0, swiat);   // END_MAIN, po shaderach

        menuZabojstw();
        var tekstury = mc.getTextureManager().textures().keySet().toString();
        assertTrue(tekstury.contains("talmelix:hd/textures/zabojstwa/podglad_trex.png")
                && tekstury.contains("talmelix:hd/textures/zabojstwa/podglad_lampion.png"), tekstury);
    }

    /** The kill feed panel shows killer and victim; "only own" hides strangers' kills. */
    @Test
    void panelKillfeedu() {
        TalmelixClient.konfig.kfTylkoSwoi = true;
        Gra.linia("chat Carl was slain by Bob");
        Gra.linia("chat Alex was slain by Steve");
        assertEquals(1, Killfeed.opis().size());
        String hud = hud();
        assertTrue(hud.contains(" Steve\n") && hud.contains(" Alex\n") && !hud.contains("Carl"), hud);
    }

    /** An attack starts hit effects in the world only while the module is on. */
    @Test
    void efektyTrafienia() {
        atak();
        assertEquals(0, ile(Gra.linia("world"), "talmelix_poswiata_trojkaty"));
        TalmelixClient.konfig.moduly.put("TRAFIENIA", true);
        atak();
        assertTrue(ile(Gra.linia("world"), "talmelix_poswiata_trojkaty") > 0);
    }

    /** After an attack the enemy's health shows above his head and the target panel
     *  shows him; before it (mode "in combat") nothing is drawn above him. */
    @Test
    void zdrowieICel() {
        assertEquals(0, ile(Gra.linia("world"), "text"));
        alex.setHealth(14);
        atak();
        assertTrue(ile(Gra.linia("world"), "text") > 0);
        hud();
        String hud = hud();
        assertTrue(hud.contains(" Alex\n"), hud);
    }

    /** Rule: death-message patterns (key, Staty pattern, loose forms, rejections). */
    @Test
    void wzorceSmierci() {
        Rozpoznawanie.Znani z = Rozpoznawanie.znani(List.of("Alex"), "Steve");
        assertEquals("Steve Alex slain KLUCZ", opis(Component.translatable("death.attack.player", "Alex", "Steve"), z));
        assertEquals("Steve Alex shot KLUCZ", opis(Component.translatable("death.attack.arrow", "Alex", "Steve"), z));
        assertEquals("Steve Alex shot WZOR", opis(Component.literal("Alex was shot by Steve using [Bow]"), z));
        assertEquals("null Alex drowned WZOR", opis(Component.literal("Alex drowned"), z));
        assertEquals("Alex Steve slain LUZNY", opis(Component.literal("You were slain by Alex"), z));
        assertEquals("Steve Alex slain LUZNY", opis(Component.literal("Alex został zabity przez Steve"), z));
        assertEquals("Steve Alex slain LUZNY", opis(Component.literal("Steve ⚔ Alex"), z));
        assertEquals("Steve Alex slain LUZNY", opis(Component.literal("Alex died by Steve"), z));
        assertEquals("null Alex slain LUZNY", opis(Component.literal("Alex was killed by the void"), z));
        assertEquals("Steve Alex slain LUZNY", opis(Component.literal("Zabiłeś Alex"), z));
        assertEquals("Alex Steve slain LUZNY", opis(Component.literal("Alex zabił cię"), z));
        assertNull(Rozpoznawanie.rozpoznaj(Component.literal("<Steve> Alex was killed by Steve"), z));
        assertNull(Rozpoznawanie.rozpoznaj(Component.literal("Bobby killed Carla"), z));
        assertNull(Rozpoznawanie.rozpoznaj(Component.literal("Alex zabił Steve " + "x".repeat(200)), z));
        assertNull(Rozpoznawanie.rozpoznaj(Component.literal("Steve → Carla"), z));
    }

    private static String opis(Component c, Rozpoznawanie.Znani z) {
        Rozpoznawanie.Smierc s = Rozpoznawanie.rozpoznaj(c, z);
        return s == null ? null : s.zabojca() + " " + s.ofiara() + " " + s.przyczyna() + " " + s.zrodlo();
    }

    /** Klatka świata chwilę po zdarzeniu (efekty wchodzą w ciągu kilkudziesięciu ms). */
    private static String swiat() {
        czekajMs(60);
        return Gra.linia("world");
    }

    /** HUD chwilę później (panele wjeżdżają w ciągu ok. 200 ms). */
    private static String hud() {
        czekajMs(250);
        return Gra.linia("hud");
    }

    private static void czekajMs(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Menu (prawy Shift) na ustawieniach zabójstw, bez panelu aktualizacji z pierwszego otwarcia. */
    private MenuTemerii menuZabojstw() {
        Gra.linia("key key.talmelix.menu tap");
        Gra.linia("tick");
        MenuTemerii m = (MenuTemerii) mc.gui.screen();
        m.pokazUstawieniaZabojstw();
        if (Gra.linia("screen").contains(" " + Jezyk.t("akt.tytul") + "\n")) Gra.linia("click 5 5");
        return m;
    }

    private void atak() {
        AttackEntityCallback.EVENT.invoker().interact(mc.player, mc.level, InteractionHand.MAIN_HAND, alex, null);
    }

    /** Inny gracz na liście serwera i w świecie, obok lokalnego. */
    private RemotePlayer gracz(String nick, double x, double z) {
        GameProfile p = new GameProfile(UUIDUtil.createOfflinePlayerUUID(nick), nick);
        mc.getConnection().dodajGracza(new PlayerInfo(p, false));
        RemotePlayer g = new RemotePlayer(mc.level, p);
        g.setPos(x, mc.player.getY(), z);
        mc.level.addEntity(g);
        return g;
    }

    /** Wierzchołki danego typu renderu z wyjścia linii "world". */
    static int ile(String swiat, String typ) {
        Matcher m = Pattern.compile("\\[swiat\\] " + Pattern.quote(typ) + ": (\\d+)").matcher(swiat);
        return m.find() ? Integer.parseInt(m.group(1)) : 0;
    }

    /** "x y" napisu z wyjścia linii "screen". */
    static String miejsce(String ekran, String napis) {
        Matcher m = Pattern.compile("\\[ekran\\] (-?\\d+),(-?\\d+) " + Pattern.quote(napis) + "\n").matcher(ekran);
        assertTrue(m.find(), ekran);
        return (Integer.parseInt(m.group(1)) + 2) + " " + (Integer.parseInt(m.group(2)) + 2);
    }

    static Konfig kopia(Konfig k) {
        Gson g = new Gson();
        return g.fromJson(g.toJson(k), Konfig.class);
    }

    static void przywroc(Konfig z) {
        try {
            for (Field f : Konfig.class.getFields())
                if (!Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers()))
                    f.set(TalmelixClient.konfig, f.get(z));
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        TalmelixClient.konfig.zapisz();
    }
}
