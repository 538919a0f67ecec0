/*
 * Loads, repairs and publishes the four display settings kept as JSON files under the display
 * folder: sidebar boards, player-list layouts, the chat format and placeholder data. load() takes
 * each file through the same steps. It reads the file with GSON or falls back to the built-in
 * defaults, fills in null collections, and rewrites old default texts by exact match through the
 * LEGACY and UPGRADES tables. It then replaces the help block, saves the file, and swaps the new
 * object into a volatile static field that the accessors return. Saving is gated by READ_OK, so a
 * file that failed to parse is kept as it is on disk. The migrated and upgraded counters are
 * static state that is reset at the start of each load and logged at its end.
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
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

/**
 * Display settings, all in <code>config/evsatec/display/</code>:
 * <ul>
 *   <li><code>scoreboard.json</code> — the sidebar (several boards).</li>
 *   <li><code>tab.json</code> — header, footer and row of the player list (several layouts).</li>
 *   <li><code>chat.json</code> — the server's chat format.</li>
 *   <li><code>placeholders.json</code> — extra data for the placeholders (race colors, world names...).</li>
 * </ul>
 */
public final class DisplayConfig {

    // ===================================================================== help texts

    /** Format reference shared by the help texts. */
    private static final List<String> FORMAT_HELP = List.of(
            "FORMATO: &a &l &r ... (colores de siempre), &#FF8800 (hex), <#FF8800>, <red>, <gold>, <b>, <i>, <u>, <st>, <obf>, <reset>.",
            "<gradient:#FFE27A:#FF3D3D>texto</gradient> (degradado, 2 o mas colores), <rainbow>texto</rainbow> (arcoiris).",
            "<font:poppins>texto</font> (letra limpia de DB Galaxy, gruesa), <font:poppins_medium> (mas fina), <font:uniform> (la de Minecraft sin pixeles), <smallcaps>texto</smallcaps> (ᴀꜱɪ).",
            "<lang:clave|texto> (texto del juego en el idioma de cada jugador; 'texto' si el juego no tiene la clave. {race}, {form}, {class} y {world} lo usan; los textos de ejemplo usan evsatec.display.*. En el marcador y el Tab siguen el degradado y <smallcaps>; en el chat toman el primer color), <v>texto</v> (no lo toca el traductor automatico).",
            "Cada etiqueta se cierra con </nombre> o </> (la ultima). \\< escribe un < tal cual. Se aceptan simbolos: ✦ ★ ❤ ⚡ ⚔ ➤ ▸ • ┃ ━.",
            "TAB VIP (animado solo en el Tab; en el chat y el marcador se ve fijo): <fx:flow:#C68CFF:#FF5FC8:3>texto</fx> (degradado que corre;",
            "  tambien fire o wave = letras de fuego que suben, pulse = late, shine = brillo que pasa; el numero = segundos por vuelta) y",
            "  <badge:VIP|t=#FFF3B0,#FFD54A|b=#FFD54A|bg=#241A08|g=#FFD54A|i=star|e=pulse,shine,sparkles,embers,flow|s=2> (insignia; mejor usar {vip_badge}).",
            "IMAGENES EN EL TAB Y EN EL CHAT (en el Tab solo en la fila 'player'): <img:archivo.png|frames=10|fps=10|h=8> dibuja un PNG de la carpeta",
            "  config/evsatec/display/imagenes del servidor (los clientes lo bajan solos: se cambia sin actualizar el mod ni repartir",
            "  un resource pack) o una textura de un resource pack (<img:modid:textures/font/owner.png|frames=10>). frames = cuadros",
            "  apilados de arriba a abajo (1 = imagen fija), fps = cuadros por segundo, h = alto (la letra mide 8), w = ancho (sin w:",
            "  segun la forma de la imagen), y = bajarla o subirla, smooth=1 = suavizarla, alt=TEXTO = lo que sale en el marcador (en el",
            "  chat sale al pasar el mouse por la imagen). En el chat: {vip_badge} y {lp_tag} ponen la imagen del rango si tiene una.",
            "Los textos fijos se traducen solos para quien tiene el traductor automatico (opcion 'Hologramas y HUD'); con el traductor en otro idioma, los <lang:...> salen en ese idioma.");

    /**
     * Placeholder reference appended to every help block through join(). It is declared above the
     * help constants and the live instances because static fields initialise in text order;
     * declared later, join() would see null here.
     */
    private static final List<String> PLACEHOLDER_LIST = List.of(
            "DATOS: {player} {online} {max} {ping} {world} {x} {y} {z} {time} (hora del juego) {realtime} {date} {tps} {server} {ip}",
            "{race} (en el idioma de cada uno) {race_short} {race_color} {race_tag} {class} {form} {level} {bp} {bp_full} {tp}",
            "{health} {maxhealth} {ki} {maxki} {stamina} {maxstamina} {release} {kills} {deaths} {playtime} (horas) {zeni} {work_level} {work_rank} (trabajo)",
            "{guild} {guild_tag} {guild_tag_s} (la etiqueta con un espacio, vacia sin gremio) {guild_level} {guild_medals}",
            "LUCKPERMS: {lp_prefix} (prefijo del rango, con sus colores) {lp_suffix} {lp_group}. Vacios si no hay LuckPerms.",
            "VIP: {vip_tag} ([VIP] con su formato) {vip_tag_s} (con un espacio; vacio sin rango) {vip_rank} {vip_color} {gems}; en el Tab,",
            "  {vip_badge} (insignia animada del rango con un espacio; vacia sin rango) y {vip_name} (el nombre con el efecto del rango; sin",
            "  rango, el nombre tal cual con el color que venga antes). Como se ve cada rango: vip.json > ranks > tab.",
            "BOOSTERS: {booster} (el del jugador, ej. x2) {booster_global}.",
            "ARENAS: {arena_elo_1v1} {arena_elo_2v2} {arena_tier_1v1} {arena_tier_2v2}",
            "El estandarte de la base se dibuja solo: en el Tab (antes del nombre) y sobre la cabeza de los miembros.");

