/* Catalog, points, wardrobe, cosmetic layers, Blockbench and Molang, emotes, the preview
 * avatar's ear twitch and animated weapon skins. */
package pl.talmelix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import pl.talmelix.animacje.Animacja;
import pl.talmelix.animacje.ModelBb;
import pl.talmelix.animacje.Molang;
import pl.talmelix.animacje.Poza;
import pl.talmelix.kosmetyki.Animowane;
import pl.talmelix.kosmetyki.BronSkin;
import pl.talmelix.kosmetyki.Emotki;
import pl.talmelix.kosmetyki.EmotkiKolo;
import pl.talmelix.kosmetyki.Katalog;
import pl.talmelix.kosmetyki.Kosmetyki;
import pl.talmelix.kosmetyki.Pierniczki;
import pl.talmelix.kosmetyki.Szafa;
import pl.talmelix.kosmetyki.UszyWarstwa;
import pl.talmelix.zabojstwa.Bestie;

/**
 * Drives the cosmetics features through the game that Gra boots and a PrzekaznikTestowy relay that
 * start() launches, reading results from the game's printed lines, relay traffic and render
 * submissions. The helpers store test files in the config folder under their SHA-256 hex names,
 * append entries to the server catalog JSON, and reload it with Katalog.wczytajZDysku. The catalog
 * text from before the first append is kept in katalogSerwera and written back in stop(). Each
 * test copies the config in przed() and restores it in po() after resetting the camera and calling
 * Gra.wyczysc(). polacz() sets the key and then the relay address, and waits until both are
 * accepted.
 */
class KosmetykiTest {
    /** Postać z Blockbencha: korpus i głowa; idle kiwa głową przez Molang, taniec to emotka. */
    private static final String BB = """
            {"meta":{"format_version":"5.0","model_format":"free"},"resolution":{"width":16,"height":16},
             "elements":[{"uuid":"e1","from":[-4,0,-2],"to":[4,12,2],"faces":{"north":{"uv":[0,0,8,12]}}},
                         {"uuid":"e2","from":[-4,12,-4],"to":[4,20,4],"origin":[0,12,0],"faces":{"north":{"uv":[0,0,8,8]}}}],
             "outliner":[{"uuid":"g1","name":"body","origin":[0,0,0],"children":["e1",
                          {"uuid":"g2","name":"head","origin":[0,12,0],"children":["e2"]}]}],
             "animations":[{"name":"animation.m.idle","loop":"loop","length":2,"animators":{"g2":{"name":"head",
                              "keyframes":[{"channel":"rotation","time":0,"data_points":[{"x":"math.sin(q.anim_time*90)*30","y":0,"z":0}]}]}}},
                           {"name":"animation.m.taniec_wolny","loop":"once","length":1.5,"animators":{}}]}""";
    /**
     * A single 2×16×2 element with texture slot #0. It is the model of both opaska and
     * miecz_ognia.
     */
    private static final String KOSTKA = """
            {"elements":[{"name":"ostrze","from":[7,0,7],"to":[9,16,9],"faces":{"north":{"uv":[0,0,2,16],"texture":"#0"}}}]}""";

    private static PrzekaznikTestowy relay;
    /**
     * Stays null until katalogTestowy first runs. Every later call rebuilds from this base text,
     * so test entries are not appended twice.
     */
    private static String katalogSerwera;
    private Konfig byl;
    private Minecraft mc;

    @BeforeAll
    static void start() throws Exception {
        // Touching Gra runs its static initializer, which boots the game before the relay starts.
        Gra.linia("tick");
        relay = PrzekaznikTestowy.uruchom();
        // The result is ignored, so a catalog that never arrives does not fail setup here.
        Gra.czekaj(() -> Katalog.wynik() != 0 && !Katalog.pobiera());
    }

    @AfterAll
    static void stop() throws Exception {
        // Only set once katalogTestowy has run; otherwise the catalog on disk was never changed.
        if (katalogSerwera != null) {
            Files.writeString(folder().resolve("katalog.json"), katalogSerwera);
            Katalog.wczytajZDysku();
        }
        relay.zamknij();
    }

    @BeforeEach
    void przed() {
        // Snapshot taken before any test edits stroj, uszyKolor or the key; po() puts it back.
        byl = ZabojstwaTest.kopia(TalmelixClient.konfig);
        mc = Minecraft.getInstance();
    }

