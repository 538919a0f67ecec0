// Stand-in for the game (common side): only what the mod calls.
package net.minecraft.network.chat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import net.minecraft.network.chat.contents.KeybindContents;
import net.minecraft.network.chat.contents.LiteralContents;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

/** A piece of chat text: its contents, its style and the components appended to it. */
public interface Component extends com.mojang.brigadier.Message, FormattedText {
    /** getStyle */
    Style m_7383_();

    /** getContents */
    ComponentContents m_214077_();

    /** getSiblings */
    List<Component> m_7360_();

    @Override
    default String getString() {
        return FormattedText.super.getString();
    }

    @Override
    default <T> Optional<T> m_7451_(StyledContentConsumer<T> consumer, Style parent) {
        Style style = m_7383_().m_131146_(parent);
        Optional<T> r = m_214077_().m_7451_(consumer, style);
        if (r.isPresent()) return r;
        for (Component c : m_7360_()) {
            r = c.m_7451_(consumer, style);
            if (r.isPresent()) return r;
        }
        return Optional.empty();
    }

    /** copy */
    default MutableComponent m_6881_() {
        return new MutableComponent(m_214077_(), new ArrayList<>(m_7360_()), m_7383_());
    }

    default MutableComponent copy() {
        return m_6881_();
    }

    /** getVisualOrderText */
    default FormattedCharSequence m_7532_() {
        return FormattedCharSequence.m_13715_(this);
    }

    // ---- factories ----
    /** literal */
    static MutableComponent m_237113_(String text) {
        return MutableComponent.m_237204_(new LiteralContents(text));
    }

    static MutableComponent literal(String text) {
        return m_237113_(text);
    }

    /** translatable */
    static MutableComponent m_237115_(String key) {
        return MutableComponent.m_237204_(new TranslatableContents(key, null, TranslatableContents.f_237494_));
    }

    static MutableComponent translatable(String key) {
        return m_237115_(key);
    }

    /** translatable with arguments */
    static MutableComponent m_237110_(String key, Object... args) {
        return MutableComponent.m_237204_(new TranslatableContents(key, null, args));
    }

    static MutableComponent translatable(String key, Object... args) {
        return m_237110_(key, args);
    }

    /** translatableWithFallback */
    static MutableComponent m_264568_(String key, String fallback) {
        return MutableComponent.m_237204_(new TranslatableContents(key, fallback, TranslatableContents.f_237494_));
    }

    /** translatableWithFallback with arguments */
    static MutableComponent m_264642_(String key, String fallback, Object... args) {
        return MutableComponent.m_237204_(new TranslatableContents(key, fallback, args));
    }

    /** keybind */
    static MutableComponent m_237117_(String name) {
        return MutableComponent.m_237204_(new KeybindContents(name));
    }

    /** empty */
    static MutableComponent m_237119_() {
        return MutableComponent.m_237204_(ComponentContents.f_237124_);
    }

    static MutableComponent empty() {
        return m_237119_();
    }

    /** To and from the game's JSON text form. */
    class Serializer {
        private Serializer() {
        }

        /** fromJson */
        public static MutableComponent m_130701_(String json) {
            if (json == null) return null;
            return fromTree(JsonParser.parseString(json));
        }

        /** toJson */
        public static String m_130703_(Component c) {
            return toTree(c).toString();
        }

