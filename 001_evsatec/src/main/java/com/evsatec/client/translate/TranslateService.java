package com.evsatec.client.translate;

import com.evsatec.EvsaTec;
import com.evsatec.config.ClientConfig;
import com.evsatec.config.GalaxyConfig;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/**
 * Núcleo del traductor: caché, cola priorizada, tasa limitada y peticiones
 * HTTP. Las pantallas solo sustituyen el texto que ya muestran; nunca piden
 * algo directamente: siempre pasan por aquí.
 */
public final class TranslateService {

    /** Prioridades: la voz va por delante del chat, y el chat por delante de
     *  las pantallas y el mundo. Menor valor = más urgente. */
    public static final int PRIORITY_VOICE = 0;

    public static final int PRIORITY_CHAT = 1;

    public static final int PRIORITY_SCREEN = 2;

    public static final int PRIORITY_WORLD = 3;

    /** Resultado de traducir un texto. {@code source} es el idioma detectado
     *  (o vacío si el proveedor no lo dice). */
    public record Result(String text, String source) {
    }

    /** Resultado especial: el texto no merece traducirse (comando, URL, clave
     *  de idioma, demasiado corto, ya en el idioma objetivo, etc.). */
    public static final Result SKIP = new Result(null, null);

    private static final int CACHE_SIZE = 3000;

    private static final int MAX_LENGTH = 1000;

    private static final int MAX_QUEUE = 160;

    private static final long BACKOFF_MS = 30_000L;

    // === Caché =====================================================================

    private record CacheEntry(String original, String translated, String source) {
    }

