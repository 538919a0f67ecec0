/*
 * Puts an entity's character back into its previous form while the transformation's hair morph
 * track is below 0.5. The Pre handler saves the current form and item duration into SAVED, then
 * swaps in the old form. The Post handler writes the saved values back, and the AFTER_LEVEL sweep
 * does the same as a backstop.
 */
package com.evsatec.client;

import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.character.Character;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import software.bernie.geckolib.event.GeoRenderEvent;

@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class ReferenceMorph {
    private record Saved(Character character,
                         boolean stack,
                         String group,
                         String form,
                         int duration) {}

    /**
     * Keyed by the entity's m_19879_ value; an entry exists only between a swap and its restore.
     */
    private static final Map<Integer, Saved> SAVED = new HashMap<>();

    // Until the hair morph passes halfway, render the entity with its previous form
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void before(GeoRenderEvent.Entity.Pre event) {
        int id = event.getEntity().m_19879_();
        // Restoring any leftover entry first keeps a swap from saving an already swapped form as
        // the current one.
        restore(id);
        ReferenceTransformClient.Playback p = ReferenceTransformClient.ACTIVE.get(id);
        if (p == null) return;
        double morph = p.scene.track("morph", "cabelo", p.phase(event.getPartialTick()), 0);
        if (morph >= 0.5) return;
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, event.getEntity()).orElse(null);
        if (data == null) return;
        Character c = data.getCharacter();
        boolean stack = p.message.stack;
        // Only the slot named by the message's stack flag, stack or normal, is saved and
        // overwritten.
        SAVED.put(id, new Saved(c, stack, stack ? c.getActiveStackFormGroup() : c.getActiveFormGroup(),
            stack ? c.getActiveStackForm() : c.getActiveForm(),
            stack ? c.getActiveStackFormItemDurationTicks() : c.getActiveFormItemDurationTicks()));
        if (stack) c.setActiveStackForm(p.message.oldGroup, p.message.oldForm);
        else c.setActiveForm(p.message.oldGroup, p.message.oldForm);
    }

    /**
     * Lowest priority lets the other Post handlers still see the swapped form.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void after(GeoRenderEvent.Entity.Post event) {
        restore(event.getEntity().m_19879_());
    }

    static void restore(int id) {
        Saved s = SAVED.remove(id);
        if (s == null) return;
        if (s.stack) {
            s.character.setActiveStackForm(s.group, s.form);
            s.character.setActiveStackFormItemDurationTicks(s.duration);
        } else {
            s.character.setActiveForm(s.group, s.form);
            s.character.setActiveFormItemDurationTicks(s.duration);
        }
    }

    @SubscribeEvent
    public static void frame(RenderLevelStageEvent event) {
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_LEVEL) {
            // Keys are copied because restore removes entries while the loop runs; the sweep
            // catches entities whose Post event never fired.
            for (int id : new ArrayList<>(SAVED.keySet())) restore(id);
        }
    }
}
