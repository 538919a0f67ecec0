package com.evsatec.client.hub;

import com.evsatec.client.ah.AuctionClient;
import com.evsatec.client.arena.ArenaClient;
import com.evsatec.client.armor.ArmorCatalogScreen;
import com.evsatec.client.armor.ArmorUpgradeScreen;
import com.evsatec.client.base.BaseClient;
import com.evsatec.client.claims.ClaimMapScreen;
import com.evsatec.client.combos.ComboMenuScreen;
import com.evsatec.client.diplomacy.DiplomacyClient;
import com.evsatec.client.guild.GuildOpsClient;
import com.evsatec.client.masters.MastersClient;
import com.evsatec.client.mentor.MentorScreen;
import com.evsatec.client.slots.SlotsClient;
import com.evsatec.client.social.SocialClient;
import com.evsatec.client.space.GalaxyMapScreen;
import com.evsatec.client.vip.VipClient;
import com.evsatec.client.work.WorkClient;
import com.evsatec.client.worldmap.WorldMapScreen;
import com.dragonminez.client.gui.character.CharacterStatsScreen;
import com.dragonminez.client.gui.character.PartyMenuScreen;
import com.dragonminez.client.gui.character.QuestTreeScreen;
import com.dragonminez.client.gui.character.RaceSelectionScreen;
import com.dragonminez.client.gui.character.SkillsMenuScreen;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.Screen;

/** Performs a hub pick on the client: runs a command, sends an open request, or opens a client screen. */
final class HubActions {

    /**
     * Holder for static actions only; never instantiated.
     */
    private HubActions() {}

    private static Minecraft mc() {
        return Minecraft.m_91087_();
    }

    /** Close the hub and run a slash command. */
    static void command(String command) {
        Minecraft mc = mc();
        // The hub closes first; with no player the close still happens but no command is sent.
        mc.m_91152_(null);
        if (mc.f_91074_ != null) {
            mc.f_91074_.f_108617_.m_246623_(command);
        }
    }

    /** Close the hub and send a C2S open request. */
    static void server(Runnable request) {
        // The request runs after the close and, unlike command(), without a player check.
        mc().m_91152_(null);
        request.run();
    }

    /** Swap to a locally-opened client screen. */
    static void open(Screen screen) {
        // Swaps the hub for the given screen directly, with no character gate.
        mc().m_91152_(screen);
    }

    /** Open the best local character screen for the current state (race pick if uncreated, else stats). */
    static void character() {
        Minecraft mc = mc();
        // With no player nothing happens and the hub stays open.
        if (mc.f_91074_ == null) {
            return;
        }
        // If the stats capability is absent, ifPresent does nothing and the hub stays open.
        StatsProvider.get(StatsCapability.INSTANCE, mc.f_91074_).ifPresent(stats -> {
            StatsData data = (StatsData) stats;
            if (data.getStatus().isHasCreatedCharacter()) {
                mc.m_91152_(new CharacterStatsScreen());
            } else {
                // An uncreated character goes to race selection, which gets the character data
                // from the same stats.
                mc.m_91152_(new RaceSelectionScreen(data.getCharacter()));
            }
        });
    }

    /** Open a character tab only once a character exists. The shared gate for skills/sagas/party. */
    static void skills() { if (created()) open(new SkillsMenuScreen()); }
    /**
     * When created() is false these do nothing; no message is shown and the hub is left as it is.
     */
    static void sagas() { if (created()) open(new QuestTreeScreen()); }
    static void party() { if (created()) open(new PartyMenuScreen()); }

    /** Whether the local player has created a character. */
    static boolean created() {
        Minecraft mc = mc();
        // A missing player and a missing stats capability both count as "not created", so every
        // gated action is skipped.
        if (mc.f_91074_ == null) {
            return false;
        }
        return (Boolean) StatsProvider.get(StatsCapability.INSTANCE, mc.f_91074_)
                .map(stats -> ((StatsData) stats).getStatus().isHasCreatedCharacter())
                .orElse(false);
    }

    // ─── Server-opened screens: C2S open request ───────────────────────────

    static void slots() { server(SlotsClient::requestOpen); }
    static void auction() { server(() -> AuctionClient.requestOpen((byte) 0)); }
    /** Combo book: client-local, like the skill menu. */
    static void combos(Screen parent) { open(new ComboMenuScreen(parent)); }

    /** Mission academy: its own client menu, via the tutorial module's entry point. */
    static void academy(Screen parent) { com.evsatec.client.tutorial.TutorialClient.openMenu(parent); }

    /** Open the mentor menu; only once a character exists. */
    static void mentor() { if (created()) server(MentorScreen::requestOpen); }

    /** Fast travel: a local map screen. */
    static void worldMap() { open(new WorldMapScreen()); }
    static void dojo() {
        // Gated like mentor(): with no character, no request is sent.
        if (created()) server(() -> MastersClient.requestOpen("", -1));
    }

    /** Guild base: server-opened screen. */
    static void base() { server(BaseClient::requestOpen); }
    /** Guild operations screen. */
    static void guildOps() { server(() -> GuildOpsClient.requestOpen(0)); }
    /**
     * The tab string is passed to the browser unchanged.
     */
    static void guilds(String tab) { server(() -> SocialClient.openBrowser(tab)); }
    /** Guild chat: the chat box prefilled with "/g ". */
    static void guildChat() { mc().m_91152_(new ChatScreen("/g ")); }

    /** Claims: a local map screen. */
    static void claims() { open(new ClaimMapScreen()); }

    /** Galaxy map: a local screen. */
    static void galaxyMap() { open(new GalaxyMapScreen()); }

    /** Diplomacy board. */
    static void diplomacy() { server(() -> DiplomacyClient.requestOpen(-1)); }

    /**
     * The close comes before the MainMenu call, so a screen that call opens is not closed again
     * afterwards.
     */
    static void warps() { mc().m_91152_(null); com.evsatec.client.events.MainMenu.openWarps(); }
    static void events() { mc().m_91152_(null); com.evsatec.client.events.MainMenu.openEvents(""); }
    /**
     * Goes through server(), so the hub closes before the work request is sent.
     */
    static void work() { server(() -> WorkClient.send((byte) 5, -1, "", "", 0)); }
    static void shops() { mc().m_91152_(null); com.evsatec.client.events.MainMenu.openShops(); }

    // ─── Armor, arena and fight screens ────────────────────────────────────

    static void armors() { open(new ArmorCatalogScreen()); }
    /**
     * Like arena(), this closes the hub before the request runs.
     */
    static void armorUpgrade() { server(ArmorUpgradeScreen::request); }
    static void arena() { server(ArenaClient::openMenu); }
    // The PvP board: the fight panel.
    static void fight() { open(new com.evsatec.client.FightScreen()); }

    static void vip() { server(() -> VipClient.requestOpen((byte) 0)); }
    /** Training: the VIP screen opened with request kind 3. */
    static void training() { server(() -> VipClient.requestOpen((byte) 3)); }
}
