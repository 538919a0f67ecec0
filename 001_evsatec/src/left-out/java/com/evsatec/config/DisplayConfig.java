/*
 * Loads, migrates and publishes the four display settings (scoreboard, tab list, chat and
 * placeholders), each kept as a JSON file under the display folder. Each static field starts out
 * holding built-in defaults, so callers can read it before the first load. load() handles the
 * files one after another: it parses each file or falls back to defaults, fills in null
 * collections, rewrites known older default lines, stamps the current help text and writes the
 * file back. Only then does it swap the new object into its volatile field. Write-back is limited
 * to files that were missing or parsed, as tracked in READ_OK, so a broken file keeps its content
 * while the defaults are used in memory.
 */
package com.evsatec.config;

import com.evsatec.EvsaTec;
import com.evsatec.util.JsonIO;
import com.google.gson.annotations.SerializedName;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

/**
 * Visual configuration: the sidebar scoreboard, the tab list and the chat.
 * <p>Four JSON files in the {@code display} folder hold every text, color and
 * line. Missing files are created with a ready-made design.</p>
 */
public final class DisplayConfig {

    // Format reference shared by every file.
    private static final List<String> FORMAT_HELP = List.of(
            "FORMATO: &a &l &r ... (colores de siempre), &#FF8800 (hex), <#FF8800>, <red>, <gold>, "
                    + "<b>, <i>, <u>, <st>, <obf>, <reset>.",
            "<gradient:#FFE27A:#FF3D3D>texto</gradient> (degradado, 2 o mas colores), "
                    + "<rainbow>texto</rainbow> (arcoiris).",
            "<font:poppins>texto</font> (letra limpia de DB Galaxy, gruesa), <font:poppins_medium> (mas fina), "
                    + "<font:uniform> (la de Minecraft sin pixeles), <smallcaps>texto</smallcaps> (ᴀꜱɪ).",
            "<lang:clave|texto> (texto del juego en el idioma de cada jugador; 'texto' si el juego "
                    + "no tiene la clave. {race}, {form}, {class} y {world} lo usan; los textos de "
                    + "ejemplo usan evsatec.display.*. En el marcador y el Tab siguen el degradado "
                    + "y <smallcaps>; en el chat toman el primer color), <v>texto</v> (no lo toca el "
                    + "traductor automatico).",
            "Cada etiqueta se cierra con </nombre> o </> (la ultima). \\< escribe un < tal cual. "
                    + "Se aceptan simbolos: ✦ ★ ❤ ⚡ ⚔ ➤ ▸ • ┃ ━.",
            "Los textos fijos se traducen solos para quien tiene el traductor automatico "
                    + "(opcion 'Hologramas y HUD'); con el traductor en otro idioma, los "
                    + "<lang:...> salen en ese idioma.");

    /**
     * Placeholder reference appended after FORMAT_HELP in the help of the scoreboard, tab and chat
     * files; placeholders.json gets it without the format section.
     */
    private static final List<String> PLACEHOLDER_LIST = List.of(
            "DATOS: {player} {online} {max} {ping} {world} {x} {y} {z} {time} (hora del juego) "
                    + "{realtime} {date} {tps} {server} {ip}",
            "{race} (en el idioma de cada uno) {race_short} {race_color} {race_tag} {class} {form} "
                    + "{level} {bp} {bp_full} {tp}",
            "{health} {maxhealth} {ki} {maxki} {stamina} {maxstamina} {release} {kills} {deaths} "
                    + "{playtime} (horas) {zeni} {work_level} {work_rank} (trabajo)",
            "{guild} {guild_tag} {guild_tag_s} (la etiqueta con un espacio, vacia sin gremio) "
                    + "{guild_level} {guild_medals}",
            "LUCKPERMS: {lp_prefix} (prefijo del rango, con sus colores) {lp_suffix} {lp_group}. "
                    + "Vacios si no hay LuckPerms.",
            "ARENAS: {arena_elo_1v1} {arena_elo_2v2} {arena_tier_1v1} {arena_tier_2v2}",
            "El estandarte de la base se dibuja solo: en el Tab (antes del nombre) y sobre la "
                    + "cabeza de los miembros.");

    // Help written at the top of each file.
    private static final List<String> SCOREBOARD_HELP = join(List.of(
            "Marcador lateral. Lo dibuja el juego de cada jugador; cada uno lo puede mover "
                    + "(arrastrandolo con el chat abierto o con /tablero), achicarlo o minimizarlo.",
            "'active' elige uno de 'boards' (los demas son ejemplos para copiar). "
                    + "'worlds' pone otro por dimension.",
            "Lineas: hasta 20. Lo que va despues de <right> se alinea a la derecha. "
                    + "Varias lineas en 'title' = titulo animado.",
            "style.frame: rounded, square, glow, double o none. "
                    + "Colores #AARRGGBB (AA = opacidad) o #RRGGBB.",
            "Con 'enabled' en false se ve el marcador de siempre (el de los comandos "
                    + "/scoreboard), con el estilo de DB Galaxy si el jugador lo deja asi."), FORMAT_HELP, PLACEHOLDER_LIST);