    /**
     * Built once at class initialisation: the board-specific lines come first, then FORMAT_HELP,
     * then PLACEHOLDER_LIST. load() assigns this list to Scoreboard.help, so the "_ayuda" block in
     * the file is replaced on every successful load and any hand edits to it are lost.
     */
    private static final List<String> SCOREBOARD_HELP = join(
            List.of(
                    "Marcador lateral. Lo dibuja el juego de cada jugador; cada uno lo puede mover (arrastrandolo con el chat abierto o con /tablero), achicarlo o minimizarlo.",
                    "'active' elige uno de 'boards' (los demas son ejemplos para copiar). 'worlds' pone otro por dimension.",
                    "Lineas: hasta 20. Lo que va despues de <right> se alinea a la derecha. Varias lineas en 'title' = titulo animado.",
                    "style.frame: rounded, square, glow, double o none. Colores #AARRGGBB (AA = opacidad) o #RRGGBB.",
                    "Con 'enabled' en false se ve el marcador de siempre (el de los comandos /scoreboard), con el estilo de DB Galaxy si el jugador lo deja asi."),
            FORMAT_HELP, PLACEHOLDER_LIST);

    /**
     * Same layout as SCOREBOARD_HELP: Tab-specific lines, then the format and placeholder
     * references. load() writes it into tab.json on each load.
     */
    private static final List<String> TAB_HELP = join(
            List.of(
                    "Lista de jugadores (tecla Tab). 'active' elige uno de 'layouts' (los demas son ejemplos).",
                    "header y footer: lineas arriba y abajo (con los datos de quien mira). player: la fila de cada jugador (con SUS datos).",
                    "sort: race, bp, level o name. ping: bars, ms o none. heads: cabeza de cada jugador. rowsPerColumn: filas antes de otra columna.",
                    "vipFirst: true = los VIP arriba (el rango mas alto primero) y despues el orden de sort. Para ver el rango: {vip_badge} y {vip_name}",
                    "  en player (los formatos de fabrica ya los traen).",
                    "groupBadges: la placa de cada grupo de LuckPerms (owner, staff, mod...): \"grupo\": \"<img:rango_owner.png|frames=10> \".",
                    "  Sale con {lp_badge} en player (vacio si el grupo del jugador no esta en la lista). Vale cualquier formato, no solo <img>.",
                    "  Las placas de los rangos VIP van en vip.json > ranks > tab > image y salen con {vip_badge}."),
            FORMAT_HELP, PLACEHOLDER_LIST);

    /**
     * Chat-specific lines followed by the shared format and placeholder references; load() writes
     * it into chat.json on each load.
     */
    private static final List<String> CHAT_HELP = join(
            List.of(
                    "Formato del chat del servidor. {player} es el nombre (al pasar el mouse sale 'hover', al hacer clic 'click') y {message} el mensaje.",
                    "'examples' trae otros formatos para copiar en 'format'. Con 'enabled' en false queda el chat de Minecraft.",
                    "El aspecto del chat (fondo, cabezas, animacion, hora) lo elige cada jugador en su client.json (chatSkin).",
                    "Los mensajes se mandan como mensajes del servidor (asi se ven igual para todos y en la consola)."),
            FORMAT_HELP, PLACEHOLDER_LIST);

    /**
     * Leaves out FORMAT_HELP. The trailing List.of() adds nothing, so the result is the two lines
     * here followed by PLACEHOLDER_LIST.
     */
    private static final List<String> PLACEHOLDER_HELP = join(
            List.of(
                    "Datos que se pueden usar en el marcador, el Tab y el chat.",
                    "raceColors: color de cada raza. worldNames: nombre fijo de cada dimension para {world} (sin nombre sale en el idioma de cada jugador)."),
            PLACEHOLDER_LIST, List.of());

    // ===================================================================== live instances (reloadable)

    private static volatile Scoreboard scoreboard = defaultScoreboard();
    /**
     * Like the scoreboard field above it, this starts with the built-in defaults at class
     * initialisation, so tab() returns a usable object even before load() has run. It is volatile
     * so that a thread calling tab() sees the object published by the latest load().
     */
    private static volatile Tab tab = defaultTab();
    private static volatile Chat chat = defaultChat();
    private static volatile Placeholders placeholders = defaultPlaceholders();

    /**
     * Only static members; the class is never instantiated.
     */
    private DisplayConfig() {}

