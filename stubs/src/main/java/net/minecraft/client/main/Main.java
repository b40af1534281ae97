// Stand-in for Minecraft's net.minecraft.client.main.Main: boots the mod as the Fabric loader would and runs the game from typed lines
package net.minecraft.client.main;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.brigadier.CommandDispatcher;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Reader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientChunkEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.LivingEntityRenderLayerRegistrationCallback;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.LightmapRenderStateExtractor;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.feature.FeatureRenderDispatcher;
import net.minecraft.client.renderer.fog.FogData;
import net.minecraft.client.renderer.fog.FogRenderer;
import net.minecraft.client.renderer.state.LevelRenderState;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.core.UUIDUtil;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.levelgen.Heightmap;

import org.joml.Quaternionf;
import org.lwjgl.glfw.GLFW;

/**
 * Gra zastępcza. {@link #uruchom()} (raz na JVM): jak loader Fabric czyta fabric.mod.json z class
 * path, tworzy punkty wejścia "client" i woła onInitializeClient, wywołuje rejestrację komend z
 * dyspozytorem, buduje renderery gracza (zdarzenie warstw) i otwiera ekran tytułowy.
 * Potem linie, ze stdin albo przez {@link #wykonaj(String)}, który zwraca to, co linia wypisała:
 * {@code /<komenda>}, {@code key <przypisanie> [tap|hold|release]}, {@code tick [n]},
 * {@code join <adres>}, {@code leave}, {@code chat <tekst>}, {@code hud}, {@code screen},
 * {@code click <x> <y> [right]}, {@code drag <x0> <y0> <x1> <y1>}, {@code type <tekst>},
 * {@code press <klawisz GLFW>}, {@code scroll <dy>}, {@code mouse <dx> <dy>}, {@code esc}, {@code world},
 * {@code quit}. Błąd linii: "[blad] linia: wyjątek", gra działa dalej.
 * {@link #wyczysc()} wraca do stanu bez świata i bez ekranu (między testami).
 */
public final class Main {
    private static final ByteArrayOutputStream ZAPIS = new ByteArrayOutputStream();
    private static final CommandDispatcher<FabricClientCommandSource> KOMENDY = new CommandDispatcher<>();
    private static final FabricClientCommandSource ZRODLO = new FabricClientCommandSource();
    private static boolean uruchomiona;
    private static boolean koniec;
    private static Screen ostatniEkran;
    private static double myszX = -1, myszY = -1;
    private static RenderBuffers bufory;
    private static FeatureRenderDispatcher rysownik;
    private static final FogRenderer MGLA = new FogRenderer();
    private static final LightmapRenderStateExtractor SWIATLO = new LightmapRenderStateExtractor();

    private Main() {
    }

    /**
     * Unlike Minecraft's Main, which parses launch arguments and runs the game loop, this reads
     * one command per stdin line until quit or end of input; with no console attached, non-blank
     * lines are echoed so piped scripts show in the output.
     */
    public static void main(String[] args) throws IOException {
        uruchom();
        System.out.println("[start] linie: /komenda, key <przypisanie> [tap|hold|release], tick [n], join <adres>, "
                + "leave, chat <tekst>, hud, screen, click <x> <y> [right], drag <x0> <y0> <x1> <y1>, type <tekst>, "
                + "press <klawisz>, scroll <dy>, mouse <dx> <dy>, esc, world, quit");
        BufferedReader wejscie = new BufferedReader(new InputStreamReader(System.in, UTF_8));
        boolean echo = System.console() == null;
        String linia;
        while (!koniec && (linia = wejscie.readLine()) != null) {
            if (echo && !linia.isBlank()) System.out.println("> " + linia);
            wykonaj(linia);
        }
        // End of input counts as quit, so CLIENT_STOPPING and mc.stop() still run.
        if (!koniec) wykonaj("quit");
        System.exit(0);
    }

    /** Start gry z modem; kolejne wywołania nic nie robią. */
    public static synchronized void uruchom() {
        if (uruchomiona) return;
        uruchomiona = true;
        // Wszystko, co trafia na stdout, idzie też do zapisu, z którego wykonaj() zwraca wynik linii.
        PrintStream wyjscie = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                wyjscie.write(b);
                synchronized (ZAPIS) { ZAPIS.write(b); }
            }

