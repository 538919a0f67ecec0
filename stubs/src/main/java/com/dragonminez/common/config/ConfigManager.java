// Stand-in for the host mod: only what the mod calls.
package com.dragonminez.common.config;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** Holds the host's configs: races, their form groups, the stack-form groups, the user and server settings. */
public final class ConfigManager {
    private static final Map<String, RaceCharacterConfig> RACES = new HashMap<>();
    /** race -> group -> forms */
    private static final Map<String, Map<String, FormConfig>> FORMS = new HashMap<>();
    /** group -> forms, usable by every race */
    private static final Map<String, FormConfig> STACK_FORMS = new HashMap<>();
    private static GeneralUserConfig userConfig = new GeneralUserConfig();
    private static GeneralServerConfig serverConfig = new GeneralServerConfig();

    static {
        race("human", "kakarot", false);
        race("saiyan", "kakarot", true);
        race("namekian", "kakarot", false);
        race("frostdemon", "kakarot", false);
        race("bioandroid", "kakarot", false);
        race("majin", "kakarot", false);

        FormConfig ss = new FormConfig("superforms");
        ss.add(form("supersaiyan", "#FFE14D", "#FFE14D", 1));
        ss.add(form("supersaiyan2", "#FFE14D", "#FFE14D", 2));
        ss.add(form("supersaiyan3", "#FFE14D", "#FFE14D", 3));
        addForms("saiyan", ss);

        FormConfig android = new FormConfig("androidforms");
        android.add(form("androidbase", "", "#88CCFF", 1));
        addForms("bioandroid", android);

        FormConfig kaioken = new FormConfig("kaioken");
        kaioken.add(form("kaioken", "", "#FF3030", 1));
        kaioken.add(form("kaioken_x10", "", "#FF3030", 2));
        STACK_FORMS.put("kaioken", kaioken);

        FormConfig ui = new FormConfig("ultrainstinct");
        ui.add(form("sign", "", "#DCE6FF", 1));
        ui.add(form("mastered", "#E8ECF4", "#DCE6FF", 2));
        STACK_FORMS.put("ultrainstinct", ui);
    }

    private ConfigManager() {
    }

    private static void race(String name, String auraType, boolean tail) {
        RaceCharacterConfig c = new RaceCharacterConfig(name);
        c.setAuraType(auraType);
        c.setHasSaiyanTail(tail);
        RACES.put(name, c);
    }

    private static FormConfig.FormData form(String name, String hair, String aura, int unlock) {
        FormConfig.FormData f = new FormConfig.FormData(name);
        if (!hair.isEmpty()) f.setHairColor(hair);
        f.setAuraColor(aura);
        f.setRgbAuraColor(ColorUtil.rgb(aura));
        f.setUnlockOnSkillLevel(unlock);
        return f;
    }

    private static String key(String s) {
        return s == null ? "" : s.toLowerCase(Locale.ROOT);
    }

    public static void addForms(String race, FormConfig group) {
        FORMS.computeIfAbsent(key(race), r -> new HashMap<>()).put(key(group.getGroupName()), group);
    }

    public static RaceCharacterConfig getRaceCharacter(String race) {
        return RACES.get(key(race));
    }

    public static FormConfig getFormGroup(String race, String group) {
        Map<String, FormConfig> groups = FORMS.get(key(race));
        return groups == null ? null : groups.get(key(group));
    }

    public static FormConfig getStackFormGroup(String group) {
        return STACK_FORMS.get(key(group));
    }

    public static FormConfig.FormData getForm(String race, String group, String form) {
        FormConfig g = getFormGroup(race, group);
        return g == null ? null : g.getForm(form);
    }

    public static FormConfig.FormData getStackForm(String group, String form) {
        FormConfig g = getStackFormGroup(group);
        return g == null ? null : g.getForm(form);
    }

    public static GeneralUserConfig getUserConfig() {
        return userConfig;
    }

    public static GeneralServerConfig getServerConfig() {
        return serverConfig;
    }

    /** The stand-in keeps the user settings in memory only, so there is nothing to write. */
    public static void saveGeneralUserConfig() {
    }
}