    /** The scoreboard; replaced on each {@link #load()}. */
    public static Scoreboard scoreboard() {
        // The object returned is the live one, with public mutable fields. A caller that changes
        // it changes what every other reader sees until the next load() replaces it.
        return scoreboard;
    }

    public static Tab tab() {
        // Tab layouts as published by the last load(); group badge keys in it are already trimmed
        // and lowercased.
        return tab;
    }

    public static Chat chat() {
        // Chat settings after the last load(). hover and examples are non-null after a load, but
        // format may still be null if the file wrote it as null.
        return chat;
    }

    public static Placeholders placeholders() {
        // Placeholder data after the last load(). raceColors and worldNames are non-null, and old
        // default world names have been removed.
        return placeholders;
    }

    public static Path dir() {
        // Resolved again on each call, so it follows whatever GalaxyConfig.root() returns at that
        // moment.
        return GalaxyConfig.root().resolve("display");
    }

    /** Loads the four files (generating the defaults if they don't exist). */
    public static void load() {
        // Both counters are reset here and only incremented by migrate(), upgrade() and
        // migratePlaceholders() during this load, so the log lines at the end report this load
        // alone.
        migrated = 0;
        upgraded = 0;
        try {
            // A failure here is only logged. read() then finds no file and returns defaults, and a
            // later JsonIO.write to the missing folder is left to that method.
            Files.createDirectories(dir());
        } catch (Exception e) {
            EvsaTec.LOGGER.warn("[DB Galaxy] No se pudo crear {}: {}", dir(), e.toString());
        }

        // Each file goes through the same order: read, repair nulls, migrate, set help, save,
        // publish. The help is set before save() so the written file carries the current text, and
        // the publish comes last so readers never see a half-repaired object.
        Scoreboard sb = read("scoreboard.json", Scoreboard.class, DisplayConfig::defaultScoreboard);
        // An empty or null map is replaced by the default boards. A default Scoreboard is built
        // here only to take its boards map. If the file was read correctly, those boards are then
        // saved into it.
        if (sb.boards == null || sb.boards.isEmpty()) sb.boards = defaultScoreboard().boards;
        // A key written as null in the JSON leaves the field null even though the class has an
        // initialiser, so every collection is checked before migration iterates it.
        if (sb.worlds == null) sb.worlds = new LinkedHashMap<>();
        migrateScoreboard(sb);
        sb.help = SCOREBOARD_HELP;
        save("scoreboard.json", sb);
        // Published only after the file is written. Until the tab, chat and placeholder steps
        // below finish, readers can see the new scoreboard together with the previous tab, chat
        // and placeholders.
        scoreboard = sb;

        Tab t = read("tab.json", Tab.class, DisplayConfig::defaultTab);
        // Same rule as for boards: no layouts means the three default layouts.
        if (t.layouts == null || t.layouts.isEmpty()) t.layouts = defaultTab().layouts;
        // Trimmed, lowercase group keys, so that lookups don't depend on how the admin wrote them.
        Map<String, String> badges = new LinkedHashMap<>();
        if (t.groupBadges != null) {
            // The new map is built from a copy instead of changing groupBadges in place. Example:
            // keys " Owner " and "owner" both become "owner"; the later entry's value wins, and
            // the key keeps the position of the first.
            for (Map.Entry<String, String> e : t.groupBadges.entrySet()) {
                // Null or blank keys and null values are dropped. An empty-string value is kept as
                // written.
                if (e.getKey() == null || e.getValue() == null || e.getKey().isBlank()) continue;
                badges.put(e.getKey().trim().toLowerCase(Locale.ROOT), e.getValue());
            }
        }
        // The normalised map is also what save() writes back, so the file ends up with the
        // lowercase keys.
        t.groupBadges = badges;
        // Runs after the badge normalisation and before help and save, so the saved file already
        // has the migrated and upgraded texts.
        migrateTab(t);
        t.help = TAB_HELP;
        save("tab.json", t);
        tab = t;

        // Chat has no collection that falls back to defaults. A missing hover list becomes empty,
        // not the default hover lines.
        Chat c = read("chat.json", Chat.class, DisplayConfig::defaultChat);
        if (c.hover == null) c.hover = new ArrayList<>();
        if (c.examples == null) c.examples = new LinkedHashMap<>();
        // migrateChat accepts a null format, because upgrade() and migrate() pass null through.
        migrateChat(c);
        c.help = CHAT_HELP;
        save("chat.json", c);
        chat = c;

        Placeholders p = read("placeholders.json", Placeholders.class, DisplayConfig::defaultPlaceholders);
        // Missing race colours fall back to the seven defaults, but missing world names become an
        // empty map, so every dimension name is shown in each player's language.
        if (p.raceColors == null) p.raceColors = defaultPlaceholders().raceColors;
        if (p.worldNames == null) p.worldNames = new LinkedHashMap<>();
        // Must run after the null check above; the method itself also returns early on a null map.
        migratePlaceholders(p);
        p.help = PLACEHOLDER_HELP;
        save("placeholders.json", p);
        placeholders = p;

        // The counts cover every file in this load. Example: one upgraded chat format plus two
        // upgraded Tab player rows logs 3.
        if (upgraded > 0) {
            EvsaTec.LOGGER.info("[DB Galaxy] Chat y Tab: {} formatos por defecto ahora llevan el prefijo de LuckPerms y la etiqueta del gremio",
                    upgraded);
        }
        // Counts replaced lines and removed world names together. Example: a board with four old
        // Spanish lines plus one old "El Nether" entry logs 5.
        if (migrated > 0) {
            EvsaTec.LOGGER.info("[DB Galaxy] Marcador, Tab y chat: {} textos fijos en espanol pasaron a claves de idioma (cada jugador los ve en su idioma)",
                    migrated);
        }
    }

