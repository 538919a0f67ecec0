package com.evsatec.client.graphics;

import com.evsatec.EvsaTec;
import com.dragonminez.common.config.ConfigManager;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * Puente por reflexión con DragonMineZ: preguntar/cambiar una config por nombre
 * de getter/setter, el aura 3D del personaje, el guardado de la config de
 * usuario y el brillo de auras.
 *
 * Si un miembro falta: se registra una vez y esa parte se salta; los errores
 * de invocación no se propagan.
 */
final class DmzBridge {
    private DmzBridge() {}

    private static final Map<String, Method> METHODS = new HashMap<>();
    /**
     * Failed lookups are remembered, so a missing member is searched and logged only once per key.
     */
    private static final Map<String, Boolean> MISSING = new HashMap<>();

    /** Config de usuario de DMZ, o null si no se puede obtener. */
    @Nullable
    static Object userConfig() {
        // Throwable is caught so that a missing or incompatible DMZ class returns null instead of
        // crashing the client.
        try {
            return ConfigManager.getUserConfig();
        } catch (Throwable ignored) {
            return null;
        }
    }

    /** Getter/setter por nombre y cantidad de argumentos, cacheado. */
    @Nullable
    private static Method find(Class<?> type, String name, int params, boolean log) {
        // Methods are matched by name and parameter count only. With several overloads of the same
        // arity, whichever getMethods lists first is used.
        String key = type.getName() + "#" + name + "/" + params;
        Method m = METHODS.get(key);
        if (m != null) return m;
        if (MISSING.containsKey(key)) return null;
        for (Method candidate : type.getMethods()) {
            if (candidate.getName().equals(name) && candidate.getParameterCount() == params) {
                METHODS.put(key, candidate);
                return candidate;
            }
        }
        MISSING.put(key, true);
        // Only when log is true; a silent miss is still cached and never logged later.
        if (log) {
            EvsaTec.LOGGER.info("[DB Galaxy] Gráficos: esta versión de DragonMineZ no tiene {}.{} (esa parte no se aplica)",
                    type.getSimpleName(), name);
        }
        return null;
    }

    /** Lee un getter. Prueba get{Prop} y luego is{Prop}. */
    @Nullable
    static Object get(@Nullable Object target, String property) {
        if (target == null) return null;
        // A missing get-method is not logged; only a miss on the is-method fallback is.
        Method m = find(target.getClass(), "get" + property, 0, false);
        if (m == null) m = find(target.getClass(), "is" + property, 0, true);
        if (m == null) return null;
        try {
            return m.invoke(target);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    /** Llama a set{Prop}, pasando el valor a booleano o a texto si el setter lo pide. */
    static boolean set(@Nullable Object target, String property, Object value) {
        if (target == null) return false;
        Method m = find(target.getClass(), "set" + property, 1, true);
        if (m == null) return false;
        Class<?> paramType = m.getParameterTypes()[0];
        Object arg = value;
        // Any value whose text is not "true" (case ignored) becomes false. Other parameter types
        // receive the value unchanged; a type mismatch ends in the catch below and returns false.
        if ((paramType == boolean.class || paramType == Boolean.class) && !(value instanceof Boolean)) {
            arg = Boolean.parseBoolean(String.valueOf(value));
        } else if (paramType == String.class && !(value instanceof String)) {
            arg = String.valueOf(value);
        }
        try {
            m.invoke(target, arg);
            return true;
        } catch (ReflectiveOperationException | RuntimeException e) {
            return false;
        }
    }

    // ---- Aura 3D del personaje (cacheado por clase) ----

    @Nullable private static Class<?> characterClass;
    @Nullable private static Method isAura3D;
    @Nullable private static Method setAura3D;

    private static boolean characterMethods(Object character) {
        Class<?> type = character.getClass();
        // Only the most recent class is cached; switching classes repeats the lookup, and find's
        // cache serves it.
        if (type != characterClass) {
            characterClass = type;
            isAura3D = find(type, "isAura3D", 0, true);
            setAura3D = find(type, "setAura3D", 1, true);
        }
        // Both accessors must exist, or neither read nor write is attempted.
        return isAura3D != null && setAura3D != null;
    }

    static boolean aura3D(Object character) {
        if (!characterMethods(character)) return false;
        try {
            // A null or non-Boolean result counts as false.
            return Boolean.TRUE.equals(isAura3D.invoke(character));
        } catch (ReflectiveOperationException | RuntimeException e) {
            return false;
        }
    }

    static boolean setAura3D(Object character, boolean enabled) {
        if (!characterMethods(character)) return false;
        try {
            setAura3D.invoke(character, enabled);
            return true;
        } catch (ReflectiveOperationException | RuntimeException e) {
            return false;
        }
    }

    // ---- Booleanos de una sección de config --------------

    /** Lee un booleano de una sección de la config, o def si no lo es. */
    static boolean bool(@Nullable Object target, String property, boolean def) {
        Object value = get(target, property);
        return value instanceof Boolean b ? b : def;
    }

    // ---- Guardado de la config de usuario ------------------------------------

    @Nullable private static Method saveUser;
    private static boolean saveUserTried;

    /** Guarda la config de usuario de DMZ (ConfigManager.saveGeneralUserConfig), si existe. */
    static void saveUserConfig() {
        // The lookup runs once. If it fails, every later call returns here without saving or
        // logging.
        if (!saveUserTried) {
            saveUserTried = true;
            try {
                saveUser = ConfigManager.class.getMethod("saveGeneralUserConfig");
            } catch (ReflectiveOperationException | RuntimeException e) {
                EvsaTec.LOGGER.info("[DB Galaxy] Gráficos: esta versión de DragonMineZ no guarda su config de usuario como se esperaba");
            }
        }
        if (saveUser == null) return;
        try {
            // Static method, so there is no receiver.
            saveUser.invoke(null);
        } catch (ReflectiveOperationException | RuntimeException e) {
            EvsaTec.LOGGER.warn("[DB Galaxy] Gráficos: no se pudo guardar la config de usuario de DragonMineZ", e);
        }
    }

    // ---- Apagado inmediato del brillo de auras -------------------

    @Nullable private static Method resetBloom;
    private static boolean resetBloomTried;

    /**
     * Corta el bloom de auras del render actual (AuraRenderer.resetBloomCapture).
     * Devuelve false si el método no existe o falla.
     */
    static boolean stopAuraBloom() {
        if (!resetBloomTried) {
            resetBloomTried = true;
            try {
                resetBloom = Class.forName("com.dragonminez.client.render.effects.AuraRenderer")
                        .getMethod("resetBloomCapture");
            } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
                EvsaTec.LOGGER.info("[DB Galaxy] Gráficos: esta versión de DragonMineZ no tiene el brillo de auras que se esperaba (no se apaga)");
            }
        }
        if (resetBloom == null) return false;
        try {
            resetBloom.invoke(null);
            return true;
        } catch (ReflectiveOperationException | RuntimeException e) {
            return false;
        }
    }
}
