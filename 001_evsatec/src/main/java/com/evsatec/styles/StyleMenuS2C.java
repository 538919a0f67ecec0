/*
 * Carries the full style menu state from the server to the client: currency balance, catalog
 * entries, forms, a notice, capsules with their drop odds and an optional prize. encode writes
 * each field and each list as a count followed by its rows, and the buffer constructor reads them
 * back in the same order. Every list is capped on both sides (entries 512, fits 256, forms 256,
 * capsules 32, odds 64), and most strings are cut to fixed widths through cut. handle passes the
 * decoded packet to StyleScreen.onMenu, but only on the client distribution.
 */
package com.evsatec.styles;

import com.evsatec.client.styles.StyleScreen;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Server to client: the style menu state, with the catalog entries, forms,
 * status notice, capsules and an optional capsule prize.
 */
public class StyleMenuS2C {

    /**
     * When prize is null, prizeCapsule is the empty string, both after construction and after
     * decoding.
     */
    @Nullable
    public final Odd prize;
    public final boolean open;

    /** Balance in the shop currency. */
    public final long gems;

    /** Display name of that currency. */
    public final String currencyName;

    public final String equippedAll;

    /** Catalog rows shown to the viewer. */
    public final List<Entry> entries;

    public final List<Form> forms;

    public final int previewCooldown;

    public final boolean noticeOk;
    public final String noticeKey;
    public final String noticeA;

    public final String noticeB;
    public final List<Capsule> capsules;

    public final String prizeCapsule;

    public StyleMenuS2C(boolean open, long gems, String currencyName,
            String equippedAll,
            List<Entry> entries, List<Form> forms, int previewCooldown,
            boolean noticeOk, String noticeKey, String noticeA, String noticeB,
            List<Capsule> capsules, @Nullable Odd prize, String prizeCapsule) {
        this.open = open;
        this.gems = gems;
        this.currencyName = currencyName;
        this.equippedAll = equippedAll;
        this.entries = entries;
        this.forms = forms;
        this.previewCooldown = previewCooldown;
        this.noticeOk = noticeOk;
        this.noticeKey = noticeKey;
        this.noticeA = noticeA;
        this.noticeB = noticeB;
        this.capsules = capsules;
        this.prize = prize;
        // A null prizeCapsule becomes "", so readers never have to check it for null.
        this.prizeCapsule = prizeCapsule == null ? "" : prizeCapsule;
    }

