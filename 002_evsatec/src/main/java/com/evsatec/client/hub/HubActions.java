/*
 * Routes each hub entry to its destination in one of three ways: close the current screen and send
 * a chat command (command), close it and run a client-to-server request (server), or put a client
 * screen up directly (open). Actions that need a character first call created(), which reads the
 * stats capability and yields false when f_91074_ is null or the capability is absent, so those
 * entries then do nothing. A few actions call a static setup on a screen class before sending the
 * same request that a plainer action sends.
 */
package com.evsatec.client.hub;

import com.evsatec.client.FightScreen;
import com.evsatec.client.ah.AuctionClient;
import com.evsatec.client.arena.ArenaClient;
import com.evsatec.client.armor.ArmorCatalogScreen;
import com.evsatec.client.armor.ArmorHideButton;
import com.evsatec.client.armor.ArmorUpgradeScreen;
import com.evsatec.client.base.BaseClient;
import com.evsatec.client.base.BaseScreen;
import com.evsatec.client.claims.ClaimMapScreen;
import com.evsatec.client.combos.ComboMenuScreen;
import com.evsatec.client.diplomacy.DiplomacyClient;
import com.evsatec.client.diplomacy.DiplomacyScreen;
import com.evsatec.client.events.MainMenu;
import com.evsatec.client.guild.GuildOpsClient;
import com.evsatec.client.masters.MastersClient;
import com.evsatec.client.mentor.MentorScreen;
import com.evsatec.client.progress.ProgressClient;
import com.evsatec.client.slots.SlotsClient;
import com.evsatec.client.social.SocialClient;
import com.evsatec.client.space.GalaxyMapScreen;
import com.evsatec.client.tutorial.TutorialClient;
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

/**
 * Acoes do hub: cada acao e um one-liner num metodo, sem camada nem tabela.
 */
final class HubActions {

    /**
     * Static-only holder; never instantiated.
     */
    private HubActions() {
    }

    private static Minecraft mc() {
        return Minecraft.m_91087_();
    }

    /** Fecha a tela e envia o comando como se o proprio jogador o digitasse. */
    static void command(String command) {
        // The screen is closed even when f_91074_ is null; in that case no command is sent.
        Minecraft mc = mc();
        mc.m_91152_(null);
        if (mc.f_91074_ != null) {
            mc.f_91074_.f_108617_.m_246623_(command);
        }
    }

    /** Fecha a tela e faz o pedido client->server. */
    static void server(Runnable request) {
        // Closing comes before the request runs, so any screen the request opens synchronously is
        // not then cleared by this call.
        mc().m_91152_(null);
        request.run();
    }

    /** Abre uma tela do cliente. */
    static void open(net.minecraft.client.gui.screens.Screen screen) {
        mc().m_91152_(screen);
    }

    /**
     * Not gated by created(): it picks the stats screen for an existing character and race
     * selection otherwise.
     */
    static void character() {
        Minecraft mc = mc();
        if (mc.f_91074_ == null) {
            return;
        }
        // When the capability is absent the lambda never runs and the hub stays open.
        StatsProvider.get(StatsCapability.INSTANCE, mc.f_91074_).ifPresent(cap -> {
            StatsData stats = (StatsData) cap;
            if (stats.getStatus().isHasCreatedCharacter()) {
                mc.m_91152_(new CharacterStatsScreen());
            } else {
                mc.m_91152_(new RaceSelectionScreen(stats.getCharacter()));
            }
        });
    }

    static void skills() {
        if (created()) {
            open(new SkillsMenuScreen());
        }
    }

    static void sagas() {
        if (created()) {
            open(new QuestTreeScreen());
        }
    }

    static void party() {
        if (created()) {
            open(new PartyMenuScreen());
        }
    }

