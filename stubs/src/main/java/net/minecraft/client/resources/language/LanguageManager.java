// Stand-in for the game (client side): only what the mod calls.
package net.minecraft.client.resources.language;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class LanguageManager {
    private final SortedMap<String, LanguageInfo> languages = new TreeMap<>();
    private String currentCode;

    /**
     * Only these four fixed languages are known here; the game fills the list from the loaded
     * resource packs.
     */
    public LanguageManager(String currentCode) {
        this.currentCode = currentCode;
        languages.put("en_us", new LanguageInfo("US", "English", false));
        languages.put("es_es", new LanguageInfo("Spain", "Español", false));
        languages.put("es_mx", new LanguageInfo("Mexico", "Español", false));
        languages.put("pt_br", new LanguageInfo("Brasil", "Português", false));
    }

    public String m_264236_() {
        return currentCode;
    }

    public void m_264110_(String code) {
        this.currentCode = code;
    }

    public SortedMap<String, LanguageInfo> m_264450_() {
        return languages;
    }
}