    /**
     * Built the same way as SCOREBOARD_HELP: file-specific lines first, then the shared format and
     * placeholder references, in that order.
     */
    private static final List<String> TAB_HELP = join(List.of(
            "Lista de jugadores (tecla Tab). 'active' elige uno de 'layouts' (los demas son ejemplos).",
            "header y footer: lineas arriba y abajo (con los datos de quien mira). "
                    + "player: la fila de cada jugador (con SUS datos).",
            "sort: race, bp, level o name. ping: bars, ms o none. "
                    + "heads: cabeza de cada jugador. rowsPerColumn: filas antes de otra columna."), FORMAT_HELP, PLACEHOLDER_LIST);

    private static final List<String> CHAT_HELP = join(List.of(
            "Formato del chat del servidor. {player} es el nombre (al pasar el mouse sale 'hover', "
                    + "al hacer clic 'click') y {message} el mensaje.",
            "'examples' trae otros formatos para copiar en 'format'. Con 'enabled' en false queda el "
                    + "chat de Minecraft.",
            "El aspecto del chat (fondo, cabezas, animacion, hora) lo elige cada jugador en su client.json "
                    + "(chatSkin).",
            "Los mensajes se mandan como mensajes del servidor (asi se ven igual para todos y en la consola)."),
            FORMAT_HELP, PLACEHOLDER_LIST);

    /**
     * Joined with an empty list only to reuse join(); this help holds the placeholder reference
     * but not FORMAT_HELP.
     */
    private static final List<String> PLACEHOLDER_HELP = join(List.of(
            "Datos que se pueden usar en el marcador, el Tab y el chat.",
            "raceColors: color de cada raza. worldNames: nombre fijo de cada dimension para {world} "
                    + "(sin nombre sale en el idioma de cada jugador)."),
            PLACEHOLDER_LIST, List.of());

    /**
     * Static initializers run top to bottom, so these defaults are built after the help lists
     * above already exist; moved above them, the defaults would get null help. They are also what
     * the accessors return until load() first runs.
     */
    private static volatile Scoreboard scoreboard = defaultScoreboard();
    private static volatile Tab tab = defaultTab();
    private static volatile Chat chat = defaultChat();
    private static volatile Placeholders placeholders = defaultPlaceholders();

    /**
     * Static holder only; it is never instantiated.
     */
    private DisplayConfig() { }

    // ------------------------------------------------------------------
    // Data model
    // ------------------------------------------------------------------

    /** The look of one panel (scoreboard or tab list). */
    public static class PanelStyle {
        /** rounded, square, glow, double, none. */
        public String frame = "rounded";
        /** Background ARGB (#AARRGGBB). */
        public String background = "#C40C0C16";
        /** Frame border. */
        public String border = "#FFB84D";
        /** Second border color. */
        public String border2 = "#FF5A3D";
        /** Title box background. */
        public String titleBackground = "#55FFB84D";
        /** Second color of the title box background. */
        public String titleBackground2 = "#10FF5A3D";
        /** Divider under the title. */
        public boolean separator = true;
        public String separatorColor = "#40FFFFFF";
        /** Minecraft text shadow. */
        public boolean textShadow = true;
        public int padding = 5;
        /** Space between lines. */
        public int lineSpacing = 1;
        /** Title alignment. */
        public String titleAlign = "center";
        public int minWidth = 96;
    }

    /** A scoreboard design. */
    public static class Board {
        /** Lines of the title; several lines = animated title. */
        public List<String> title = new ArrayList<>();
        /** Game ticks between each title frame. */
        public int titleFrameTicks = 5;
        /** Body lines, first to last (up to 20). */
        public List<String> lines = new ArrayList<>();
        /**
         * A board built by style() has six colors set; every other field keeps the PanelStyle
         * defaults above (separator on, padding 5, line spacing 1).
         */
        public PanelStyle style = new PanelStyle();
    }

    /** scoreboard.json */
    public static class Scoreboard {
        /**
         * Written to JSON under the key "_ayuda". load() replaces this list with the current help
         * on every run, so edits to it in the file are lost at the next load.
         */
        @SerializedName("_ayuda") public List<String> help = new ArrayList<>();
        /** Use DB Galaxy's scoreboard instead of Minecraft's. */
        public boolean enabled = true;
        /** Time between redraws, in game ticks. */
        public int updateTicks = 10;
        /** Key of the design in boards used by default. */
        public String active = "galaxy";
        /** Dimension id -> design key. */
        public Map<String, String> worlds = new LinkedHashMap<>();
        /**
         * Design name to board; 'active' and the values of 'worlds' are expected to be keys here.
         * A null or empty map in the file is replaced by the full set of default boards on load.
         */
        public Map<String, Board> boards = new LinkedHashMap<>();
    }

    /** A tab list design. */
    public static class TabLayout {
        /** Header lines. */
        public List<String> header = new ArrayList<>();
        public List<String> footer = new ArrayList<>();
        /** Player row format. */
        public String player = "";
        /** race, bp, level, name. */
        public String sort = "race";
        /** Rows before another column starts. */
        public int rowsPerColumn = 16;
        /** Show each player's head. */
        public boolean heads = true;
        /** bars, ms, none. */
        public String ping = "bars";
        public PanelStyle style = new PanelStyle();
    }

