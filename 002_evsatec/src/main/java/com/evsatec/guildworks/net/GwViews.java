/*
 * Serializes the view data the server sends for guild screens as small records, each with a static
 * write and read that move its fields through a FriendlyByteBuf in one fixed order. Generic list
 * helpers put a count prefix before the elements and cap it at MAX_LIST, and the int, float and
 * Component helpers let records nest arrays and text lists. Records compose: KitOffer and Research
 * embed StackLine lists, RecipeLine embeds Need lists, and packets such as the zone view call
 * these methods in sequence. Every read must consume exactly what the matching write produced, or
 * each later field in the same buffer is misread.
 */
package com.evsatec.guildworks.net;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/**
 * Shared payload records and state codes for the Guild Works network.
 */
public final class GwViews {
    /**
     * Upper bound on elements in any list handled by the list helpers; it limits payload size on
     * write and the allocation on read.
     */
    public static final int MAX_LIST = 256;

    /**
     * Byte state codes shared by sender and receiver; changing a value changes what the other side
     * decodes, so both sides must agree on them.
     */
    public static final byte RESEARCH_LOCKED = 0;
    public static final byte RESEARCH_AVAILABLE = 1;
    public static final byte RESEARCH_DONE = 2;

    public static final byte DISC_NO_GUILD = 0;
    public static final byte DISC_NO_LEVEL = 1;
    public static final byte DISC_KNOWN = 2;

    public static final byte RECIPE_NO_GUILD = 0;
    public static final byte RECIPE_NO_LEVEL = 1;
    public static final byte RECIPE_MISSING = 2;
    public static final byte RECIPE_READY = 3;
    public static final byte RECIPE_NEEDS_OVEN = 4;

    private GwViews() {
    }

    /**
     * Writes a count prefix, then the items in iteration order, stopping after MAX_LIST. With 300
     * items count is 256; on the 257th pass written is already 256, the check succeeds and the
     * loop breaks, so the last 44 items are dropped while the prefix still matches what was
     * written.
     */
    public static <T> void list(final FriendlyByteBuf b, final Collection<T> items, final BiConsumer<FriendlyByteBuf, T> write) {
        final int count = Math.min(items.size(), MAX_LIST);
        b.m_130130_(count);
        int written = 0;
        for (final T item : items) {
            if (written++ >= count) break;
            write.accept(b, item);
        }
    }

    /**
     * Reads the count prefix, clamps it to MAX_LIST so a bad count cannot force a huge allocation,
     * then calls read once per element; a zero count gives an empty list. The element reader must
     * consume exactly one element's bytes.
     */
    public static <T> List<T> list(final FriendlyByteBuf b, final Function<FriendlyByteBuf, T> read) {
        final int count = Math.min(b.m_130242_(), MAX_LIST);
        final List<T> out = new ArrayList<>(count);
        for (int i = 0; i < count; i++) out.add(read.apply(b));
        return out;
    }

    /**
     * Component lists reuse the generic list helpers, so at most MAX_LIST lines are sent.
     */
    public static void comps(final FriendlyByteBuf b, final List<Component> lines) {
        list(b, lines, FriendlyByteBuf::m_130083_);
    }

    public static List<Component> comps(final FriendlyByteBuf b) {
        return list(b, FriendlyByteBuf::m_130238_);
    }

    /**
     * Writes the array length, then each value with the same per-value encoding that ints(b) reads
     * back.
     */
    public static void ints(final FriendlyByteBuf b, final int[] values) {
        b.m_130130_(values.length);
        for (final int value : values) b.m_130130_(value);
    }

    /**
     * Reads a length clamped to 32, then that many values; a zero length gives an empty array.
     */
    public static int[] ints(final FriendlyByteBuf b) {
        final int count = Math.min(b.m_130242_(), 32);
        final int[] values = new int[count];
        for (int i = 0; i < count; i++) values[i] = b.m_130242_();
        return values;
    }

    public static void floats(final FriendlyByteBuf b, final float[] values) {
        b.m_130130_(values.length);
        for (final float value : values) b.writeFloat(value);
    }

