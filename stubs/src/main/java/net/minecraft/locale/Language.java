// Stand-in for the game (common side): only what the mod calls.
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.function.BiConsumer;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;

/** The active table of translated texts. Without language data a key reads as itself. */
public abstract class Language {
    private static volatile Language instance = new Language() {
        @Override
        public String m_118919_(String key, String fallback) {
            return fallback;
        }

        @Override
        public boolean m_6722_(String key) {
            return false;
        }

        @Override
        public boolean m_6627_() {
            return false;
        }

        @Override
        public FormattedCharSequence m_5536_(FormattedText text) {
            return FormattedCharSequence.m_13715_(text);
        }

        @Override
        public Map<String, String> getLanguageData() {
            return Map.of();
        }
    };

    /** getInstance */
    public static Language m_128107_() {
        return instance;
    }

    /** inject */
    public static void m_128114_(Language language) {
        instance = language;
    }

    /** loadFromJson: each string entry of the JSON object goes to the output */
    public static void m_128108_(InputStream in, BiConsumer<String, String> output) {
        JsonObject o = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        for (Map.Entry<String, JsonElement> e : o.entrySet()) {
            if (e.getValue().isJsonPrimitive()) output.accept(e.getKey(), e.getValue().getAsString());
        }
    }

    /** getOrDefault(key, fallback) */
    public abstract String m_118919_(String key, String fallback);

    /** getOrDefault(key): the key itself when missing */
    public String m_6834_(String key) {
        return m_118919_(key, key);
    }

    /** has */
    public abstract boolean m_6722_(String key);

    /** isDefaultRightToLeft */
    public abstract boolean m_6627_();

    /** getVisualOrder */
    public abstract FormattedCharSequence m_5536_(FormattedText text);

    /** The loaded key to text table (a loader addition). */
    public abstract Map<String, String> getLanguageData();
}
