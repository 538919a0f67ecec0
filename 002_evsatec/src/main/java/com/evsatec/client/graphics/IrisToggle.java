package com.evsatec.client.graphics;

import com.evsatec.EvsaTec;

import java.lang.reflect.Method;

import org.jetbrains.annotations.Nullable;

/**
 * Prende/apaga los shaders de Iris vía su API pública, por REFLEXIÓN, para que el modo gráficos
 * también sirva SIN Iris instalado. Se prueba cada nombre de paquete conocido de la API
 * ({@code net.irisshaders.iris.api.v0} y {@code net.coderbot.iris.api.v0}) y se usa
 * {@code IrisApiConfig.setShadersEnabledAndApply(boolean)}.
 * Si algo falla, se loguea y se sigue sin tocar shaders: el modo gráficos degrada
 * con gracia, nunca crashea.
 */
final class IrisToggle {
    /** Nombres conocidos del paquete de la API de Iris, en orden de prueba. */
    private static final String[] PACKAGES = {"net.irisshaders.iris.api.v0", "net.coderbot.iris.api.v0"};

    /**
     * Set before the lookup, so a failed lookup is never retried.
     */
    private static boolean resolved;
    @Nullable
    private static Object config;              // IrisApiConfig (instancia)
    @Nullable
    private static Method areEnabled;
    @Nullable
    private static Method setEnabled;          // setShadersEnabledAndApply(boolean)

    private IrisToggle() {}

    private static void resolve() {
        if (resolved) return;
        resolved = true;
        for (String pkg : PACKAGES) {
            try {
                // Both classes must load from the same package name for the pair to match.
                Class<?> api = Class.forName(pkg + ".IrisApi");
                Class<?> cfgType = Class.forName(pkg + ".IrisApiConfig");
                // getInstance is static, so it is invoked with a null receiver.
                Object instance = api.getMethod("getInstance").invoke(null);
                Object cfg = api.getMethod("getConfig").invoke(instance);
                if (cfg == null) continue;     // Iris presente pero sin config: probar el otro
                areEnabled = cfgType.getMethod("areShadersEnabled");
                setEnabled = cfgType.getMethod("setShadersEnabledAndApply", boolean.class);
                config = cfg;
                // The fields are only set once every lookup succeeded, so they are either all set
                // or all null.
                return;
            } catch (Throwable ignored) {
                // Ese paquete no existe (o su API cambió): probar el siguiente nombre.
            }
        }
        // Sin Iris (o API irreconocible): shaders intocados. Silencioso a propósito: sin Iris
        // instalado esto es lo común y no hay nada que avisar.
    }

    /** @return Si los shaders están activos, o {@code null} si no hay API de Iris disponible. */
    @Nullable
    static Boolean enabled() {
        resolve();
        if (config == null || areEnabled == null) return null;
        try {
            Object v = areEnabled.invoke(config);
            // Any result that is not a Boolean is treated as unknown.
            return v instanceof Boolean b ? b : null;
        } catch (Throwable t) {
            return null;
        }
    }

    /** Pone el estado pedido, o no toca nada si no hay API o ya está en ese estado. */
    static void set(boolean on) {
        resolve();
        if (config == null || setEnabled == null) return;
        try {
            // If the state is unknown, the value is applied anyway.
            Boolean now = enabled();
            if (now != null && now == on) return;        // ya está: no re-aplicar
            setEnabled.invoke(config, on);
        } catch (Throwable t) {
            // Si falla, los shaders quedan como están.
            EvsaTec.LOGGER.warn("[DB Galaxy] Gráficos: no se pudieron {} los shaders: {}", on ? "prender" : "apagar", t.toString());
        }
    }
}