    @AfterEach
    void po() {
        // warstwy() switches to third person, so the camera is reset before the next test.
        mc.options.setCameraType(CameraType.FIRST_PERSON);
        Gra.wyczysc();
        ZabojstwaTest.przywroc(byl);
    }

    /** The catalog loads from the catalog.example stand-in with every file
     *  stored under its SHA-256; read from disk, an entry whose file is missing stays hidden. */
    @Test
    void katalogZSerweraIDysku() throws Exception {
        odswiez();
        assertEquals(1, Katalog.wynik());
        assertEquals(List.of("kapelusz_slomkowy", "peleryna_gwiazdy"), idy());
        // Every texture or model a listed entry names must exist under pliki with a name equal to
        // its own SHA-256.
        for (Katalog.Wpis w : Katalog.rzeczy())
            for (String sha : new String[] {w.tekstura(), w.model()})
                if (sha != null) assertEquals(sha, sha(Files.readAllBytes(folder().resolve("pliki").resolve(sha))));
        // With the cape's texture gone, a reload from disk drops that entry. A new server fetch
        // brings the file and the entry back.
        Files.delete(folder().resolve("pliki").resolve(Katalog.wpis("peleryna_gwiazdy").tekstura()));
        Katalog.wczytajZDysku();
        assertEquals(List.of("kapelusz_slomkowy"), idy());
        odswiez();
        assertEquals(List.of("kapelusz_slomkowy", "peleryna_gwiazdy"), idy());
    }

    /** The balance and prices come from the points stand-in; a paid item is locked and
     *  its purchase is refused (unpaid), so it is not worn. */
    @Test
    void punktyIZakup() {
        Gra.odblokuj();
        Pierniczki.odswiez();
        // A balance of 0 against a price of 40 is what makes the hat locked and unavailable.
        assertTrue(Gra.czekaj(() -> Pierniczki.saldo() == 0 && Pierniczki.cena("kapelusz_slomkowy") == 40));
        Szafa.Rzecz kapelusz = Szafa.rzecz("kapelusz_slomkowy");
        assertTrue(Pierniczki.zablokowana(kapelusz.id()));
        assertFalse(Szafa.dostepna(kapelusz));
        Pierniczki.kup(kapelusz);
        // Waits until the purchase is no longer in progress and has left an error message.
        assertTrue(Gra.czekaj(() -> !Pierniczki.kupuje() && !Pierniczki.blad().isEmpty()));
        assertTrue(Pierniczki.blad().contains("brak środków"), Pierniczki.blad());
        assertFalse(Szafa.noszone().contains(kapelusz.id()));
    }

    /** Wearing and taking off, conflicts (ears, capes), leg sides, ear colour and the
     *  preview avatar; the outfit goes to the relay. */
    @Test
    void szafa() {
        polacz();
        Gra.linia("join pvp.example.org");
        // Toggling in this order checks the conflicts: uszy_b replaces uszy_a and peleryna_gwiazdy
        // replaces peleryna_lilie, as the list below shows.
        for (String id : List.of("uszy_a", "uszy_b", "peleryna_lilie", "peleryna_gwiazdy", "zakolanowki_lapki"))
            Szafa.przelacz(Szafa.rzecz(id));
        assertEquals(List.of("uszy_b", "peleryna_gwiazdy", "zakolanowki_lapki"), Szafa.noszone());
        // A single pair of socks takes both legs.
        assertEquals("obie", Szafa.noga("zakolanowki_lapki"));
        // A second pair splits the legs: the earlier one moves to the left leg and the new one to
        // the right.
        Szafa.przelacz(Szafa.rzecz("zakolanowki_biale"));
        assertEquals(List.of("lewa", "prawa"), List.of(Szafa.noga("zakolanowki_lapki"), Szafa.noga("zakolanowki_biale")));
        // Setting the white socks to both legs takes the other pair out of the worn list, as the
        // later assertion shows.
        Szafa.ustawNoge("zakolanowki_biale", "obie");
        Szafa.przelacz(Szafa.rzecz("uszy_b"));
        Szafa.przelacz(Szafa.rzecz("uszy_a"));
        TalmelixClient.konfig.uszyKolor = "#F2F2F2";
        assertEquals(List.of("uszy_a", "peleryna_gwiazdy", "zakolanowki_biale"), Szafa.noszone());
        // Waits for an outfit message carrying the new ear colour, because the colour is changed
        // in the config directly.
        assertTrue(Gra.czekaj(() -> ostatni("kosmetyki").toString().contains("#F2F2F2")));
        // The exact payload: a slot-to-id map in stroj, the leg side under NOGI, and the ear
        // variant and colour under uszy.
        assertEquals(JsonParser.parseString("""
                {"t":"kosmetyki","mc":"Steve","stroj":{"GLOWA":"uszy_a","NOGI":"obie","PLECY":"peleryna_gwiazdy",
                 "SPODNIE":"zakolanowki_biale"},"uszy":{"w":"A","k":"#F2F2F2"}}"""), ostatni("kosmetyki"));
        // A preview id makes the renderer show only the previewed item, not the worn outfit.
        AvatarRenderState podglad = stan();
        podglad.id = Kosmetyki.idPodgladu("uszy_b");
        assertEquals(List.of("uszy_b"), Kosmetyki.noszone(podglad));
    }