    /** tab.json */
    public static class Tab {
        @SerializedName("_ayuda") public List<String> help = new ArrayList<>();
        /** Use DB Galaxy's tab list instead of Minecraft's. */
        public boolean enabled = true;
        /** Time between redraws, in game ticks. */
        public int updateTicks = 20;
        /** Key of the design in layouts used by default. */
        public String active = "galaxy";
        /**
         * Same as Scoreboard.boards: a null or empty map is replaced by the default layouts on
         * load.
         */
        public Map<String, TabLayout> layouts = new LinkedHashMap<>();
    }

    /** chat.json */
    public static class Chat {
        @SerializedName("_ayuda") public List<String> help = new ArrayList<>();
        /** Use DB Galaxy's chat format instead of Minecraft's. */
        public boolean enabled = true;
        /** {player} {message} + every placeholder + tags. */
        public String format = "";
        /** Player-name hover lines. */
        public List<String> hover = new ArrayList<>();
        /** Click action on the player name. */
        public String click = "suggest:/msg {player} ";
        /** Permission level required to write color codes in the message. */
        public int colorPermissionLevel = 2;
        /** Highlight mentions. */
        public boolean mentions = true;
        public String mentionColor = "#FFE45C";
        /** Play a sound when your name is mentioned. */
        public boolean mentionSound = true;
        /** Other formats to copy into "format". */
        public Map<String, String> examples = new LinkedHashMap<>();
    }

    /** placeholders.json */
    public static class Placeholders {
        @SerializedName("_ayuda") public List<String> help = new ArrayList<>();
        /** Color of {race_color} per race ("saiyan": "#FFD54A"). */
        public Map<String, String> raceColors = new LinkedHashMap<>();
        /** Fixed name of each dimension for {world}. */
        public Map<String, String> worldNames = new LinkedHashMap<>();
        public String serverName = "DB Galaxy";
        public String serverIp = "play.tuservidor.com";
    }

    // ------------------------------------------------------------------
    // Loading
    // ------------------------------------------------------------------

    public static Scoreboard scoreboard() { return scoreboard; }

    /**
     * Like the other accessors, returns the instance published by the last load(). A reload builds
     * and swaps in a new object rather than changing this one, so a held reference keeps the older
     * settings.
     */
    public static Tab tab() { return tab; }

    public static Chat chat() { return chat; }

    public static Placeholders placeholders() { return placeholders; }

    /** Folder with the four files. */
    public static Path dir() {
        // Resolved again on each call, so it follows whatever GalaxyConfig.root() returns at that
        // moment.
        return GalaxyConfig.root().resolve("display");
    }

    /** Files that are missing or parsed fine on the last load (only these get written back). */
    private static final Set<String> READ_OK = new HashSet<>();

    /** Reads the four display files (creates the missing ones). */
    public static void load() {
        // Both counters are shared by every file in this run and reset here, so each summary log
        // reports only this load.
        migrated = upgraded = 0;
        // A failure to create the folder is logged and loading goes on; reads then fall back to
        // defaults.
        try {
            Files.createDirectories(dir());
        } catch (Exception e) {
            EvsaTec.LOGGER.warn("[DB Galaxy] No se pudo crear {}: {}", dir(), e.toString());
        }

        // Gson leaves fields absent from the JSON at the values set by the no-argument
        // constructor, so only explicit nulls or empty collections need the repairs below.
        Scoreboard sb = read("scoreboard.json", Scoreboard.class, DisplayConfig::defaultScoreboard);
        // An empty map is treated like a missing one. A file with "boards": {} comes back with all
        // four default boards, and they are written to disk.
        if (sb.boards == null || sb.boards.isEmpty()) sb.boards = defaultScoreboard().boards;
        if (sb.worlds == null) sb.worlds = new LinkedHashMap<>();
        // Migration runs after the null repairs so it walks real collections. The help list is
        // stamped afterwards, so its lines are never taken as old defaults.
        migrateScoreboard(sb);
        sb.help = SCOREBOARD_HELP;
        // Writes the repaired, migrated object back so the next load finds the new lines and
        // counts nothing. save() skips this if the file could not be parsed.
        save("scoreboard.json", sb);
        // Publishing last means other threads reading the volatile field never see an object that
        // is still being repaired or migrated.
        scoreboard = sb;

        Tab t = read("tab.json", Tab.class, DisplayConfig::defaultTab);
        if (t.layouts == null || t.layouts.isEmpty()) t.layouts = defaultTab().layouts;
        migrateTab(t);
        t.help = TAB_HELP;
        save("tab.json", t);
        tab = t;

        Chat c = read("chat.json", Chat.class, DisplayConfig::defaultChat);
        // Chat lists only get empty fallbacks, unlike boards and layouts; an owner who removes the
        // hover lines keeps them removed.
        if (c.hover == null) c.hover = new ArrayList<>();
        if (c.examples == null) c.examples = new LinkedHashMap<>();
        migrateChat(c);
        c.help = CHAT_HELP;
        save("chat.json", c);
        chat = c;

        Placeholders p = read("placeholders.json", Placeholders.class, DisplayConfig::defaultPlaceholders);
        // Only null brings back the default race colors; an empty map written by the owner is kept
        // as it is.
        if (p.raceColors == null) p.raceColors = defaultPlaceholders().raceColors;
        if (p.worldNames == null) p.worldNames = new LinkedHashMap<>();
        migratePlaceholders(p);
        p.help = PLACEHOLDER_HELP;
        save("placeholders.json", p);
        placeholders = p;

        // Both counts cover the four files together; for example, one upgraded chat format plus
        // one upgraded tab row logs 2.
        if (upgraded > 0) {
            EvsaTec.LOGGER.info("[DB Galaxy] Chat y Tab: {} formatos por defecto ahora llevan el prefijo de LuckPerms y la etiqueta del gremio", upgraded);
        }
        if (migrated > 0) {
            EvsaTec.LOGGER.info("[DB Galaxy] Marcador, Tab y chat: {} textos fijos en espanol pasaron a claves de idioma (cada jugador los ve en su idioma)", migrated);
        }
    }

