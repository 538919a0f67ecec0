package com.evsatec.client.buildings;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.settings.IKeyConflictContext;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Aquí está el dueño del teclado.
 *
 * Mientras se pilota la nave o corre una secuencia, las key mappings de
 * Minecraft reciben un {@link IKeyConflictContext} que nunca está activo y
 * choca con todo, así vanilla no las dispara. Al terminar se devuelve a cada
 * una su contexto original.
 */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class ShipInputOwnership {
    /**
     * Keyed by mapping identity and holding original contexts only while reserved; an empty map
     * means nothing to restore.
     */
    private static final Map<KeyMapping, IKeyConflictContext> SAVED = new IdentityHashMap<>();
    private static final IKeyConflictContext RESERVED = new IKeyConflictContext() {
        @Override public boolean isActive() { return false; }
        @Override public boolean conflicts(IKeyConflictContext other) { return true; }
    };

    private ShipInputOwnership() {
    }

    /**
     * Reserva las key mappings que aún no lo estén, guardando su contexto, y
     * suelta todas las teclas pulsadas.
     */
    static void acquire() {
        Minecraft mc = Minecraft.m_91087_();
        for (KeyMapping key : mc.f_91066_.f_92059_) {
            // Already saved mappings are skipped so repeated calls never overwrite an original
            // with RESERVED. The two excluded mappings keep their own context.
            if (key == mc.f_91066_.f_92102_ || key == mc.f_91066_.f_92105_ || SAVED.containsKey(key)) {
                continue;
            }
            SAVED.put(key, key.getKeyConflictContext());
            key.setKeyConflictContext(RESERVED);
        }
        // Releases every held key so nothing stays pressed under the reserved context.
        KeyMapping.m_90847_();
    }

    static void release() {
        KeyMapping.m_90847_();
        for (Map.Entry<KeyMapping, IKeyConflictContext> entry : SAVED.entrySet()) {
            // A context changed elsewhere meanwhile is left alone; only RESERVED is undone.
            if (entry.getKey().getKeyConflictContext() == RESERVED) {
                entry.getKey().setKeyConflictContext(entry.getValue());
            }
        }
        SAVED.clear();
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void tick(TickEvent.ClientTickEvent event) {
        // Acquiring every tick also catches mappings added later; release happens once, when SAVED
        // is not empty.
        if (ShipControls.active() || ShipSequence.blocking()) {
            acquire();
        } else if (!SAVED.isEmpty()) {
            release();
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void key(InputEvent.Key event) {
        if (ShipControls.active() || ShipSequence.blocking()) {
            // Reserves before vanilla handles this same key press.
            acquire();
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void interaction(InputEvent.InteractionKeyMappingTriggered event) {
        if (ShipControls.active() || ShipSequence.blocking()) {
            event.setCanceled(true);
            event.setSwingHand(false);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void scroll(InputEvent.MouseScrollingEvent event) {
        if (ShipControls.active() || ShipSequence.blocking()) {
            event.setCanceled(true);
        }
    }
}
