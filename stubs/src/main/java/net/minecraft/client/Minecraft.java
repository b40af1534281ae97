// Stand-in for Minecraft's net.minecraft.client.Minecraft: the one client instance, its parts and its task queue
package net.minecraft.client;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderManager;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.resources.model.sprite.AtlasManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;

/**
 * Jedna instancja klienta (getInstance). Pola player/level/crosshairPickEntity ustawia start.
 * Haki dla startu: {@link #uruchomZadania()} (co tick wykonuje zadania z execute),
 * {@link #ustawSerwer(ServerData)}.
 */
public class Minecraft {
    private static Minecraft instancja;

    public LocalPlayer player;
    public ClientLevel level;
    public Entity crosshairPickEntity;
    public final Options options;
    public final Font font = new Font();
    public final Gui gui;
    public final KeyboardHandler keyboardHandler = new KeyboardHandler();
    public final MouseHandler mouseHandler = new MouseHandler();
    public final GameRenderer gameRenderer;

    private final User user = new User(System.getProperty("talmelix.nick", "Gracz"));
    private final Window window = new Window(1920, 1080, 2);
    private final Queue<Runnable> zadania = new ConcurrentLinkedQueue<>();
    private ServerData serwer;
    private TextureManager textureManager;
    private ResourceManager resourceManager;
    private SoundManager soundManager;
    private ShaderManager shaderManager;
    private ModelManager modelManager;
    private AtlasManager atlasManager;
    private EntityRenderDispatcher entityRenderDispatcher;
    private ItemModelResolver itemModelResolver;
    private EntityModelSet entityModels;

    private Minecraft() {
        // Najpierw instancja: części tworzone niżej mogą już wołać getInstance().
        instancja = this;
        this.options = new Options();
        this.gui = new Gui(this);
        this.gameRenderer = new GameRenderer();
    }

    public static synchronized Minecraft getInstance() {
        if (instancja == null) new Minecraft();
        return instancja;
    }

    /** Instancja, jeśli już powstała (bez tworzenia). */
    static Minecraft istniejaca() { return instancja; }

    public User getUser() { return user; }

    public Window getWindow() { return window; }

    /**
     * The partial tick is fixed at 1 for every frame in this stub, unlike the real client, whose
     * tracker gives the fraction of a tick elapsed since the last one.
     */
    public DeltaTracker getDeltaTracker() { return DeltaTracker.ONE; }

    public ServerData getCurrentServer() { return serwer; }

    /** Hak startu: serwer, na którym gra klient (null po wyjściu). */
    public void ustawSerwer(ServerData s) { serwer = s; }

    /** Połączenie gracza (null bez gracza). */
    public ClientPacketListener getConnection() { return player == null ? null : player.connection; }

    /**
     * This and hasSingleplayerServer are always false in this stub, whereas the real client
     * reports true while it runs an integrated singleplayer world.
     */
    public boolean isLocalServer() { return false; }

    public boolean hasSingleplayerServer() { return false; }

    /** Wyjście ze świata: czyści świat, gracza, serwer i połączenie, otwiera podany ekran. */
    public void disconnect(Screen ekran, boolean zachowajZasoby) {
        level = null;
        player = null;
        crosshairPickEntity = null;
        serwer = null;
        gui.setScreen(ekran);
    }

    /**
     * This stub's stop does nothing, while the real client ends its game loop and shuts down.
     */
    public void stop() { }

    /** Kolejkuje zadanie; wykona je {@link #uruchomZadania()} w następnym ticku. */
    public void execute(Runnable zadanie) { zadania.add(zadanie); }

    /** Hak startu: wykonuje wszystkie zadania zebrane do tej chwili (wołane co tick). */
    public void uruchomZadania() {
        for (int n = zadania.size(); n > 0; n--) {
            Runnable r = zadania.poll();
            if (r == null) break;
            r.run();
        }
    }

    public synchronized TextureManager getTextureManager() {
        if (textureManager == null) textureManager = new TextureManager();
        return textureManager;
    }

    public synchronized ResourceManager getResourceManager() {
        if (resourceManager == null) resourceManager = new ResourceManager();
        return resourceManager;
    }

    public synchronized SoundManager getSoundManager() {
        if (soundManager == null) soundManager = new SoundManager();
        return soundManager;
    }

    public synchronized ShaderManager getShaderManager() {
        if (shaderManager == null) shaderManager = new ShaderManager();
        return shaderManager;
    }

    public synchronized ModelManager getModelManager() {
        if (modelManager == null) modelManager = new ModelManager();
        return modelManager;
    }

    public synchronized AtlasManager getAtlasManager() {
        if (atlasManager == null) atlasManager = new AtlasManager();
        return atlasManager;
    }

    public synchronized EntityRenderDispatcher getEntityRenderDispatcher() {
        if (entityRenderDispatcher == null) entityRenderDispatcher = new EntityRenderDispatcher();
        return entityRenderDispatcher;
    }

    public synchronized ItemModelResolver getItemModelResolver() {
        if (itemModelResolver == null) itemModelResolver = new ItemModelResolver();
        return itemModelResolver;
    }

    public synchronized EntityModelSet getEntityModels() {
        if (entityModels == null) entityModels = new EntityModelSet();
        return entityModels;
    }
}