    /**
     * Files that were <b>read correctly</b> in this load. The save only touches those:
     * if the JSON was hand-edited with a syntax error, the defaults
     * are used only in memory and the server's file is not overwritten.
     */
    private static final Set<String> READ_OK = new HashSet<>();

    /**
     * Returns the parsed object, or defaults.get() when the file is missing, empty or unreadable.
     * Only the first and successful cases add the file to READ_OK, and that decides whether save()
     * writes it.
     */
    private static <T> T read(String file, Class<T> type, Supplier<T> defaults) {
        Path path = dir().resolve(file);
        // Cleared first so that a success from an earlier load() cannot let save() overwrite a
        // file that fails to parse this time.
        READ_OK.remove(file);
        if (!Files.exists(path)) {
            // First time: the defaults are used and written.
            READ_OK.add(file);
            // A missing file counts as read correctly, so the defaults are written out and the
            // admin gets a file to edit.
            return defaults.get();
        }
        try {
            // GSON builds the object through its no-argument constructor, so keys absent from the
            // file keep the field initialisers of the model classes.
            T value = JsonIO.GSON.fromJson(Files.readString(path, StandardCharsets.UTF_8), type);
            // fromJson returns null for an empty file. That case is not added to READ_OK and falls
            // through to the defaults below, so an empty file is left empty on disk.
            if (value != null) {
                READ_OK.add(file);
                return value;
            }
        } catch (Exception e) {
            // Covers both I/O errors and JSON syntax errors; only the message is logged, not the
            // stack trace.
            EvsaTec.LOGGER.error("[DB Galaxy] {} esta mal escrito: {}. Se usan los valores por defecto (el archivo no se toca).",
                    path, e.getMessage());
        }
        // Defaults returned here are never saved, because READ_OK does not contain the file.
        // Fixing the JSON and calling load() again picks up the fixed file.
        return defaults.get(); // memory only: on error it's not saved.
    }

    /** Writes only what was read correctly (see {@link #READ_OK}). */
    private static void save(String file, Object value) {
        // Write errors are left to JsonIO.write. A file not in READ_OK is skipped silently,
        // without any log.
        if (READ_OK.contains(file)) JsonIO.write(dir().resolve(file), value);
    }

    // ===================================================================== config migration

    /**
     * Fixed Spanish texts of older default boards, mapped to their equivalent with
     * <code>lang:</code> keys. Only identical lines are replaced; a line edited by the
     * admin is left as it is and not counted.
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
                    "<#5A5A70><lang:evsatec.display.click_message|Clic para mandarle un mensaje>")
    );

    /** Old default world names; an entry still equal to one is removed, so {world} shows in each player's language. */
    private static final Map<String, String> LEGACY_WORLDS = Map.of(
            "minecraft:overworld", "La Tierra",
            "minecraft:the_nether", "El Nether",
            "minecraft:the_end", "El End",
            "evsatec:destruction_realm", "Dimensión de Beerus",
            "evsatec:clash_realm", "Dimensión del Choque");

    /** Default formats written by earlier versions. */
    private static final String CHAT_FORMAT_V2 =
            "{lp_prefix}{guild_tag_s}{race_tag} {race_color}{player}<#5A5A70> » <#F2F2F7>{message}";
    /**
     * The v2 Tab player row, with LuckPerms prefix and guild tag but no VIP badge. A row equal to
     * this text is one of the UPGRADES keys and is replaced with TAB_PLAYER_V3.
     */
    private static final String TAB_PLAYER_V2 =
            "{lp_prefix}{guild_tag_s}{race_color}{player} <#5A5A70>· <#8A8AA0>{race_short} <#FFD54A>{bp}";
    /**
     * The v3 chat format, which adds the VIP tag in front of the v2 one. A format equal to it is
     * upgraded to CHAT_FORMAT_V4.
     */
    private static final String CHAT_FORMAT_V3 =
            "{vip_tag_s}{lp_prefix}{guild_tag_s}{race_tag} {race_color}{player}<#5A5A70> » <#F2F2F7>{message}";

    /**
     * Current default formats, with the rank badge and the VIP name. An older default is
     * upgraded by strict match; a hand-edited format stays as it is.
     */
    private static final String CHAT_FORMAT_V4 =
            "{vip_badge}{lp_tag}{guild_tag_s}{race_tag} {race_color}{player}<#5A5A70> » <#F2F2F7>{message}";
    /**
     * Same text as the "galaxy" player row in defaultTab(), so a fresh tab.json and an upgraded
     * one end up with the same row.
     */
    private static final String TAB_PLAYER_V3 =
            "{vip_badge}{lp_prefix}{guild_tag_s}{race_color}{vip_name} <#5A5A70>· <#8A8AA0>{race_short} <#FFD54A>{bp}";
    /**
     * Same text as the "clasico" default player row. It replaces the plain "&f{player}" row.
     */
    private static final String TAB_CLASSIC_V3 = "{vip_badge}&f{vip_name}";
    /**
     * Same text as the "poder" default player row. It replaces the row that showed the name
     * without the VIP effect.
     */
    private static final String TAB_POWER_V3 = "{vip_badge}<#FFFFFF>{vip_name}<right><#9CF0FF>{bp}";