    /** Parses the file, or returns defaults when it is missing. If the JSON is broken: logs, uses defaults and does not touch the broken file. */
    private static <T> T read(String file, Class<T> type, Supplier<T> defaults) {
        // The file name doubles as the READ_OK key that save() checks later.
        Path path = dir().resolve(file);
        // Cleared first so a file that parsed on an earlier load but is broken now is not
        // overwritten.
        READ_OK.remove(file);
        // A missing file is marked readable so save() creates it from the defaults.
        if (!Files.exists(path)) {
            READ_OK.add(file); // missing file: the defaults get written
            return defaults.get();
        }
        try {
            // Any I/O or parse error lands in the catch below. Gson returns null for empty input,
            // which skips the if, logs nothing and leaves the file unmarked.
            T value = JsonIO.GSON.fromJson(Files.readString(path, StandardCharsets.UTF_8), type);
            // Only a non-null result marks the file as writable.
            if (value != null) { READ_OK.add(file); return value; }
        } catch (Exception e) {
            EvsaTec.LOGGER.error("[DB Galaxy] {} esta mal escrito: {}. Se usan los valores por "
                    + "defecto (el archivo no se toca).", path, e.getMessage());
        }
        // Reached on a parse error or an empty file; fresh defaults are built, and because READ_OK
        // lacks the file, it stays untouched on disk.
        return defaults.get();
    }

    /** Writes the migrated view back — but never over a file we failed to read. */
    private static void save(String file, Object value) {
        // Files that failed to parse are skipped, so the owner's broken text survives until they
        // fix it.
        if (READ_OK.contains(file)) JsonIO.write(dir().resolve(file), value);
    }

    // ------------------------------------------------------------------
    // Migration of lines persisted by an older release
    // ------------------------------------------------------------------

