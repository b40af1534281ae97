/*
 * Client entry point that runs once at startup. It loads the Konfig, registers key mappings,
 * listeners for messages, chunks, ticks, rendering and connections, the client commands and the
 * HUD elements, and then opens the Przekaznik connection. Most handlers, and every HUD element
 * wrapped by zDostepem, first check Dostep.dziala() and do nothing when it is false, while the
 * menu key and BlokadyAdmina keep running. The mutable static fields (konfig, ANTY_SPAM,
 * przekaznik, the key mappings) are null until onInitializeClient fills them, and the rest of the
 * mod reads them from there. Each client tick, tick() handles keys and advances the modules;
 * disconnect clears per-server state, and client stop closes the connection and saves data.
 */
package pl.talmelix;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.List;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientChunkEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.client.rendering.v1.LivingEntityRenderLayerRegistrationCallback;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElement;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import org.lwjgl.glfw.GLFW;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.talmelix.aktualizacje.Aktualizator;
import pl.talmelix.celownik.Celownik;
import pl.talmelix.czat.Czat;
import pl.talmelix.czat.CzatEkran;
import pl.talmelix.czat.CzatHud;
import pl.talmelix.druzyna.DruzynaHud;
import pl.talmelix.druzyna.Oficerowie;
import pl.talmelix.druzyna.StanDruzyny;
import pl.talmelix.freelook.Freelook;
import pl.talmelix.hud.HudUklad;
import pl.talmelix.kosmetyki.Emotki;
import pl.talmelix.kosmetyki.EmotkiKolo;
import pl.talmelix.kosmetyki.GlowaWarstwa;
import pl.talmelix.kosmetyki.Katalog;
import pl.talmelix.kosmetyki.KatalogWarstwa;
import pl.talmelix.kosmetyki.Kosmetyki;
import pl.talmelix.kosmetyki.NogiWarstwa;
import pl.talmelix.kosmetyki.PelerynaWarstwa;
import pl.talmelix.kosmetyki.Pierniczki;
import pl.talmelix.kosmetyki.PostacWarstwa;
import pl.talmelix.kosmetyki.UszyWarstwa;
import pl.talmelix.mapa.Kafelki;
import pl.talmelix.mapa.MapaEkran;
import pl.talmelix.mapa.MapaWysuwana;
import pl.talmelix.mapa.Miejsca;
import pl.talmelix.mapa.Plan;
import pl.talmelix.mapa.Skaner;
import pl.talmelix.mapa.Wspolna;
import pl.talmelix.menu.MenuTemerii;
import pl.talmelix.moduly.BlokadyAdmina;
import pl.talmelix.muzyka.MuzykaHud;
import pl.talmelix.ogloszenia.OgloszenieHud;
import pl.talmelix.ping.AntySpam;
import pl.talmelix.ping.Obecni;
import pl.talmelix.ping.PasekRozkazu;
import pl.talmelix.ping.PingHud;
import pl.talmelix.ping.PingKolo;
import pl.talmelix.ping.PingManager;
import pl.talmelix.ping.Pingi;
import pl.talmelix.ping.Prowadzacy;
import pl.talmelix.ping.Przekaznik;
import pl.talmelix.ping.Rysuj;
import pl.talmelix.ping.Sztandar;
import pl.talmelix.render.Bufory;
import pl.talmelix.staty.Staty;
import pl.talmelix.trafienia.Trafienia;
import pl.talmelix.ustawienia.Przesylki;
import pl.talmelix.zabojstwa.EfektySwiat;
import pl.talmelix.zabojstwa.Killfeed;
import pl.talmelix.zabojstwa.Smierci;
import pl.talmelix.zabojstwa.Zabojstwa;
import pl.talmelix.zdrowie.CelHud;
import pl.talmelix.zdrowie.Zdrowie;
import pl.talmelix.zdrowie.ZdrowieSwiat;

/** Punkt startowy klienta Temerii. */
public final class TalmelixClient implements ClientModInitializer {

    /**
     * Namespace for every identifier built by id(), including the key category and all HUD element
     * ids registered below.
     */
    public static final String MOD_ID = "talmelix";
    /**
     * Logger named "Talmelix"; this class uses it only for the ready message at the end of
     * onInitializeClient.
     */
    public static final Logger LOG = LoggerFactory.getLogger("Talmelix");
    /** Uruchomienie z -Dfabric.client.gametest — klienckie testy GameTest. */
    public static final boolean TEST =
            System.getProperty("fabric.client.gametest") != null;