    /**
     * Mirrors encode field by field; any change to the order or to the count caps has to be made
     * on both sides.
     */
    public StyleMenuS2C(FriendlyByteBuf buf) {
        this.open = buf.readBoolean();
        this.gems = buf.m_130258_();
        this.currencyName = buf.m_130136_(32);
        this.equippedAll = buf.m_130136_(40);
        // The 512 cap matches the one encode applies, which also bounds the list allocation below.
        int n = Math.min(buf.m_130242_(), 512);
        this.entries = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            String id = buf.m_130136_(40);
            String name = buf.m_130136_(64);
            String desc = buf.m_130136_(256);
            String rarity = buf.m_130136_(16);
            String icon = buf.m_130136_(96);
            long price = buf.m_130258_();
            boolean owned = buf.readBoolean();
            boolean sale = buf.readBoolean();
            int offer = buf.m_130242_();
            // fits is capped at 256 per entry, the same limit encode uses.
            int f = Math.min(buf.m_130242_(), 256);
            List<Integer> fits = new ArrayList<>(f);
            for (int j = 0; j < f; j++)
                fits.add(buf.m_130242_());
            entries.add(new Entry(id, name, desc, rarity, icon, price, owned, sale, offer, fits));
        }
        int m = Math.min(buf.m_130242_(), 256);
        this.forms = new ArrayList<>(m);
        for (int i = 0; i < m; i++)
            forms.add(new Form(buf.m_130136_(96), buf.m_130136_(160), buf.m_130136_(40)));
        this.previewCooldown = buf.m_130242_();
        this.noticeOk = buf.readBoolean();
        this.noticeKey = buf.m_130136_(96);
        this.noticeA = buf.m_130136_(96);
        this.noticeB = buf.m_130136_(96);
        int c = Math.min(buf.m_130242_(), 32);
        this.capsules = new ArrayList<>(c);
        for (int i = 0; i < c; i++) {
            String id = buf.m_130136_(40);
            String name = buf.m_130136_(64);
            String desc = buf.m_130136_(256);
            long price = buf.m_130258_();
            String icon = buf.m_130136_(96);
            int color = buf.readInt();
            int o = Math.min(buf.m_130242_(), 64);
            List<Odd> odds = new ArrayList<>(o);
            for (int j = 0; j < o; j++)
                odds.add(readOdd(buf));
            capsules.add(new Capsule(id, name, desc, price, icon, color, odds));
        }
        // The prize presence flag comes first; prizeCapsule is read only when it is true, matching
        // the conditional block at the end of encode.
        this.prize = buf.readBoolean() ? readOdd(buf) : null;
        this.prizeCapsule = this.prize == null ? "" : buf.m_130136_(40);
    }

    private static Odd readOdd(FriendlyByteBuf buf) {
        // Arguments are evaluated left to right, so the fields are read as type, name, rarity,
        // amount, chance, the order writeOdd writes them.
        return new Odd(buf.m_130136_(16), buf.m_130136_(96), buf.m_130136_(16),
                buf.m_130258_(), buf.m_130242_());
    }

    /**
     * Negative amount and chance are clamped to 0 before writing (a chance of -5 goes out as 0),
     * and the strings are cut to the same widths readOdd passes.
     */
    private static void writeOdd(FriendlyByteBuf buf, Odd o) {
        buf.m_130072_(cut(o.type(), 16), 16);
        buf.m_130072_(cut(o.name(), 96), 96);
        buf.m_130072_(cut(o.rarity(), 16), 16);
        buf.m_130103_(Math.max(0L, o.amount()));
        buf.m_130130_(Math.max(0, o.chance()));
    }

    /** One catalog row with its price, ownership and sale state. */
    public record Entry(String id, String name, String description, String rarity, String icon, long price,
            boolean owned, boolean sale, int offer, List<Integer> fits) {

    }

    /**
     * Each form is written and read as key, nameKey, equipped.
     */
    public record Form(String key, String nameKey, String equipped) {

    }

    /** One possible capsule drop and its chance. */
    public record Odd(String type, String name, String rarity, long amount, int chance) {

    }

    /** A capsule with its drop odds. */
    public record Capsule(String id, String name, String description, long price,
            String icon, int color, List<Odd> odds) {

    }

    /**
     * Each list count is clamped before it is written, so the count always equals the number of
     * rows that follow; 40 capsules write a count of 32 and only the first 32.
     */
    public void encode(FriendlyByteBuf buf) {
        buf.writeBoolean(open);
        buf.m_130103_(gems);
        buf.m_130072_(cut(currencyName, 32), 32);
        buf.m_130072_(equippedAll, 40);
        int n = Math.min(entries.size(), 512);
        buf.m_130130_(n);
        for (int i = 0; i < n; i++) {
            Entry e = entries.get(i);
            buf.m_130072_(e.id(), 40);
            buf.m_130072_(cut(e.name(), 64), 64);
            buf.m_130072_(cut(e.description(), 256), 256);
            buf.m_130072_(cut(e.rarity(), 16), 16);
            buf.m_130072_(cut(e.icon(), 96), 96);
            buf.m_130103_(e.price());
            buf.writeBoolean(e.owned());
            buf.writeBoolean(e.sale());
            // A negative offer is sent as 0.
            buf.m_130130_(Math.max(0, e.offer()));
            int f = Math.min(e.fits().size(), 256);
            buf.m_130130_(f);
            for (int j = 0; j < f; j++)
                buf.m_130130_(e.fits().get(j));
        }
        int m = Math.min(forms.size(), 256);
        buf.m_130130_(m);
        for (int i = 0; i < m; i++) {
            Form f = forms.get(i);
            buf.m_130072_(cut(f.key(), 96), 96);
            buf.m_130072_(cut(f.nameKey(), 160), 160);
            buf.m_130072_(f.equipped(), 40);
        }
        // A negative previewCooldown is sent as 0.
        buf.m_130130_(Math.max(0, previewCooldown));
        buf.writeBoolean(noticeOk);
        buf.m_130072_(cut(noticeKey, 96), 96);
        buf.m_130072_(cut(noticeA, 96), 96);
        buf.m_130072_(cut(noticeB, 96), 96);
        int c = Math.min(capsules.size(), 32);
        buf.m_130130_(c);
        for (int i = 0; i < c; i++) {
            Capsule cap = capsules.get(i);
            buf.m_130072_(cut(cap.id(), 40), 40);
            buf.m_130072_(cut(cap.name(), 64), 64);
            buf.m_130072_(cut(cap.description(), 256), 256);
            buf.m_130103_(Math.max(0L, cap.price()));
            buf.m_130072_(cut(cap.icon(), 96), 96);
            buf.writeInt(cap.color());
            int o = Math.min(cap.odds().size(), 64);
            buf.m_130130_(o);
            for (int j = 0; j < o; j++)
                writeOdd(buf, cap.odds().get(j));
        }
        // The presence flag lets the decoder know whether an Odd and a prizeCapsule string follow.
        buf.writeBoolean(prize != null);
        if (prize != null) {
            writeOdd(buf, prize);
            buf.m_130072_(cut(prizeCapsule, 40), 40);
        }
    }

    /**
     * Returns "" for null and otherwise the first max characters, so cut("abcdef", 4) gives "abcd"
     * while shorter strings pass through unchanged.
     */
    private static String cut(@Nullable String s, int max) {
        if (s == null)
            return "";
        return s.length() > max ? s.substring(0, max) : s;
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        // StyleScreen.onMenu runs only on the client distribution; the packet is marked handled
        // either way.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> StyleScreen.onMenu(this));
        context.get().setPacketHandled(true);
    }
}
