package com.evsatec.client.masters;

import com.evsatec.client.translate.TranslateService;
import com.evsatec.config.ClientConfig;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

import org.jetbrains.annotations.Nullable;

/**
 * 마스터 팩 문구 리졸버. 번역 키가 주어지면 원문을 폴백으로 한 번역 Component 를 돌려주고, 키가 없으면 기계 번역
 * 서비스를 쓴다 — 캐시에 보여 줄 만한 번역이 있으면 그 번역문을, 없으면 원문을 보여 주면서 백그라운드로 요청한다.
 */
public final class MasterText {

    /**
     * This is a plain HashMap; entries are removed through Minecraft.execute, not from the thread
     * that completes the request.
     */
    private static final Map<String, Long> ASKED = new HashMap<>(); // text → 마지막 요청 ms
    private static final long RETRY_MS = 30_000;

    private MasterText() {
    }

    public static MutableComponent of(@Nullable String key, @Nullable String text) {
        String t = text == null ? "" : text;
        if (key != null && !key.isEmpty()) {
            return Component.m_264568_(key, t);
        }
        return Component.m_237113_(machine(t));
    }

    public static String str(@Nullable String key, @Nullable String text) {
        return of(key, text).getString();
    }

    static String machine(String text) {
        // Empty text never reaches the translation service.
        if (text.isEmpty()) {
            return text;
        }
        try {
            ClientConfig.Translator config = TranslateService.config();
            if (config == null || !config.enabled || !config.modTexts) {
                return text;
            }
            TranslateService.Result cached = TranslateService.cached(text);
            if (cached != null) {
                // A cached result that shouldShow rejects shows the original and is not requested
                // again.
                return TranslateService.shouldShow(cached, text) ? cached.text() : text;
            }
            // 캐시 미스 — 마지막 요청 후 RETRY_MS 가 지났으면 다시 요청
            long now = System.currentTimeMillis();
            Long last = ASKED.get(text);
            // The same text is requested at most once every 30 s. A request made at 0 s may be
            // repeated after 30 s.
            if (last == null || now - last > RETRY_MS) {
                // Past 512 entries the whole map is wiped, so pending texts may be requested again
                // at once.
                if (ASKED.size() > 512) {
                    ASKED.clear();
                }
                ASKED.put(text, now);
                // 요청이 성공적으로 끝나면 메인 스레드에서 요청 기록을 지운다
                TranslateService.request(text, 2).whenComplete((r, ex) -> {
                    // Only a successful result clears the record. A failure keeps it, so the retry
                    // waits RETRY_MS.
                    if (r != null && ex == null) {
                        Minecraft.m_91087_().execute(() -> ASKED.remove(text));
                    }
                });
            }
        } catch (RuntimeException | LinkageError ignored) {
        }
        return text;
    }
}