    /** The six cosmetic layers sit on both player renderers; in third person each kind
     *  (ears, head model, socks, capes, catalog item, character) adds vertices to the player, in
     *  first person none; a worn weapon skin replaces the sword in hand. */
    @Test
    void warstwy() throws Exception {
        // The layer set is checked on both the wide and the slim player renderer.
        for (boolean slim : new boolean[] {false, true}) {
            Set<String> klasy = new HashSet<>();
            mc.getEntityRenderDispatcher().playerRenderer(slim).layers().forEach(w -> klasy.add(w.getClass().getSimpleName()));
            assertTrue(klasy.containsAll(List.of("UszyWarstwa", "PelerynaWarstwa", "GlowaWarstwa", "NogiWarstwa",
                    "KatalogWarstwa", "PostacWarstwa")), klasy::toString);
        }
        katalogTestowy();
        Gra.odblokuj();
        Gra.linia("join pvp.example.org");
        mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
        // With nothing worn, the world render has no entity_cutout submissions, so any count later
        // comes from the item under test.
        assertEquals(0, ZabojstwaTest.ile(Gra.linia("world"), "entity_cutout"));
        for (String id : List.of("uszy_a", "uszy_teemo", "zakolanowki_lapki", "peleryna_lilie", "peleryna_gwiazdy",
                "opaska", "rycerz")) {
            // Clearing the outfit first means each count below reflects one item alone.
            TalmelixClient.konfig.stroj.clear();
            Szafa.przelacz(Szafa.rzecz(id));
            assertTrue(ZabojstwaTest.ile(Gra.linia("world"), "entity_cutout") > 0, id);
        }
        mc.options.setCameraType(CameraType.FIRST_PERSON);
        // In first person the same outfit adds nothing.
        assertEquals(0, ZabojstwaTest.ile(Gra.linia("world"), "entity_cutout"));
        Szafa.przelacz(Szafa.rzecz("miecz_ognia"));
        // The mixin in the resolver adds layers to the sword's render state only when a weapon
        // skin is worn.
        assertFalse(bron().layers().isEmpty());
        // Niepełny wpis prawej ręki w panelu: wartości wbudowane, też przy blokowaniu tarczą.
        Map<String, float[]> krotki = Map.of("thirdperson_righthand", new float[] {1, 2, 3});
        // A right-hand entry with only three numbers and a lookup that finds nothing still yield
        // nine values, with and without the blocking flag.
        assertEquals(9, BronSkin.wartosci(krotki, k -> null, false, "thirdperson_righthand", false).length);
        assertEquals(9, BronSkin.wartosci(krotki, k -> null, true, "thirdperson_righthand", true).length);
    }

    /** A catalog Blockbench model gives its bones, state and emote animations, and its
     *  Molang keyframe turns the head; the beast model from the resources loads with textures. */
    @Test
    void blockbench() throws Exception {
        katalogTestowy();
        Katalog.Wpis w = Katalog.wpis("rycerz");
        ModelBb m = Katalog.modelBb(w);
        assertEquals(3, m.kosci());
        Map<String, Animacja> stany = Animowane.animacje(w, m);
        // The idle state maps to the model's idle animation; the emote is left out of the state
        // map.
        assertEquals("animation.m.idle", stany.get("idle").nazwa);
        assertFalse(stany.containsValue(m.animacja("animation.m.taniec_wolny")));
        Poza p = new Poza(m.kosci());
        // Samples at anim_time 1; the x rotation of a bone sits at index 3 × its bone index in
        // obrot.
        m.animacja("animation.m.idle").probka(1f, p, 0);
        assertEquals(30f, Math.abs(p.obrot[3 * m.kosc(new String[] {"head"})]), 1e-3f);
        int[] trex = Bestie.test();
        assertTrue(trex[0] > 0 && trex[1] > 0 && trex[3] == 1);
    }

