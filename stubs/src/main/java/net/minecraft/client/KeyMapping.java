// Stand-in for the game (client side): only what the mod calls.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.network.chat.Component;
import net.minecraftforge.client.settings.IKeyConflictContext;
import net.minecraftforge.client.settings.KeyConflictContext;
import net.minecraftforge.client.settings.KeyModifier;

/**
 * A named key binding with its default key and category. Every mapping made is kept by name
 * ({@link #byName}); pressing its key sets it down and counts a click on the one active mapping.
 */
public class KeyMapping implements Comparable<KeyMapping> {
    private static final Map<String, KeyMapping> ALL = new LinkedHashMap<>();
    private static final Map<InputConstants.Key, List<KeyMapping>> MAP = new HashMap<>();

    private final String name;
    private final InputConstants.Key defaultKey;
    private final String category;
    private final KeyModifier defaultModifier;
    private InputConstants.Key key;
    private KeyModifier modifier;
    private IKeyConflictContext conflictContext;
    private boolean isDown;
    private int clickCount;

    public KeyMapping(String name, int keyCode, String category) {
        this(name, InputConstants.Type.KEYSYM, keyCode, category);
    }

    public KeyMapping(String name, InputConstants.Type type, int keyCode, String category) {
        this(name, KeyConflictContext.UNIVERSAL, KeyModifier.NONE, type.m_84895_(keyCode), category);
    }

    public KeyMapping(String name, IKeyConflictContext context, InputConstants.Type type, int keyCode, String category) {
        this(name, context, KeyModifier.NONE, type.m_84895_(keyCode), category);
    }

    public KeyMapping(String name, IKeyConflictContext context, InputConstants.Key key, String category) {
        this(name, context, KeyModifier.NONE, key, category);
    }

    public KeyMapping(String name, IKeyConflictContext context, KeyModifier modifier, InputConstants.Type type,
                      int keyCode, String category) {
        this(name, context, modifier, type.m_84895_(keyCode), category);
    }

    public KeyMapping(String name, IKeyConflictContext context, KeyModifier modifier, InputConstants.Key key,
                      String category) {
        this.name = name;
        this.defaultKey = key;
        this.key = key;
        this.category = category;
        this.conflictContext = context;
        this.defaultModifier = modifier;
        this.modifier = modifier;
        synchronized (ALL) {
            ALL.put(name, this);
            MAP.computeIfAbsent(key, k -> new ArrayList<>()).add(this);
        }
    }

    // ---- lookup and input (the stand-in game's side) --------------------------------------

    /** The mapping of that name, or null. */
    public static KeyMapping byName(String name) {
        synchronized (ALL) {
            return ALL.get(name);
        }
    }

    public static Collection<KeyMapping> all() {
        synchronized (ALL) {
            return Collections.unmodifiableCollection(new ArrayList<>(ALL.values()));
        }
    }

    private static List<KeyMapping> bound(InputConstants.Key key) {
        synchronized (ALL) {
            return new ArrayList<>(MAP.getOrDefault(key, List.of()));
        }
    }

    /**
     * A press of the key: the one mapping bound to it whose context is active and whose modifier is
     * held counts a click; one with a held modifier goes before one without, else the first bound.
     */
    public static void click(InputConstants.Key key) {
        KeyMapping active = null;
        for (KeyMapping k : bound(key)) {
            if (!k.conflictContext.isActive() || !k.modifier.isActive(k.conflictContext)) {
                continue;
            }
            if (k.modifier != KeyModifier.NONE) {
                active = k;
                break;
            }
            if (active == null) {
                active = k;
            }
        }
        if (active != null) {
            active.clickCount++;
        }
    }

    public static void m_90837_(InputConstants.Key key, boolean down) {
        for (KeyMapping k : bound(key)) {
            k.m_7249_(down);
        }
    }

    /** Presses this mapping as a player would: down, one click. */
    public void press() {
        m_7249_(true);
        clickCount++;
    }

    public void release() {
        m_7249_(false);
    }

