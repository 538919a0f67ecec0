/*
 * Keeps the last view and raid snapshots from the server, each with its arrival time in wall-clock
 * milliseconds, and routes incoming messages. A view updates an open BaseScreen in place, or opens
 * a new one when `msg.has(1)`. A notice goes to that screen, or else to the local player as green
 * or red text. Outgoing actions pass through `send`, which drops them while there is no
 * connection. Item ids resolve to cached stacks, and `reset` clears both snapshots and the cache.
 */
package com.evsatec.client.base;

import com.evsatec.base.BaseActionC2S;
import com.evsatec.base.BaseNetwork;
import com.evsatec.base.BaseNoticeS2C;
import com.evsatec.base.BaseRaidS2C;
import com.evsatec.base.BaseViewS2C;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.Nullable;

/** The client mirror of the current view plus the HUD's raid snapshot. */
public final class BaseClient
{
    /**
     * Last view received; null before the first one and after `reset`.
     */
    @Nullable
    private static BaseViewS2C view;
    /**
     * Arrival time of `view` in `System.currentTimeMillis()` terms, set in the same step as
     * `view`.
     */
    private static long viewAt;
    @Nullable
    private static BaseRaidS2C raid;
    /**
     * Arrival time of `raid`; the HUD subtracts it from the current time to count down and to
     * expire the snapshot.
     */
    private static long raidAt;

    /**
     * Stack cache keyed by the raw id string, fallback stacks included; it is emptied as a whole
     * instead of evicting single entries.
     */
    private static final Map<String, ItemStack> STACKS = new HashMap<>();

    private BaseClient() {}

    @Nullable static BaseViewS2C view() { return view; }

    static long viewAt() { return viewAt; }

    @Nullable static BaseRaidS2C raid() { return raid; }

    static long raidAt() { return raidAt; }

    public static void handleView(BaseViewS2C msg)
    {
        view = msg;
        viewAt = System.currentTimeMillis();
        Minecraft mc = Minecraft.m_91087_();

        // Views that do not satisfy `has(1)` only update the stored snapshot when no BaseScreen is
        // open.
        if (mc.f_91080_ instanceof BaseScreen screen)
        {
            screen.onView(msg);
        }
        else if (msg.has(1))
        {
            mc.m_91152_(new BaseScreen());
        }
    }

    public static void handleNotice(BaseNoticeS2C msg)
    {
        Minecraft mc = Minecraft.m_91087_();

        if (mc.f_91080_ instanceof BaseScreen screen)
        {
            screen.notice(msg.text, msg.ok);
        }
        else if (mc.f_91074_ != null)
        {
            mc.f_91074_.m_5661_(msg.text.m_6881_().m_130940_(msg.ok ? ChatFormatting.GREEN : ChatFormatting.RED), true);
        }
    }

    public static void handleRaid(BaseRaidS2C msg)
    {
        raid = msg;
        raidAt = System.currentTimeMillis();
    }

    /** Asks the server for a fresh view. */
    public static void requestOpen()
    {
        send(BaseActionC2S.simple((byte) 0));
    }

    static void send(BaseActionC2S msg)
    {
        // With no client connection the action is silently dropped instead of being sent.
        if (Minecraft.m_91087_().m_91403_() == null)
        {
            return;
        }

        BaseNetwork.sendToServer(msg);
    }

    static void send(byte action, String a, String b, int n, long pos)
    {
        send(new BaseActionC2S(action, a, b, n, pos));
    }

    static ItemStack stack(String id)
    {
        ItemStack s = STACKS.get(id);

        if (s != null)
        {
            return s;
        }

        // An unparsable id gives null here, and an unknown or empty registry entry is also
        // replaced by one fixed fallback item, so callers always get a non-empty stack.
        ResourceLocation rl = ResourceLocation.m_135820_(id);
        Item item = rl == null ? null : ForgeRegistries.ITEMS.getValue(rl);
        s = new ItemStack(item != null && item != Items.f_41852_ ? item : Items.f_42127_);

        // The check runs before the put, so the map peaks at 513 entries: at 512 the put makes
        // 513, and at 513 it is cleared and refilled to 1.
        if (STACKS.size() > 512)
        {
            STACKS.clear();
        }

        STACKS.put(id, s);

        return s;
    }

    /**
     * Bypasses the cache and does not count the fallback item, so it can tell a real item from a
     * substituted one.
     */
    static boolean exists(String id)
    {
        ResourceLocation rl = ResourceLocation.m_135820_(id);
        Item item = rl == null ? null : ForgeRegistries.ITEMS.getValue(rl);

        return item != null && item != Items.f_41852_;
    }

    static Component itemName(String id)
    {
        return stack(id).m_41786_();
    }

    static void reset()
    {
        // The arrival times are left as they are; every reader checks the snapshot for null first.
        view = null;
        raid = null;
        STACKS.clear();
    }
}