    /** Rule: Molang (precedence, comparisons, ternary, functions in degrees, queries, errors). */
    @Test
    void molang() {
        // From the cases below, anim_time is 2 and life_time is 5: q.anim_time*10 +
        // query.life_time = 20 + 5 = 25.
        Molang.Kontekst k = new Molang.Kontekst(2, 5);
        // Division by zero, a failed comparison in a ternary with no else branch, a parse error,
        // and unknown queries or functions each give 0. Trig takes degrees, so sin(90) + cos(0) =
        // 2, and a trailing f after a number is accepted.
        double[][] przypadki = {
                {licz("1 + 2 * 3", k), 7}, {licz("-(2 + 2) * 2", k), -8}, {licz("10 / 0", k), 0},
                {licz("q.anim_time * 10 + query.life_time", k), 25}, {licz("math.sin(90) + cos(0)", k), 2},
                {licz("q.anim_time > 1 ? 5 : 6", k), 5}, {licz("q.anim_time >= 3 ? 5", k), 0},
                {licz("math.clamp(5, 0, 3) + lerp(2, 6, 0.25)", k), 6},
                {licz("math.pow(2, 3) + mod(7, 3) + abs(-1) + math.pi", k), 10 + Math.PI},
                {licz("1 + * 2", k), 0}, {licz("q.nieznane + math.nic(3)", k), 0}, {licz("1.5f", k), 1.5}};
        // Each row holds the computed value first and the expected value second.
        for (int i = 0; i < przypadki.length; i++) assertEquals(przypadki[i][1], przypadki[i][0], 1e-9, "przypadek " + i);
    }

    /** Rule: Molang — && and || bind looser than comparisons, || looser than &&. */
    @Test
    void molangPierwszenstwo() {
        Molang.Kontekst k = new Molang.Kontekst(2, 5);
        // With anim_time 2 this is (2>1) && (2<2) = 1 && 0 = 0. It would differ if && bound
        // tighter than the comparisons.
        assertEquals(0, licz("q.anim_time > 1 && q.anim_time < 2", k));
        assertEquals(1, licz("!(1 == 1) || 2 == 2", k));
        // If && binds tighter, this is 1 || (0 && 0) = 1. Reading left to right would give (1 ||
        // 0) && 0 = 0.
        assertEquals(1, licz("1 || 0 && 0", k));
    }

    /** Holding B opens the emote wheel with the worn model's emotes; a click plays one
     *  and broadcasts it, a tap of B stops it; emotes from the relay start and stop. */
    @Test
    void emotki() throws Exception {
        katalogTestowy();
        polacz();
        Gra.linia("join pvp.example.org");
        Szafa.przelacz(Szafa.rzecz("rycerz"));
        // Holding the emote key and ticking opens the wheel; the worn model offers one emote.
        Gra.linie("key key.talmelix.emotki hold", "tick");
        assertEquals(1, ((EmotkiKolo) mc.gui.screen()).ile());
        Gra.linia("click 480 20");
        assertEquals("animation.m.taniec_wolny", Emotki.aktywna("Steve"));
        assertTrue(Gra.czekaj(() -> ostatni("emotka").toString().contains("taniec_wolny")));
        // Release and then tap: the tap of a held-then-released key stops the running emote.
        Gra.linie("key key.talmelix.emotki release", "key key.talmelix.emotki tap", "tick");
        assertNull(Emotki.aktywna("Steve"));
        // Stopping is broadcast as an emote message with an empty name.
        assertTrue(Gra.czekaj(() -> "".equals(ostatni("emotka").get("nazwa").getAsString())));
        relay.wyslij(JsonParser.parseString("{\"t\":\"emotka\",\"mc\":\"Alex\",\"nazwa\":\"animation.m.taniec_wolny\"}").getAsJsonObject());
        assertTrue(Gra.czekaj(() -> Emotki.aktywna("Alex") != null));
        // An empty name from the relay stops Alex's emote, the same signal as above.
        relay.wyslij(JsonParser.parseString("{\"t\":\"emotka\",\"mc\":\"Alex\",\"nazwa\":\"\"}").getAsJsonObject());
        assertTrue(Gra.czekaj(() -> Emotki.aktywna("Alex") == null));
    }

