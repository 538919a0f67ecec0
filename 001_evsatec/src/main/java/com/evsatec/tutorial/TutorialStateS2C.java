/*
 * Carries the tutorial state from server to client as one packet. The sender fills the public
 * fields through the no-arg constructor, and encode writes them. The buffer constructor reads them
 * back in the same order, and handle passes the decoded object to TutorialClient.handleState on
 * the client. Per-chapter data sits in parallel arrays indexed by chapter, and per-step data sits
 * in jagged arrays indexed by chapter, then step. Encoding pads short arrays and clamps values so
 * the counts it writes stay within the limits the reader checks.
 */
package com.evsatec.tutorial;

import com.evsatec.client.tutorial.TutorialClient;
import com.evsatec.work.net.NetUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Estado del tutorial: progreso por capítulo, pasos, origen del paso, NPC y
 * recompensas. Bitfield de flags.
 */
public class TutorialStateS2C {

    /**
     * Each flag is a distinct bit, so several can be set together in flags; for example, F_SESSION
     * | F_FINAL_REWARDED gives 9.
     */
    public static final int F_SESSION = 1;
    public static final int F_COMPLETED = 2;
    public static final int F_SKIPPED_ALL = 4;
    public static final int F_FINAL_REWARDED = 8;
    public static final int F_OPEN_MENU = 16; // abrir el menú de tutorial
    public static final int F_PREPARING = 32;
    public static final int F_DISABLED = 64;

    /**
     * Both limits are enforced on each side: encode truncates the chapter and step arrays to them,
     * and the reading constructor rejects larger counts with IllegalArgumentException.
     */
    private static final int MAX_CHAPTERS = 32;
    private static final int MAX_STEPS = 32;

    public int flags;
    public int chapter = -1; // -1 = sin capítulo
    public int step = -1;
    /** Contador del paso actual. */
    public int count;
    /** Origen del paso actual. */
    public BlockPos origin = BlockPos.f_121853_;
    /** Entidad NPC (-1 = ninguna). */
    public int npcId = -1;
    public byte npcRole;
    /**
     * These per-chapter arrays are parallel and indexed by chapter, but encode takes the chapter
     * count from chapterState alone, so shorter companion arrays are sent padded with false or 0
     * instead of failing.
     */
    public byte[] chapterState = new byte[0];
    public boolean[] rewarded = new boolean[0];
    public long[] chapterZeni = new long[0];
    public long[] chapterTp = new long[0];
    /**
     * Jagged per-step arrays are indexed [chapter][step]; a chapter's step count comes from
     * stepStatus[c], so stepReason or stepTarget entries beyond that length are never sent.
     */
    public byte[][] stepStatus = new byte[0][];
    public byte[][] stepReason = new byte[0][];
    public int[][] stepTarget = new int[0][];
    // Recompensa final anunciada.
    public long finalZeni;
    public long finalTp;
    public List<Item> finalItems = new ArrayList<>();

    public record Item(ResourceLocation id, int count) {}

    public TutorialStateS2C() {
    }

    /**
     * Returns true when any bit of the mask is set, so has(F_COMPLETED | F_SKIPPED_ALL) is true if
     * either flag is set.
     */
    public boolean has(int flag) {
        return (flags & flag) != 0;
    }

