// Stand-in for Minecraft's com.mojang.blaze3d.platform.InputConstants: key types, keys by name and held keys
package com.mojang.blaze3d.platform;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

/**
 * Klawisze po nazwach zapisu ("key.keyboard.z", "key.mouse.left").
 * Hak dla startu: {@link #ustawWcisniety(int, boolean)} zmienia zbiór klawiszy, które
 * {@link #isKeyDown(Window, int)} widzi jako trzymane.
 */
public class InputConstants {
    private static final Set<Integer> WCISNIETE = ConcurrentHashMap.newKeySet();
    private static final Map<Integer, String> NAZWY_KLAWISZY = new HashMap<>();
    private static final Map<String, Key> WEDLUG_NAZWY = new ConcurrentHashMap<>();

    static {
        for (char c = 'a'; c <= 'z'; c++) NAZWY_KLAWISZY.put(GLFW.GLFW_KEY_A + (c - 'a'), String.valueOf(c));
        for (char c = '0'; c <= '9'; c++) NAZWY_KLAWISZY.put(GLFW.GLFW_KEY_0 + (c - '0'), String.valueOf(c));
        for (int i = 1; i <= 12; i++) NAZWY_KLAWISZY.put(GLFW.GLFW_KEY_F1 + i - 1, "f" + i);
        Object[] inne = {
            GLFW.GLFW_KEY_SPACE, "space", GLFW.GLFW_KEY_APOSTROPHE, "apostrophe", GLFW.GLFW_KEY_COMMA, "comma",
            GLFW.GLFW_KEY_MINUS, "minus", GLFW.GLFW_KEY_PERIOD, "period", GLFW.GLFW_KEY_SLASH, "slash",
            GLFW.GLFW_KEY_SEMICOLON, "semicolon", GLFW.GLFW_KEY_EQUAL, "equal",
            GLFW.GLFW_KEY_LEFT_BRACKET, "left.bracket", GLFW.GLFW_KEY_BACKSLASH, "backslash",
            GLFW.GLFW_KEY_RIGHT_BRACKET, "right.bracket", GLFW.GLFW_KEY_GRAVE_ACCENT, "grave.accent",
            GLFW.GLFW_KEY_ESCAPE, "escape", GLFW.GLFW_KEY_ENTER, "enter", GLFW.GLFW_KEY_TAB, "tab",
            GLFW.GLFW_KEY_BACKSPACE, "backspace", GLFW.GLFW_KEY_INSERT, "insert", GLFW.GLFW_KEY_DELETE, "delete",
            GLFW.GLFW_KEY_RIGHT, "right", GLFW.GLFW_KEY_LEFT, "left", GLFW.GLFW_KEY_DOWN, "down",
            GLFW.GLFW_KEY_UP, "up", GLFW.GLFW_KEY_PAGE_UP, "page.up", GLFW.GLFW_KEY_PAGE_DOWN, "page.down",
            GLFW.GLFW_KEY_HOME, "home", GLFW.GLFW_KEY_END, "end", GLFW.GLFW_KEY_CAPS_LOCK, "caps.lock",
            GLFW.GLFW_KEY_KP_ENTER, "keypad.enter", GLFW.GLFW_KEY_KP_ADD, "keypad.add",
            GLFW.GLFW_KEY_KP_SUBTRACT, "keypad.subtract",
            GLFW.GLFW_KEY_LEFT_SHIFT, "left.shift", GLFW.GLFW_KEY_LEFT_CONTROL, "left.control",
            GLFW.GLFW_KEY_LEFT_ALT, "left.alt", GLFW.GLFW_KEY_RIGHT_SHIFT, "right.shift",
            GLFW.GLFW_KEY_RIGHT_CONTROL, "right.control", GLFW.GLFW_KEY_RIGHT_ALT, "right.alt",
        };
        for (int i = 0; i < inne.length; i += 2) NAZWY_KLAWISZY.put((Integer) inne[i], (String) inne[i + 1]);
    }

    /**
     * The window is ignored and the answer comes only from the set that ustawWcisniety fills,
     * unlike the game, which asks GLFW whether the key is held in that window.
     */
    public static boolean isKeyDown(Window okno, int klawisz) { return WCISNIETE.contains(klawisz); }