    /** A wardrobe preview avatar (negative id) twitches its ears once a period, not
     *  without pause. */
    @Test
    void uszyPodgladuDrgajaZPrzerwa() {
        Gra.odblokuj();
        Gra.linia("join pvp.example.org");
        AvatarRenderState s = stan();
        // A negative preview id puts the ear layer into its wardrobe-preview twitch.
        s.id = Kosmetyki.idPodgladu("uszy_a");
        UszyWarstwa uszy = (UszyWarstwa) mc.getEntityRenderDispatcher().playerRenderer(false).layers().stream()
                .filter(w -> w instanceof UszyWarstwa).findFirst().orElseThrow();
        int wRuchu = 0;
        // Over 97 ticks the twitch must show at least once but on at most 5 ticks, so the ears
        // rest between twitches.
        for (int t = 0; t < 97; t++) {
            s.ageInTicks = t;
            // A fresh storage each tick makes node 0 this tick's ear submission.
            SubmitNodeStorage zgloszenia = new SubmitNodeStorage();
            uszy.submit(new PoseStack(), zgloszenia, 0xF000F0, s, 0, 0);
            ModelPart futro = ((SubmitNodeStorage.ModelPartNode) zgloszenia.nodes().get(0)).part();
            // A tick counts as moving when the l child's xRot is more than 1e-4 away from -0.04.
            if (Math.abs(futro.getChild("l").xRot + 0.04f) > 1e-4f) wRuchu++;
        }
        assertTrue(wRuchu > 0 && wRuchu <= 5, "ticki w ruchu: " + wRuchu);
    }

    /** An animated weapon skin (4 frames, one tick each) changes frame over time. */
    @Test
    void animowanaBronZmieniaKlatke() throws Exception {
        katalogTestowy();
        Gra.odblokuj();
        Gra.linia("join pvp.example.org");
        Szafa.przelacz(Szafa.rzecz("miecz_ognia"));
        Set<Float> klatki = new HashSet<>();
        // Six renders 60 ms apart span several one-tick frames of the four-frame texture.
        for (int i = 0; i < 6; i++) {
            SubmitNodeStorage zgloszenia = new SubmitNodeStorage();
            bron().submit(new PoseStack(), zgloszenia, 0xF000F0, 0, 0);
            for (SubmitNodeStorage.Node n : zgloszenia.nodes())
                if (n instanceof SubmitNodeStorage.CustomGeometry g) g.renderer().render(g.pose(), pierwszeV(klatki));
            Thread.sleep(60);
        }
        assertTrue(klatki.size() > 1, klatki::toString);
    }

    /* ---------- pomocnicze ---------- */

    /** Miecz w ręce ze stanem od resolvera modeli przedmiotów gry (w nim PrzedmiotMixin woła BronSkin). */
    private ItemStackRenderState bron() {
        // Runs the game's own model resolution for a third-person right-hand iron sword, so the
        // skin is applied as in play.
        ItemStackRenderState stan = new ItemStackRenderState();
        mc.getItemModelResolver().updateForTopItem(stan, new ItemStack(Items.IRON_SWORD),
                ItemDisplayContext.THIRD_PERSON_RIGHT_HAND, mc.level, mc.player, 0);
        return stan;
    }

    private AvatarRenderState stan() {
        @SuppressWarnings("unchecked")
        AvatarRenderer<Player> r = (AvatarRenderer<Player>) mc.getEntityRenderDispatcher().getRenderer(mc.player);
        // Render state for the local player at partial tick 1.
        return r.createRenderState(mc.player, 1f);
    }

    /** Konsument zapisujący V pierwszego wierzchołka (klatkę tekstury). */
    private static VertexConsumer pierwszeV(Set<Float> v) {
        return new VertexConsumer() {
            // Only the first setUv call per consumer is recorded; each geometry node gets its own
            // consumer.
            private boolean jest;
            public VertexConsumer addVertex(float x, float y, float z) { return this; }
            public VertexConsumer setColor(int r, int g, int b, int a) { return this; }
            public VertexConsumer setColor(int argb) { return this; }
            public VertexConsumer setUv(float u, float vv) { if (!jest) v.add(vv); jest = true; return this; }
            public VertexConsumer setUv1(int u, int vv) { return this; }
            public VertexConsumer setUv2(int u, int vv) { return this; }
            public VertexConsumer setNormal(float x, float y, float z) { return this; }
            public VertexConsumer setLineWidth(float w) { return this; }
        };
    }

