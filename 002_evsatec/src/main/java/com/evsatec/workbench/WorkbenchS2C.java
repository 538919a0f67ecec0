/*
 * Server-to-client workbench event: a kind code plus timing, item, count, success flag, hold flag,
 * an optional message and an optional block position. The static factories fill the fields each
 * kind uses and set the rest to zero, false, an empty stack or null. Among the factories, only
 * start takes a position. encode and the buffer constructor move all nine fields in one fixed
 * order whatever the kind. On receipt, handle passes the packet to WorkbenchClient.handle only on
 * the client dist.
 */
package com.evsatec.workbench;

import com.evsatec.client.workbench.WorkbenchClient;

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
 * 服务端 -&gt; 客户端: 工作台锻造同步与事件通知。
 *
 * <ul>
 *   <li>{@link #START} : 锻造开始。</li>
 *   <li>{@link #DONE}  : 锻造完成(携带产物)。</li>
 *   <li>{@link #FAIL}  : 锻造失败。</li>
 *   <li>{@link #NOTICE}: 仅文本提示。</li>
 * </ul>
 */
public class WorkbenchS2C {

    public static final int START = 0;
    public static final int DONE = 1;
    public static final int FAIL = 2;
    public static final int NOTICE = 3;
    /** 一记打击事件( {@link #ticks}=age, {@link #strikeEvery}=总数 ) */
    public static final int STRIKE = 4;
    /** 长按进度同步( {@link #ticks}=age, {@link #strikeEvery}=总数, {@link #hold}=是否仍在按) */
    public static final int PROGRESS = 5;

    public final int kind;
    /**
     * For STRIKE and PROGRESS this holds the age, and strikeEvery holds the total, as the
     * factories' arguments show.
     */
    public final int ticks;
    public final int strikeEvery;
    public final ItemStack stack;
    public final int count;
    /**
     * The factories set this false only in fail, and in notice when the caller passes false; all
     * others set true.
     */
    public final boolean ok;
    /** START/PROGRESS: 是否还在长按 */
    public final boolean hold;
    @Nullable
    public final Component message;
    /** 动画同步: 对应的方块位置, 可为 null */
    @Nullable
    public final BlockPos pos;

    public WorkbenchS2C(int kind, int ticks, int strikeEvery, ItemStack stack, int count,
                        boolean ok, boolean hold, @Nullable Component message, @Nullable BlockPos pos) {
        this.kind = kind;
        this.ticks = ticks;
        this.strikeEvery = strikeEvery;
        this.stack = stack;
        this.count = count;
        this.ok = ok;
        this.hold = hold;
        this.message = message;
        this.pos = pos;
    }

    public static WorkbenchS2C start(int ticks, int strikeEvery, ItemStack stack, int count, boolean hold, @Nullable BlockPos pos) {
        // ok is fixed true and message null here, while hold and pos come from the caller.
        return new WorkbenchS2C(START, ticks, strikeEvery, stack, count, true, hold, null, pos);
    }

    public static WorkbenchS2C done(ItemStack stack, int count) {
        return new WorkbenchS2C(DONE, 0, 0, stack, count, true, false, null, null);
    }

    public static WorkbenchS2C fail(@Nullable Component message) {
        // Passes ItemStack.f_41583_ with count 0, as notice, strike and progress also do, so none
        // of these factories leaves stack null.
        return new WorkbenchS2C(FAIL, 0, 0, ItemStack.f_41583_, 0, false, false, message, null);
    }

    public static WorkbenchS2C notice(boolean ok, Component message) {
        return new WorkbenchS2C(NOTICE, 0, 0, ItemStack.f_41583_, 0, ok, false, message, null);
    }

    public static WorkbenchS2C strike(int age, int total) {
        // Reuses ticks for the age and strikeEvery for the total. For example, strike(3, 8)
        // encodes kind 4, ticks 3 and strikeEvery 8.
        return new WorkbenchS2C(STRIKE, age, total, ItemStack.f_41583_, 0, true, false, null, null);
    }

    public static WorkbenchS2C progress(int age, int total, boolean holding) {
        return new WorkbenchS2C(PROGRESS, age, total, ItemStack.f_41583_, 0, true, holding, null, null);
    }

    public WorkbenchS2C(FriendlyByteBuf buf) {
        this.kind = buf.m_130242_();
        this.ticks = buf.m_130242_();
        this.strikeEvery = buf.m_130242_();
        this.stack = buf.m_130267_();
        this.count = buf.m_130242_();
        this.ok = buf.readBoolean();
        this.hold = buf.readBoolean();
        // A presence boolean precedes each nullable field, matching encode, so a null message or
        // position round-trips as null.
        this.message = buf.readBoolean() ? buf.m_130238_() : null;
        this.pos = buf.readBoolean() ? buf.m_130135_() : null;
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(kind);
        buf.m_130130_(ticks);
        buf.m_130130_(strikeEvery);
        // The stack is written for every kind, including the empty stack that the non-item
        // factories pass.
        buf.m_130055_(stack);
        buf.m_130130_(count);
        buf.writeBoolean(ok);
        buf.writeBoolean(hold);
        buf.writeBoolean(message != null);
        if (message != null) buf.m_130083_(message);
        buf.writeBoolean(pos != null);
        if (pos != null) buf.m_130064_(pos);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> WorkbenchClient.handle(this));
        ctx.get().setPacketHandled(true);
    }
}