    private static final Map<String, CacheEntry> CACHE =
            new LinkedHashMap<>(512, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, CacheEntry> eldest) {
                    return size() > CACHE_SIZE;
                }
            };

    // === Cola ======================================================================

    private static final class Job implements Comparable<Job> {
        volatile int priority;
        final long seq;
        final String key;
        final String text;
        final String provider;
        final String target;
        final CompletableFuture<Result> future = new CompletableFuture<>();

        Job(int priority, long seq, String key, String text, String provider, String target) {
            this.priority = priority;
            this.seq = seq;
            this.key = key;
            this.text = text;
            this.provider = provider;
            this.target = target;
        }

        @Override
        public int compareTo(Job o) {
            if (this.priority != o.priority) {
                return Integer.compare(this.priority, o.priority);
            }
            return Long.compare(this.seq, o.seq);
        }
    }

    private static final Map<String, Job> IN_FLIGHT = new ConcurrentHashMap<>();

    private static final PriorityBlockingQueue<Job> QUEUE = new PriorityBlockingQueue<>();

    private static final AtomicLong SEQ = new AtomicLong();

    // === Red ========================================================================

    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(5))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

    /** Instante (ms) hasta el que no se envían peticiones tras un error. */
    private static volatile long backoffUntil;

    private static volatile boolean warned;

    /** Rehusos seguidos de un texto (HTTP 400-499). A la quinta seguida se da
     *  por rota la conexión, no por un mal texto. */
    private static volatile int rejectedInARow;

    /** Fallos seguidos de tasa (HTTP 429). Mientras dure, cada fallo duplica la
     *  pausa (30 s, 1 min, 2 min... hasta 10). */
    private static volatile int limitedInARow;

    // === Endpoint alterno de Google =================================================

    /** Instante hasta el que se debe usar el endpoint alterno: mientras el
     *  principal diera error, para no golpear dos veces. Tras 10 minutos se
     *  vuelve a probar el principal. */
    private static volatile long altUntil;

    // === Tasa =======================================================================

    /** Si ya se arrancaron los hilos consumidores de la cola. */
    private static boolean started;

    private static final double RATE = 2.0;

    private static final double BURST = 4.0;

    private static double tokens = BURST;

    private static long lastRefill = System.nanoTime();

    private TranslateService() {
    }

    // === API pública ================================================================

    public static ClientConfig.Translator config() {
        return GalaxyConfig.client().translator;
    }

    public static boolean active() {
        var cfg = config();
        return cfg != null && cfg.enabled;
    }

    /** Lo que ya se sabe de un texto en el idioma objetivo, sin tocar la red.
     *  {@code null} = no está; vuelve a mirar más tarde. */
    public static Result cached(String text) {
        if (!worthTranslating(text)) {
            return SKIP;
        }
        String target = Langs.target();
        String provider = provider();
        String key = key(provider, target, text);
        synchronized (CACHE) {
            CacheEntry hit = CACHE.get(key);
            if (hit == null) {
                return null;
            }
            if (hit.original().equals(text)) {
                return new Result(hit.translated(), hit.source());
            }
            String adapted = remapNumbers(hit, text);
            return adapted == null ? null : new Result(adapted, hit.source());
        }
    }

    /** Pide traducir un texto. Devuelve un futuro que se completa con
     *  {@code null} si no se pudo traducir (pausa, cola llena o error). */
    public static CompletableFuture<Result> request(String text, int priority) {
        // 1. Caché (y los números cambiantes del texto se adaptan, no se repiten).
        Result hit = cached(text);
        if (hit != null) {
            return CompletableFuture.completedFuture(hit);
        }
        if (System.currentTimeMillis() < backoffUntil) {
            return CompletableFuture.completedFuture(null);
        }
        String target = Langs.target();
        String provider = provider();
        String key = provider + "|" + target + "|" + text;
        // 2. Ya pedido: se añade a su respuesta, y se sube su prioridad si esta
        //    pantalla lo pide más de prisa que la que lo encoló.
        Job inFlight = IN_FLIGHT.get(key);
        if (inFlight != null) {
            if (priority < inFlight.priority && QUEUE.remove(inFlight)) {
                inFlight.priority = priority;
                QUEUE.add(inFlight);
            }
            return inFlight.future;
        }
        // 3. A la cola. Si está llena, se descarta la petición menos urgente
        //    (la última en orden) siempre que la que entra lo sea más.
        if (QUEUE.size() >= MAX_QUEUE) {
            Job urgent = null;
            for (Job j : QUEUE) {
                if (urgent == null || j.compareTo(urgent) > 0) {
                    urgent = j;
                }
            }
            if (urgent == null || urgent.priority <= priority || !QUEUE.remove(urgent)) {
                return CompletableFuture.completedFuture(null);
            }
            IN_FLIGHT.remove(urgent.key, urgent);
            urgent.future.complete(null);
        }
        Job job = new Job(priority, SEQ.incrementAndGet(), key, text, provider, target);
        Job raced = IN_FLIGHT.putIfAbsent(key, job);
        if (raced != null) {
            return raced.future;
        }
        ensureStarted();
        QUEUE.add(job);
        return job.future;
    }

    /** ¿Conviene mostrar la traducción en vez del texto original? */
    public static boolean shouldShow(Result result, String original) {
        if (result == null || result == SKIP || result.text() == null || result.text().isBlank()) {
            return false;
        }
        String target = Langs.target();
        String src = result.source() == null ? "" : result.source();
        if (!src.isEmpty() && Langs.same(src, target)) {
            return false; // ya está en tu idioma (bilingüe), o la detección falló y
            // coincide: en ambos casos la traducción sumaría ruido, no claridad
        }
        // "Solo estos idiomas": se decide por el idioma que detecta el proveedor.
        var only = config().onlyFrom;
        if (only != null && !only.isEmpty()) {
            if (src.isEmpty()) {
                return false; // no sé de dónde es, así que (quedándote con esta
                // lista) digo que no; nunca por las letras
            }
            boolean listed = false;
            for (String l : only) {
                if (Langs.same(l, src)) {
                    listed = true;
                    break;
                }
            }
            if (!listed) {
                return false;
            }
        }
        // Si traducir deja exactamente el mismo texto (nombres, marcas, formatos)
        // no se muestra duplicado.
        return !normalize(result.text()).equals(normalize(original));
    }

    /** ¿La cadena merece pasar por la caché / por la red? */
    public static boolean worthTranslating(String text) {
        if (text == null) {
            return false;
        }
        String t = text.strip();
        if (t.length() < 2 || t.length() > MAX_LENGTH) {
            return false;
        }
        if (t.charAt(0) == '/') {
            return false; // comandos: nunca
        }
        if (URL_ONLY.matcher(t).matches() || LANG_KEY.matcher(t).matches()) {
            return false;
        }
        int letters = 0;
        for (int i = 0; i < t.length() && letters < 2; i++) {
            if (Character.isLetter(t.charAt(i))) {
                letters++;
            }
        }
        if (letters < 2) {
            return false;
        }
        return !Langs.probablyIn(t, Langs.target()); // ¿ya suena a mi idioma?
    }

    /** Vuelve a probar el servicio ahora (proveedor cambiado, clave nueva): se
     *  olvida la pausa y se permite avisar de nuevo. */
    public static void resetErrors() {
        backoffUntil = 0L;
        warned = false;
    }

    /** Tira la cola de pendientes; sus futuros se completan con {@code null}. */
    public static void clearQueue() {
        Job job;
        while ((job = QUEUE.poll()) != null) {
            IN_FLIGHT.remove(job.key, job);
            job.future.complete(null);
        }
    }

    public static String provider() {
        String p = config().provider;
        p = p == null ? "google" : p.toLowerCase(Locale.ROOT).trim();
        return switch (p) {
            case "deepl", "libretranslate" -> p;
            case "libre" -> "libretranslate";
            default -> "google";
        };
    }

    public static String providerName(String provider) {
        return switch (provider) {
            case "deepl" -> "DeepL";
            case "libretranslate" -> "LibreTranslate";
            default -> "Google Translate";
        };
    }

    // === Preparación ================================================================

    private static final Pattern NUMBER = Pattern.compile("\\d+(?:[.,:]\\d+)*");

    private static final Pattern URL_ONLY =
            Pattern.compile("^\\s*(?:https?://|www\\.)\\S+\\s*$", Pattern.CASE_INSENSITIVE);

    // Solo claves de tres o más partes separadas por puntos. Un lema suelto
    // como "spectator" es una palabra de juego que el usuario sí quiere leer
    // traducida.
    private static final Pattern LANG_KEY =
            Pattern.compile("^[a-z0-9_]+(?:\\.[a-z0-9_\\-]+){2,}$");

    private static final Pattern SPACES = Pattern.compile("\\s+");

    private static String key(String provider, String target, String text) {
        return provider + "|" + target + "|" + NUMBER.matcher(text).replaceAll("\u0000");
    }

    private static String normalize(String s) {
        return SPACES.matcher(s.strip().toLowerCase(Locale.ROOT)).replaceAll(" ");
    }

    /**
     * Un texto con números que cambian ("Vida 40/40") cambia en cada golpe y no
     * volvería a casar con ninguna entrada: pagaría la red por una traducción
     * que ya sabemos. Si coinciden en todo salvo los números, se reutiliza la
     * traducción guardada sustituyendo cada cifra por su valor actual.
     */
    private static String remapNumbers(CacheEntry entry, String text) {
        List<String> before = numbers(entry.original());
        List<String> after = numbers(text);
        if (before.size() != after.size() || before.isEmpty()) {
            return null; // distinta plantilla (otra barra, otra estadística): ahí la red
        }
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < before.size(); i++) {
            String old = map.putIfAbsent(before.get(i), after.get(i));
            if (old != null && !old.equals(after.get(i))) {
                return null; // el mismo número pasa a valores distintos ("40/40" -> "40/400")
            }
        }
        Matcher m = NUMBER.matcher(entry.translated());
        var out = new StringBuilder();
        int seen = 0;
        Set<String> used = new HashSet<>();
        while (m.find()) {
            String repl = map.get(m.group());
            if (repl == null) {
                return null; // la traducción tiene un número que el original no tenía
            }
            used.add(m.group());
            m.appendReplacement(out, Matcher.quoteReplacement(repl));
            seen++;
        }
        // La traducción necesita al menos una cifra, y todas las del original.
        // Si falta alguna no se puede reconstruir: mejor una traducción completa.
        if (seen == 0 || used.size() != map.size()) {
            return null;
        }
        m.appendTail(out);
        return out.toString();
    }

    private static List<String> numbers(String s) {
        List<String> out = new ArrayList<>();
        Matcher m = NUMBER.matcher(s);
        while (m.find()) {
            out.add(m.group());
        }
        return out;
    }

    // === Cola ============================================================

    private static synchronized void ensureStarted() {
        if (started) {
            return;
        }
        started = true;
        // Dos consumidores enlazando en paralelo: la tasa se impone con el cubo
        // de fichas, no con un cuello de botella de un solo hilo.
        for (int i = 0; i < 2; i++) {
            Thread t = new Thread(TranslateService::workLoop, "EvsaTec-Translate-" + i);
            t.setDaemon(true);
            t.start();
        }
    }

    private static void workLoop() {
        while (true) {
            Job job;
            try {
                job = QUEUE.take();
            } catch (InterruptedException e) {
                return;
            }
            try {
                if (System.currentTimeMillis() < backoffUntil) {
                    job.future.complete(null);
                    continue;
                }
                acquireToken();
                Result result = call(job.provider, job.target, job.text);
                rejectedInARow = 0;
                limitedInARow = 0;
                if (result != null) {
                    synchronized (CACHE) {
                        CACHE.put(key(job.provider, job.target, job.text),
                                new CacheEntry(job.text, result.text(), result.source()));
                    }
                    warned = false; // volvió el servicio: la siguiente caída avisa de nuevo
                }
                job.future.complete(result);
            } catch (RejectedText e) {
                // Un texto rehusado por el servicio: se salta esta línea, sin
                // castigar a las demás ni avisar. A las cinco seguidas ya no es
                // una línea rara sino la conexión, y entonces sí se pausa.
                if (++rejectedInARow >= 5) {
                    rejectedInARow = 0;
                    fail(e);
                }
                job.future.complete(null);
            } catch (Exception e) {
                fail(e);
                job.future.complete(null);
            } catch (Throwable t) {
                // Errores graves: no deben matar el consumidor del traductor.
                job.future.complete(null);
            } finally {
                IN_FLIGHT.remove(job.key, job);
            }
        }
    }

    /**
     * Cubo de fichas: {@link #RATE} peticiones por segundo con una ráfaga
     * inicial de {@link #BURST}.
     */
    private static void acquireToken() throws InterruptedException {
        while (true) {
            long waitMs;
            synchronized (TranslateService.class) {
                long now = System.nanoTime();
                tokens = Math.min(BURST, tokens + (now - lastRefill) / 1e9 * RATE);
                lastRefill = now;
                if (tokens >= 1.0) {
                    tokens -= 1.0;
                    return;
                }
                waitMs = (long) Math.ceil((1.0 - tokens) / RATE * 1000.0);
            }
            Thread.sleep(Math.max(10, waitMs));
        }
    }

    /** Error de la API: se pausa y se avisa una sola vez hasta que vuelva a
     *  funcionar. El mensaje del chat usa claves traducibles. */
    private static void fail(Exception e) {
        long pause = BACKOFF_MS;
        if (e instanceof RateLimited) { // 429: ahora sí hay que bajar el ritmo
            pause = BACKOFF_MS << Math.min(5, limitedInARow++);
            if (pause > 10 * 60_000L) {
                pause = 10 * 60_000L;
            }
        }
        backoffUntil = System.currentTimeMillis() + pause;
        clearQueue();
        String reason = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
        if (reason.length() > 80) {
            reason = reason.substring(0, 80) + "...";
        }
        EvsaTec.LOGGER.warn("[DB Galaxy] Traductor: {} (pausa {} s)", reason,
                Long.valueOf(pause / 1000L));
        if (warned) {
            return; // una pantalla llena de líneas fallando no debe llenar también el chat
        }
        warned = true;
        var shown = reason;
        long pauseSecs = pause / 1000L;
        boolean limited = e instanceof RateLimited;
        var mc = Minecraft.m_91087_();
        mc.execute(() -> {
            if (mc.f_91074_ == null) {
                return;
            }
            Component line = limited
                    ? Component.m_237110_("evsatec.translate.rate_limited",
                    new Object[]{String.valueOf(pauseSecs)})
                    : Component.m_237110_("evsatec.translate.error", new Object[]{shown});
            mc.f_91065_.m_93076_().m_93785_(line.m_6881_().m_130940_(ChatFormatting.GRAY));
        });
    }

    /** Milisegundos que aún faltan de la pausa tras un 429/fallo (0 si corre
     *  normal). */
    public static long pausedMs() {
        return Math.max(0L, backoffUntil - System.currentTimeMillis());
    }

    // === Proveedores =======================================================

    /** Envía el texto al proveedor elegido. */
    private static Result call(String provider, String target, String text) throws Exception {
        return switch (provider) {
            case "deepl" -> deepl(target, text);
            case "libretranslate" -> libre(target, text);
            default -> google(target, text);
        };
    }

    /** Error de esta petición concreta, texto rehusado (HTTP 400-499): la
     *  conexión está bien y se sigue con las demás. */
    private static final class RejectedText extends Exception {
        RejectedText(String message) {
            super(message);
        }
    }

    /** HTTP 429: el servicio pide bajar el ritmo. */
    private static final class RateLimited extends Exception {
        RateLimited() {
            super("HTTP 429");
        }
    }

    private static String send(HttpRequest request) throws Exception {
        HttpResponse<String> response = HTTP.send(request,
                HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        int code = response.statusCode();
        if (code == 429) {
            throw new RateLimited();
        }
        if (code == 401 || code == 403) {
            throw new IllegalStateException("HTTP " + code + " (API key?)");
        }
        if (code == 456) { // extensión no estándar de DeepL: cuota agotada
            throw new IllegalStateException("HTTP 456 (DeepL quota)");
        }
        if (code >= 400 && code < 500) {
            throw new RejectedText("HTTP " + code);
        }
        if (code < 200 || code >= 300) {
            throw new IllegalStateException("HTTP " + code);
        }
        return response.body();
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    // -- Google: endpoint principal + alterno --

    /** Los dos endpoints gratuitos de Google, sin llave. Si el que toca falla,
     *  se prueba el otro; tras un fallo del principal se usa el alterno durante
     *  10 minutos. {@link #parseGoogle} entiende las respuestas de ambos, y
     *  {@link #get} pone cabecera de navegador. */
    private static Result google(String target, String text) throws Exception {
        boolean useAlt = System.currentTimeMillis() < altUntil;
        try {
            return useAlt ? googleAlt(target, text) : googleMain(target, text);
        } catch (RejectedText e) {
            throw e; // el texto, no el endpoint: el otro tampoco lo traduciría
        } catch (Exception first) {
            altUntil = useAlt ? 0L : System.currentTimeMillis() + 10 * 60_000L;
            return useAlt ? googleMain(target, text) : googleAlt(target, text);
        }
    }

    private static HttpRequest get(String url) {
        return HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofSeconds(8))
                .header("User-Agent",
                        "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 "
                                + "(KHTML, like Gecko) Chrome/124.0 Safari/537.36")
                .GET().build();
    }

    private static Result googleMain(String target, String text) throws Exception {
        String url = "https://translate.googleapis.com/translate_a/single"
                + "?client=gtx&sl=auto&tl=" + enc(target) + "&dt=t&q=" + enc(text);
        return parseGoogle(JsonParser.parseString(send(get(url))), text);
    }

    private static Result googleAlt(String target, String text) throws Exception {
        String url = "https://clients5.google.com/translate_a/t"
                + "?client=dict-chrome-ex&sl=auto&tl=" + enc(target) + "&q=" + enc(text);
        return parseGoogle(JsonParser.parseString(send(get(url))), text);
    }

    /**
     * Interpreta las distintas formas de respuesta de Google: un objeto con
     * "sentences", o arrays anidados. Si no sale texto traducido, se devuelve
     * el original tal cual.
     */
    private static Result parseGoogle(JsonElement root, String text) {
        // Objeto con "sentences".
        if (root.isJsonObject() && root.getAsJsonObject().has("sentences")) {
            JsonObject obj = root.getAsJsonObject();
            StringBuilder sb = new StringBuilder();
            for (JsonElement e : obj.getAsJsonArray("sentences")) {
                if (e.isJsonObject() && e.getAsJsonObject().has("trans")) {
                    sb.append(e.getAsJsonObject().get("trans").getAsString());
                }
            }
            String src = obj.has("src") && obj.get("src").isJsonPrimitive()
                    ? obj.get("src").getAsString() : "";
            return new Result(sb.length() == 0 ? text : sb.toString(), src);
        }
        if (!root.isJsonArray()) {
            throw new IllegalStateException("respuesta rara");
        }
        JsonArray array = root.getAsJsonArray();
        // Formas cortas: la traducción como cadena suelta, o como
        // [traducción, idioma] dentro del primer elemento.
        if (array.size() > 0 && array.get(0).isJsonPrimitive()) {
            return new Result(array.get(0).getAsString(), "");
        }
        if (array.size() > 0 && array.get(0).isJsonArray()) {
            JsonArray first = array.get(0).getAsJsonArray();
            if (first.size() > 0 && first.get(0).isJsonPrimitive()) {
                String src = first.size() > 1 && first.get(1).isJsonPrimitive()
                        ? first.get(1).getAsString() : "";
                return new Result(first.get(0).getAsString(), src);
            }
        }
        // Forma completa: segmentos en [0], idioma detectado en [2].
        StringBuilder out = new StringBuilder();
        if (array.size() > 0 && array.get(0).isJsonArray()) {
            for (JsonElement part : array.get(0).getAsJsonArray()) {
                if (!part.isJsonArray()) {
                    continue;
                }
                JsonArray seg = part.getAsJsonArray();
                if (seg.size() > 0 && seg.get(0).isJsonPrimitive()) {
                    out.append(seg.get(0).getAsString());
                }
            }
        }
        String source = array.size() > 2 && array.get(2).isJsonPrimitive()
                ? array.get(2).getAsString() : "";
        return new Result(out.length() == 0 ? text : out.toString(), source);
    }

    // -- DeepL ----------------------------------------------------------

    private static String deeplTarget(String target) {
        String base = Langs.base(target);
        return switch (base) {
            case "pt" -> "PT-BR";
            case "en" -> "EN-US";
            case "zh" -> target.equalsIgnoreCase("zh-TW") ? "ZH-HANT" : "ZH-HANS";
            default -> base.toUpperCase(Locale.ROOT);
        };
    }

    private static Result deepl(String target, String text) throws Exception {
        String key = config().deeplKey == null ? "" : config().deeplKey.trim();
        if (key.isEmpty()) {
            throw new IllegalStateException("falta la clave de DeepL");
        }
        String host = key.endsWith(":fx") ? "https://api-free.deepl.com" : "https://api.deepl.com";
        JsonObject body = new JsonObject();
        JsonArray texts = new JsonArray();
        texts.add(text);
        body.add("text", texts);
        body.addProperty("target_lang", deeplTarget(target));
        HttpRequest request = HttpRequest.newBuilder(URI.create(host + "/v2/translate"))
                .timeout(Duration.ofSeconds(8))
                .header("Authorization", "DeepL-Auth-Key " + key)
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString(), StandardCharsets.UTF_8))
                .build();
        JsonObject root = JsonParser.parseString(send(request)).getAsJsonObject();
        JsonArray list = root.getAsJsonArray("translations");
        if (list == null || list.size() == 0) {
            throw new IllegalStateException("respuesta rara");
        }
        JsonObject first = list.get(0).getAsJsonObject();
        String translated = first.has("text") ? first.get("text").getAsString() : text;
        String src = first.has("detected_source_language")
                ? first.get("detected_source_language").getAsString() : "";
        return new Result(translated, src);
    }

    // -- LibreTranslate ----------------------------------------------

    private static Result libre(String target, String text) throws Exception {
        String base = config().libreUrl == null || config().libreUrl.isBlank()
                ? "https://libretranslate.com"
                : config().libreUrl.trim();
        if (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        JsonObject body = new JsonObject();
        body.addProperty("q", text);
        body.addProperty("source", "auto");
        body.addProperty("target", Langs.base(target).equals("zh")
                ? (target.equalsIgnoreCase("zh-TW") ? "zt" : "zh")
                : Langs.base(target));
        body.addProperty("format", "text");
        String key = config().libreKey == null ? "" : config().libreKey.trim();
        if (!key.isEmpty()) {
            body.addProperty("api_key", key);
        }
        HttpRequest request = HttpRequest.newBuilder(URI.create(base + "/translate"))
                .timeout(Duration.ofSeconds(8))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString(), StandardCharsets.UTF_8))
                .build();
        JsonObject root = JsonParser.parseString(send(request)).getAsJsonObject();
        if (root.has("error")) {
            throw new IllegalStateException(root.get("error").getAsString());
        }
        String translated = root.has("translatedText")
                ? root.get("translatedText").getAsString() : text;
        String src = "";
        if (root.has("detectedLanguage") && root.get("detectedLanguage").isJsonObject()) {
            JsonObject det = root.getAsJsonObject("detectedLanguage");
            if (det.has("language")) {
                src = det.get("language").getAsString();
            }
        }
        return new Result(translated, src);
    }
}