    /**
     * Filled by Konfig.wczytaj() at startup. The klucz, przekaznik, wycisz and odcisz commands
     * change its fields in place and call zapisz() to persist them.
     */
    public static Konfig konfig;
    /**
     * The one shared ping store. The Przekaznik gets PINGI::usun as its removal callback, tick()
     * prunes it with sprzatnij each tick, and it is emptied on disconnect or whenever
     * Dostep.dziala() is false.
     */
    public static final PingManager PINGI = new PingManager();
    /** Antyspam pingow. */
    public static AntySpam ANTY_SPAM;
    /**
     * Created once in onInitializeClient from konfig. The klucz and przekaznik commands reconnect
     * it, status() reads its state, and it is closed when the client stops.
     */
    public static Przekaznik przekaznik;
    /** Czy uczestniczysz w prowadzeniu. */
    public static boolean prowadze;

    /**
     * Registered in the static initializer, so the category already exists when onInitializeClient
     * builds the key mappings that reference it.
     */
    public static final KeyMapping.Category KATEGORIA = KeyMapping.Category.register(id("talmelix"));
    /**
     * The key mappings are assigned only in onInitializeClient. tick() consumes clicks from the
     * menu, map, ping, emote and chat keys only.
     */
    public static KeyMapping klawiszPing;
    public static KeyMapping klawiszMenu;
    public static KeyMapping klawiszMapa;
    public static KeyMapping klawiszPodglad;
    public static KeyMapping klawiszEmotki;
    public static KeyMapping klawiszCzat;
    public static KeyMapping klawiszFreelook;
    public static KeyMapping klawiszZoom;

    /**
     * Example: id("muzyka") gives the identifier talmelix:muzyka.
     */
    public static Identifier id(String sciezka) {
        return Identifier.fromNamespaceAndPath(MOD_ID, sciezka);
    }

    /** Przelacza udzial w prowadzeniu. */
    public static void przelaczProwadze(Minecraft mc) {
        // Only delegates to Prowadzacy; this method does not assign the prowadze field itself.
        Prowadzacy.przelacz(mc);
    }

