package com.evsatec.npc;

import com.evsatec.EvsaTec;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.Nullable;

/**
 * Pays out a slain NPC's drops and rewards: items spawn where it died,
 * training points go straight into the killer's stats, configured server
 * commands are run, and an optional message is sent to the killer.
 */
public final class NpcRewards {

    private NpcRewards() {
    }

    /**
     * Grants {@code rewards} for {@code npc} being killed by {@code killer}.
     * Item drops are random (each rolls its own chance) and spawn at the NPC's
     * position; TP, commands and the message are skipped when no player killed
     * it, but the items still drop.
     */
    public static void give(GalaxyNpcEntity npc, NpcProfile.Rewards rewards,
                            @Nullable ServerPlayer killer) {
        // With no rewards, nothing drops at all.
        if (rewards == null) return;

        // Items first, on the death spot.
        if (rewards.items != null) {
            for (NpcProfile.ItemDrop drop : rewards.items) {
                if (drop == null || drop.item == null) continue;
                // Each drop rolls on its own. The drop is skipped when the roll is above
                // drop.chance.
                if (npc.m_217043_().m_188501_() > drop.chance) continue;
                ResourceLocation id = ResourceLocation.m_135820_(drop.item);
                Item item = id == null ? null : ForgeRegistries.ITEMS.getValue(id);
                if (item == null || item == Items.f_41852_) {
                    EvsaTec.LOGGER.warn("[DB Galaxy] Objeto desconocido en recompensas: {}", drop.item);
                    continue;
                }
                // A count of 0 or less still gives one item. Drops are split into full stacks: for
                // example, 100 items with maxStack 64 spawn 64, then 36.
                int remaining = Math.max(1, drop.count);
                int maxStack = Math.max(1, new ItemStack(item).m_41741_());
                while (remaining > 0) {
                    int amount = Math.min(remaining, maxStack);
                    npc.m_19983_(new ItemStack(item, amount));
                    remaining -= amount;
                }
            }
        }

        // Everything below needs a player, but the items above drop even without one.
        if (killer == null) return;

        String playerName = killer.m_36316_().getName();
        if (rewards.tp > 0) {
            int tp = rewards.tp;
            // TP are added only when the stats capability is present. The "+N TP" message below is
            // sent either way.
            StatsProvider.get(StatsCapability.INSTANCE, killer).ifPresent(stats -> {
                StatsData data = (StatsData) stats;
                data.getResources().addTrainingPoints(tp, false);
            });
            killer.m_213846_(Component.m_237113_("+" + tp + " TP"));
        }

        MinecraftServer server = killer.m_20194_();
        if (server != null && rewards.commands != null) {
            for (String command : rewards.commands) {
                if (command == null || command.isBlank()) continue;
                // "{player}" is replaced literally in every occurrence. A leading "/" is dropped
                // so both "/give" and "give" forms are accepted.
                String parsed = command.replace("{player}", playerName);
                if (parsed.startsWith("/")) parsed = parsed.substring(1);
                server.m_129892_().m_230957_(
                        server.m_129893_().m_81325_(4).m_81324_(), parsed);
            }
        }

        if (rewards.message != null && !rewards.message.isBlank()) {
            killer.m_213846_(Component.m_237113_(
                    rewards.message.replace("{player}", playerName)));
        }
    }
}