    /**
     * Map.of rejects duplicate keys when the class initialises, so every old format listed here
     * must be distinct. None of the values is also a key, so an upgraded line matches nothing on
     * the next load and stays as it is.
     */
    private static final Map<String, String> UPGRADES = Map.of(
            // chat and Tab player row without prefix or guild (v0/v1)
            "{race_tag} {race_color}{player}<#5A5A70> » <#F2F2F7>{message}", CHAT_FORMAT_V4,
            "{race_color}{player} <#5A5A70>· <#8A8AA0>{race_short} <#FFD54A>{bp}", TAB_PLAYER_V3,
            // chat with the LuckPerms prefix (v2) and with the VIP tag (v3)
            "{lp_prefix}{guild_tag_s}{race_tag} {race_color}{player}<#5A5A70> » <#F2F2F7>{message}", CHAT_FORMAT_V4,
            "{vip_tag_s}{lp_prefix}{guild_tag_s}{race_tag} {race_color}{player}<#5A5A70> » <#F2F2F7>{message}", CHAT_FORMAT_V4,
            // Tab player row with the LuckPerms prefix (v2)
            "{lp_prefix}{guild_tag_s}{race_color}{player} <#5A5A70>· <#8A8AA0>{race_short} <#FFD54A>{bp}", TAB_PLAYER_V3,
            // Tab layouts with the plain name
            "&f{player}", TAB_CLASSIC_V3,
            "<#FFFFFF>{player}<right><#9CF0FF>{bp}", TAB_POWER_V3);

    /**
     * Shared by upgrade() across the chat format and every Tab player row; reset by load().
     */
    private static int upgraded;
    /**
     * Shared by migrate() and migratePlaceholders(); reset by load().
     */
    private static int migrated;

    /** Line upgrade by strict match; ignores the nulls. */
    private static String upgrade(String line) {
        if (line == null) return null;
        // Exact string match, so a single changed character or extra space makes the line count as
        // hand-edited and leaves it untouched.
        String now = UPGRADES.get(line);
        if (now == null) return line;
        // Counted once for each line replaced, not once for each file.
        upgraded++;
        return now;
    }

    /** Line migration by strict match; ignores the nulls. */
    private static String migrate(String line) {
        if (line == null) return null;
        // Looks up the old fixed Spanish text. Example: "&fRaza: &e{race}" becomes
        // "&f<lang:evsatec.display.race|Raza>: &e{race}" and migrated goes up by one.
        String now = LEGACY.get(line);
        if (now == null) return line;
        migrated++;
        return now;
    }

    private static void migrate(List<String> lines) {
        if (lines == null) return;
        // Replaces elements in place through set(), so the list must be mutable. Lists from GSON
        // and the ArrayList copies in the defaults are. Null elements pass through unchanged.
        for (int i = 0; i < lines.size(); i++) lines.set(i, migrate(lines.get(i)));
    }

    private static void migrateScoreboard(Scoreboard sb) {
        if (sb.boards == null) return;
        // Only title and lines are migrated; style colours are never rewritten.
        for (Board b : sb.boards.values()) {
            // A board written as null in the JSON is skipped and stays null in the map.
            if (b == null) continue;
            migrate(b.title);
            migrate(b.lines);
        }
    }

    private static void migrateTab(Tab t) {
        if (t.layouts == null) return;
        for (TabLayout l : t.layouts.values()) {
            if (l == null) continue;
            // Header and footer go through migrate() only; UPGRADES entries are never applied to
            // them.
            migrate(l.header);
            // Footer lines use the same LEGACY table. Example: the old "Ordenado por poder" footer
            // gets two lang keys.
            migrate(l.footer);
            // The player row also gets the format upgrades.
            l.player = upgrade(migrate(l.player));
        }
    }

    private static void migrateChat(Chat c) {
        // migrate() runs first and upgrade() second. Example: the v0 chat format has no LEGACY
        // entry, so migrate() returns it unchanged and upgrade() then turns it into
        // CHAT_FORMAT_V4, adding one to upgraded.
        c.format = upgrade(migrate(c.format));
        // Hover lines are only migrated. hover is never null here because load() replaces a null
        // list first.
        migrate(c.hover);
    }

    private static void migratePlaceholders(Placeholders p) {
        if (p.worldNames == null) return;
        for (Map.Entry<String, String> e : LEGACY_WORLDS.entrySet()) {
            // equals on the old name handles a missing entry, where get() returns null and the
            // result is false. Example: "minecraft:the_nether" set to "El Nether" is removed,
            // while "Nether" stays.
            if (e.getValue().equals(p.worldNames.get(e.getKey()))) {
                // Removes from worldNames while looping over LEGACY_WORLDS, a separate map, so the
                // loop is unaffected.
                p.worldNames.remove(e.getKey());
                migrated++;
            }
        }
    }

