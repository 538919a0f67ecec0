/*
 * Client-to-server request for a workbench action, carrying an action code, an optional recipe id,
 * a repeat count and an optional block position. encode writes the action, a presence flag plus
 * the recipe, times, then a presence flag plus the position, and the buffer constructor reads the
 * same sequence back. On the server, handle forwards the packet and its sending player to
 * ServerBridge.dispatch.
 */
package com.evsatec.workbench;

import com.evsatec.net.ServerBridge;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

import org.jetbrains.annotations.Nullable;

/**
 * 客户端 -&gt; 服务端: 工作台交互请求。
 *
 * <p>{@code action} 取值:
 * <ul>
 *   <li>{@link #FILL}   = 0 填充输入格</li>
 *   <li>{@link #FORGE}  = 1 开始锻造</li>
 *   <li>{@link #CANCEL} = 2 取消当前锻造</li>
 * </ul>
 * 网络层只做传输, 处理交给服务端。
 */
public class WorkbenchC2S {

    /**
     * Action codes travel as plain ints, and decoding here accepts any int value.
     */
    public static final int FILL = 0;
    public static final int FORGE = 1;
    public static final int CANCEL = 2;
    /** 请求重新打开工作台界面 */
    public static final int REOPEN = 3;
    /** 把物品放入输入格 */
    public static final int PUT = 4;
    /** 心跳包: 持续长按锻造键时周期发送 */
    public static final int HOLD = 5;

    public final int action;
    @Nullable
    public final ResourceLocation recipe;
    public final int times;
    /** 相关方块位置, 可为 null */
    @Nullable
    public final BlockPos pos;

    public WorkbenchC2S(int action, @Nullable ResourceLocation recipe, int times,
                        @Nullable BlockPos pos) {
        this.action = action;
        this.recipe = recipe;
        this.times = times;
        this.pos = pos;
    }

    public WorkbenchC2S(FriendlyByteBuf buf) {
        this.action = buf.m_130242_();
        // A boolean flag precedes each nullable field so that null survives the round trip. encode
        // writes the value only when its flag is true.
        this.recipe = buf.readBoolean() ? buf.m_130281_() : null;
        this.times = buf.m_130242_();
        this.pos = buf.readBoolean() ? buf.m_130135_() : null;
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(action);
        buf.writeBoolean(recipe != null);
        if (recipe != null) buf.m_130085_(recipe);
        buf.m_130130_(times);
        buf.writeBoolean(pos != null);
        if (pos != null) buf.m_130064_(pos);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ServerPlayer player = ctx.get().getSender();
        // If no sending player is available, nothing is dispatched, but the packet is still marked
        // handled.
        if (player != null) {
            ServerBridge.dispatch(this, player);
        }
        ctx.get().setPacketHandled(true);
    }
}
