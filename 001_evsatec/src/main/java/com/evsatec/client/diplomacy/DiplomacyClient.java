package com.evsatec.client.diplomacy;

import com.evsatec.diplomacy.DiplomacyActionC2S;
import com.evsatec.diplomacy.DiplomacyNetwork;
import com.evsatec.diplomacy.DiplomacyNoticeS2C;
import com.evsatec.diplomacy.DiplomacyViewS2C;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.settings.KeyConflictContext;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.Nullable;

/**
 * Client side of diplomacy: holds the latest server view and routes the keybind
 * (registered in {@code DiplomacyClientModEvents}) and the screen.
 */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class DiplomacyClient {
    /** Unbound by default, rebindable in vanilla Controls. */
    public static final KeyMapping KEY = new KeyMapping(
            "key.evsatec.diplomacy",
            KeyConflictContext.IN_GAME,
            InputConstants.f_84822_,
            "key.categories.evsatec");

    /** Latest view from the server; drives the diplomacy screen. */
    @Nullable
    private static DiplomacyViewS2C view;
    /**
     * Millis when the current view arrived. It is not reset on logout, so it is only meaningful
     * while view() is non-null.
     */
    private static long viewAt;

    /** Item stacks cached by registry id. */
    private static final Map<String, ItemStack> STACKS = new HashMap<>();

    private DiplomacyClient() {
    }

    @Nullable
    static DiplomacyViewS2C view() {
        return view;
    }

    static long viewAt() {
        return viewAt;
    }

    // ------------------------------------------------------------------ ingress

    /** Server pushed a view. */
    public static void handleView(DiplomacyViewS2C msg) {
        view = msg;
        viewAt = System.currentTimeMillis();
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91080_ instanceof DiplomacyScreen diplomacyScreen) {
            // An open diplomacy screen is refreshed in place whatever flags the view carries.
            diplomacyScreen.onView(msg);
        } else if (msg.has(1)) {
            // Only a view carrying flag 1 opens the screen; with flag 2 it never
            // replaces another open screen.
            if (msg.has(2) && mc.f_91080_ != null) return;
            mc.m_91152_(new DiplomacyScreen(msg));
        }
    }

    /** Server sent a notice. */
    public static void handleNotice(DiplomacyNoticeS2C msg) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91080_ instanceof DiplomacyScreen diplomacyScreen) {
            diplomacyScreen.notice(msg.text, msg.ok);
        } else if (mc.f_91074_ != null) {
            mc.f_91074_.m_5661_(msg.text.m_6881_()
                    .m_130940_(msg.ok ? ChatFormatting.GREEN : ChatFormatting.RED), true);
        }
    }

    // ------------------------------------------------------------------ actions

    /** Ask the server to open the screen, focused on a tab. */
    public static void requestOpen(int tab) {
        send((byte) 0, "", tab);
    }

    /** Sends an action to the server, but only while connected. */
    static void send(byte action, String target, int tab) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.m_91403_() == null) {
            return;
        }
        DiplomacyNetwork.sendToServer(new DiplomacyActionC2S(action, target, tab));
    }

    /** Cached stack for a registry id; unknown ids and air show a fallback item. */
    static ItemStack stack(String id) {
        // Cached stacks are returned as the same instance to every caller, so callers must not
        // modify them.
        ItemStack s = STACKS.get(id);
        if (s != null) {
            return s;
        }
        ResourceLocation rl = ResourceLocation.m_135820_(id);
        Item item = rl == null ? null : ForgeRegistries.ITEMS.getValue(rl);
        // Unparseable ids, unregistered ids and air all become the fallback item, which is then
        // cached under the original id.
        s = new ItemStack(item == null || item == Items.f_41852_ ? Items.f_42127_ : item);
        // The cache is dropped wholesale, so it holds at most 513 entries. At 512 a new id is
        // added, and the next new id clears the cache first.
        if (STACKS.size() > 512) {
            STACKS.clear();
        }
        STACKS.put(id, s);
        return s;
    }

    /** Resolve a registry id to an item (air when missing). */
    static Item item(String id) {
        ResourceLocation rl = ResourceLocation.m_135820_(id);
        // Unlike stack, this is not cached and yields air rather than the fallback item.
        Item item = rl == null ? null : ForgeRegistries.ITEMS.getValue(rl);
        return item == null ? Items.f_41852_ : item;
    }

    // --- keybind handling ---

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Runs once per tick, in the END phase only.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        // Only react while in-game.
        if (mc.f_91074_ == null || mc.f_91073_ == null) {
            return;
        }
        // Each loop pass handles one press. Presses made while mc.f_91080_ is set are dropped, not
        // deferred, and several presses in one tick each send a request.
        while (KEY.m_90859_()) {
            if (mc.f_91080_ == null) {
                requestOpen(-1);
            }
        }
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        view = null;
        // viewAt is kept. Cached stacks are cleared so ids resolve again against the next
        // connection's registry.
        STACKS.clear();
    }
}