            @Override
            public void write(byte[] b, int od, int ile) {
                wyjscie.write(b, od, ile);
                synchronized (ZAPIS) { ZAPIS.write(b, od, ile); }
            }

            @Override
            public void flush() { wyjscie.flush(); }
        }, true, UTF_8));

        Minecraft mc = Minecraft.getInstance();
        try {
            for (String klasa : punktyWejscia("client"))
                ((ClientModInitializer) Class.forName(klasa).getDeclaredConstructor().newInstance()).onInitializeClient();
        } catch (ReflectiveOperationException | IOException e) {
            throw new IllegalStateException("punkt wejscia: " + e, e);
        }
        // Command registration fires once, after every entrypoint's onInitializeClient, into
        // KOMENDY, which /-lines later execute against with ZRODLO.
        ClientCommandRegistrationCallback.EVENT.invoker().register(KOMENDY, new CommandBuildContext() { });
        // Gra buduje renderery po starcie modów; każdy renderer istoty dostaje zdarzenie warstw.
        for (boolean slim : new boolean[] {false, true}) {
            AvatarRenderer<Player> r = mc.getEntityRenderDispatcher().playerRenderer(slim);
            LivingEntityRenderLayerRegistrationCallback.EVENT.invoker().registerRenderLayers(EntityType.PLAYER, r,
                    warstwa -> r.addLayer(naWarstwe(warstwa)), new EntityRendererProvider.Context());
        }
        mc.gui.setScreen(new TitleScreen());
        zmianaEkranu(mc);
    }

    /** Jedna linia; zwraca to, co w tym czasie wypisano na stdout. */
    public static synchronized String wykonaj(String linia) {
        uruchom();
        Minecraft mc = Minecraft.getInstance();
        // ZAPIS is reset before the line and zmianaEkranu runs after it, so the returned text
        // holds only this line's output, including any screen opened or closed notice.
        synchronized (ZAPIS) { ZAPIS.reset(); }
        try {
            linia(mc, linia);
        } catch (Throwable e) {
            System.out.println("[blad] " + linia + ": " + e);
        }
        zmianaEkranu(mc);
        System.out.flush();
        synchronized (ZAPIS) { return ZAPIS.toString(UTF_8); }
    }

    /** Między testami: wyjście ze świata (DISCONNECT), zamknięcie ekranu, zadania wykonane. */
    public static synchronized void wyczysc() {
        uruchom();
        Minecraft mc = Minecraft.getInstance();
        if (mc.level != null) wyjdz(mc);
        mc.gui.setScreen(null);
        ostatniEkran = null;
        myszX = myszY = -1;
        mc.uruchomZadania();
    }

    private static void linia(Minecraft mc, String linia) throws Exception {
        String l = linia.stripLeading();
        if (l.isBlank()) return;
        if (l.startsWith("/")) {
            KOMENDY.execute(l.substring(1).strip(), ZRODLO);
            return;
        }
        int spacja = l.indexOf(' ');
        // Splits on the first space: "click 10 20" gives slowo click and a = [10, 20]; a line with
        // no argument gives a = [""], so a[0] is empty rather than missing.
        String slowo = spacja < 0 ? l.strip() : l.substring(0, spacja);
        String reszta = spacja < 0 ? "" : l.substring(spacja + 1);
        String[] a = reszta.strip().split("\\s+");
        switch (slowo) {
            case "key" -> klawisz(a);
            case "tick" -> {
                int n = reszta.isBlank() ? 1 : Integer.parseInt(a[0]);
                for (int i = 0; i < n; i++) tick(mc);
                System.out.println("[tick] " + n);
            }
            case "join" -> dolacz(mc, reszta.strip());
            case "leave" -> wyjdz(mc);
            case "chat" -> {
                Component w = Component.literal(reszta);
                ClientReceiveMessageEvents.GAME.invoker().onReceiveGameMessage(w, false);
                mc.gui.hud.getChat().addMessage(w);
            }
            case "hud" -> hud(mc);
            case "screen" -> ekran(mc);
            case "click" -> {
                if (a.length > 2 && !a[2].equals("right")) throw new IllegalArgumentException("click <x> <y> [right]");
                Screen s = ekranPodMysza(mc, Double.parseDouble(a[0]), Double.parseDouble(a[1]));
                MouseButtonEvent e = new MouseButtonEvent(myszX, myszY,
                        a.length > 2 ? GLFW.GLFW_MOUSE_BUTTON_RIGHT : GLFW.GLFW_MOUSE_BUTTON_LEFT);
                s.mouseClicked(e, false);
                // The release follows at once on whichever screen is then open, where the game
                // would deliver it as a separate later event.
                if (mc.gui.screen() != null) mc.gui.screen().mouseReleased(e);
            }
            case "drag" -> przeciagnij(mc, Double.parseDouble(a[0]), Double.parseDouble(a[1]),
                    Double.parseDouble(a[2]), Double.parseDouble(a[3]));
            case "type" -> {
                ekranPodMysza(mc, myszX, myszY);
                reszta.codePoints().forEach(z -> {
                    if (mc.gui.screen() != null) mc.gui.screen().charTyped(new CharacterEvent(z, 0));
                });
            }
            // The name is looked up as key.keyboard.<name>, so "press enter" sends the key
            // InputConstants maps to key.keyboard.enter, with scancode and modifiers 0.
            case "press" -> nacisnij(mc, InputConstants.getKey("key.keyboard." + a[0].toLowerCase(java.util.Locale.ROOT)).getValue());
            case "esc" -> nacisnij(mc, GLFW.GLFW_KEY_ESCAPE);
            case "scroll" -> {
                if (mc.gui.screen() == null) mc.mouseHandler.onScroll(mc.getWindow().handle(), 0, Double.parseDouble(a[0]));
                else ekranPodMysza(mc, myszX, myszY).mouseScrolled(myszX, myszY, 0, Double.parseDouble(a[0]));
            }
            case "mouse" -> {
                // Ruch myszy obraca gracza (jak MouseHandler w grze).
                if (mc.player == null) throw new IllegalStateException("nie ma gracza");
                mc.player.turn(Double.parseDouble(a[0]), Double.parseDouble(a[1]));
                System.out.println(String.format(Locale.ROOT, "[mysz] gracz: yaw %.1f pitch %.1f",
                        mc.player.getYRot(), mc.player.getXRot()));
            }
            case "world" -> swiat(mc);
            case "quit" -> {
                ClientLifecycleEvents.CLIENT_STOPPING.invoker().onClientStopping(mc);
                mc.stop();
                koniec = true;
                System.out.println("[koniec]");
            }
            default -> throw new IllegalArgumentException("nieznana linia");
        }
    }

    /** tap: jedno kliknięcie; hold: wciśnięty i kliknięty; release: puszczony. */
    private static void klawisz(String[] a) {
        KeyMapping k = KeyMapping.wedlugNazwy(a[0]);
        if (k == null) throw new IllegalArgumentException("nie ma przypisania " + a[0]);
        String jak = a.length > 1 ? a[1] : "tap";
        InputConstants.Key klaw = InputConstants.getKey(k.saveString());
        boolean zKlawiatury = klaw.getType() == InputConstants.Type.KEYSYM;
        switch (jak) {
            case "tap" -> k.kliknij();
            // hold counts a click like tap and also passes the bound keyboard key to
            // InputConstants.ustawWcisniety with true (release passes false); mouse bindings skip
            // that call.
            case "hold" -> {
                k.setDown(true);
                k.kliknij();
                if (zKlawiatury) InputConstants.ustawWcisniety(klaw.getValue(), true);
            }
            case "release" -> {
                k.setDown(false);
                if (zKlawiatury) InputConstants.ustawWcisniety(klaw.getValue(), false);
            }
            default -> throw new IllegalArgumentException("tap, hold albo release, nie " + jak);
        }
        System.out.println("[klawisz] " + k.getName() + " (" + klaw.getDisplayName().getString() + ") " + jak);
    }

    /** Tick gry: świat, END_CLIENT_TICK, potem zadania z execute. */
    private static void tick(Minecraft mc) {
        if (mc.level != null) {
            mc.level.tickEntities();
            mc.level.tick(() -> true);
        }
        // Only END_CLIENT_TICK fires here; Fabric's START_CLIENT_TICK, which the real client fires
        // at the start of each tick, has no caller, and queued tasks run after the event rather
        // than before the tick.
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(mc);
        mc.uruchomZadania();
    }

    /** Świat z terenem, gracz na ziemi w (0.5, 0.5), serwer, chunki w zasięgu widzenia, JOIN. */
    private static void dolacz(Minecraft mc, String adres) {
        if (adres.isEmpty()) throw new IllegalArgumentException("join <adres>");
        if (mc.level != null) wyjdz(mc);
        ClientLevel swiat = new ClientLevel();
        mc.level = swiat;
        ClientPacketListener polaczenie = new ClientPacketListener();
        String nick = mc.getUser().getName();
        GameProfile profil = new GameProfile(UUIDUtil.createOfflinePlayerUUID(nick), nick);
        polaczenie.dodajGracza(new PlayerInfo(profil, false));
        LocalPlayer gracz = new LocalPlayer(swiat, profil, polaczenie);
        swiat.getChunkSource().wczytaj(0, 0);
        // The position comes from the MOTION_BLOCKING height at column (0, 0) after that chunk is
        // loaded, not from a server packet.
        gracz.setPos(0.5, swiat.getHeight(Heightmap.Types.MOTION_BLOCKING, 0, 0), 0.5);
        gracz.setOnGround(true);
        swiat.addEntity(gracz);
        mc.player = gracz;
        mc.ustawSerwer(new ServerData(adres, adres, ServerData.Type.OTHER));
        mc.gui.setScreen(null);
        // CHUNK_LOAD fires for a square of side 2r+1 around the origin: render distance 2 gives 25
        // chunks, including (0, 0) loaded above.
        int zasieg = mc.options.getEffectiveRenderDistance();
        for (int cx = -zasieg; cx <= zasieg; cx++)
            for (int cz = -zasieg; cz <= zasieg; cz++)
                ClientChunkEvents.CHUNK_LOAD.invoker().onChunkLoad(swiat, swiat.getChunkSource().wczytaj(cx, cz));
        System.out.println("[swiat] " + adres + ": " + nick + " na " + gracz.getX() + " " + gracz.getY() + " "
                + gracz.getZ() + ", chunki " + (2 * zasieg + 1) * (2 * zasieg + 1));
        ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(polaczenie, new PacketSender() { }, mc);
    }

    /** DISCONNECT, potem świat, gracz i serwer wyczyszczone; gra wraca do ekranu tytułowego. */
    private static void wyjdz(Minecraft mc) {
        if (mc.level == null) throw new IllegalStateException("nie ma swiata");
        // DISCONNECT fires before mc.disconnect, so listeners still see the level and the
        // connection.
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(mc.getConnection(), mc);
        mc.disconnect(new TitleScreen(), false);
        System.out.println("[swiat] rozlaczono");
    }

    /** Każdy element HUD w kolejności (celownik też), potem zapisane napisy. */
    private static void hud(Minecraft mc) {
        if (mc.level == null) {
            System.out.println("[hud] bez swiata gra nie rysuje HUD");
            return;
        }
        Window w = mc.getWindow();
        GuiGraphicsExtractor g = new GuiGraphicsExtractor(w.getGuiScaledWidth(), w.getGuiScaledHeight());
        HudElementRegistry.extractAll(g, DeltaTracker.ONE);
        System.out.println("[hud] elementy: " + HudElementRegistry.order());
        wypisz("[hud] ", g.zabierzNapisy());
    }

    private static void ekran(Minecraft mc) {
        Screen s = mc.gui.screen();
        if (s == null) {
            System.out.println("[ekran] brak");
            return;
        }
        List<GuiGraphicsExtractor.Napis> napisy = klatka(mc, s);
        System.out.println("[ekran] " + opis(s));
        wypisz("[ekran] ", napisy);
    }

    /** Klatka ekranu z kursorem w (x, y), jak w grze przed wejściem; zwraca ekran. */
    private static Screen ekranPodMysza(Minecraft mc, double x, double y) {
        Screen s = mc.gui.screen();
        if (s == null) throw new IllegalStateException("nie ma otwartego ekranu");
        myszX = x;
        myszY = y;
        klatka(mc, s);
        return s;
    }

    /**
     * Lewy przycisk wciśnięty w (x0, y0), kursor do (x1, y1) krokami najwyżej 4 piksele GUI, każdy
     * krok klatką i mouseDragged z jego przesunięciem (gra wysyła jeden na ruch myszy), puszczony w (x1, y1).
     */
    private static void przeciagnij(Minecraft mc, double x0, double y0, double x1, double y1) {
        ekranPodMysza(mc, x0, y0).mouseClicked(new MouseButtonEvent(x0, y0, GLFW.GLFW_MOUSE_BUTTON_LEFT), false);
        // Steps are ceil(longest axis / 4): dragging (0, 0) to (10, 3) gives ceil(2.5) = 3 steps
        // to x 3.33, 6.67 and 10, each with its own delta; equal end points give 0 steps, so only
        // press and release.
        int kroki = (int) Math.ceil(Math.max(Math.abs(x1 - x0), Math.abs(y1 - y0)) / 4);
        for (int i = 1; i <= kroki && mc.gui.screen() != null; i++) {
            double px = myszX, py = myszY;
            Screen s = ekranPodMysza(mc, x0 + (x1 - x0) * i / kroki, y0 + (y1 - y0) * i / kroki);
            s.mouseDragged(new MouseButtonEvent(myszX, myszY, GLFW.GLFW_MOUSE_BUTTON_LEFT), myszX - px, myszY - py);
        }
        if (mc.gui.screen() != null) mc.gui.screen().mouseReleased(new MouseButtonEvent(x1, y1, GLFW.GLFW_MOUSE_BUTTON_LEFT));
    }

    private static void nacisnij(Minecraft mc, int klawisz) {
        KeyEvent e = new KeyEvent(klawisz, 0, 0);
        ekranPodMysza(mc, myszX, myszY).keyPressed(e);
        if (mc.gui.screen() != null) mc.gui.screen().keyReleased(e);
    }

    /** Klatka ekranu; pod nim, jak w grze, HUD, gdy świat jest wczytany (jego napisy nie idą do wyniku). */
    private static List<GuiGraphicsExtractor.Napis> klatka(Minecraft mc, Screen s) {
        Window w = mc.getWindow();
        if (mc.level != null)
            HudElementRegistry.extractAll(new GuiGraphicsExtractor(w.getGuiScaledWidth(), w.getGuiScaledHeight()), DeltaTracker.ONE);
        GuiGraphicsExtractor g = new GuiGraphicsExtractor(w.getGuiScaledWidth(), w.getGuiScaledHeight());
        s.extractRenderStateWithTooltipAndSubtitles(g, (int) myszX, (int) myszY, 1f);
        return g.zabierzNapisy();
    }

    /**
     * Klatka świata: kamera za graczem, pole widzenia, mgła, lightmapa i pora dnia (wypisane),
     * START_MAIN, encje do narysowania (gracz lokalny tylko z kamerą z trzeciej osoby),
     * COLLECT_SUBMITS, odrysowanie zgłoszeń, END_MAIN; potem wierzchołki na typ renderu.
     */
    private static void swiat(Minecraft mc) {
        if (mc.level == null || mc.player == null) {
            System.out.println("[swiat] brak swiata");
            return;
        }
        BufferBuilder.resetCounts();
        Camera kamera = mc.gameRenderer.mainCamera();
        kamera.alignWithEntity(1f);
        float fov = kamera.calculateFov(1f);
        FogData mgla = MGLA.setupFog(mc.options.getEffectiveRenderDistance());
        float gamma = SWIATLO.extract(1f);
        System.out.println(String.format(Locale.ROOT, "[swiat] kamera: yaw %.1f pitch %.1f, fov %.1f, mgla %.1f-%.1f "
                + "kolor %.2f %.2f %.2f, czas %d, deszcz %.2f, burza %.2f, gamma %.2f", kamera.yRot(), kamera.xRot(), fov,
                mgla.environmentalStart, mgla.environmentalEnd, mgla.color.x, mgla.color.y, mgla.color.z,
                Math.floorMod(mc.level.getDefaultClockTime(), 24000L), mc.level.getRainLevel(1f),
                mc.level.getThunderLevel(1f), gamma));
        LevelRenderState stan = new LevelRenderState();
        stan.cameraRenderState.pos = kamera.position();
        stan.cameraRenderState.orientation = new Quaternionf(kamera.rotation());
        SubmitNodeStorage zgloszenia = new SubmitNodeStorage();
        Kontekst ctx = new Kontekst(stan, new PoseStack(), zgloszenia);
        LevelRenderEvents.START_MAIN.invoker().startMain(ctx);
        boolean pierwszaOsoba = mc.options.getCameraType().isFirstPerson();
        for (Entity e : mc.level.entitiesForRendering())
            if (e != mc.player || !pierwszaOsoba) encja(mc.getEntityRenderDispatcher().getRenderer(e), e, ctx);
        LevelRenderEvents.COLLECT_SUBMITS.invoker().collectSubmits(ctx);
        if (rysownik == null) {
            bufory = new RenderBuffers(1);
            rysownik = new FeatureRenderDispatcher(bufory, mc.getModelManager(), mc.getAtlasManager(), mc.font,
                    mc.gameRenderer.gameRenderState());
        }
        rysownik.renderAllFeatures(zgloszenia);
        bufory.endFrame();
        LevelRenderEvents.END_MAIN.invoker().endMain(ctx);
        Map<String, Integer> ile = BufferBuilder.counts();
        if (ile.isEmpty()) System.out.println("[swiat] 0 wierzcholkow");
        ile.forEach((typ, n) -> System.out.println("[swiat] " + typ + ": " + n));
    }

    private static <T extends Entity, S extends EntityRenderState> void encja(EntityRenderer<T, S> r, T e,
                                                                               Kontekst ctx) {
        var kam = ctx.levelState().cameraRenderState.pos;
        if (!r.shouldRender(e, new Frustum(), kam.x, kam.y, kam.z)) return;
        S s = r.createRenderState(e, 1f);
        PoseStack p = ctx.poseStack();
        p.pushPose();
        p.translate(e.getX() - kam.x, e.getY() - kam.y, e.getZ() - kam.z);
        r.submit(s, p, ctx.submitNodeCollector(), ctx.levelState().cameraRenderState);
        p.popPose();
    }

    /** Kontekst renderowania świata, jaki Fabric daje słuchaczom LevelRenderEvents. */
    private record Kontekst(LevelRenderState levelState, PoseStack poseStack,
                            SubmitNodeCollector submitNodeCollector) implements LevelRenderContext {
    }

    @SuppressWarnings("unchecked")
    private static <S, M> RenderLayer<S, M> naWarstwe(RenderLayer<?, ?> w) {
        return (RenderLayer<S, M>) w;
    }

    /** Nazwy klas punktów wejścia danego rodzaju ze wszystkich fabric.mod.json na class path. */
    private static List<String> punktyWejscia(String rodzaj) throws IOException {
        List<String> klasy = new ArrayList<>();
        Enumeration<URL> pliki = Main.class.getClassLoader().getResources("fabric.mod.json");
        while (pliki.hasMoreElements()) {
            JsonObject mod;
            try (Reader r = new InputStreamReader(pliki.nextElement().openStream(), UTF_8)) {
                mod = JsonParser.parseReader(r).getAsJsonObject();
            }
            JsonObject wejscia = mod.getAsJsonObject("entrypoints");
            if (wejscia == null || !wejscia.has(rodzaj)) continue;
            // Only plain class names work: an object entry's value goes straight to Class.forName,
            // so Fabric's class::member form is not supported here.
            for (JsonElement e : wejscia.getAsJsonArray(rodzaj))
                klasy.add(e.isJsonObject() ? e.getAsJsonObject().get("value").getAsString() : e.getAsString());
        }
        return klasy;
    }

    private static void zmianaEkranu(Minecraft mc) {
        Screen s = mc.gui.screen();
        // Compares by identity, so a notice prints only when a different Screen object is current;
        // a new instance of the same class still prints.
        if (s == ostatniEkran) return;
        ostatniEkran = s;
        System.out.println("[ekran] " + (s == null ? "zamkniety" : "otwarty: " + opis(s)));
    }

    private static String opis(Screen s) {
        return s.getClass().getSimpleName() + " \"" + s.getTitle().getString() + "\" " + s.width + "x" + s.height;
    }

    private static void wypisz(String przedrostek, List<GuiGraphicsExtractor.Napis> napisy) {
        if (napisy.isEmpty()) System.out.println(przedrostek + "(bez tekstu)");
        for (GuiGraphicsExtractor.Napis n : napisy) System.out.println(przedrostek + n);
    }
}