    /**
     * The Spanish text each old default line shipped with -> the same line with
     * language keys. <em>Only these exact lines are touched</em>: anything the
     * owner edited is left alone.
     */
    private static final Map<String, String> LEGACY = Map.ofEntries(
            Map.entry("<#FFFFFF>➤ <#C8C8D8>Jugador<right><#FFFFFF>{player}",
                    "<#FFFFFF>➤ <#C8C8D8><lang:evsatec.display.player|Jugador><right><#FFFFFF>{player}"),
            Map.entry("<#FFFFFF>➤ <#C8C8D8>Raza<right>{race_color}{race}",
                    "<#FFFFFF>➤ <#C8C8D8><lang:evsatec.display.race|Raza><right>{race_color}{race}"),
            Map.entry("<#FFFFFF>➤ <#C8C8D8>Forma<right><#7FE0FF>{form}",
                    "<#FFFFFF>➤ <#C8C8D8><lang:evsatec.display.form|Forma><right><#7FE0FF>{form}"),
            Map.entry("<#FFFFFF>➤ <#C8C8D8>Nivel<right><#7CFC72>{level}",
                    "<#FFFFFF>➤ <#C8C8D8><lang:evsatec.display.level|Nivel><right><#7CFC72>{level}"),
            Map.entry("<#FFFFFF>➤ <#C8C8D8>Poder<right><gradient:#FFE27A:#FF8A1E>{bp}</gradient>",
                    "<#FFFFFF>➤ <#C8C8D8><lang:evsatec.display.power|Poder><right><gradient:#FFE27A:#FF8A1E>{bp}</gradient>"),
            Map.entry("<#FFFFFF>➤ <#C8C8D8>Conectados<right><#7CFC72>{online}<#8A8AA0>/{max}",
                    "<#FFFFFF>➤ <#C8C8D8><lang:evsatec.display.online|Conectados><right><#7CFC72>{online}<#8A8AA0>/{max}"),
            Map.entry("&e&lMI SERVIDOR", "&e&l<lang:evsatec.display.my_server|MI SERVIDOR>"),
            Map.entry("&fJugador: &a{player}", "&f<lang:evsatec.display.player|Jugador>: &a{player}"),
            Map.entry("&fRaza: &e{race}", "&f<lang:evsatec.display.race|Raza>: &e{race}"),
            Map.entry("&fNivel: &a{level}", "&f<lang:evsatec.display.level|Nivel>: &a{level}"),
            Map.entry("&fConectados: &a{online}", "&f<lang:evsatec.display.online|Conectados>: &a{online}"),
            Map.entry("<#FF7A7A>❤ <#DADADA>Vida<right><#FF5A5A>{health}<#8A8AA0>/{maxhealth}",
                    "<#FF7A7A>❤ <#DADADA><lang:evsatec.display.health|Vida><right><#FF5A5A>{health}<#8A8AA0>/{maxhealth}"),
            Map.entry("<#FFD54A>⚡ <#DADADA>Liberación<right><#FFD54A>{release}%",
                    "<#FFD54A>⚡ <#DADADA><lang:evsatec.display.release|Liberación><right><#FFD54A>{release}%"),
            Map.entry("<#DADADA>Bajas<right><#7CFC72>{kills}",
                    "<#DADADA><lang:evsatec.display.kills|Bajas><right><#7CFC72>{kills}"),
            Map.entry("<#DADADA>Muertes<right><#FF5A5A>{deaths}",
                    "<#DADADA><lang:evsatec.display.deaths|Muertes><right><#FF5A5A>{deaths}"),
            Map.entry("<#BFD8FF>Raza: {race_color}{race}",
                    "<#BFD8FF><lang:evsatec.display.race|Raza>: {race_color}{race}"),
            Map.entry("<#BFD8FF>Forma: <#FFFFFF>{form}",
                    "<#BFD8FF><lang:evsatec.display.form|Forma>: <#FFFFFF>{form}"),
            Map.entry("<#BFD8FF>Poder: <#FFFFFF>{bp}",
                    "<#BFD8FF><lang:evsatec.display.power|Poder>: <#FFFFFF>{bp}"),
            Map.entry("<#5A7FAF>{server} · {online} en línea",
                    "<#5A7FAF>{server} · {online} <lang:evsatec.display.online_suffix|en línea>"),
            Map.entry("<#C8C8D8>Bienvenido, <#FFFFFF>{player}<#C8C8D8>. Hay <#7CFC72>{online}<#C8C8D8> guerreros conectados.",
                    "<#C8C8D8><lang:evsatec.display.welcome|Bienvenido>, <#FFFFFF>{player} <#5A5A70>· <#7CFC72>{online} <#C8C8D8><lang:evsatec.display.warriors_online|guerreros conectados>"),
            Map.entry("&7Jugadores: &a{online}&7/{max}",
                    "&7<lang:evsatec.display.players|Jugadores>: &a{online}&7/{max}"),
            Map.entry("<gradient:#9CF0FF:#2E9BFF><b>RANKING DE PODER</b></gradient>",
                    "<gradient:#9CF0FF:#2E9BFF><b><lang:evsatec.display.power_ranking|RANKING DE PODER></b></gradient>"),
            Map.entry("<#5A7FAF>Ordenado por poder · {online} en línea",
                    "<#5A7FAF><lang:evsatec.display.sorted_by_power|Ordenado por poder> · {online} <lang:evsatec.display.online_suffix|en línea>"),
            Map.entry("<#8A8AA0>Raza: {race_color}{race}",
                    "<#8A8AA0><lang:evsatec.display.race|Raza>: {race_color}{race}"),
            Map.entry("<#8A8AA0>Forma: <#7FE0FF>{form}",
                    "<#8A8AA0><lang:evsatec.display.form|Forma>: <#7FE0FF>{form}"),
            Map.entry("<#8A8AA0>Nivel: <#7CFC72>{level}",
                    "<#8A8AA0><lang:evsatec.display.level|Nivel>: <#7CFC72>{level}"),
            Map.entry("<#8A8AA0>Poder: <#FFD54A>{bp}",
                    "<#8A8AA0><lang:evsatec.display.power|Poder>: <#FFD54A>{bp}"),
            Map.entry("<#5A5A70>Clic para mandarle un mensaje",
                    "<#5A5A70><lang:evsatec.display.click_message|Clic para mandarle un mensaje>"));

    /** Dimension id -> the fixed world name the old defaults shipped. */
    private static final Map<String, String> LEGACY_WORLDS = Map.of(
            "minecraft:overworld", "La Tierra",
            "minecraft:the_nether", "El Nether",
            "minecraft:the_end", "El End",
            "evsatec:destruction_realm", "Dimensión de Beerus",
            "evsatec:clash_realm", "Dimensión del Choque");

    // ---- Default chat format and tab row: gained the LuckPerms prefix + guild tag ----

    /** The former default chat format, without the LuckPerms prefix and guild tag. */
    private static final String CHAT_FORMAT_V1 =
            "{race_tag} {race_color}{player}<#5A5A70> » <#F2F2F7>{message}";
    /** The current default chat format. */
    private static final String CHAT_FORMAT_V2 =
            "{lp_prefix}{guild_tag_s}{race_tag} {race_color}{player}<#5A5A70> » <#F2F2F7>{message}";

    /** The former default tab row, without the LuckPerms prefix and guild tag. */
    private static final String TAB_PLAYER_V1 =
            "{race_color}{player} <#5A5A70>· <#8A8AA0>{race_short} <#FFD54A>{bp}";
    /** The current default tab row. */
    private static final String TAB_PLAYER_V2 =
            "{lp_prefix}{guild_tag_s}{race_color}{player} <#5A5A70>· <#8A8AA0>{race_short} <#FFD54A>{bp}";