    // ===================================================================== panel style

    /** Visual style of a panel (sidebar / Tab). Colors "#RRGGBB" or "#AARRGGBB". */
    public static class PanelStyle {
        /** none, square, rounded, glow, double */
        public String frame = "rounded";
        /**
         * Eight hex digits put the opacity byte first (#AARRGGBB). Six digits give a colour
         * without an opacity byte.
         */
        public String background = "#C40C0C16";
        public String border = "#FFB84D";
        /** Second color of the border/glow (gradient). */
        public String border2 = "#FF5A3D";
        /** Header band (behind the title). */
        public String titleBackground = "#55FFB84D";
        /** Second color of the header band (gradient). */
        public String titleBackground2 = "#10FF5A3D";
        /**
         * When true, a line in separatorColor is drawn; the "clasico" defaults turn it off.
         */
        public boolean separator = true;
        public String separatorColor = "#40FFFFFF";
        public boolean textShadow = true;
        /**
         * Pixel spacing. style() does not set padding, lineSpacing, titleAlign or minWidth, so
         * every default board and layout keeps these values.
         */
        public int padding = 5;
        public int lineSpacing = 1;
        /** left, center, right */
        public String titleAlign = "center";
        /** Minimum width in pixels. */
        public int minWidth = 96;
    }

    // ===================================================================== config models (GSON)

    public static class Board {
        /** A line = static title. Several lines = animated title. */
        public List<String> title = new ArrayList<>();
        /**
         * Used with the multi-line title: galaxy sets 6 for its three gradient frames.
         */
        public int titleFrameTicks = 5;
        public List<String> lines = new ArrayList<>();
        /**
         * Each Board gets its own PanelStyle instance, so changing one board's style does not
         * affect another.
         */
        public PanelStyle style = new PanelStyle();
    }

    /**
     * Root of scoreboard.json. load() guarantees that boards is non-empty and worlds is non-null
     * after reading.
     */
    public static class Scoreboard {
        /** Short instructions for whoever edits the file. */
        @SerializedName("_ayuda")
        public List<String> help = new ArrayList<>();
        /** enabled=false → the vanilla sidebar shows again, with /scoreboard. */
        public boolean enabled = true;
        /**
         * Refresh period of the sidebar, in ticks; the Tab default is 20.
         */
        public int updateTicks = 10;
        /** Board active by DEFAULT: a key from `boards`. */
        public String active = "galaxy";
        /** Board override per dimension: "namespace:path" → key from `boards`. */
        public Map<String, String> worlds = new LinkedHashMap<>();
        /**
         * Keyed by the names that active and the worlds values refer to. The LinkedHashMap keeps
         * file order when saved.
         */
        public Map<String, Board> boards = new LinkedHashMap<>();
    }

    public static class TabLayout {
        public List<String> header = new ArrayList<>();
        public List<String> footer = new ArrayList<>();
        /**
         * Template of one row, filled with that row's player data. migrateTab also applies format
         * upgrades to it.
         */
        public String player = "";
        /** race, bp, level, name */
        public String sort = "race";
        /** Maximum rows per column; more players go on to further columns. */
        public int rowsPerColumn = 16;
        /** Display the player's head in front of their row. */
        public boolean heads = true;
        /** bars, ms or none. */
        public String ping = "bars";
        /** VIP players at the top of the list, highest rank first. */
        public boolean vipFirst = true;
        /**
         * Layouts built by defaultTab() replace this with a style() result.
         */
        public PanelStyle style = new PanelStyle();
    }

    /**
     * Root of tab.json. After load(), layouts is non-empty and groupBadges has trimmed lowercase
     * keys.
     */
    public static class Tab {
        @SerializedName("_ayuda")
        public List<String> help = new ArrayList<>();
        public boolean enabled = true;
        public int updateTicks = 20;
        /**
         * Key into layouts. Its presence there is not checked by load().
         */
        public String active = "galaxy";
        /** Badge of each LuckPerms group (lowercase key), inserted with <code>{lp_badge}</code>. */
        public Map<String, String> groupBadges = new LinkedHashMap<>();
        /**
         * Defaults: galaxy, clasico and poder. Only the active one is in use; the rest are
         * examples.
         */
        public Map<String, TabLayout> layouts = new LinkedHashMap<>();
    }

    /**
     * Root of chat.json. After load(), hover and examples are non-null.
     */
    public static class Chat {
        @SerializedName("_ayuda")
        public List<String> help = new ArrayList<>();
        public boolean enabled = true;
        /** Tokens {player} {message}, with the usual format codes. */
        public String format = "";
        /**
         * Tooltip lines on the name, migrated line by line like the board lines.
         */
        public List<String> hover = new ArrayList<>();
        /** Click action on the name, e.g. "suggest:/msg {player} ". */
        public String click = "suggest:/msg {player} ";
        public int colorPermissionLevel = 2;
        /** Highlight @mentions in chat. */
        public boolean mentions = true;
        /** Mention color (hex). */
        public String mentionColor = "#FFE45C";
        /** Sound when the player is mentioned in chat. */
        public boolean mentionSound = true;
        /** Ready-made chat formats to copy into <code>format</code>. */
        public Map<String, String> examples = new LinkedHashMap<>();
    }