    /**
     * Floats are read as fixed four-byte values after a length prefix clamped to 32.
     */
    public static float[] floats(final FriendlyByteBuf b) {
        final int count = Math.min(b.m_130242_(), 32);
        final float[] values = new float[count];
        for (int i = 0; i < count; i++) values[i] = b.readFloat();
        return values;
    }

    /**
     * Pairs an item stack with a separate long count.
     */
    public record StackLine(ItemStack stack, long count) {
        public static void write(final FriendlyByteBuf b, final StackLine s) {
            b.m_130055_(s.stack);
            // Negative counts are clamped to zero before writing, so -5 goes out as 0; the reader
            // applies no clamp of its own.
            b.m_130103_(Math.max(0L, s.count));
        }

        public static StackLine read(final FriendlyByteBuf b) {
            // Java evaluates arguments left to right, so the stack is read before the count,
            // matching write.
            return new StackLine(b.m_130267_(), b.m_130258_());
        }
    }

    /**
     * need and have are plain ints sent in the same order on both sides; nothing clamps them,
     * unlike StackLine's count.
     */
    public record Need(ItemStack stack, int need, int have) {
        public static void write(final FriendlyByteBuf b, final Need n) {
            b.m_130055_(n.stack);
            b.m_130130_(n.need);
            b.m_130130_(n.have);
        }

        public static Need read(final FriendlyByteBuf b) {
            return new Need(b.m_130267_(), b.m_130242_(), b.m_130242_());
        }
    }

    /**
     * Worker summary whose write and read handle all seventeen fields in declaration order,
     * including the nested skill arrays and the trait list.
     */
    public record WorkerCard(UUID id, String name, int skin, byte state, int level, Component rank, Component job, int[] skillLv, float[] skillPct, List<Component> traits, long wage, float hp, long maxHp, long damage, boolean raidDefense, byte order, boolean paid) {
        public static void write(final FriendlyByteBuf b, final WorkerCard c) {
            b.m_130077_(c.id);
            // The name is limited to 48 characters here and read back with the same limit, so both
            // sides must change together.
            b.m_130072_(c.name, 48);
            b.m_130130_(c.skin);
            b.writeByte(c.state);
            b.m_130130_(c.level);
            b.m_130083_(c.rank);
            b.m_130083_(c.job);
            ints(b, c.skillLv);
            floats(b, c.skillPct);
            comps(b, c.traits);
            b.m_130103_(c.wage);
            b.writeFloat(c.hp);
            b.m_130103_(c.maxHp);
            b.m_130103_(c.damage);
            b.writeBoolean(c.raidDefense);
            b.writeByte(c.order);
            b.writeBoolean(c.paid);
        }

        public static WorkerCard read(final FriendlyByteBuf b) {
            // Constructor arguments are evaluated left to right, so this expression reads the
            // buffer in exactly the order write produced it; reordering either side shifts every
            // later field.
            return new WorkerCard(b.m_130259_(), b.m_130136_(48), b.m_130242_(), b.readByte(), b.m_130242_(), b.m_130238_(), b.m_130238_(), ints(b), floats(b), comps(b), b.m_130258_(), b.readFloat(), b.m_130258_(), b.m_130258_(), b.readBoolean(), b.readByte(), b.readBoolean());
        }
    }

    /**
     * Candidate uses a string id limited to 64 characters rather than a UUID, and its field order
     * in write and read matches the record order.
     */
    public record Candidate(String id, String name, int skin, Component rank, int[] skillLv, List<Component> traits, long hireCost, long wage) {
        public static void write(final FriendlyByteBuf b, final Candidate c) {
            b.m_130072_(c.id, 64);
            b.m_130072_(c.name, 48);
            b.m_130130_(c.skin);
            b.m_130083_(c.rank);
            ints(b, c.skillLv);
            comps(b, c.traits);
            b.m_130103_(c.hireCost);
            b.m_130103_(c.wage);
        }

        public static Candidate read(final FriendlyByteBuf b) {
            return new Candidate(b.m_130136_(64), b.m_130136_(48), b.m_130242_(), b.m_130238_(), ints(b), comps(b), b.m_130258_(), b.m_130258_());
        }
    }