    /** Old default line -> current default line. */
    private static final Map<String, String> UPGRADES = Map.of(
            CHAT_FORMAT_V1, CHAT_FORMAT_V2,
            TAB_PLAYER_V1, TAB_PLAYER_V2);

    /**
     * Counts format lines rewritten by upgrade() during the current load(); reset at the start of
     * each load.
     */
    private static int upgraded;

    /** The newer line for a stored one, or the line unchanged when it is not a known older default. */
    private static String upgrade(String line) {
        // A null field, such as "format": null in the JSON, passes through unchanged and is not
        // counted.
        if (line == null) return null;
        // Exact string lookup: a stored line that differs from an old default by even one space or
        // color is left alone.
        String now = UPGRADES.get(line);
        if (now == null) return line;
        upgraded++;
        return now;
    }

    /**
     * Counts lines rewritten through LEGACY plus world names dropped by migratePlaceholders()
     * during the current load().
     */
    private static int migrated;

    /** The key-based line for a stored one, or the line unchanged when it isn't a known old default. */
    private static String migrate(String line) {
        if (line == null) return null;
        // No LEGACY value is also a key, so a line that was migrated once is never changed again,
        // and a second load reports zero.
        String now = LEGACY.get(line);
        if (now == null) return line;
        migrated++;
        return now;
    }

    private static void migrate(List<String> lines) {
        if (lines == null) return;
        // Replaces lines in place with set(), so the list must be mutable; the lists here come
        // from Gson parsing or from new ArrayList in the defaults.
        for (int i = 0; i < lines.size(); i++) lines.set(i, migrate(lines.get(i)));
    }

    private static void migrateScoreboard(Scoreboard sb) {
        // Null board entries, written as JSON nulls, are skipped rather than failing the whole
        // load.
        if (sb.boards == null) return;
        for (Board b : sb.boards.values()) {
            if (b == null) continue;
            migrate(b.title);
            migrate(b.lines);
        }
    }

    private static void migrateTab(Tab t) {
        if (t.layouts == null) return;
        for (TabLayout l : t.layouts.values()) {
            if (l == null) continue;
            migrate(l.header);
            migrate(l.footer);
            // Runs migrate before upgrade. The old default rows in UPGRADES are not LEGACY keys,
            // so the first call returns them unchanged, and upgrade then maps TAB_PLAYER_V1 to
            // TAB_PLAYER_V2 and adds one to upgraded.
            l.player = upgrade(migrate(l.player));
        }
    }

    private static void migrateChat(Chat c) {
        // Same chain as the tab row. A stored CHAT_FORMAT_V1 gains the {lp_prefix}{guild_tag_s}
        // prefix; any other format is kept as written.
        c.format = upgrade(migrate(c.format));
        migrate(c.hover);
    }

    private static void migratePlaceholders(Placeholders p) {
        // Removes a world name only when it still equals the old shipped text. With
        // "minecraft:overworld": "La Tierra" the entry is dropped and migrated goes up by one;
        // with "Tierra" it stays.
        if (p.worldNames == null) return;
        for (Map.Entry<String, String> e : LEGACY_WORLDS.entrySet()) {
            if (e.getValue().equals(p.worldNames.get(e.getKey()))) {
                // Without an entry, {world} falls back to the name in each player's language, as
                // the placeholders help describes.
                p.worldNames.remove(e.getKey()); // the built-in name applies again
                migrated++;
            }
        }
    }

    // ------------------------------------------------------------------
    // Default designs (what gets written the first time)
    // ------------------------------------------------------------------

    private static PanelStyle style(String frame, String bg, String border, String border2,
                                    String title1, String title2) {
        // Fills only the frame and the five color fields; callers change any other field
        // afterwards, as the clasico designs do with separator.
        PanelStyle s = new PanelStyle();
        s.frame = frame;
        s.background = bg;
        s.border = border;
        s.border2 = border2;
        s.titleBackground = title1;
        s.titleBackground2 = title2;
        return s;
    }