    /**
     * Root of placeholders.json.
     */
    public static class Placeholders {
        @SerializedName("_ayuda")
        public List<String> help = new ArrayList<>();
        /** Race colors ({race_color} and {race_tag}), per race id. */
        public Map<String, String> raceColors = new LinkedHashMap<>();
        /** Fixed names of dimensions for {world}. Without an entry → each player's language. */
        public Map<String, String> worldNames = new LinkedHashMap<>();
        /** {server}. */
        public String serverName = "DB Galaxy";
        /** {ip}. */
        public String serverIp = "play.tuservidor.com";
    }

    // ===================================================================== quick builders

    private static PanelStyle style(String frame, String bg, String border, String border2,
                                    String title1, String title2) {
        // Sets only frame, background, border, border2 and both title band colours; every other
        // field keeps its PanelStyle default. Empty strings are stored as given.
        PanelStyle s = new PanelStyle();
        s.frame = frame;
        s.background = bg;
        s.border = border;
        s.border2 = border2;
        s.titleBackground = title1;
        s.titleBackground2 = title2;
        return s;
    }

    // ===================================================================== defaults

    private static Scoreboard defaultScoreboard() {
        // Builds four boards from scratch on every call. load() calls this both as the fallback
        // and to refill an empty boards map.
        Scoreboard sb = new Scoreboard();
        // The shared help list instance; join() built it once and every default object reuses it.
        sb.help = SCOREBOARD_HELP;

        // --- GALAXY: animated gradient title, decorated panel, RIGHT values.
        Board galaxy = new Board();
        // Three frames that rotate the same three gradient colours, which gives the animated
        // title.
        galaxy.title = new ArrayList<>(List.of(
                "<gradient:#FFE27A:#FF8A1E:#FF3D3D><b>✦ DB GALAXY ✦</b></gradient>",
                "<gradient:#FF8A1E:#FF3D3D:#FFE27A><b>✦ DB GALAXY ✦</b></gradient>",
                "<gradient:#FF3D3D:#FFE27A:#FF8A1E><b>✦ DB GALAXY ✦</b></gradient>"));
        galaxy.titleFrameTicks = 6;
        // Each list is an ArrayList copy of List.of, so migrate() can call set() on it. An
        // immutable List.of here would throw on the first replaced line.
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
        // Uses "glow" instead of the PanelStyle default "rounded".
        galaxy.style = style("glow", "#C80C0C16", "#FFB84D", "#FF5A3D",
                "#55FFB84D", "#10FF5A3D");
        // The key must match Scoreboard.active, which defaults to "galaxy".
        sb.boards.put("galaxy", galaxy);

        // --- CLASICO: classic & colors, square frame, no separator.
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
        // The "clasico" look: square frame and a separate background.
        clasico.style = style("square", "#66000000", "#00000000", "",
                "", "");
        clasico.style.separator = false;
        // Insertion order here is the order of the boards in a fresh scoreboard.json.
        sb.boards.put("clasico", clasico);

        // --- PVP: doubled red frame, compact info.
        Board pvp = new Board();
        pvp.title = new ArrayList<>(List.of("<gradient:#FF3D3D:#FF8A1E><b>⚔ ARENA ⚔</b></gradient>"));
        // Some lines are already in lang-key form, which is the form the LEGACY table maps to, so
        // migrating a fresh file changes nothing.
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
        // Uses the "double" frame with red and orange colours.
        pvp.style = style("double", "#D0140A0A", "#FF3D3D", "#FF8A1E",
                "#40FF3D3D", "#00FF3D3D");
        sb.boards.put("pvp", pvp);

        // --- AZUL: frost/blue theme, compact.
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
        // Uses the "rounded" frame with blue colours.
        azul.style = style("rounded", "#B00A1424", "#9CF0FF", "#2E9BFF",
                "#3036C6FF", "#002E9BFF");
        sb.boards.put("azul", azul);

        // The active key "galaxy" matches the first board put into the map.
        return sb;
    }