    /**
     * Its items go through the StackLine list helpers, so they inherit the MAX_LIST cap and the
     * negative-count clamp.
     */
    public record KitOffer(byte type, long zeni, List<StackLine> items, int owned, int limit, int minGuildLevel, boolean canBuy) {
        public static void write(final FriendlyByteBuf b, final KitOffer k) {
            b.writeByte(k.type);
            b.m_130103_(k.zeni);
            list(b, k.items, StackLine::write);
            b.m_130130_(k.owned);
            b.m_130130_(k.limit);
            b.m_130130_(k.minGuildLevel);
            b.writeBoolean(k.canBuy);
        }

        public static KitOffer read(final FriendlyByteBuf b) {
            return new KitOffer(b.readByte(), b.m_130258_(), list(b, StackLine::read), b.m_130242_(), b.m_130242_(), b.m_130242_(), b.readBoolean());
        }
    }

    /**
     * perHour is sent as a raw four-byte float; minLevel and locked follow in the same order on
     * read.
     */
    public record YieldLine(ItemStack stack, float perHour, int minLevel, boolean locked) {
        public static void write(final FriendlyByteBuf b, final YieldLine y) {
            b.m_130055_(y.stack);
            b.writeFloat(y.perHour);
            b.m_130130_(y.minLevel);
            b.writeBoolean(y.locked);
        }

        public static YieldLine read(final FriendlyByteBuf b) {
            return new YieldLine(b.m_130267_(), b.readFloat(), b.m_130242_(), b.readBoolean());
        }
    }

    public record CropChoice(String id, ItemStack icon, boolean unlocked, boolean selected) {
        public static void write(final FriendlyByteBuf b, final CropChoice c) {
            b.m_130072_(c.id, 64);
            b.m_130055_(c.icon);
            b.writeBoolean(c.unlocked);
            b.writeBoolean(c.selected);
        }

        public static CropChoice read(final FriendlyByteBuf b) {
            return new CropChoice(b.m_130136_(64), b.m_130267_(), b.readBoolean(), b.readBoolean());
        }
    }

    /**
     * xp and need travel as separate longs; perks use the Component list helper.
     */
    public record Branch(byte prof, int level, long xp, long need, int maxLevel, List<Component> perks) {
        public static void write(final FriendlyByteBuf b, final Branch branch) {
            b.writeByte(branch.prof);
            b.m_130130_(branch.level);
            b.m_130103_(branch.xp);
            b.m_130103_(branch.need);
            b.m_130130_(branch.maxLevel);
            comps(b, branch.perks);
        }

        public static Branch read(final FriendlyByteBuf b) {
            return new Branch(b.readByte(), b.m_130242_(), b.m_130258_(), b.m_130258_(), b.m_130242_(), comps(b));
        }
    }

    /**
     * Read rebuilds all ten fields in write order; the cost items pass through the capped
     * StackLine list between zeni and the state byte.
     */
    public record Research(String id, byte prof, ItemStack icon, Component name, Component desc, int guildLevel, long zeni, List<StackLine> items, byte state, Component requires) {
        public static void write(final FriendlyByteBuf b, final Research r) {
            b.m_130072_(r.id, 64);
            b.writeByte(r.prof);
            b.m_130055_(r.icon);
            b.m_130083_(r.name);
            b.m_130083_(r.desc);
            b.m_130130_(r.guildLevel);
            b.m_130103_(r.zeni);
            list(b, r.items, StackLine::write);
            b.writeByte(r.state);
            b.m_130083_(r.requires);
        }

        public static Research read(final FriendlyByteBuf b) {
            return new Research(b.m_130136_(64), b.readByte(), b.m_130267_(), b.m_130238_(), b.m_130238_(), b.m_130242_(), b.m_130258_(), list(b, StackLine::read), b.readByte(), b.m_130238_());
        }
    }

    /**
     * kind is limited to 16 characters and id to 64, with identical limits on write and read.
     */
    public record Discovery(byte prof, String kind, String id, ItemStack icon, int minLevel, byte state, List<Component> lines) {
        public static void write(final FriendlyByteBuf b, final Discovery d) {
            b.writeByte(d.prof);
            b.m_130072_(d.kind, 16);
            b.m_130072_(d.id, 64);
            b.m_130055_(d.icon);
            b.m_130130_(d.minLevel);
            b.writeByte(d.state);
            comps(b, d.lines);
        }