    @Override
    public void onInitializeClient() {
        // Must run first: Jezyk.ustaw and AntySpam take values from konfig, and every later
        // handler and command reads the static field.
        konfig = Konfig.wczytaj();
        BlokadyAdmina.wczytajZKonfigu();
        Katalog.start();
        Aktualizator.start();
        Jezyk.ustaw(konfig.jezyk);
        ANTY_SPAM = new AntySpam(konfig);

        // Default bindings are Z for ping, right Shift for the menu, comma for the map, Caps Lock
        // for map preview, B for emotes, U for chat, left Alt for freelook and C for zoom. All of
        // them sit in the Talmelix category.
        klawiszPing = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.talmelix.ping", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_Z, KATEGORIA));
        klawiszMenu = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.talmelix.menu", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_RIGHT_SHIFT, KATEGORIA));
        klawiszMapa = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.talmelix.mapa", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_COMMA, KATEGORIA));
        klawiszPodglad = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.talmelix.mapa_podglad", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_CAPS_LOCK, KATEGORIA));
        klawiszEmotki = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.talmelix.emotki", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_B, KATEGORIA));
        klawiszCzat = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.talmelix.czat", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_U, KATEGORIA));
        klawiszFreelook = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.talmelix.freelook", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_LEFT_ALT, KATEGORIA));
        klawiszZoom = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.talmelix.zoom", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_C, KATEGORIA));

        // Wiadomosci systemowe -> staty i smierci.
        ClientReceiveMessageEvents.GAME.register((wiad, nadPaskiem) -> {
            // Messages shown above the hotbar are dropped, and so is everything while
            // Dostep.dziala() is false. Staty and Smierci each read the clock separately.
            if (nadPaskiem || !Dostep.dziala()) return; // pasek akcji nie karmi statow
            Staty.wiadomosc(wiad, System.currentTimeMillis());
            // Smierci gets the source tag "czat" here, so it can tell these apart from sender-less
            // chat messages.
            Smierci.wiadomosc(wiad, "czat", System.currentTimeMillis());
        });
        // Wiadomosci czatu bez nadawcy tez trafiaja do Smierci.
        ClientReceiveMessageEvents.CHAT.register(
                (wiad, podpisana, nadawca, typ, kiedy) -> {
                    // Only chat messages with a null sender reach Smierci, tagged
                    // "czat-bez-nadawcy". Player chat with a known sender is never passed on.
                    if (nadawca == null && Dostep.dziala()) {
                        Smierci.wiadomosc(wiad, "czat-bez-nadawcy", System.currentTimeMillis());
                    }
                });

        // Warstwy kosmetykow na modelach graczy.
        LivingEntityRenderLayerRegistrationCallback.EVENT.register((typ, renderer, pomoc, ctx) -> {
            // Only player (avatar) renderers get the six cosmetic layers; other living-entity
            // renderers are left as they are.
            if (renderer instanceof AvatarRenderer<?> gracz) {
                pomoc.register(new UszyWarstwa(gracz));
                pomoc.register(new PelerynaWarstwa(gracz));
                pomoc.register(new GlowaWarstwa(gracz));
                pomoc.register(new NogiWarstwa(gracz));
                pomoc.register(new KatalogWarstwa(gracz));
                pomoc.register(new PostacWarstwa(gracz));
            }
        });

        ClientChunkEvents.CHUNK_LOAD.register((mapa, chunk) -> {
            // Chunk coordinates reach Skaner only while Dostep.dziala() is true. Nothing here
            // reports chunks that loaded while it was false.
            if (Dostep.dziala()) Skaner.wczytano(chunk.getPos().x(), chunk.getPos().z());
        });

        // Pings received by the Przekaznik go to Pingi.odebrano and removals go to PINGI.usun. The
        // connection is opened right after construction.
        przekaznik = new Przekaznik(konfig, Pingi::odebrano, PINGI::usun);
        przekaznik.polacz();

        // On shutdown the connection is closed and music stopped before Kafelki, Czat and
        // Aktualizator save or finish their work.
        ClientLifecycleEvents.CLIENT_STOPPING.register(mc -> {
            przekaznik.zamknij();
            pl.talmelix.muzyka.Odtwarzacz.zatrzymaj();
            Kafelki.zapiszWszystko();
            Czat.zapisz(true);
            Aktualizator.przyWyjsciu();
        });
        // The main tick is registered before the other END_CLIENT_TICK listeners further down.
        net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents.END_CLIENT_TICK
                .register(TalmelixClient::tick);

        net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents.DISCONNECT
                .register((handler, mc) -> {
                    // Per-server state is dropped and an empty server name is sent through the
                    // Przekaznik. The kto listing shows an empty server as the cmd.wmenu case.
                    PINGI.wyczysc();
                    przekaznik.wyslijSerwer("");
                    // Tiles are written out before Skaner is cleared.
                    Kafelki.zapiszWszystko();
                    Skaner.wyczysc();
                    Killfeed.wyczysc();
                    Smierci.wyczysc();
                    Zabojstwa.wyczysc();
                    Zdrowie.wyczysc();
                    ZdrowieSwiat.wyczysc();
                    Trafienia.wyczysc();
                });

        // The report is queued with mc.execute so it runs on the client thread instead of inside
        // the join callback.
        net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents.JOIN
                .register((handler, sender, mc) -> mc.execute(() -> Obecni.zglosSerwer(mc)));

        ClientCommandRegistrationCallback.EVENT.register((dispatcher, dostep) -> {
            // Returns 0 and explains why when commands are blocked; otherwise it toggles help
            // through Pingi and returns 1.
            dispatcher.register(ClientCommands.literal("potrzebujepomocy").executes(ctx -> {
                if (zablokowane(ctx.getSource())) return 0;
                pl.talmelix.ping.Pingi.przelaczPomoc(Minecraft.getInstance());
                return 1;
            }));
            // Under /talmelix, the subcommands klucz, przekaznik, wycisz, odcisz, status and
            // killdebug do not call zablokowane, so they work even when Dostep.dziala() is false.
            // The oficer subcommand accepts "nadaj nick", "odbierz nick" or a bare nick, and a
            // bare nick grants.
            dispatcher.register(ClientCommands.literal("talmelix")
                    .then(ClientCommands.literal("klucz").then(ClientCommands.argument("klucz", StringArgumentType.greedyString())
                            .executes(ctx -> {
                                // greedyString takes the rest of the line including spaces. The
                                // value is trimmed, saved, and the connection is reopened so it
                                // takes effect at once.
                                konfig.klucz = StringArgumentType.getString(ctx, "klucz").trim();
                                konfig.zapisz();
                                przekaznik.polaczPonownie();
                                ctx.getSource().sendFeedback(Component.literal(Jezyk.t("cmd.klucz_zapisany")).withStyle(ChatFormatting.GOLD));
                                return 1;
                            })))
                    .then(ClientCommands.literal("przekaznik").then(ClientCommands.argument("adres", StringArgumentType.greedyString())
                            .executes(ctx -> {
                                // Same sequence as the key: trim, save, then reconnect using the
                                // new address.
                                konfig.przekaznik = StringArgumentType.getString(ctx, "adres").trim();
                                konfig.zapisz();
                                przekaznik.polaczPonownie();
                                ctx.getSource().sendFeedback(Component.literal(Jezyk.t("cmd.adres_zapisany")).withStyle(ChatFormatting.GOLD));
                                return 1;
                            })))
                    .then(ClientCommands.literal("wycisz").then(ClientCommands.argument("nick", StringArgumentType.word())
                            .executes(ctx -> {
                                String nick = StringArgumentType.getString(ctx, "nick");
                                // Nicks are stored lowercased with Locale.ROOT, so "Gracz" and
                                // "gracz" count as the same muted entry.
                                konfig.czatWyciszeni.add(nick.toLowerCase(java.util.Locale.ROOT));
                                konfig.zapisz();
                                ctx.getSource().sendFeedback(Component.literal(Jezyk.t("cmd.wyciszony", nick, nick)).withStyle(ChatFormatting.GOLD));
                                return 1;
                            })))
                    .then(ClientCommands.literal("odcisz").then(ClientCommands.argument("nick", StringArgumentType.word())
                            .executes(ctx -> {
                                String nick = StringArgumentType.getString(ctx, "nick");
                                // Removal lowercases the same way. byl is true only if the nick
                                // was on the list, and the config is saved in either case.
                                boolean byl = konfig.czatWyciszeni.remove(nick.toLowerCase(java.util.Locale.ROOT));
                                konfig.zapisz();
                                ctx.getSource().sendFeedback(Component.literal(Jezyk.t(byl ? "cmd.odciszony" : "cmd.nie_wyciszony", nick)).withStyle(ChatFormatting.GOLD));
                                return 1;
                            })))
                    .then(ClientCommands.literal("oficer")
                            .then(ClientCommands.literal("nadaj").then(ClientCommands.argument("nick", StringArgumentType.word())
                                    .suggests(TalmelixClient::podpowiedzNickow).executes(ctx -> oficer(ctx, true))))
                            .then(ClientCommands.literal("odbierz").then(ClientCommands.argument("nick", StringArgumentType.word())
                                    .suggests(TalmelixClient::podpowiedzNickow).executes(ctx -> oficer(ctx, false))))
                            // sama nazwa gracza = nadaj
                            .then(ClientCommands.argument("nick", StringArgumentType.word())
                                    .suggests(TalmelixClient::podpowiedzNickow).executes(ctx -> oficer(ctx, true))))
                    .then(ClientCommands.literal("kto").executes(ctx -> {
                        // Gated like the other in-game commands; blocked use returns 0.
                        if (zablokowane(ctx.getSource())) return 0;
                        List<Obecni.Gracz> lista = Obecni.wszyscy();
                        // An empty presence list is reported as no connection, but the command
                        // still returns 1.
                        if (lista.isEmpty()) {
                            ctx.getSource().sendFeedback(Component.literal(Jezyk.t("cmd.brak_polaczenia")).withStyle(ChatFormatting.RED));
                            return 1;
                        }
                        // moj is null when no level is loaded, for example in the main menu.
                        String moj = Minecraft.getInstance().level == null ? null
                                : pl.talmelix.ping.Pingi.serwer(Minecraft.getInstance());
                        ctx.getSource().sendFeedback(Component.literal(Jezyk.t("cmd.z_modem", lista.size())).withStyle(ChatFormatting.GOLD));
                        for (Obecni.Gracz g : lista) {
                            // An empty server maps to cmd.wmenu, the player's own server to
                            // cmd.tutaj, and any other server is shown as its raw name.
                            String gdzie = g.serwer().isEmpty() ? Jezyk.t("cmd.wmenu")
                                    : pl.talmelix.ping.Pingi.tenSam(g.serwer(), moj) ? Jezyk.t("cmd.tutaj") : g.serwer();
                            // nick MC w nawiasie, gdy rozni sie od nicku gracza
                            String mc = g.mc() != null && !g.mc().equalsIgnoreCase(g.nick())
                                    ? " (MC: " + g.mc() + ")" : "";
                            // The outfit text is appended straight after the MC part, with no
                            // separator added here.
                            String strój = pl.talmelix.kosmetyki.Kosmetyki.opisStroju(g);
                            // Example: nick "Ala", MC name "ala_99", officer, on the same server
                            // gives " • " + gold "Ala" + " (MC: ala_99)" + outfit + " — " + the
                            // cmd.tutaj text. The MC part is omitted when it equals the nick
                            // ignoring case.
                            ctx.getSource().sendFeedback(Component.literal(" • ").withStyle(ChatFormatting.GRAY)
                                    .append(Component.literal(g.nick()).withStyle(g.oficer() ? ChatFormatting.GOLD : ChatFormatting.WHITE))
                                    .append(Component.literal(mc + strój + " — " + gdzie).withStyle(ChatFormatting.GRAY)));
                        }
                        return 1;
                    }))
                    .then(ClientCommands.literal("status").executes(ctx -> {
                        // Not gated, so the connection state can always be checked.
                        ctx.getSource().sendFeedback(status());
                        return 1;
                    }))
                    .then(ClientCommands.literal("muzyka").executes(ctx -> {
                        // Every line from Diagnoza is sent as its own feedback message.
                        if (zablokowane(ctx.getSource())) return 0;
                        for (Component linia : pl.talmelix.muzyka.Diagnoza.linie()) {
                            ctx.getSource().sendFeedback(linia);
                        }
                        return 1;
                    }))
                    // zapis danych diagnostycznych smierci do pliku, z linkiem do niego
                    .then(ClientCommands.literal("killdebug").executes(ctx -> {
                        // A negative count means writing the file failed: a red message is shown
                        // and the command returns 0.
                        int ile = pl.talmelix.zabojstwa.Smierci.zapiszDebug();
                        if (ile < 0) {
                            ctx.getSource().sendFeedback(Component.literal(Jezyk.t("cmd.killdebug_blad"))
                                    .withStyle(ChatFormatting.RED));
                            return 0;
                        }
                        // The path is shown underlined in yellow with an OpenFile click event, so
                        // clicking it opens the written file.
                        var plik = pl.talmelix.zabojstwa.Smierci.plikDebug();
                        ctx.getSource().sendFeedback(Component.literal(Jezyk.t("cmd.killdebug", ile))
                                .withStyle(ChatFormatting.GOLD)
                                .append(Component.literal(plik.toString())
                                        .withStyle(s -> s.withColor(ChatFormatting.YELLOW)
                                                .withUnderlined(true)
                                                .withClickEvent(new net.minecraft.network.chat.ClickEvent.OpenFile(plik)))));
                        return 1;
                    })));
        });

        // HUD Temerii pod wbudowanym czatem
        HudElementRegistry.attachElementBefore(VanillaHudElements.CHAT, id("muzyka"), zDostepem(MuzykaHud::rysuj));
        HudElementRegistry.attachElementBefore(VanillaHudElements.CHAT, id("druzyna"), zDostepem(DruzynaHud::rysuj));
        HudElementRegistry.attachElementBefore(VanillaHudElements.CHAT, id("sztandar"), zDostepem(Sztandar::rysuj));
        HudElementRegistry.attachElementBefore(VanillaHudElements.CHAT, id("zabojstwa"), zDostepem(Zabojstwa::rysuj));
        HudElementRegistry.attachElementBefore(VanillaHudElements.CHAT, id("killfeed"), zDostepem(Killfeed::rysuj));
        HudElementRegistry.attachElementBefore(VanillaHudElements.CHAT, id("cel"), zDostepem(CelHud::rysuj));
        HudElementRegistry.attachElementBefore(VanillaHudElements.CHAT, id("pingi"), zDostepem(PingHud::rysuj));
        // pasek rozkazu zaraz po pasku bossa
        HudElementRegistry.attachElementAfter(VanillaHudElements.BOSS_BAR, id("rozkaz"),
                zDostepem(PasekRozkazu::rysuj));
        // The announcement and chat overlays use the same chat anchor and wrapper as the elements
        // above.
        HudElementRegistry.attachElementBefore(VanillaHudElements.CHAT, id("ogloszenie"),
                zDostepem(OgloszenieHud::rysuj));
        HudElementRegistry.attachElementBefore(VanillaHudElements.CHAT, id("czat"), zDostepem(CzatHud::rysuj));
        HudElementRegistry.attachElementBefore(VanillaHudElements.CHAT, id("mapa_wysuwana"),
                zDostepem(MapaWysuwana::rysuj));
        // celownik Temerii zamiast vanilli, gdy modul jest wlaczony
        HudElementRegistry.replaceElement(VanillaHudElements.CROSSHAIR, zGry -> (g, d) -> {
            // podczas freelooka bez celownika
            if (pl.talmelix.freelook.Freelook.kamera()) return;
            // The crosshair is skipped entirely while the freelook camera is active. With the
            // CELOWNIK module on, Celownik draws it; otherwise the vanilla element passed in as
            // zGry does.
            if (pl.talmelix.moduly.Modul.CELOWNIK.wlaczony()) Celownik.rysuj(g, d);
            else zGry.extractRenderState(g, d);
        });

        // nowa klatka buforow na poczatku renderu swiata
        LevelRenderEvents.START_MAIN.register(kontekst -> Bufory.nowaKlatka());
        // These world-pass draws run after Bufory.nowaKlatka, which START_MAIN calls at the start
        // of each world render.
        LevelRenderEvents.COLLECT_SUBMITS.register(EfektySwiat::rysuj);
        LevelRenderEvents.COLLECT_SUBMITS.register(ZdrowieSwiat::rysuj);
        LevelRenderEvents.COLLECT_SUBMITS.register(pl.talmelix.atmosfera.Niebo::rysuj);
        LevelRenderEvents.COLLECT_SUBMITS.register(pl.talmelix.atmosfera.Mgla::rysuj);
        LevelRenderEvents.COLLECT_SUBMITS.register(pl.talmelix.atmosfera.Atmosfera::rysuj);
        LevelRenderEvents.COLLECT_SUBMITS.register(Trafienia::rysuj);
        // na koniec renderu swiata: shadery, potem efekty i napisy 3D
        LevelRenderEvents.END_MAIN.register(pl.talmelix.atmosfera.Shadery::koniecSwiata);
        // Registered after Shadery.koniecSwiata, so these effects and the 3D text are drawn after
        // the shader pass.
        LevelRenderEvents.END_MAIN.register(EfektySwiat::rysujPoShaderach);
        LevelRenderEvents.END_MAIN.register(pl.talmelix.muzyka.Tekst3d::rysuj);

        // These tick listeners are not gated by Dostep in this file, unlike most of tick().
        net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents.END_CLIENT_TICK
                .register(Zdrowie::tick);
        net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents.END_CLIENT_TICK
                .register(Freelook::tick);
        net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents.END_CLIENT_TICK
                .register(pl.talmelix.atmosfera.Shadery::tick);
        net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents.END_CLIENT_TICK
                .register(pl.talmelix.utilsy.Utilsy::tick);
        net.fabricmc.fabric.api.event.player.AttackEntityCallback.EVENT.register(
                (gracz, swiat, reka, istota, trafienie) -> {
                    // Only attacks in a client-side level update Zdrowie and Trafienia. PASS is
                    // always returned, so the attack itself goes ahead.
                    if (swiat.isClientSide()) {
                        Zdrowie.uderzono(istota);
                        Trafienia.uderzono(istota);
                    }
                    return net.minecraft.world.InteractionResult.PASS; // nie blokujemy ataku
                });

        // Logs the relay address when konfig.maPrzekaznik() is true, and otherwise notes that
        // pings stay local.
        LOG.info("Talmelix gotowa (przekaźnik: {})", konfig.maPrzekaznik() ? konfig.przekaznik : "brak — pingi tylko lokalnie");
    }

