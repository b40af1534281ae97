// Stand-in for Minecraft's net.minecraft.network.chat.ComponentSerialization: the JSON form of a component.
package net.minecraft.network.chat;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;

public final class ComponentSerialization {
    /**
     * A plain literal without style or siblings becomes a bare string; anything else an object with
     * text or translate/with, color, bold, underlined, font and extra.
     */
    public static final Codec<Component> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Component input) {
            return DataResult.success(encode(ops, input));
        }
    };

    private ComponentSerialization() {
    }

    private static <T> T encode(DynamicOps<T> ops, Component c) {
        ComponentContents contents = c.getContents();
        Style s = c.getStyle();
        if (contents instanceof PlainTextContents p && s.isEmpty() && c.getSiblings().isEmpty()) {
            return ops.createString(p.text());
        }
        Map<String, T> m = new LinkedHashMap<>();
        if (contents instanceof TranslatableContents t) {
            m.put("translate", ops.createString(t.getKey()));
            if (t.getArgs().length > 0) {
                List<T> with = new ArrayList<>();
                for (Object a : t.getArgs()) {
                    // Other arguments become strings here; Minecraft keeps numbers and booleans as
                    // JSON primitives.
                    with.add(a instanceof Component ac ? encode(ops, ac) : ops.createString(String.valueOf(a)));
                }
                m.put("with", ops.createList(with));
            }
        } else if (contents instanceof PlainTextContents p) {
            m.put("text", ops.createString(p.text()));
        }
        // Click and hover events are never written here, unlike Minecraft's codec.
        if (s.getColor() != null) m.put("color", ops.createString(s.getColor().serialize()));
        // An explicit false is dropped here; Minecraft writes it.
        if (s.isBold()) m.put("bold", ops.createBoolean(true));
        if (s.isUnderlined()) m.put("underlined", ops.createBoolean(true));
        if (s.getFont() != FontDescription.DEFAULT && s.getFont() instanceof FontDescription.Resource r) {
            m.put("font", ops.createString(r.id().toString()));
        }
        if (!c.getSiblings().isEmpty()) {
            List<T> extra = new ArrayList<>();
            for (Component sib : c.getSiblings()) extra.add(encode(ops, sib));
            m.put("extra", ops.createList(extra));
        }
        return ops.createMap(m);
    }
}
