package com.evsatec.client.social;

import com.evsatec.social.BannerEditorS2C;
import com.evsatec.social.BannerSyncS2C;
import com.evsatec.social.GuildDetailS2C;
import com.evsatec.social.GuildListS2C;
import com.evsatec.social.JoinActionC2S;
import com.evsatec.social.JoinNetwork;
import com.evsatec.social.JoinStateS2C;
import com.evsatec.social.SocialActionC2S;
import com.evsatec.social.SocialNetwork;
import com.evsatec.social.SocialStateS2C;
import com.mojang.datafixers.util.Pair;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.Holder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.entity.BannerPattern;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderNameTagEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * Client-side state behind the social chrome: the colored chat tabs and the latest banners
 * synchronized from the server. Every render-time read is a cheap null/empty check.
 */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class SocialClient {

    /** Latest banner blobs by player UUID; an empty map disables banner rendering. */
    private static Map<UUID, String> banners = new HashMap<>();

    /**
     * Null until the first state message and again after logout. A null state turns tab banners
     * off, but it does not hide name tag banners.
     */
    @Nullable
    private static SocialStateS2C state;

    /** Latest join panel state received from the server. */
    @Nullable
    private static JoinStateS2C joinState;

    /** Requested browser focus + expiry, consumed by whichever browser update arrives next. */
    private static String pendingTab = "";
    private static long pendingTabUntil;

    private SocialClient() {
    }

    public static void handleBanners(BannerSyncS2C msg) {
        // Copies and replaces the whole map rather than merging, so a player left out of a sync
        // loses their banner.
        banners = new HashMap<>(msg.banners);
    }

    public static void handleState(SocialStateS2C msg) {
        state = msg;
        ChatTabs.onState(msg);
    }

    public static void handleEditor(BannerEditorS2C msg) {
        var mc = Minecraft.m_91087_();
        // An open designer gets the reply in place, which keeps its edits instead of rebuilding
        // the screen.
        if (mc.f_91080_ instanceof BaseBannerScreen screen) {
            screen.onServer(msg);
        } else if (!msg.saved) {
            // A saved reply must not reopen the designer.
            mc.m_91152_(new BaseBannerScreen(msg));
        }
    }

    public static void handleGuildList(GuildListS2C msg) {
        var mc = Minecraft.m_91087_();
        if (mc.f_91080_ instanceof GuildBrowserScreen screen) {
            screen.onList(msg);
            // The pending tab is left in place here. A later join state can still apply it until
            // it expires.
            return;
        }
        var browser = new GuildBrowserScreen(msg);
        mc.m_91152_(browser);
        // Taken after the new screen is set, so the focus lands on the browser that was just
        // opened.
        var tab = takePendingTab();
        if (!tab.isEmpty()) {
            browser.focus(tab);
        }
    }

    public static void handleJoinState(JoinStateS2C msg) {
        joinState = msg;
        var mc = Minecraft.m_91087_();
        if (mc.f_91080_ instanceof GuildBrowserScreen screen) {
            // Focus happens before onJoin, so the join data reaches a screen already on the
            // requested tab.
            var tab = takePendingTab();
            if (!tab.isEmpty()) {
                screen.focus(tab);
            }
            screen.onJoin(msg);
        }
    }

    @Nullable
    static JoinStateS2C joinState() {
        return joinState;
    }

    /**
     * Opens the guild browser on the requested tab. If the browser is already open and a tab
     * was requested, it is focused directly and only the join panel is refreshed; otherwise
     * the server is asked to open the browser and the tab stays pending for five seconds.
     */
    public static void openBrowser(String tab) {
        // Null becomes empty, and an empty tab means no focus is requested.
        pendingTab = tab == null ? "" : tab;
        // The request stays fresh for 5000 ms. If it is made at t, an update arriving after t +
        // 5000 gets no focus.
        pendingTabUntil = System.currentTimeMillis() + 5000;
        var mc = Minecraft.m_91087_();
        // An empty tab still sends action 2, even when the browser is already open.
        if (mc.f_91080_ instanceof GuildBrowserScreen screen && !pendingTab.isEmpty()) {
            screen.focus(takePendingTab());
            requestJoinState("");
        } else {
            send((byte) 2, "");
        }
    }

    /** Consumes the requested focus (if still fresh) so it never leaks across openings. */
    private static String takePendingTab() {
        // The check is strictly greater, so an update at exactly the deadline still counts. The
        // tab is cleared even when it has expired.
        var tab = System.currentTimeMillis() > pendingTabUntil ? "" : pendingTab;
        pendingTab = "";
        return tab;
    }

    /** Asks for the join panel, but only if the server has the join channel. */
    static void requestJoinState(String tab) {
        var mc = Minecraft.m_91087_();
        // With no connection, or when the server lacks the join channel, nothing is sent.
        if (mc.m_91403_() == null
                || !JoinNetwork.CHANNEL.isRemotePresent(mc.m_91403_().m_104910_())) {
            return;
        }
        JoinNetwork.sendToServer(JoinActionC2S.of((byte) 0, "", tab == null ? "" : tab));
    }

    public static void handleGuildDetail(GuildDetailS2C msg) {
        var mc = Minecraft.m_91087_();
        if (mc.f_91080_ instanceof GuildBrowserScreen screen) {
            screen.onDetail(msg);
        } else {
            // A detail reply with no open browser opens one with a null list first.
            var browser = new GuildBrowserScreen(null);
            mc.m_91152_(browser);
            browser.onDetail(msg);
        }
    }

    public static void send(byte action, String text) {
        SocialNetwork.sendToServer(new SocialActionC2S(action, text));
    }

    @Nullable
    public static SocialStateS2C state() {
        return state;
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Clears everything so nothing carries over to the next server. pendingTabUntil can stay
        // stale because pendingTab is empty.
        banners = new HashMap<>();
        state = null;
        joinState = null;
        pendingTab = "";
        ChatTabs.reset();
    }

    /** A player's tab banner, if the synced state enables tab banners. */
    @Nullable
    public static List<Pair<Holder<BannerPattern>, DyeColor>> tabBanner(UUID player) {
        // Reads the field once, so the null check and the flag read see the same object.
        var s = state;
        return s != null && s.bannerTab && !banners.isEmpty() ? bannerOf(player) : null;
    }

    /** Whether tab banners may be drawn at all (render fast-path). */
    public static boolean anyTabBanner() {
        var s = state;
        return s != null && s.bannerTab && !banners.isEmpty();
    }

    @Nullable
    public static List<Pair<Holder<BannerPattern>, DyeColor>> bannerOf(UUID player) {
        var code = banners.get(player);
        return code == null ? null : BannerRender.patterns(code);
    }

    /** The guild browser's portraits must not get name tags floating above their heads. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onNameTagGui(RenderNameTagEvent event) {
        // Runs at HIGHEST so this DENY is set before the LOWEST handler below checks the result.
        if (GuildBrowserScreen.renderingModel) {
            event.setResult(Event.Result.DENY);
        }
    }

    /**
     * Renders the player's banner pattern beside their name tag in the world. Runs at LOWEST
     * priority so other mods decide on the tag first, and a drawing failure is contained.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onNameTag(RenderNameTagEvent event) {
        if (!(event.getEntity() instanceof AbstractClientPlayer player) || banners.isEmpty()
                || GuildBrowserScreen.renderingModel) {
            return;
        }
        // Only an explicit false disables these banners. With a null state they are drawn.
        if (state != null && !state.bannerNametag) {
            return;
        }
        if (event.getResult() == Event.Result.DENY) {
            return;
        }
        var mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || player == mc.m_91288_() || !Minecraft.m_91404_()) {
            return;
        }
        if (player.m_20177_(mc.f_91074_) || player.m_20163_() || player.m_20160_()) {
            return;
        }
        // Without an explicit ALLOW, follow the scoreboard team's name tag visibility.
        if (event.getResult() != Event.Result.ALLOW && !sameTeamRule(player, mc)) {
            return;
        }
        var patterns = bannerOf(player.m_20148_());
        if (patterns == null) {
            return;
        }
        double distSq = mc.m_91290_().m_114471_(player);
        // 4096 is 64 squared, so banners stop beyond a distance of 64.
        if (distSq > 4096.0) {
            return;
        }

        var pose = event.getPoseStack();
        // Every push is paired with the pop in finally, so a throw cannot leave the pose stack
        // unbalanced.
        pose.m_85836_();
        try {
            float yOffset = 0;
            // 100 is 10 squared, so the score-line lift is only checked within a distance of 10.
            if (distSq < 100.0) {
                // Lift the banner above the below-name score line when one is shown.
                var scoreboard = player.m_36329_();
                var below = scoreboard.m_83416_(2);
                if (below != null) {
                    yOffset = 0.25875F;
                }
            }
            pose.m_252880_(0, player.m_278726_() + yOffset, 0);
            pose.m_252781_(mc.m_91290_().m_253208_());
            // The negative X and Y scale switches to text-pixel coordinates, so the offsets below
            // are in font pixels.
            pose.m_85841_(-0.025F, -0.025F, 0.025F);
            int textWidth = mc.f_91062_.m_92852_(event.getContent());
            float size = 16;
            // For a 40-pixel name, x = -20 - 1 - 2 - 4 = -27, which puts the banner left of the
            // centered text. Y is 4 - 8 = -4.
            float x = -textWidth / 2.0F - 1 - 2 - size / 4.0F;
            BannerRender.world(pose, event.getMultiBufferSource(), patterns, x, 4 - size / 2.0F,
                    size, event.getPackedLight());
        } catch (RuntimeException ignored) {
            // A drawing hiccup may drop one banner; it must never crash the world renderer.
        } finally {
            pose.m_85849_();
        }
    }

    /** The scoreboard team's name tag visibility as seen by the local player. */
    private static boolean sameTeamRule(Player player, Minecraft mc) {
        var team = player.m_5647_();
        if (team == null || mc.f_91074_ == null) {
            // A player with no team, or a missing local player, always shows the tag.
            return true;
        }
        var own = mc.f_91074_.m_5647_();
        return switch (team.m_7470_()) {
            case NEVER -> false;
            // A local player with no team always sees the tag.
            case HIDE_FOR_OTHER_TEAMS -> own == null || team.m_83536_(own);
            case HIDE_FOR_OWN_TEAM -> own == null || !team.m_83536_(own);
            default -> true;
        };
    }
}
