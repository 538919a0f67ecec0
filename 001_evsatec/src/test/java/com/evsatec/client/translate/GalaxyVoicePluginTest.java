/*
 * Runs voice translation end to end against a local HttpServer serving both the transcription and
 * the /translate endpoints. GalaxyVoicePlugin's handlers are recorded in a map, 25 loud audio
 * packets from one speaker go to its EntitySound handler, and the test polls up to 15 s for an
 * evsatec.translate.voice_line chat message. The assertions check the translated text, a single
 * WAV upload and the chat line. Translator settings are changed in place on the shared config and
 * restored in finally, along with clearing VoiceTranslator and stopping the server.
 */
package com.evsatec.client.translate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

import com.evsatec.config.ClientConfig;
import com.evsatec.testkit.Game;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import de.maxhenkel.voicechat.api.events.ClientReceiveSoundEvent;

import net.minecraft.client.GuiMessage;
import net.minecraft.client.main.Main;
import net.minecraft.network.chat.contents.TranslatableContents;

class GalaxyVoicePluginTest {
    /**
     * Replies 200 with a JSON body of its exact byte length; close ends the exchange so the
     * client's request completes.
     */
    private static void answer(HttpExchange ex, String json) throws IOException {
        byte[] out = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "application/json");
        ex.sendResponseHeaders(200, out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    /**
     * Only getId and getRawAudio need implementing; each call returns the same id and sample
     * array.
     */
    private static ClientReceiveSoundEvent.EntitySound sound(UUID id, short[] pcm) {
        return new ClientReceiveSoundEvent.EntitySound() {
            public UUID getId() {
                return id;
            }

            public short[] getRawAudio() {
                return pcm;
            }
        };
    }

    @Test
    void aSpokenPhraseIsTranscribedTranslatedAndShownInChat() throws Exception {
        Main.Session game = Game.session();
        Game.closeScreen();
        List<String> uploads = new CopyOnWriteArrayList<>();
        // Port 0 takes any free port, read back through getAddress to build the base URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/v1/audio/transcriptions", ex -> {
            // ISO-8859-1 maps each byte to one char, so the multipart body can be searched for the
            // filename and the RIFF header.
            uploads.add(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1));
            answer(ex, "{\"text\":\"Ahi viene un Kamehameha\"}");
        });
        server.createContext("/translate", ex -> answer(ex,
                "{\"translatedText\":\"Here comes a Kamehameha\",\"detectedLanguage\":{\"language\":\"es\"}}"));
        server.start();
        // The config object is shared with the running client, so these fields are saved and put
        // back in finally.
        ClientConfig.Translator cfg = TranslateService.config();
        String provider = cfg.provider, libreUrl = cfg.libreUrl, voiceProvider = cfg.voiceProvider, voiceUrl = cfg.voiceUrl;
        boolean enabled = cfg.enabled, voice = cfg.voice;
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            cfg.enabled = true;
            cfg.voice = true;
            cfg.provider = "libre";
            cfg.libreUrl = base;
            cfg.voiceProvider = "local";
            cfg.voiceUrl = base + "/v1/audio/transcriptions";
            // Both services start the test with their error state reset.
            VoiceTranslator.resetErrors();
            TranslateService.resetErrors();
            // registerEvents gets a registration that stores each handler by event type, wrapped
            // to cast the plain Object back to that type.
            Map<Class<?>, Consumer<Object>> handlers = new HashMap<>();
            new GalaxyVoicePlugin().registerEvents(new de.maxhenkel.voicechat.api.events.EventRegistration() {
                public <T extends de.maxhenkel.voicechat.api.events.Event> void registerEvent(Class<T> type, Consumer<T> onEvent) {
                    handlers.put(type, e -> onEvent.accept(type.cast(e)));
                }
            });
            // Each packet is 960 samples at a constant 4000; 25 packets give 24000 samples of one
            // unbroken loud signal.
            short[] loud = new short[960];
            Arrays.fill(loud, (short) 4000);
            UUID speaker = UUID.randomUUID();
            for (int i = 0; i < 25; i++) {
                handlers.get(ClientReceiveSoundEvent.EntitySound.class).accept(sound(speaker, loud));
            }

            GuiMessage line = null;
            long until = System.currentTimeMillis() + 15000;
            // Polls every 100 ms, ticking the client between checks, until the voice line shows up
            // or 15 s pass.
            while (line == null && System.currentTimeMillis() < until) {
                Thread.sleep(100);
                game.tick();
                for (GuiMessage m : Game.mc().f_91065_.m_93076_().messages()) {
                    // The line is found by its translation key, not its text.
                    if (m.f_240363_().m_214077_() instanceof TranslatableContents t && t.m_237508_().equals("evsatec.translate.voice_line")) {
                        line = m;
                    }
                }
            }
            assertNotNull(line, "the phrase reached the chat");
            // Argument 1 of the voice_line message holds the text returned by /translate.
            assertEquals("Here comes a Kamehameha", ((TranslatableContents) line.f_240363_().m_214077_()).m_237523_()[1]);
            // One upload: all 25 packets went out in a single transcription request.
            assertEquals(1, uploads.size());
            assertTrue(uploads.get(0).contains("filename=\"voice.wav\"") && uploads.get(0).contains("RIFF"), "a WAV was uploaded");
            game.frame();
            Game.save("voice-subtitles");
        } finally {
            VoiceTranslator.clear();
            cfg.provider = provider;
            cfg.libreUrl = libreUrl;
            cfg.voiceProvider = voiceProvider;
            cfg.voiceUrl = voiceUrl;
            cfg.enabled = enabled;
            cfg.voice = voice;
            server.stop(0);
        }
    }
}