    /**
     * Shared gate for skills, sagas, party, mentor, dojo and perfection; any missing piece counts
     * as no character.
     */
    static boolean created() {
        Minecraft mc = mc();
        if (mc.f_91074_ == null) {
            return false;
        }
        return (Boolean) StatsProvider.get(StatsCapability.INSTANCE, mc.f_91074_)
                .map(cap -> ((StatsData) cap).getStatus().isHasCreatedCharacter())
                .orElse(false);
    }

    static void slots() {
        server(SlotsClient::requestOpen);
    }

    static void auction() {
        // The byte argument is passed through unchanged; auction and vip both use 0.
        server(() -> AuctionClient.requestOpen((byte) 0));
    }

    /**
     * combos and academy receive the calling screen as parent and do not close it first; academy
     * leaves the opening to TutorialClient.
     */
    static void combos(net.minecraft.client.gui.screens.Screen parent) {
        open(new ComboMenuScreen(parent));
    }

    static void academy(net.minecraft.client.gui.screens.Screen parent) {
        TutorialClient.openMenu(parent);
    }

    static void mentor() {
        if (created()) {
            server(MentorScreen::requestOpen);
        }
    }

    static void worldMap() {
        open(new WorldMapScreen());
    }

    static void dojo() {
        if (created()) {
            server(() -> MastersClient.requestOpen("", -1));
        }
    }

    /**
     * Unlike perfection, lineage is not gated on created().
     */
    static void lineage() {
        server(ProgressClient::openLineage);
    }

    static void perfection() {
        if (created()) {
            server(ProgressClient::openPerfection);
        }
    }

    static void base() {
        server(BaseClient::requestOpen);
    }

    static void guildOps() {
        server(() -> GuildOpsClient.requestOpen(0));
    }

    static void guilds(String tab) {
        server(() -> SocialClient.openBrowser(tab));
    }

    static void guildPlanets() {
        // openOnPlanets runs before the screen closes and before the same request that base()
        // sends.
        BaseScreen.openOnPlanets();
        server(BaseClient::requestOpen);
    }

    static void planetQuests() {
        // Same request as diplomacy(); the only difference is the openOnQuests call made first.
        DiplomacyScreen.openOnQuests();
        server(() -> DiplomacyClient.requestOpen(-1));
    }

    static void armorHide() {
        // Toggles the hide state locally, then closes the hub; nothing is sent through server().
        ArmorHideButton.toggle();
        mc().m_91152_(null);
    }

    /** Abre o chat ja com o prefixo do chat da guilda. */
    static void guildChat() {
        mc().m_91152_(new net.minecraft.client.gui.screens.ChatScreen("/g "));
    }

    static void claims() {
        open(new ClaimMapScreen());
    }

    static void galaxyMap() {
        open(new GalaxyMapScreen());
    }

    static void diplomacy() {
        server(() -> DiplomacyClient.requestOpen(-1));
    }

    static void warps() {
        // warps, events and shops close the hub themselves and then call MainMenu directly, in the
        // same order that server() uses.
        mc().m_91152_(null);
        MainMenu.openWarps();
    }

    static void events() {
        mc().m_91152_(null);
        MainMenu.openEvents("");
    }

    static void work() {
        // Sends a fixed set of arguments, with byte 5, -1, two empty strings and 0.
        server(() -> WorkClient.send((byte) 5, -1, "", "", 0));
    }

    static void shops() {
        mc().m_91152_(null);
        MainMenu.openShops();
    }

    static void armors() {
        open(new ArmorCatalogScreen());
    }

    static void armorUpgrade() {
        server(ArmorUpgradeScreen::request);
    }

    static void arena() {
        server(ArenaClient::openMenu);
    }

    static void fight() {
        open(new FightScreen());
    }

    static void vip() {
        server(() -> VipClient.requestOpen((byte) 0));
    }

    /**
     * Shares VipClient.requestOpen with vip(); the two differ only in the byte argument, 3 here
     * versus 0.
     */
    static void training() {
        server(() -> VipClient.requestOpen((byte) 3));
    }
}