    /**
     * Builds the three default layouts; load() also uses it to refill an empty layouts map.
     */
    private static Tab defaultTab() {
        Tab t = new Tab();
        t.help = TAB_HELP;

        // --- GALAXY: decorated header, VIP badge + name before the race.
        TabLayout galaxy = new TabLayout();
        // Header lines are filled with the data of the player viewing the list.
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
        // Same text as TAB_PLAYER_V3. The two are separate literals, so editing one without the
        // other makes fresh and upgraded files differ.
        galaxy.player = "{vip_badge}{lp_prefix}{guild_tag_s}{race_color}{vip_name} <#5A5A70>· <#8A8AA0>{race_short} <#FFD54A>{bp}";
        // Empty title band colours; the Tab header here has no band colour of its own.
        galaxy.style = style("glow", "#D00C0C16", "#FFB84D", "#FF5A3D", "", "");
        // Same as the PanelStyle default; set explicitly here.
        galaxy.style.separator = true;
        t.layouts.put("galaxy", galaxy);

        // --- CLASICO: classic & colors, sorted by name, square frame.
        TabLayout clasico = new TabLayout();
        // Same lang-key text that LEGACY produces from the old "&e&lMI SERVIDOR" title.
        clasico.header = new ArrayList<>(List.of("&e&l<lang:evsatec.display.my_server|MI SERVIDOR>",
                "&7<lang:evsatec.display.players|Jugadores>: &a{online}&7/{max}"));
        clasico.footer = new ArrayList<>(List.of("&7{ip}"));
        // Equal to TAB_CLASSIC_V3.
        clasico.player = "{vip_badge}&f{vip_name}";
        clasico.sort = "name";
        // heads and ping are set to the values TabLayout already starts with.
        clasico.heads = true;
        clasico.ping = "bars";
        clasico.style = style("square", "#80000000", "#00000000", "", "", "");
        clasico.style.separator = false;
        // Insertion order here is the order of the layouts in a fresh tab.json.
        t.layouts.put("clasico", clasico);

        // --- PODER: ranking by battle power, ping in ms.
        TabLayout poder = new TabLayout();
        poder.header = new ArrayList<>(List.of(
                "<gradient:#9CF0FF:#2E9BFF><b><lang:evsatec.display.power_ranking|RANKING DE PODER></b></gradient>"));
        poder.footer = new ArrayList<>(List.of("<#5A7FAF><lang:evsatec.display.sorted_by_power|Ordenado por poder> · {online} <lang:evsatec.display.online_suffix|en línea>"));
        // Equal to TAB_POWER_V3. Text after <right> is right-aligned, so the battle power lines up
        // at the row's end.
        poder.player = "{vip_badge}<#FFFFFF>{vip_name}<right><#9CF0FF>{bp}";
        // Rows ordered by battle power, matching the "Ordenado por poder" footer.
        poder.sort = "bp";
        poder.ping = "ms";
        poder.style = style("rounded", "#C00A1424", "#9CF0FF", "#2E9BFF", "", "");
        t.layouts.put("poder", poder);

        // The active key "galaxy" matches the first layout.
        return t;
    }

    /**
     * Builds the default chat settings; load() calls it only when chat.json is missing or
     * unreadable.
     */
    private static Chat defaultChat() {
        Chat c = new Chat();
        c.help = CHAT_HELP;
        // Same text as CHAT_FORMAT_V4, so a fresh file and an upgraded one carry the same format.
        c.format = "{vip_badge}{lp_tag}{guild_tag_s}{race_tag} {race_color}{player}<#5A5A70> » <#F2F2F7>{message}";
        // Hover lines, already with lang keys, so migrate() leaves them unchanged.
        c.hover = new ArrayList<>(List.of(
                "{race_color}<b>{player}</b>",
                "<#8A8AA0><lang:evsatec.display.race|Raza>: {race_color}{race}",
                "<#8A8AA0><lang:evsatec.display.form|Forma>: <#7FE0FF>{form}",
                "<#8A8AA0><lang:evsatec.display.level|Nivel>: <#7CFC72>{level}",
                "<#8A8AA0><lang:evsatec.display.power|Poder>: <#FFD54A>{bp}",
                "",
                "<#5A5A70><lang:evsatec.display.click_message|Clic para mandarle un mensaje>"));
        // Replaces the empty map from the field initialiser. Insertion order is kept when saved.
        c.examples = new LinkedHashMap<>();
        // The examples are not read by load() or migrated; they are only text for admins to copy
        // into format.
        c.examples.put("vanilla", "<{player}> {message}");
        c.examples.put("simple", "&7{player}&8: &f{message}");
        c.examples.put("nivel",
                "<#5A5A70>[<#7CFC72>{level}<#5A5A70>] {race_color}{player}<#5A5A70> » <#F2F2F7>{message}");
        c.examples.put("chiquito",
                "<#8A8AA0>{race_short} {race_color}<smallcaps>{player}</smallcaps> <#5A5A70>➤ <#FFFFFF>{message}");
        c.examples.put("degradado",
                "<gradient:#FFE27A:#FF8A1E>{player}</gradient><#5A5A70> » <#F2F2F7>{message}");
        // click, mentions and mentionColor keep their field initialisers.
        return c;
    }

    /**
     * Builds the default placeholder data; load() also takes raceColors from it when the file has
     * none.
     */
    private static Placeholders defaultPlaceholders() {
        Placeholders p = new Placeholders();
        p.help = PLACEHOLDER_HELP;
        // Keys are race ids, used by {race_color} and {race_tag}, as the comment on raceColors
        // says.
        p.raceColors.put("saiyan", "#FFD54A");
        p.raceColors.put("human", "#7FD3FF");
        p.raceColors.put("namekian", "#7CFC72");
        p.raceColors.put("frostdemon", "#C68CFF");
        p.raceColors.put("majin", "#FF8AD8");
        p.raceColors.put("bioandroid", "#5CE07A");
        p.raceColors.put("glind", "#C8A2F0");
        // worldNames stays empty, so {world} shows each dimension in the player's language.
        return p;
    }

    /**
     * Needed because generic varargs would otherwise cause an unchecked warning; the method only
     * reads the arrays.
     */
    @SafeVarargs
    private static List<String> join(List<String>... lists) {
        // A fresh ArrayList, so the resulting help list is mutable and independent of the List.of
        // inputs.
        List<String> out = new ArrayList<>();
        // Appends the lists in argument order; an empty list adds nothing.
        for (List<String> l : lists) out.addAll(l);
        return out;
    }
}