    private static Scoreboard defaultScoreboard() {
        Scoreboard sb = new Scoreboard();
        // The help is set here as well, so a file created from these defaults gets the same help
        // that load() would stamp.
        sb.help = SCOREBOARD_HELP;

        // The DB Galaxy design: animated title, race, form, power and ping.
        Board galaxy = new Board();
        // Three frames rotate the gradient's start color; with several title lines the board
        // animates, stepping every titleFrameTicks game ticks.
        galaxy.title = new ArrayList<>(List.of(
                "<gradient:#FFE27A:#FF8A1E:#FF3D3D><b>✦ DB GALAXY ✦</b></gradient>",
                "<gradient:#FF8A1E:#FF3D3D:#FFE27A><b>✦ DB GALAXY ✦</b></gradient>",
                "<gradient:#FF3D3D:#FFE27A:#FF8A1E><b>✦ DB GALAXY ✦</b></gradient>"));
        galaxy.titleFrameTicks = 6;
        galaxy.lines = new ArrayList<>(List.of(
                "<#8A8AA0><smallcaps>{date}</smallcaps>",
                "",
                "<#FFFFFF>➤ <#C8C8D8><lang:evsatec.display.player|Jugador><right><#FFFFFF>{player}",
                "<#FFFFFF>➤ <#C8C8D8><lang:evsatec.display.race|Raza><right>{race_color}{race}",
                "<#FFFFFF>➤ <#C8C8D8><lang:evsatec.display.form|Forma><right><#7FE0FF>{form}",
                "<#FFFFFF>➤ <#C8C8D8><lang:evsatec.display.level|Nivel><right><#7CFC72>{level}",
                "<#FFFFFF>➤ <#C8C8D8><lang:evsatec.display.power|Poder><right><gradient:#FFE27A:#FF8A1E>{bp}</gradient>",
                "<#FFFFFF>➤ <#C8C8D8>TP<right><#E58CFF>{tp}",
                "",
                "<#FFFFFF>➤ <#C8C8D8><lang:evsatec.display.online|Conectados><right><#7CFC72>{online}<#8A8AA0>/{max}",
                "<#FFFFFF>➤ <#C8C8D8>Ping<right><#7FE0FF>{ping}ms",
                "",
                "<font:poppins><#FFB84D>{ip}</font>"));
        galaxy.style = style("glow", "#C80C0C16", "#FFB84D", "#FF5A3D", "#55FFB84D", "#10FF5A3D");
        // Insertion order in the LinkedHashMap is the order the designs appear in the written
        // file, and "galaxy" matches the default 'active' key.
        sb.boards.put("galaxy", galaxy);

        // Classic design with Minecraft color codes.
        Board clasico = new Board();
        clasico.title = new ArrayList<>(List.of("&e&l<lang:evsatec.display.my_server|MI SERVIDOR>"));
        clasico.lines = new ArrayList<>(List.of(
                "&7{date}",
                "",
                "&f<lang:evsatec.display.player|Jugador>: &a{player}",
                "&f<lang:evsatec.display.race|Raza>: &e{race}",
                "&f<lang:evsatec.display.level|Nivel>: &a{level}",
                "&fBP: &6{bp}",
                "",
                "&f<lang:evsatec.display.online|Conectados>: &a{online}",
                "",
                "&e{ip}"));
        // Passes empty strings for border2 and both title backgrounds rather than nulls.
        clasico.style = style("square", "#66000000", "#00000000", "", "", "");
        // Set after style() because the helper leaves separator at its default of true.
        clasico.style.separator = false;
        sb.boards.put("clasico", clasico);

        // A sober PvP example.
        Board pvp = new Board();
        pvp.title = new ArrayList<>(List.of("<gradient:#FF3D3D:#FF8A1E><b>⚔ ARENA ⚔</b></gradient>"));
        pvp.lines = new ArrayList<>(List.of(
                "",
                "<#FF7A7A>❤ <#DADADA><lang:evsatec.display.health|Vida><right><#FF5A5A>{health}<#8A8AA0>/{maxhealth}",
                "<#7FE0FF>✦ <#DADADA>Ki<right><#7FE0FF>{ki}<#8A8AA0>/{maxki}",
                "<#FFD54A>⚡ <#DADADA><lang:evsatec.display.release|Liberación><right><#FFD54A>{release}%",
                "",
                "<#DADADA><lang:evsatec.display.kills|Bajas><right><#7CFC72>{kills}",
                "<#DADADA><lang:evsatec.display.deaths|Muertes><right><#FF5A5A>{deaths}",
                "",
                "<#8A8AA0>{world}"));
        pvp.style = style("double", "#D0140A0A", "#FF3D3D", "#FF8A1E", "#40FF3D3D", "#00FF3D3D");
        sb.boards.put("pvp", pvp);

        // A blue example with a custom font.
        Board azul = new Board();
        azul.title = new ArrayList<>(List.of("<font:poppins><gradient:#9CF0FF:#2E9BFF>DB GALAXY</gradient></font>"));
        azul.lines = new ArrayList<>(List.of(
                "<smallcaps><#9CF0FF>{player}</smallcaps>",
                "",
                "<#BFD8FF><lang:evsatec.display.race|Raza>: {race_color}{race}",
                "<#BFD8FF><lang:evsatec.display.form|Forma>: <#FFFFFF>{form}",
                "<#BFD8FF><lang:evsatec.display.power|Poder>: <#FFFFFF>{bp}",
                "",
                "<#5A7FAF>{server} · {online} <lang:evsatec.display.online_suffix|en línea>"));
        azul.style = style("rounded", "#B00A1424", "#9CF0FF", "#2E9BFF", "#3036C6FF", "#002E9BFF");
        sb.boards.put("azul", azul);

        return sb;
    }