    /**
     * Reads the fields in exactly the order encode writes them; a change on one side must be
     * mirrored on the other, or every later field is misread.
     */
    public TutorialStateS2C(FriendlyByteBuf buf) {
        this.flags = buf.m_130242_();
        // Values arrive shifted up by one, so a received 0 becomes the -1 that means no chapter,
        // and a received 4 becomes chapter 3; step and npcId work the same way.
        this.chapter = buf.m_130242_() - 1;
        this.step = buf.m_130242_() - 1;
        this.count = buf.m_130242_();
        this.origin = buf.m_130135_();
        this.npcId = buf.m_130242_() - 1;
        this.npcRole = buf.readByte();
        int chapters = buf.m_130242_();
        // The count is checked before any allocation, so a malformed packet fails here instead of
        // building oversized arrays.
        if (chapters < 0 || chapters > MAX_CHAPTERS) {
            throw new IllegalArgumentException("Demasiados capitulos: " + chapters);
        }
        this.chapterState = new byte[chapters];
        this.rewarded = new boolean[chapters];
        this.chapterZeni = new long[chapters];
        this.chapterTp = new long[chapters];
        this.stepStatus = new byte[chapters][];
        this.stepReason = new byte[chapters][];
        this.stepTarget = new int[chapters][];
        for (int c = 0; c < chapters; c++) {
            this.chapterState[c] = buf.readByte();
            this.rewarded[c] = buf.readBoolean();
            this.chapterZeni[c] = buf.m_130258_();
            this.chapterTp[c] = buf.m_130258_();
            int steps = buf.m_130242_();
            if (steps < 0 || steps > MAX_STEPS) {
                throw new IllegalArgumentException("Demasiados pasos: " + steps);
            }
            this.stepStatus[c] = new byte[steps];
            this.stepReason[c] = new byte[steps];
            this.stepTarget[c] = new int[steps];
            for (int s = 0; s < steps; s++) {
                this.stepStatus[c][s] = buf.readByte();
                this.stepReason[c][s] = buf.readByte();
                this.stepTarget[c][s] = buf.m_130242_();
            }
        }
        this.finalZeni = buf.m_130258_();
        this.finalTp = buf.m_130258_();
        // Passes the same 8 and reads in the same id-then-count order as the matching NetUtil.list
        // call in encode.
        this.finalItems = NetUtil.list(buf, 8, b -> new Item(NetUtil.id(b), b.m_130242_()));
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(this.flags);
        // One is added before writing to match the reader's minus one; for npcId, Math.max also
        // sends any value below -1 as 0, which reads back as -1.
        buf.m_130130_(this.chapter + 1);
        buf.m_130130_(this.step + 1);
        buf.m_130130_(Math.max(0, this.count));
        buf.m_130064_(this.origin);
        buf.m_130130_(Math.max(0, this.npcId + 1));
        buf.writeByte(this.npcRole);
        // Capped at MAX_CHAPTERS, so with 40 entries in chapterState only the first 32 chapters
        // are sent.
        int chapters = Math.min(MAX_CHAPTERS, this.chapterState.length);
        buf.m_130130_(chapters);
        for (int c = 0; c < chapters; c++) {
            buf.writeByte(this.chapterState[c]);
            buf.writeBoolean(c < this.rewarded.length && this.rewarded[c]);
            // Negative reward amounts are sent as 0, here and for the final rewards.
            buf.m_130103_(c < this.chapterZeni.length ? Math.max(0L, this.chapterZeni[c]) : 0L);
            buf.m_130103_(c < this.chapterTp.length ? Math.max(0L, this.chapterTp[c]) : 0L);
            // A missing or null step array for a chapter is sent as zero steps.
            byte[] statuses = c < this.stepStatus.length && this.stepStatus[c] != null
                ? this.stepStatus[c] : new byte[0];
            int steps = Math.min(MAX_STEPS, statuses.length);
            buf.m_130130_(steps);
            for (int s = 0; s < steps; s++) {
                buf.writeByte(statuses[s]);
                byte[] reasons = c < this.stepReason.length ? this.stepReason[c] : null;
                int[] targets = c < this.stepTarget.length ? this.stepTarget[c] : null;
                buf.writeByte(reasons != null && s < reasons.length ? reasons[s] : 0);
                // Missing reason entries are sent as 0, and missing or non-positive targets as 1,
                // so each step sent has a target of at least 1.
                buf.m_130130_(targets != null && s < targets.length ? Math.max(1, targets[s]) : 1);
            }
        }
        buf.m_130103_(Math.max(0L, this.finalZeni));
        buf.m_130103_(Math.max(0L, this.finalTp));
        NetUtil.list(buf, this.finalItems, 8, (b, it) -> {
            NetUtil.id(b, it.id());
            // Item counts below 1 are sent as 1.
            b.m_130130_(Math.max(1, it.count()));
        });
    }

    /**
     * DistExecutor runs the handoff only on the client distribution, but the packet is marked
     * handled on either side.
     */
    public void handle(Supplier<NetworkEvent.Context> context) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> TutorialClient.handleState(this));
        context.get().setPacketHandled(true);
    }
}
