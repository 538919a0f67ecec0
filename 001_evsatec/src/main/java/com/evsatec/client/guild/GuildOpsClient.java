package com.evsatec.client.guild;

import com.evsatec.guild.GuildNetwork;
import com.evsatec.guild.GuildOpsActionC2S;
import com.evsatec.guild.GuildOpsNoticeS2C;
import com.evsatec.guild.GuildOpsViewS2C;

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

/**
 * Guild ops client facade — owns the cached {@link GuildOpsViewS2C}, routes
 * server messages to the open screen (or the action bar), and resolves item
 * icons from string ids.
 */
public final class GuildOpsClient {

    @Nullable
    private static GuildOpsViewS2C view;

    /** Wall-clock ms the current {@link #view} arrived. */
    private static long viewAt;

    /** Item icons keyed by id, cleared on logout so entries never outlive a server session. */
    private static final Map<String, ItemStack> STACKS = new HashMap<>();

    private GuildOpsClient() {
    }

    /**
     * Latest server view, or null before the first sync.
     */
    @Nullable
    static GuildOpsViewS2C view() {
        return view;
    }

    /** Wall-clock ms the current view arrived. */
    static long viewAt() {
        return viewAt;
    }

    // ----- inbound -----

    public static void handleView(GuildOpsViewS2C msg) {
        // Cached before dispatch, so a screen calling view() during onView already sees this
        // message.
        view = msg;
        viewAt = System.currentTimeMillis();
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91080_ instanceof GuildOpsScreen screen) {
            screen.onView(msg);
        } else if (msg.has(1)) {
            mc.m_91152_(new GuildOpsScreen(msg.tab));
        }
    }

    public static void handleNotice(GuildOpsNoticeS2C msg) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91080_ instanceof GuildOpsScreen screen) {
            screen.notice(msg.text, msg.ok);
        } else if (mc.f_91074_ != null) {
            mc.f_91074_.m_5661_(msg.text.m_6881_()
                    .m_130940_(msg.ok ? ChatFormatting.GREEN : ChatFormatting.RED), true);
        }
    }

    // ----- outbound -----

    /** Asks the server to open the guild screen on a given tab. */
    public static void requestOpen(int tab) {
        send(new GuildOpsActionC2S((byte) 0, "", tab, 0L));
    }

    static void send(GuildOpsActionC2S msg) {
        // Without a server connection the action is silently dropped.
        if (Minecraft.m_91087_().m_91403_() == null) {
            return;
        }
        GuildNetwork.sendToServer(msg);
    }

    static void send(byte action, String text, int tab, long amount) {
        send(new GuildOpsActionC2S(action, text, tab, amount));
    }

    // ----- item icons -----

    /**
     * Icon for a "ns:path" entry id, falling back to a placeholder icon when
     * the id is invalid or unknown. Each distinct id is resolved once and cached.
     */
    static ItemStack stack(String id) {
        ItemStack cached = STACKS.get(id);
        if (cached != null) {
            return cached;
        }
        // An unparseable id yields null here, which falls through to the placeholder.
        ResourceLocation location = ResourceLocation.m_135820_(id);
        Item item = location == null ? null : ForgeRegistries.ITEMS.getValue(location);
        // Air and unknown ids both become the placeholder, which is cached too, so a bad id is
        // resolved only once.
        cached = new ItemStack(item != null && item != Items.f_41852_ ? item : Items.f_42127_);
        // The check runs before the put, so the map holds at most 513 entries before it is wiped.
        if (STACKS.size() > 512) {
            STACKS.clear(); // bound the cache size
        }
        STACKS.put(id, cached);
        return cached;
    }

    /** Item display name for a "ns:path" id, as the item displays itself. */
    static Component itemName(String id) {
        return stack(id).m_41786_();
    }

    // ----- lifecycle -----

    static void reset() {
        // viewAt is left as is; callers must check view() for null first.
        view = null;
        STACKS.clear();
    }
}