        public static Discovery read(final FriendlyByteBuf b) {
            return new Discovery(b.readByte(), b.m_130136_(16), b.m_130136_(64), b.m_130267_(), b.m_130242_(), b.readByte(), comps(b));
        }
    }

    /**
     * Nests two lists, effects as Components and needs as Need records, each capped at MAX_LIST.
     */
    public record RecipeLine(String id, ItemStack result, List<Component> effects, List<Need> needs, boolean fishSlot, int fishHave, int minLevel, byte state, int cookSeconds, long xp) {
        public static void write(final FriendlyByteBuf b, final RecipeLine r) {
            b.m_130072_(r.id, 64);
            b.m_130055_(r.result);
            comps(b, r.effects);
            list(b, r.needs, Need::write);
            b.writeBoolean(r.fishSlot);
            b.m_130130_(r.fishHave);
            b.m_130130_(r.minLevel);
            b.writeByte(r.state);
            b.m_130130_(r.cookSeconds);
            b.m_130103_(r.xp);
        }

        public static RecipeLine read(final FriendlyByteBuf b) {
            return new RecipeLine(b.m_130136_(64), b.m_130267_(), comps(b), list(b, Need::read), b.readBoolean(), b.m_130242_(), b.m_130242_(), b.readByte(), b.m_130242_(), b.m_130258_());
        }
    }

    /**
     * progress is a raw four-byte float; remaining uses the same count encoding as the other ints.
     */
    public record CookOrder(String recipeId, ItemStack icon, int remaining, float progress) {
        public static void write(final FriendlyByteBuf b, final CookOrder o) {
            b.m_130072_(o.recipeId, 64);
            b.m_130055_(o.icon);
            b.m_130130_(o.remaining);
            b.writeFloat(o.progress);
        }

        public static CookOrder read(final FriendlyByteBuf b) {
            return new CookOrder(b.m_130136_(64), b.m_130267_(), b.m_130242_(), b.readFloat());
        }
    }

    /**
     * The icon is written last, after the two second counters, and must be read last too.
     */
    public record BuffLine(byte buff, float value, int secondsLeft, int totalSeconds, ItemStack icon) {
        public static void write(final FriendlyByteBuf b, final BuffLine v) {
            b.writeByte(v.buff);
            b.writeFloat(v.value);
            b.m_130130_(v.secondsLeft);
            b.m_130130_(v.totalSeconds);
            b.m_130055_(v.icon);
        }

        public static BuffLine read(final FriendlyByteBuf b) {
            return new BuffLine(b.readByte(), b.readFloat(), b.m_130242_(), b.m_130242_(), b.m_130267_());
        }
    }

    /**
     * Reward fields zeni, treasury and xp are three separate longs whose order must match between
     * write and read.
     */
    public record MarketOrder(String id, byte prof, ItemStack stack, int have, int minQuality, long zeni, long treasury, long xp, boolean done) {
        public static void write(final FriendlyByteBuf b, final MarketOrder o) {
            b.m_130072_(o.id, 64);
            b.writeByte(o.prof);
            b.m_130055_(o.stack);
            b.m_130130_(o.have);
            b.m_130130_(o.minQuality);
            b.m_130103_(o.zeni);
            b.m_130103_(o.treasury);
            b.m_130103_(o.xp);
            b.writeBoolean(o.done);
        }

        public static MarketOrder read(final FriendlyByteBuf b) {
            return new MarketOrder(b.m_130136_(64), b.readByte(), b.m_130267_(), b.m_130242_(), b.m_130242_(), b.m_130258_(), b.m_130258_(), b.m_130258_(), b.readBoolean());
        }
    }

    /**
     * Writes a position even when given null by substituting BlockPos.f_121853_; a reader cannot
     * tell that substitute from a real position with the same value.
     */
    public static void pos(final FriendlyByteBuf b, final BlockPos pos) {
        b.m_130064_(pos == null ? BlockPos.f_121853_ : pos);
    }

}