    private static double licz(String w, Molang.Kontekst k) {
        // Parses and then evaluates; the molang tests expect invalid input to give 0.
        return Molang.parsuj(w).licz(k);
    }

    private static void polacz() {
        // The key is set before the relay address, and the wait needs both the relay confirmation
        // and the unlocked access.
        Gra.linia("/talmelix klucz k");
        Gra.linia("/talmelix przekaznik " + relay.adres());
        assertTrue(Gra.czekaj(() -> TalmelixClient.przekaznik.potwierdzony() && Dostep.odblokowany()));
    }

    private static JsonObject ostatni(String typ) {
        List<JsonObject> l = relay.typu(typ);
        // Returns an empty object when nothing of that type has arrived, so toString checks inside
        // czekaj keep waiting.
        return l.isEmpty() ? new JsonObject() : l.get(l.size() - 1);
    }

    private static void odswiez() {
        // Records the time of the last result and lets any running fetch finish. The wait below
        // then passes only once this refresh has produced a new result.
        long przed = Katalog.kiedyWynik();
        Gra.czekaj(() -> !Katalog.pobiera());
        Katalog.odswiez();
        assertTrue(Gra.czekaj(() -> Katalog.kiedyWynik() != przed && !Katalog.pobiera()));
    }

    private static List<String> idy() {
        return Katalog.rzeczy().stream().map(Katalog.Wpis::id).toList();
    }

    private static Path folder() {
        return FabricLoader.getInstance().getConfigDir().resolve("talmelix").resolve("kosmetyki");
    }

    /** Katalog serwera z trzema rzeczami testowymi (opaska, postać, animowany miecz) z dysku. */
    private static void katalogTestowy() throws Exception {
        // Captured once, before any test entries, so repeated calls start again from the server
        // text.
        if (katalogSerwera == null) katalogSerwera = Files.readString(folder().resolve("katalog.json"));
        JsonObject kat = JsonParser.parseString(katalogSerwera).getAsJsonObject();
        // tex is 16×16 and tex4 is 16×64, the texture of the four-frame sword.
        String tex = plik(png(16)), tex4 = plik(png(64)), kostka = plik(KOSTKA.getBytes(StandardCharsets.UTF_8)),
                bb = plik(BB.getBytes(StandardCharsets.UTF_8));
        // Gson's parseString accepts these single-quoted entries leniently. Each entry points at
        // files by their hash names.
        for (String r : List.of(
                "{'id':'opaska','czesc':'glowa','kategoria':'GLOWA','tekstura':'" + tex + "','model':'" + kostka + "'}",
                "{'id':'rycerz','czesc':'postac','kategoria':'KLATA','tekstura':'" + tex + "','model':'" + bb + "'}",
                "{'id':'miecz_ognia','czesc':'bron','kategoria':'BRON','narzedzia':['miecz'],'klatki':4,'tempo':1,"
                        + "'tekstura':'" + tex4 + "','model':'" + kostka + "'}"))
            kat.getAsJsonArray("rzeczy").add(JsonParser.parseString(r));
        Files.writeString(folder().resolve("katalog.json"), kat.toString());
        // Reloading from disk makes the three test entries visible without a server fetch.
        Katalog.wczytajZDysku();
    }

    private static String plik(byte[] b) throws Exception {
        // Files are content-addressed: the name is the SHA-256 hex of the bytes, matching what
        // katalogZSerweraIDysku checks.
        String s = sha(b);
        Files.createDirectories(folder().resolve("pliki"));
        Files.write(folder().resolve("pliki").resolve(s), b);
        return s;
    }

    private static String sha(byte[] b) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(b));
    }

    /** PNG 16 × wys, każdy wiersz innego koloru. */
    private static byte[] png(int wys) throws Exception {
        BufferedImage obraz = new BufferedImage(16, wys, BufferedImage.TYPE_INT_ARGB);
        // Row y is opaque grey y*0x040404, e.g. row 1 is 0xFF040404, so every row up to 64 has a
        // distinct colour.
        for (int y = 0; y < wys; y++) for (int x = 0; x < 16; x++) obraz.setRGB(x, y, 0xFF000000 | y * 0x040404);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        ImageIO.write(obraz, "png", o);
        return o.toByteArray();
    }
}
