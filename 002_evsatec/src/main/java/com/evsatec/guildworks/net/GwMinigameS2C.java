package com.evsatec.guildworks.net;

import com.evsatec.client.guildworks.GwClient;
import com.evsatec.client.guildworks.MinigameFx;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

import org.jetbrains.annotations.Nullable;

/**
 * A client minigame prompt (S2C): the server already rolled the tuning, the
 * client only plays out the skill.
 */
public class GwMinigameS2C {
    public static final byte FISH = 0;
    /** Cooking hub. */
    public static final byte COOK = 1;

    // `prep` stage flags
    public static final int PREP_WASH = 1;
    /**
     * The flags are bits, so prep 3 (PREP_WASH | PREP_CUT) asks for both stages.
     */
    public static final int PREP_CUT = 2;
    /** Wash timing bounds, in ticks. */
    public static final int WASH_MIN_TICKS = 30;   // ~1.5s
    public static final int WASH_MAX_TICKS = 140;  // ~7s
    /** Shortest allowed gap between cut slices, in ticks. */
    public static final int CUT_GAP_TICKS = 6;     // ~0.3s
    /** Coarsest allowed cut timing, in ticks. */
    public static final int CUT_MAX_TICKS = 180;
    /** Most ingredients a prompt carries. */
    public static final int MAX_INGREDIENTS = 4;

    public final byte kind;
    public final int session;
    public final ItemStack icon;
    public final Component title;
    public final float difficulty;
    /** Minigame behaviour id. */
    public final int behavior;
    // tuning the server already rolled
    public final float barSize;
    public final int timeLimitTicks;
    public final long seed;
    /** Timing multiplier, clamped to 0.25..4; 1.0 is the base pace. */
    public final float speed;
    /** Prep-stage flags (PREP_WASH / PREP_CUT). */
    public final int prep;
    /** Ingredients, one of each stack, at most MAX_INGREDIENTS. */
    public final List<ItemStack> ingredients;
    /** The station for the client's cues; null when there is none. */
    @Nullable
    public final BlockPos station;
    /** The station's tier; -1 when there is no station. */
    public final int stationTier;

    /**
     * Shortest form: speed 1.0, no prep, no ingredients, and no station, so the tier is -1.
     */
    public GwMinigameS2C(byte kind, int session, ItemStack icon, Component title,
                         float difficulty, int behavior, float barSize, int timeLimitTicks, long seed) {
        this(kind, session, icon, title, difficulty, behavior, barSize, timeLimitTicks, seed,
            1f, 0, List.of());
    }

    public GwMinigameS2C(byte kind, int session, ItemStack icon, Component title,
                         float difficulty, int behavior, float barSize, int timeLimitTicks, long seed,
                         float speed, int prep, List<ItemStack> ingredients) {
        this(kind, session, icon, title, difficulty, behavior, barSize, timeLimitTicks, seed,
            speed, prep, ingredients, null, -1);
    }

    public GwMinigameS2C(byte kind, int session, ItemStack icon, Component title,
                         float difficulty, int behavior, float barSize, int timeLimitTicks, long seed,
                         float speed, int prep, List<ItemStack> ingredients,
                         @Nullable BlockPos station, int stationTier) {
        this.kind = kind;
        this.session = session;
        this.icon = icon;
        this.title = title;
        this.difficulty = difficulty;
        this.behavior = behavior;
        this.barSize = barSize;
        this.timeLimitTicks = timeLimitTicks;
        this.seed = seed;
        // The clamp also keeps cookTicks() from dividing by zero. For example, 10 becomes 4 and
        // 0.1 becomes 0.25.
        this.speed = Math.max(0.25f, Math.min(4f, speed));
        this.prep = prep;
        List<ItemStack> copies = new ArrayList<>();
        if (ingredients != null) {
            for (ItemStack s : ingredients) {
                // Null and m_41619_() stacks are dropped before the cap check, so they never take
                // one of the MAX_INGREDIENTS slots. List.copyOf below would throw on a null.
                if (s == null || s.m_41619_()) {
                    continue;
                }
                if (copies.size() >= MAX_INGREDIENTS) {
                    break;
                }
                copies.add(s.m_255036_(1));
            }
        }
        this.ingredients = List.copyOf(copies);
        this.station = station == null ? null : station.m_7949_();
        // The tier is -1 exactly when station is null. A station given a negative tier gets 0; for
        // example, -3 becomes 0.
        this.stationTier = station == null ? -1 : Math.max(0, stationTier);
    }

    /** Cut slices for a station: 2 + 1 per ingredient, clamped to 3..6. */
    public static int cuts(int ingredientCount) {
        // For example, 0 or 1 ingredients give 3, 2 give 4, and 4 or more give 6.
        return Math.max(3, Math.min(6, 2 + ingredientCount));
    }

    /** Cook-phase ticks at this session's speed, at least 20. */
    public int cookTicks() {
        // For example, 200 ticks at speed 2 give 100, and at speed 0.25 give 800. 30 ticks at
        // speed 4 round 7.5 to 8, which is then raised to 20.
        return Math.max(20, Math.round(timeLimitTicks / speed));
    }

    /**
     * Read order mirrors encode. A new field must go at the same point in both.
     */
    public GwMinigameS2C(FriendlyByteBuf buf) {
        this.kind = buf.readByte();
        this.session = buf.m_130242_();
        this.icon = buf.m_130267_();
        this.title = buf.m_130238_();
        this.difficulty = buf.readFloat();
        this.behavior = buf.m_130242_();
        this.barSize = buf.readFloat();
        this.timeLimitTicks = buf.m_130242_();
        this.seed = buf.readLong();
        this.speed = buf.readFloat();
        this.prep = buf.m_130242_();
        // The count is capped at MAX_INGREDIENTS, the most the constructor ever keeps.
        int n = Math.min(MAX_INGREDIENTS, buf.m_130242_());
        List<ItemStack> list = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            list.add(buf.m_130267_());
        }
        this.ingredients = List.copyOf(list);
        // The presence flag comes before the position, matching encode, which writes a position
        // only when station is set.
        this.station = buf.readBoolean() ? buf.m_130135_() : null;
        // tier is sent shifted by one so -1 stays non-negative on the wire
        this.stationTier = buf.m_130242_() - 1;
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeByte(kind);
        buf.m_130130_(session);
        buf.m_130055_(icon);
        buf.m_130083_(title);
        buf.writeFloat(difficulty);
        buf.m_130130_(behavior);
        buf.writeFloat(barSize);
        buf.m_130130_(timeLimitTicks);
        buf.writeLong(seed);
        buf.writeFloat(speed);
        buf.m_130130_(prep);
        buf.m_130130_(ingredients.size());
        for (ItemStack s : ingredients) {
            buf.m_130055_(s);
        }
        buf.writeBoolean(station != null);
        if (station != null) {
            buf.m_130064_(station);
        }
        // For example, no station (-1) goes out as 0 and tier 2 goes out as 3. Decode subtracts
        // the one again.
        buf.m_130130_(stationTier + 1);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
            // Station cues first, only for cooking, then the game itself.
            MinigameFx.station(
                kind == COOK ? station : null, stationTier);
            GwClient.handleMinigame(this);
        });
        ctx.get().setPacketHandled(true);
    }
}