    /** Owija element HUD: zglasza nowy element ukladu i rysuje go tylko przy dostepie. */
    private static HudElement zDostepem(HudElement e) {
        // HudUklad.nowyElement is called every frame for every wrapped element, even when drawing
        // is skipped, so each element is announced whether or not it draws.
        return (g, delta) -> {
            HudUklad.nowyElement();
            if (Dostep.dziala()) e.extractRenderState(g, delta);
        };
    }

    /**
     * Returns the command result: 0 when blocked or when Oficerowie.zmien reports failure (shown
     * in red), and 1 after a gray message that the grant or removal was requested.
     */
    private static int oficer(CommandContext<FabricClientCommandSource> ctx, boolean nadaj) {
        if (zablokowane(ctx.getSource())) return 0;
        String nick = StringArgumentType.getString(ctx, "nick");
        if (!Oficerowie.zmien(nick, nadaj)) {
            ctx.getSource().sendFeedback(Component.literal(Jezyk.t("oficer.brak_polaczenia"))
                    .withStyle(ChatFormatting.RED));
            return 0;
        }
        ctx.getSource().sendFeedback(Component.literal(
                Jezyk.t(nadaj ? "oficer.prosba_nadaj" : "oficer.prosba_odbierz", nick))
                .withStyle(ChatFormatting.GRAY));
        return 1;
    }

