/*
 * Server-to-client board update holding a visibility flag, a style string, title entries, a
 * titleFrameTicks count and up to MAX_LINES lines. encode caps and trims what it writes, and the
 * buffer constructor reads with the same caps. contentHash folds the contents into one int, and
 * handle passes the board to BoardClient.onServer on the client.
 */
package com.evsatec.net;

import com.evsatec.client.hud.BoardClient;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public class BoardS2C {

    public static final int MAX_LINES = 20;

    public final boolean visible;
    public final String style;
    public final List<String> title;
    public final int titleFrameTicks;
    public final List<String> lines;

    public BoardS2C(boolean visible, String style, List<String> title, int titleFrameTicks, List<String> lines) {
        this.visible = visible;
        // A null style, or one longer than 8192 characters, becomes the empty string, which keeps
        // it within the 8192 cap used by encode.
        this.style = style == null || style.length() > 8192 ? "" : style;
        this.title = title;
        this.titleFrameTicks = titleFrameTicks;
        this.lines = lines;
    }

    public static BoardS2C hidden() {
        // Returns an invisible board with empty, unmodifiable lists and titleFrameTicks of 1.
        return new BoardS2C(false, "", List.of(), 1, List.of());
    }

    public BoardS2C(FriendlyByteBuf buf) {
        this.visible = buf.readBoolean();
        this.style = buf.m_130136_(8192);
        this.title = readList(buf, 16);
        this.titleFrameTicks = buf.m_130242_();
        this.lines = readList(buf, MAX_LINES);
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeBoolean(visible);
        buf.m_130072_(style, 8192);
        writeList(buf, title, 16);
        buf.m_130130_(titleFrameTicks);
        writeList(buf, lines, MAX_LINES);
    }

    static List<String> readList(FriendlyByteBuf buf, int max) {
        // The count read is capped at max, and each entry is capped at 2048 characters.
        int n = Math.min(max, buf.m_130242_());
        List<String> out = new ArrayList<>(n);
        for (int i = 0; i < n; i++) out.add(buf.m_130136_(2048));
        return out;
    }

    static void writeList(FriendlyByteBuf buf, List<String> list, int max) {
        // Writes at most max entries, so 25 lines under MAX_LINES send a count of 20 and the first
        // 20 lines. Null entries go out as empty strings, and entries longer than 2048 characters
        // are cut to their first 2048.
        int n = Math.min(max, list.size());
        buf.m_130130_(n);
        for (int i = 0; i < n; i++) {
            String s = list.get(i) == null ? "" : list.get(i);
            buf.m_130072_(s.length() > 2048 ? s.substring(0, 2048) : s, 2048);
        }
    }

    public int contentHash() {
        // Folds the fields with multiplier 31, letting int overflow wrap. List.hashCode depends on
        // element order, so reordered lines usually hash differently. The hash covers the lists as
        // held, which may be longer than what encode sends.
        int h = Boolean.hashCode(visible);
        h = h * 31 + style.hashCode();
        h = h * 31 + title.hashCode();
        h = h * 31 + titleFrameTicks;
        return h * 31 + lines.hashCode();
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> BoardClient.onServer(this));
        ctx.get().setPacketHandled(true);
    }
}
