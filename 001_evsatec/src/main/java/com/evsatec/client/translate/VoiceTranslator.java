package com.evsatec.client.translate;

import com.evsatec.EvsaTec;
import com.evsatec.config.ClientConfig;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Component;

/**
 * Traductor de voz: junta el audio que llega del chat de voz por hablante, corta cada frase en
 * el silencio, la transcribe con el servicio de voz elegido (API de audio compatible con OpenAI,
 * en la URL que diga {@code translator.voiceUrl}) y pasa el texto por {@link TranslateService}.
 * El resultado va a {@link VoiceSubtitles} y, si se quiere, al chat.
 *
 * <p>Ajustes: {@code translator.voice}, {@code voiceProvider}, {@code voiceUrl}, {@code voiceKey},
 * {@code voiceModel}, {@code voiceSubtitles}, {@code voiceInChat} y {@code voiceThreshold}.
 */
public final class VoiceTranslator {

    /** Simple Voice Chat hands over 48 kHz mono 16-bit frames. */
    private static final int RATE_IN = 48_000;
    /** Speech models work at 16 kHz, so each 3 input samples become one (a third of the upload). */
    private static final int RATE_OUT = 16_000;
    private static final int STEP = RATE_IN / RATE_OUT;
    /** A phrase ends after this much silence from its speaker. */
    private static final long SILENCE_MS = 700L;
    /** Phrases with less speech than this are dropped (coughs, clicks). */
    private static final int MIN_VOICED = RATE_IN * 2 / 5;
    /** A phrase is cut and sent once it holds this much audio. */
    private static final int MAX_SAMPLES = RATE_IN * 20;
    private static final long BACKOFF_MS = 30_000L;

    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(5))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

    /** One phrase being gathered for a speaker. */
    private static final class Phrase {
        short[] pcm = new short[RATE_IN * 2];
        int size;
        int voiced;
        long lastVoice;

        void append(short[] frame) {
            if (size + frame.length > pcm.length) {
                short[] grown = new short[Math.max(pcm.length * 2, size + frame.length)];
                System.arraycopy(pcm, 0, grown, 0, size);
                pcm = grown;
            }
            System.arraycopy(frame, 0, pcm, size, frame.length);
            size += frame.length;
        }
    }

    private static final Map<UUID, Phrase> SPEAKERS = new HashMap<>();

    /** Bumped by {@link #clear()}; work started under an older value is dropped when it ends. */
    private static final AtomicInteger GENERATION = new AtomicInteger();

    /** Uploads one phrase at a time; past four waiting the oldest is dropped. */
    private static final ThreadPoolExecutor UPLOADS = new ThreadPoolExecutor(1, 1, 30, TimeUnit.SECONDS,
            new ArrayBlockingQueue<>(4), r -> daemon(r, "EvsaTec-VoiceUpload"), new ThreadPoolExecutor.DiscardOldestPolicy());

    /** Ends phrases whose speaker went quiet (the voice chat sends nothing during silence). */
    private static ScheduledExecutorService ticker;

    /** Instant (ms) until which nothing is sent after an error. */
    private static volatile long backoffUntil;
    private static volatile int limitedInARow;
    /** One chat warning per failure streak; {@link #resetErrors()} allows the next one. */
    private static volatile boolean warned;

    private VoiceTranslator() {}

    private static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }

    // === Proveedores ================================================================

    /** The voice provider from the config; unknown values count as groq, "custom" as local. */
    private static String provider(ClientConfig.Translator cfg) {
        String p = cfg.voiceProvider == null ? "" : cfg.voiceProvider.trim().toLowerCase(Locale.ROOT);
        return switch (p) {
            case "openai" -> "openai";
            case "local", "custom" -> "local";
            default -> "groq";
        };
    }

    public static String providerName(String provider) {
        return switch (provider == null ? "" : provider) {
            case "openai" -> "OpenAI";
            case "local" -> "Local (Whisper)";
            default -> "Groq";
        };
    }

    /**
     * The address shown for a provider when {@code voiceUrl} is empty. Only a local server has one,
     * on this machine; the hosted providers are reached at the URL the setting holds.
     */
    public static String defaultUrl(String provider) {
        return "local".equals(provider) ? "http://localhost:8000/v1/audio/transcriptions" : "";
    }

    /** Where to get a key for a hosted provider (shown in the key box). */
    public static String keySite(String provider) {
        return switch (provider == null ? "" : provider) {
            case "openai" -> "platform.openai.com/api-keys";
            case "local" -> "";
            default -> "console.groq.com/keys";
        };
    }

    private static String model(ClientConfig.Translator cfg, String provider) {
        if (cfg.voiceModel != null && !cfg.voiceModel.isBlank()) return cfg.voiceModel.trim();
        return "groq".equals(provider) ? "whisper-large-v3-turbo" : "whisper-1";
    }

    private static String url(ClientConfig.Translator cfg, String provider) {
        String url = cfg.voiceUrl == null ? "" : cfg.voiceUrl.trim();
        return url.isEmpty() ? defaultUrl(provider) : url;
    }

    // === Estado ======================================================================

    /** Try the service again now (new key, URL or provider): the pause and the warning reset. */
    public static void resetErrors() {
        backoffUntil = 0L;
        limitedInARow = 0;
        warned = false;
    }

    /** Drops every phrase being gathered or sent, and the subtitles on screen. */
    public static void clear() {
        GENERATION.incrementAndGet();
        synchronized (SPEAKERS) {
            SPEAKERS.clear();
        }
        UPLOADS.getQueue().clear();
        VoiceSubtitles.clear();
    }

    private static boolean on(ClientConfig.Translator cfg) {
        return cfg != null && cfg.enabled && cfg.voice;
    }

    // === Audio =======================================================================

    /**
     * One decoded voice frame from the voice chat (its audio thread). Frames from {@code id} are
     * gathered into a phrase that starts at the first frame louder than {@code voiceThreshold}.
     */
    public static void onAudio(UUID id, short[] rawAudio) {
        if (id == null || rawAudio == null || rawAudio.length == 0) return;
        ClientConfig.Translator cfg = TranslateService.config();
        if (!on(cfg) || System.currentTimeMillis() < backoffUntil) return;
        long now = System.currentTimeMillis();
        boolean loud = rms(rawAudio) >= Math.max(0, Math.min(32767, cfg.voiceThreshold));
        Phrase done = null;
        synchronized (SPEAKERS) {
            Phrase p = SPEAKERS.get(id);
            if (p == null) {
                // Silence never opens a phrase.
                if (!loud) return;
                p = new Phrase();
                SPEAKERS.put(id, p);
            }
            p.append(rawAudio);
            if (loud) {
                p.voiced += rawAudio.length;
                p.lastVoice = now;
            }
            if (p.size >= MAX_SAMPLES) {
                SPEAKERS.remove(id);
                done = p;
            }
        }
        if (done != null) finish(id, done);
        ensureTicker();
    }

    private static double rms(short[] pcm) {
        double sum = 0;
        for (short s : pcm) sum += (double) s * s;
        return Math.sqrt(sum / pcm.length);
    }

    private static synchronized void ensureTicker() {
        if (ticker != null) return;
        ticker = Executors.newSingleThreadScheduledExecutor(r -> daemon(r, "EvsaTec-Voice"));
        ticker.scheduleWithFixedDelay(VoiceTranslator::endQuiet, 250, 250, TimeUnit.MILLISECONDS);
    }

    /** Ends each phrase whose speaker has been quiet for {@link #SILENCE_MS}. */
    private static void endQuiet() {
        try {
            long now = System.currentTimeMillis();
            Map<UUID, Phrase> ended = new HashMap<>();
            synchronized (SPEAKERS) {
                Iterator<Map.Entry<UUID, Phrase>> it = SPEAKERS.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<UUID, Phrase> e = it.next();
                    if (now - e.getValue().lastVoice >= SILENCE_MS) {
                        ended.put(e.getKey(), e.getValue());
                        it.remove();
                    }
                }
            }
            ended.forEach(VoiceTranslator::finish);
        } catch (Throwable t) {
            // The ticker must keep running whatever one pass hits.
            EvsaTec.LOGGER.debug("[DB Galaxy] Voz: {}", t.toString());
        }
    }

    private static void finish(UUID speaker, Phrase phrase) {
        if (phrase.voiced < MIN_VOICED) return;
        int generation = GENERATION.get();
        byte[] wav = wav(phrase.pcm, phrase.size);
        UPLOADS.execute(() -> process(speaker, wav, generation));
    }

    /** 16 kHz mono 16-bit WAV: every 3 input samples are averaged into one. */
    static byte[] wav(short[] pcm, int size) {
        int frames = size / STEP;
        int dataBytes = frames * 2;
        ByteArrayOutputStream out = new ByteArrayOutputStream(44 + dataBytes);
        ascii(out, "RIFF");
        le32(out, 36 + dataBytes);
        ascii(out, "WAVE");
        ascii(out, "fmt ");
        le32(out, 16);
        le16(out, 1);               // PCM
        le16(out, 1);               // mono
        le32(out, RATE_OUT);
        le32(out, RATE_OUT * 2);    // bytes per second
        le16(out, 2);               // block align
        le16(out, 16);              // bits per sample
        ascii(out, "data");
        le32(out, dataBytes);
        for (int i = 0; i < frames; i++) {
            int sum = 0;
            for (int k = 0; k < STEP; k++) sum += pcm[i * STEP + k];
            le16(out, sum / STEP);
        }
        return out.toByteArray();
    }

    private static void ascii(ByteArrayOutputStream out, String s) {
        out.writeBytes(s.getBytes(StandardCharsets.US_ASCII));
    }

    private static void le16(ByteArrayOutputStream out, int v) {
        out.write(v & 0xFF);
        out.write((v >>> 8) & 0xFF);
    }

    private static void le32(ByteArrayOutputStream out, int v) {
        le16(out, v & 0xFFFF);
        le16(out, (v >>> 16) & 0xFFFF);
    }

    // === Red ===========================================================================

    private static final class RateLimited extends Exception {
        RateLimited() {
            super("HTTP 429");
        }
    }

    /** Transcribes one phrase, translates it and shows it. Runs on the upload thread. */
    private static void process(UUID speaker, byte[] wav, int generation) {
        ClientConfig.Translator cfg = TranslateService.config();
        if (!on(cfg) || generation != GENERATION.get() || System.currentTimeMillis() < backoffUntil) return;
        String provider = provider(cfg);
        String url = url(cfg, provider);
        String key = cfg.voiceKey == null ? "" : cfg.voiceKey.trim();
        if (url.isEmpty() || (!"local".equals(provider) && key.isEmpty())) {
            // Not set up: say so once, and leave the audio alone until the settings change.
            backoffUntil = Long.MAX_VALUE;
            notice(Component.m_237110_("evsatec.translate.voice_setup", providerName(provider)));
            return;
        }
        String text;
        try {
            text = transcribe(url, key, model(cfg, provider), wav);
            limitedInARow = 0;
            warned = false;
        } catch (Exception e) {
            fail(e);
            return;
        }
        if (text == null || text.isBlank() || generation != GENERATION.get()) return;
        String spoken = text.strip();
        String name = speakerName(speaker);
        TranslateService.request(spoken, TranslateService.PRIORITY_VOICE).whenComplete((result, error) -> {
            // Without a translation (already in your language, paused, failed) the transcript is shown.
            String shown = error == null && TranslateService.shouldShow(result, spoken) ? result.text() : spoken;
            Minecraft mc = Minecraft.m_91087_();
            mc.execute(() -> show(name, shown, generation));
        });
    }

    private static String transcribe(String url, String key, String model, byte[] wav) throws Exception {
        String boundary = "----EvsaTecVoice" + Long.toHexString(System.nanoTime());
        ByteArrayOutputStream body = new ByteArrayOutputStream(wav.length + 512);
        field(body, boundary, "model", model);
        field(body, boundary, "response_format", "json");
        body.writeBytes(("--" + boundary + "\r\n"
                + "Content-Disposition: form-data; name=\"file\"; filename=\"voice.wav\"\r\n"
                + "Content-Type: audio/wav\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        body.writeBytes(wav);
        body.writeBytes(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));

        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofSeconds(30))
                .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray()));
        if (!key.isEmpty()) request.header("Authorization", "Bearer " + key);
        HttpResponse<String> response = HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        int code = response.statusCode();
        if (code == 429) throw new RateLimited();
        if (code == 401 || code == 403) throw new IllegalStateException("HTTP " + code + " (API key?)");
        if (code < 200 || code >= 300) throw new IllegalStateException("HTTP " + code);
        JsonElement root = JsonParser.parseString(response.body());
        if (!root.isJsonObject()) return null;
        JsonObject o = root.getAsJsonObject();
        return o.has("text") && o.get("text").isJsonPrimitive() ? o.get("text").getAsString() : null;
    }

    private static void field(ByteArrayOutputStream body, String boundary, String name, String value) {
        body.writeBytes(("--" + boundary + "\r\n"
                + "Content-Disposition: form-data; name=\"" + name + "\"\r\n\r\n"
                + value + "\r\n").getBytes(StandardCharsets.UTF_8));
    }

    /** Pauses after an error (429 doubles the pause up to 10 minutes) and warns once in chat. */
    private static void fail(Exception e) {
        long pause = BACKOFF_MS;
        if (e instanceof RateLimited) {
            pause = Math.min(10 * 60_000L, BACKOFF_MS << Math.min(5, limitedInARow++));
        }
        backoffUntil = System.currentTimeMillis() + pause;
        String reason = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
        if (reason.length() > 80) reason = reason.substring(0, 80) + "...";
        EvsaTec.LOGGER.warn("[DB Galaxy] Traductor de voz: {} (pausa {} s)", reason, pause / 1000L);
        notice(Component.m_237110_("evsatec.translate.voice_error", reason, String.valueOf(pause / 1000L)));
    }

    private static void notice(Component line) {
        if (warned) return;
        warned = true;
        Minecraft mc = Minecraft.m_91087_();
        mc.execute(() -> {
            if (mc.f_91074_ == null) return;
            mc.f_91065_.m_93076_().m_93785_(line.m_6881_().m_130940_(ChatFormatting.GRAY));
        });
    }

    // === Salida ========================================================================

    private static String speakerName(UUID id) {
        try {
            ClientPacketListener connection = Minecraft.m_91087_().m_91403_();
            PlayerInfo info = connection == null ? null : connection.m_104949_(id);
            return info == null ? "" : info.m_105312_().getName();
        } catch (RuntimeException e) {
            return "";
        }
    }

    /** On the main thread: subtitles and/or a chat line, as the settings say. */
    private static void show(String speaker, String text, int generation) {
        ClientConfig.Translator cfg = TranslateService.config();
        if (!on(cfg) || generation != GENERATION.get()) return;
        Minecraft mc = Minecraft.m_91087_();
        if (cfg.voiceSubtitles) VoiceSubtitles.add(speaker, text);
        if (cfg.voiceInChat && mc.f_91074_ != null) {
            Component line = Component.m_237110_("evsatec.translate.voice_line",
                    speaker.isEmpty() ? "?" : speaker, text);
            mc.f_91065_.m_93076_().m_93785_(line.m_6881_().m_130940_(ChatFormatting.GRAY));
        }
    }
}