    /** Podpowiedzi nickow: obecni gracze i znani z czatu, wg poczatku wpisanego tekstu. */
    private static java.util.concurrent.CompletableFuture<com.mojang.brigadier.suggestion.Suggestions>
    podpowiedzNickow(CommandContext<FabricClientCommandSource> ctx, SuggestionsBuilder b) {
        // Case-insensitive TreeSet: names are sorted ignoring case, and spellings that differ only
        // in case collapse to the first one added. Present players are added before chat names, so
        // "Ala" from Obecni wins over "ala" from Czat.
        java.util.Set<String> nicki = new java.util.TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        for (var g : Obecni.wszyscy()) nicki.add(g.nick());
        for (var z : Czat.znani()) nicki.add(z.nick);
        // Prefix match on lowercased text. An empty remainder matches every nick, so all are
        // suggested.
        String pocz = b.getRemaining().toLowerCase(java.util.Locale.ROOT);
        for (String n : nicki) {
            if (n.toLowerCase(java.util.Locale.ROOT).startsWith(pocz)) b.suggest(n);
        }
        return b.buildFuture();
    }

    /** Zwraca true (i mowi dlaczego), gdy komendy sa zablokowane. */
    private static boolean zablokowane(net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource zrodlo) {
        // When blocked, the message depends on Dostep.odblokowany(): true gives
        // blokada_admin.komenda and false gives blokada.czat.
        if (Dostep.dziala()) return false;
        zrodlo.sendFeedback(Component.literal(Jezyk.t(
                Dostep.odblokowany() ? "blokada_admin.komenda" : "blokada.czat"))
                .withStyle(ChatFormatting.RED));
        return true;
    }

