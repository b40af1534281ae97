// Stand-in for Minecraft's net.minecraft.client.KeyMapping: a named key binding with clicks and held state
package net.minecraft.client;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/**
 * Każde przypisanie wpisuje się w konstruktorze do rejestru po nazwie.
 * Haki dla startu: {@link #wedlugNazwy(String)}, {@link #wszystkie()},
 * {@link #kliknij()} (jedno kliknięcie) i {@link #setDown(boolean)} (trzymanie).
 */
public class KeyMapping {
    private static final Map<String, KeyMapping> REJESTR = new LinkedHashMap<>();

    private final String name;
    private final Category category;
    private InputConstants.Key key;
    private int clickCount;
    private boolean isDown;

    public KeyMapping(String name, InputConstants.Type type, int keyCode, Category category) {
        this.name = name;
        this.key = type.getOrCreate(keyCode);
        this.category = category;
        synchronized (REJESTR) {
            REJESTR.put(name, this);
        }
        Minecraft mc = Minecraft.istniejaca();
        if (mc != null && mc.options != null) mc.options.keyMappings = wszystkie().toArray(new KeyMapping[0]);
    }

    /** Hak startu: przypisanie o tej nazwie (np. "key.talmelix.ping") albo null. */
    public static KeyMapping wedlugNazwy(String nazwa) {
        synchronized (REJESTR) {
            return REJESTR.get(nazwa);
        }
    }

    /** Hak startu: wszystkie przypisania w kolejności powstania. */
    public static List<KeyMapping> wszystkie() {
        synchronized (REJESTR) {
            return new ArrayList<>(REJESTR.values());
        }
    }

    /** Hak startu: jedno kliknięcie (odbierane przez consumeClick). */
    public synchronized void kliknij() { clickCount++; }

    public synchronized void setDown(boolean wcisniety) { isDown = wcisniety; }

    public synchronized boolean isDown() { return isDown; }

    public synchronized boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    public boolean matches(KeyEvent e) {
        return key.getType() == InputConstants.Type.KEYSYM && key.getValue() == e.key();
    }

    public boolean matchesMouse(MouseButtonEvent e) {
        return key.getType() == InputConstants.Type.MOUSE && key.getValue() == e.button();
    }

    public String getName() { return name; }

    public Category getCategory() { return category; }

    public void setKey(InputConstants.Key key) { this.key = key; }

    public String saveString() { return key.getName(); }

    public Component getTranslatedKeyMessage() { return key.getDisplayName(); }

    /** Przebudowa mapy klawisz → przypisanie: tu klawisze czyta się wprost, więc nic. */
    public static void resetMapping() {
    }

    /** Kategoria przypisań. */
    public record Category(Identifier id) {
        public static final Category GAMEPLAY = register(Identifier.withDefaultNamespace("gameplay"));

        public static Category register(Identifier id) { return new Category(id); }
    }
}