    /** Hak startu: klawisz (kod GLFW) trzymany albo puszczony. */
    public static void ustawWcisniety(int klawisz, boolean wcisniety) {
        if (wcisniety) WCISNIETE.add(klawisz);
        else WCISNIETE.remove(klawisz);
    }

    /** Klawisz z nazwy zapisu; nieznana nazwa rzuca IllegalArgumentException. */
    public static Key getKey(String nazwa) {
        Key k = WEDLUG_NAZWY.get(nazwa);
        if (k != null) return k;
        // Keyboard names resolve only through this table, so names it lacks, such as
        // key.keyboard.keypad.0 or key.keyboard.f13, throw here, though the game knows them.
        if (nazwa.startsWith("key.keyboard.")) {
            String reszta = nazwa.substring("key.keyboard.".length());
            if (reszta.equals("unknown")) return Type.KEYSYM.getOrCreate(GLFW.GLFW_KEY_UNKNOWN);
            for (Map.Entry<Integer, String> e : NAZWY_KLAWISZY.entrySet())
                if (e.getValue().equals(reszta)) return Type.KEYSYM.getOrCreate(e.getKey());
        } else if (nazwa.startsWith("key.mouse.")) {
            String reszta = nazwa.substring("key.mouse.".length());
            switch (reszta) {
                case "left": return Type.MOUSE.getOrCreate(GLFW.GLFW_MOUSE_BUTTON_LEFT);
                case "right": return Type.MOUSE.getOrCreate(GLFW.GLFW_MOUSE_BUTTON_RIGHT);
                case "middle": return Type.MOUSE.getOrCreate(GLFW.GLFW_MOUSE_BUTTON_MIDDLE);
                default:
                    if (reszta.matches("[0-9]{1,2}")) return Type.MOUSE.getOrCreate(Integer.parseInt(reszta) - 1);
            }
        }
        throw new IllegalArgumentException("Unknown key name: " + nazwa);
    }

    public enum Type {
        KEYSYM("key.keyboard"),
        MOUSE("key.mouse");

        private final String przedrostek;
        private final Map<Integer, Key> klawisze = new ConcurrentHashMap<>();

        Type(String przedrostek) { this.przedrostek = przedrostek; }

        public Key getOrCreate(int kod) {
            return klawisze.computeIfAbsent(kod, k -> {
                Key key = new Key(this, k, nazwa(k));
                WEDLUG_NAZWY.put(key.getName(), key);
                return key;
            });
        }

        private String nazwa(int kod) {
            if (this == MOUSE) {
                switch (kod) {
                    case GLFW.GLFW_MOUSE_BUTTON_LEFT: return przedrostek + ".left";
                    case GLFW.GLFW_MOUSE_BUTTON_RIGHT: return przedrostek + ".right";
                    case GLFW.GLFW_MOUSE_BUTTON_MIDDLE: return przedrostek + ".middle";
                    default: return przedrostek + "." + (kod + 1);
                }
            }
            if (this == KEYSYM) {
                if (kod == GLFW.GLFW_KEY_UNKNOWN) return przedrostek + ".unknown";
                String n = NAZWY_KLAWISZY.get(kod);
                if (n != null) return przedrostek + "." + n;
            }
            return przedrostek + "." + kod;
        }
    }

    /** Jeden klawisz (typ i kod); jedna instancja na parę. */
    public static final class Key {
        private final Type type;
        private final int value;
        private final String name;

        private Key(Type type, int value, String name) {
            this.type = type;
            this.value = value;
            this.name = name;
        }

        public Type getType() { return type; }

        public int getValue() { return value; }

        public String getName() { return name; }

        /** Czytelna nazwa: "Z", "Right Shift", "Left Button", "Button 4". */
        public Component getDisplayName() {
            String ostatni = name.substring(name.indexOf('.', 4) + 1);
            if (type == Type.MOUSE) {
                if (ostatni.matches("[0-9]+")) return Component.literal("Button " + ostatni);
                return Component.literal(wielkie(ostatni) + " Button");
            }
            if (ostatni.length() == 1) return Component.literal(ostatni.toUpperCase(Locale.ROOT));
            StringBuilder sb = new StringBuilder();
            for (String s : ostatni.split("\\.")) {
                if (sb.length() > 0) sb.append(' ');
                sb.append(wielkie(s));
            }
            return Component.literal(sb.toString());
        }

        private static String wielkie(String s) {
            return s.isEmpty() ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1);
        }

        @Override
        public String toString() { return name; }
    }
}