    /**
     * Checks run in order: blank key, blank address, connected, then disconnected. Connected shows
     * the nick plus an officer suffix when it applies; disconnected shows the error text, or
     * cmd.status_lacze when the error is empty.
     */
    private static Component status() {
        if (konfig.klucz.isBlank()) {
            return Component.literal(Jezyk.t("cmd.status_brak_klucza")).withStyle(ChatFormatting.YELLOW);
        }
        if (konfig.przekaznik.isBlank()) {
            return Component.literal(Jezyk.t("cmd.status_brak_adresu")).withStyle(ChatFormatting.YELLOW);
        }
        if (przekaznik.polaczony()) {
            return Component.literal(Jezyk.t("cmd.status_polaczono", przekaznik.nick())
                    + (przekaznik.oficer() ? Jezyk.t("cmd.status_oficer") : ""))
                    .withStyle(ChatFormatting.GREEN);
        }
        String b = przekaznik.blad();
        return Component.literal(Jezyk.t("cmd.status_rozlaczono")
                + (b.isEmpty() ? Jezyk.t("cmd.status_lacze") : ": " + b)).withStyle(ChatFormatting.RED);
    }

    /**
     * Every while loop drains all clicks queued since the last tick, so each press is handled once
     * and none carry over.
     */
    private static void tick(Minecraft mc) {
        // Menu i blokady dzialaja zawsze - obsluga menu siedzi przed bramka Dostepu.
        while (klawiszMenu.consumeClick()) {
            if (mc.gui.screen() == null) mc.gui.setScreen(new MenuTemerii());
        }
        // Runs before the Dostep check, like the menu key, so it works even while access is off.
        BlokadyAdmina.tick(mc);
        Aktualizator.tick();

        // When access is off, the map, ping, emote and chat clicks are thrown away so they cannot
        // fire once access returns. Music is deactivated, pings are cleared if any exist, and the
        // rest of the tick is skipped.
        if (!Dostep.dziala()) {
            // Bez dostepu pozostale klawisze sa tylko konsumowane, muzyka stoi, pingi znikaja.
            while (klawiszMapa.consumeClick()) { }
            while (klawiszPing.consumeClick()) { }
            while (klawiszEmotki.consumeClick()) { }
            while (klawiszCzat.consumeClick()) { }
            pl.talmelix.muzyka.Odtwarzacz.aktywny(false);
            if (!PINGI.wszystkie().isEmpty()) PINGI.wyczysc();
            return;
        }

        // Old pings are pruned against the current time before Pingi and the other modules tick.
        PINGI.sprzatnij(System.currentTimeMillis());
        Pingi.tick(mc);
        Prowadzacy.tick(mc);
        StanDruzyny.tick(mc);
        // Music activity follows the MUZYKA module flag on every tick.
        pl.talmelix.muzyka.Odtwarzacz.aktywny(pl.talmelix.moduly.Modul.MUZYKA.wlaczony());
        Kafelki.kontekst(mc);
        Skaner.tick(mc);
        Miejsca.tick(mc);
        Wspolna.tick(mc);
        Plan.tick(mc);
        Staty.tick(System.currentTimeMillis());
        Smierci.tick(mc);
        Zabojstwa.tick(mc);
        Celownik.tick(mc);
        Kosmetyki.tick();
        Katalog.tick();
        Pierniczki.tick();
        Czat.tick(mc);
        Przesylki.tick(mc);
        Rysuj.odswiezSkale();

        // Chat clicks are always consumed; the screen opens only when no screen is shown and the
        // CZAT module is on.
        while (klawiszCzat.consumeClick()) {
            if (mc.gui.screen() == null && pl.talmelix.moduly.Modul.CZAT.wlaczony()) {
                mc.gui.setScreen(new CzatEkran());
            }
        }
        while (klawiszMapa.consumeClick()) {
            // The map needs a player and no open screen; MapaEkran is given null here.
            if (mc.gui.screen() == null && mc.player != null) mc.gui.setScreen(new MapaEkran(null));
        }
        while (klawiszEmotki.consumeClick()) {
            if (mc.player != null && mc.gui.screen() == null) {
                // The key is checked after the click is taken. If it is still held the wheel
                // opens; if it was already released, the local user's emote is stopped instead.
                if (klawiszEmotki.isDown()) {
                    mc.gui.setScreen(new EmotkiKolo());
                } else {
                    Emotki.przerwij(mc.getUser().getName()); // puszczony klawisz = stop
                }
            }
        }
        while (klawiszPing.consumeClick()) {
            // Clicks made without a player or while a screen is open are skipped. Pingi.celuj
            // picks the target again for each click, and that target goes to the wheel when the
            // key is held or to a tap when it was released.
            if (mc.player == null || mc.gui.screen() != null) continue;
            if (klawiszPing.isDown()) {
                // trzymasz = kolo typu, puszczasz = tap dla domyslnego
                mc.gui.setScreen(new PingKolo(Pingi.celuj(mc)));
            } else {
                Pingi.tap(mc, Pingi.celuj(mc));
            }
        }
    }
}