        public static MutableComponent fromTree(JsonElement e) {
            if (e == null || e.isJsonNull()) return null;
            if (e.isJsonPrimitive()) return m_237113_(e.getAsString());
            if (e.isJsonArray()) {
                MutableComponent out = null;
                for (JsonElement p : e.getAsJsonArray()) {
                    MutableComponent c = fromTree(p);
                    if (out == null) out = c;
                    else out.m_7220_(c);
                }
                // An empty JSON array gives an empty component in this stub, while the game throws
                // a JsonParseException for it.
                return out == null ? m_237119_() : out;
            }
            JsonObject o = e.getAsJsonObject();
            MutableComponent c;
            if (o.has("text")) {
                String t = o.get("text").getAsString();
                c = t.isEmpty() ? m_237119_() : m_237113_(t);
            } else if (o.has("translate")) {
                String key = o.get("translate").getAsString();
                String fallback = o.has("fallback") ? o.get("fallback").getAsString() : null;
                Object[] args = TranslatableContents.f_237494_;
                if (o.has("with")) {
                    JsonArray w = o.getAsJsonArray("with");
                    args = new Object[w.size()];
                    for (int i = 0; i < args.length; i++) {
                        JsonElement a = w.get(i);
                        args[i] = a.isJsonPrimitive() ? a.getAsString() : fromTree(a);
                    }
                }
                c = MutableComponent.m_237204_(new TranslatableContents(key, fallback, args));
            } else if (o.has("keybind")) {
                c = m_237117_(o.get("keybind").getAsString());
            } else {
                // An object with no text, translate or keybind key gives an empty component in
                // this stub, while the game also reads score, selector and nbt contents and throws
                // a JsonParseException when none of them is present.
                c = m_237119_();
            }
            Style s = Style.f_131099_;
            if (o.has("color")) s = s.m_131148_(TextColor.m_131268_(o.get("color").getAsString()));
            if (o.has("bold")) s = s.m_131136_(o.get("bold").getAsBoolean());
            if (o.has("italic")) s = s.m_131155_(o.get("italic").getAsBoolean());
            if (o.has("underlined")) s = s.m_131162_(o.get("underlined").getAsBoolean());
            if (o.has("strikethrough")) s = s.m_178522_(o.get("strikethrough").getAsBoolean());
            if (o.has("obfuscated")) s = s.m_178524_(o.get("obfuscated").getAsBoolean());
            if (o.has("insertion")) s = s.m_131138_(o.get("insertion").getAsString());
            if (o.has("font")) s = s.m_131150_(new ResourceLocation(o.get("font").getAsString()));
            if (o.has("clickEvent")) {
                JsonObject ce = o.getAsJsonObject("clickEvent");
                // An unknown action name makes valueOf throw an IllegalArgumentException in this
                // stub, while the game looks the name up and drops the click event when the name
                // is unknown or the action is not allowed from a server.
                s = s.m_131142_(new ClickEvent(ClickEvent.Action.valueOf(ce.get("action").getAsString().toUpperCase(java.util.Locale.ROOT)),
                        ce.get("value").getAsString()));
            }
            if (o.has("hoverEvent")) {
                JsonObject he = o.getAsJsonObject("hoverEvent");
                // Only show_text with a contents key is read in this stub, and any other hover
                // action is dropped, while the game also reads show_item, show_entity and the
                // older value key.
                if ("show_text".equals(he.get("action").getAsString()) && he.has("contents")) {
                    s = s.m_131144_(new HoverEvent(HoverEvent.Action.f_130831_, fromTree(he.get("contents"))));
                }
            }
            c.m_6270_(s);
            if (o.has("extra")) for (JsonElement x : o.getAsJsonArray("extra")) c.m_7220_(fromTree(x));
            return c;
        }

        public static JsonElement toTree(Component c) {
            JsonObject o = new JsonObject();
            ComponentContents cc = c.m_214077_();
            if (cc instanceof LiteralContents l) {
                o.addProperty("text", l.f_237368_());
            } else if (cc instanceof TranslatableContents t) {
                o.addProperty("translate", t.m_237508_());
                if (t.m_264577_() != null) o.addProperty("fallback", t.m_264577_());
                if (t.m_237523_().length > 0) {
                    JsonArray w = new JsonArray();
                    for (Object a : t.m_237523_()) w.add(a instanceof Component ac ? toTree(ac) : new JsonPrimitive(String.valueOf(a)));
                    o.add("with", w);
                }
            } else if (cc instanceof KeybindContents k) {
                o.addProperty("keybind", k.m_237363_());
            } else {
                // Any contents that are not literal, translatable or keybind are written as empty
                // text in this stub, while the game writes empty text only for the empty contents
                // and throws an IllegalArgumentException for kinds it cannot serialize.
                o.addProperty("text", "");
            }
            Style s = c.m_7383_();
            if (s.m_131135_() != null) o.addProperty("color", s.m_131135_().m_131274_());
            if (s.rawBold() != null) o.addProperty("bold", s.rawBold());
            if (s.rawItalic() != null) o.addProperty("italic", s.rawItalic());
            if (s.rawUnderlined() != null) o.addProperty("underlined", s.rawUnderlined());
            if (s.rawStrikethrough() != null) o.addProperty("strikethrough", s.rawStrikethrough());
            if (s.rawObfuscated() != null) o.addProperty("obfuscated", s.rawObfuscated());
            if (s.m_131189_() != null) o.addProperty("insertion", s.m_131189_());
            if (s.rawFont() != null) o.addProperty("font", s.rawFont().toString());
            if (s.m_131182_() != null) {
                JsonObject ce = new JsonObject();
                ce.addProperty("action", s.m_131182_().m_130622_().name().toLowerCase(java.util.Locale.ROOT));
                ce.addProperty("value", s.m_131182_().m_130623_());
                o.add("clickEvent", ce);
            }
            if (s.m_131186_() != null) {
                Component text = s.m_131186_().m_130823_(HoverEvent.Action.f_130831_);
                if (text != null) {
                    JsonObject he = new JsonObject();
                    he.addProperty("action", "show_text");
                    he.add("contents", toTree(text));
                    o.add("hoverEvent", he);
                }
            }
            if (!c.m_7360_().isEmpty()) {
                JsonArray extra = new JsonArray();
                for (Component x : c.m_7360_()) extra.add(toTree(x));
                o.add("extra", extra);
            }
            return o;
        }
    }
}