    private static Tab defaultTab() {
        Tab t = new Tab();
        t.help = TAB_HELP;

        TabLayout galaxy = new TabLayout();
        galaxy.header = new ArrayList<>(List.of(
                "",
                "<gradient:#FFE27A:#FF8A1E:#FF3D3D><b>✦ DB GALAXY ✦</b></gradient>",
                "<#C8C8D8><lang:evsatec.display.welcome|Bienvenido>, <#FFFFFF>{player} <#5A5A70>· <#7CFC72>{online} <#C8C8D8><lang:evsatec.display.warriors_online|guerreros conectados>",
                ""));
        galaxy.footer = new ArrayList<>(List.of(
                "",
                "<#8A8AA0>Ping <#7FE0FF>{ping}ms <#5A5A70>· <#8A8AA0>TPS <#7CFC72>{tps} <#5A5A70>· <#8A8AA0>{world}",
                "<font:poppins><#FFB84D>{ip}</font>",
                ""));
        // The same text as TAB_PLAYER_V2, so a fresh file already holds the current row and
        // upgrade() leaves it alone.
        galaxy.player = "{lp_prefix}{guild_tag_s}{race_color}{player} <#5A5A70>· <#8A8AA0>{race_short} <#FFD54A>{bp}";
        galaxy.style = style("glow", "#D00C0C16", "#FFB84D", "#FF5A3D", "", "");
        // Repeats the PanelStyle default of true; it has no effect on the result.
        galaxy.style.separator = true;
        t.layouts.put("galaxy", galaxy);

        TabLayout clasico = new TabLayout();
        clasico.header = new ArrayList<>(List.of("&e&l<lang:evsatec.display.my_server|MI SERVIDOR>",
                "&7<lang:evsatec.display.players|Jugadores>: &a{online}&7/{max}"));
        clasico.footer = new ArrayList<>(List.of("&7{ip}"));
        clasico.player = "&f{player}";
        // Overrides the TabLayout default sort of "race"; heads and ping below restate their
        // defaults.
        clasico.sort = "name";
        clasico.heads = true;
        clasico.ping = "bars";
        clasico.style = style("square", "#80000000", "#00000000", "", "", "");
        clasico.style.separator = false;
        t.layouts.put("clasico", clasico);

        TabLayout poder = new TabLayout();
        poder.header = new ArrayList<>(List.of("<gradient:#9CF0FF:#2E9BFF><b><lang:evsatec.display.power_ranking|RANKING DE PODER></b></gradient>"));
        poder.footer = new ArrayList<>(List.of("<#5A7FAF><lang:evsatec.display.sorted_by_power|Ordenado por poder> · {online} <lang:evsatec.display.online_suffix|en línea>"));
        poder.player = "<#FFFFFF>{player}<right><#9CF0FF>{bp}";
        poder.sort = "bp";
        poder.ping = "ms";
        poder.style = style("rounded", "#C00A1424", "#9CF0FF", "#2E9BFF", "", "");
        t.layouts.put("poder", poder);

        return t;
    }

    private static Chat defaultChat() {
        Chat c = new Chat();
        c.help = CHAT_HELP;
        // A fresh chat.json starts with the current format, the same string that UPGRADES produces
        // for old files.
        c.format = CHAT_FORMAT_V2;
        c.hover = new ArrayList<>(List.of(
                "{race_color}<b>{player}</b>",
                "<#8A8AA0><lang:evsatec.display.race|Raza>: {race_color}{race}",
                "<#8A8AA0><lang:evsatec.display.form|Forma>: <#7FE0FF>{form}",
                "<#8A8AA0><lang:evsatec.display.level|Nivel>: <#7CFC72>{level}",
                "<#8A8AA0><lang:evsatec.display.power|Poder>: <#FFD54A>{bp}",
                "",
                "<#5A5A70><lang:evsatec.display.click_message|Clic para mandarle un mensaje>"));
        // Names shown in 'examples' keep this insertion order when written, so owners see them in
        // this sequence.
        c.examples = new LinkedHashMap<>();
        c.examples.put("vanilla", "<{player}> {message}");
        c.examples.put("simple", "&7{player}&8: &f{message}");
        c.examples.put("nivel", "<#5A5A70>[<#7CFC72>{level}<#5A5A70>] {race_color}{player}<#5A5A70> » <#F2F2F7>{message}");
        c.examples.put("chiquito", "<#8A8AA0>{race_short} {race_color}<smallcaps>{player}</smallcaps> <#5A5A70>➤ <#FFFFFF>{message}");
        c.examples.put("degradado", "<gradient:#FFE27A:#FF8A1E>{player}</gradient><#5A5A70> » <#F2F2F7>{message}");
        return c;
    }

    private static Placeholders defaultPlaceholders() {
        Placeholders p = new Placeholders();
        p.help = PLACEHOLDER_HELP;
        // Keys are race ids, each mapped to a #RRGGBB color for {race_color}; races not listed
        // here get no entry from these defaults.
        p.raceColors.put("saiyan", "#FFD54A");
        p.raceColors.put("human", "#7FD3FF");
        p.raceColors.put("namekian", "#7CFC72");
        p.raceColors.put("frostdemon", "#C68CFF");
        p.raceColors.put("majin", "#FF8AD8");
        p.raceColors.put("bioandroid", "#5CE07A");
        p.raceColors.put("glind", "#C8A2F0");
        return p;
    }

    /**
     * Safe to mark as varargs because the array of lists is only read and never stored or exposed.
     */
    @SafeVarargs
    private static List<String> join(List<String>... lists) {
        List<String> out = new ArrayList<>();
        // Copies the lists in argument order into a new ArrayList, so the help comes out as
        // specific lines, then format help, then placeholders.
        for (List<String> l : lists) out.addAll(l);
        return out;
    }
}