    public static void m_90829_() {
        for (KeyMapping k : all()) {
            if (k.key.m_84868_() == InputConstants.Type.KEYSYM && k.key != InputConstants.f_84822_) {
                k.m_7249_(InputConstants.m_84830_(1L, k.key.m_84873_()));
            }
        }
    }

    public static void m_90847_() {
        for (KeyMapping k : all()) {
            k.reset();
        }
    }

    private void reset() {
        clickCount = 0;
        m_7249_(false);
    }

    public static void m_90854_() {
        synchronized (ALL) {
            MAP.clear();
            for (KeyMapping k : ALL.values()) {
                MAP.computeIfAbsent(k.key, x -> new ArrayList<>()).add(k);
            }
        }
    }

    // ---- state ----------------------------------------------------------------------------

    public void m_7249_(boolean down) {
        this.isDown = down;
    }

    public void setDown(boolean down) {
        m_7249_(down);
    }

    public boolean m_90857_() {
        // Forge's isDown also requires the mapping's key modifier to be active, but this stub
        // checks only the conflict context.
        return isDown && conflictContext.isActive();
    }

    public boolean isDown() {
        return m_90857_();
    }

    public boolean m_90859_() {
        if (clickCount == 0) {
            return false;
        }
        clickCount--;
        return true;
    }

    public String m_90860_() {
        return name;
    }

    public String m_90858_() {
        return category;
    }

    public InputConstants.Key m_90861_() {
        return defaultKey;
    }

    public InputConstants.Key getKey() {
        return key;
    }

    public void setKey(InputConstants.Key newKey) {
        // The game's setKey only stores the key and leaves rebuilding the lookup to a later call
        // of m_90854_, but this stub rebuilds it at once.
        this.key = newKey;
        m_90854_();
    }

    public boolean m_90862_() {
        return key.equals(InputConstants.f_84822_);
    }

    public boolean m_90864_() {
        return key.equals(defaultKey) && modifier == defaultModifier;
    }

    public boolean m_90850_(KeyMapping other) {
        // Forge also counts a clash when one mapping's modifier matches the other's key, or when
        // the keys match in game and either modifier is NONE, but this stub needs the same key and
        // the same modifier.
        if (!conflictContext.conflicts(other.conflictContext) && !other.conflictContext.conflicts(conflictContext)) {
            return false;
        }
        return key.equals(other.key) && modifier == other.modifier;
    }

    public boolean m_90832_(int keyCode, int scanCode) {
        if (keyCode == InputConstants.f_84822_.m_84873_()) {
            return key.m_84868_() == InputConstants.Type.SCANCODE && key.m_84873_() == scanCode;
        }
        return key.m_84868_() == InputConstants.Type.KEYSYM && key.m_84873_() == keyCode;
    }

    public boolean matches(int keyCode, int scanCode) {
        return m_90832_(keyCode, scanCode);
    }

    public Component m_90863_() {
        // The game shows the key's display name, which Forge prefixes with the modifier, but this
        // stub translates the raw key name and ignores the modifier.
        return Component.m_237115_(key.getName());
    }

    public String saveString() {
        return key.getName();
    }

    // ---- added by the mod loader ------------------------------------------------------------

    public IKeyConflictContext getKeyConflictContext() {
        return conflictContext;
    }

    public void setKeyConflictContext(IKeyConflictContext context) {
        this.conflictContext = context;
    }

    public KeyModifier getKeyModifier() {
        return modifier;
    }

    public KeyModifier getDefaultKeyModifier() {
        return defaultModifier;
    }

    public void setKeyModifierAndCode(KeyModifier newModifier, InputConstants.Key newKey) {
        this.modifier = newModifier;
        setKey(newKey);
    }

    public void setToDefault() {
        setKeyModifierAndCode(defaultModifier, defaultKey);
    }

    public int compareTo(KeyMapping other) {
        // The game orders categories by a fixed sort order and names by their translated text, but
        // this stub compares the raw strings.
        int c = category.compareTo(other.category);
        return c != 0 ? c : name.compareTo(other.name);
    }
}
