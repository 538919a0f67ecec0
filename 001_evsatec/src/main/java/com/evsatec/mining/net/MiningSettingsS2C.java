package com.evsatec.mining.net;

import com.evsatec.mining.MiningSettings;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/**
 * 서버 곡괭이 설정값 스냅샷 S2C. 클라는 받은 값으로 {@link MiningSettings#set} 교체.
 */
public class MiningSettingsS2C {

    public final MiningSettings settings;

    public MiningSettingsS2C() {
        // Captured at construction and written later by encode.
        settings = MiningSettings.get();   // 현재(로드된) 설정을 그대로 스냅샷
    }

    /** 현재 설정으로 패킷 생성. */
    public static MiningSettingsS2C current() {
        return new MiningSettingsS2C();
    }

    public MiningSettingsS2C(FriendlyByteBuf buf) {
        settings = MiningSettings.read(buf);
    }

    public void encode(FriendlyByteBuf buf) {
        settings.write(buf);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        // 클라에서 받았을 때만 설정값 교체
        if (ctx.get().getDirection().getReceptionSide().isClient()) {
            MiningSettings.set(settings);
        }
        ctx.get().setPacketHandled(true);
    }
}
