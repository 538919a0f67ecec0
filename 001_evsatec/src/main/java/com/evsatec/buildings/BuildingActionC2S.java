/*
 * A client-to-server packet that carries an action code, a core position and two bounded strings.
 * The strings are written and read in the same order: byte, position, the type string capped at 32
 * and the arg string capped at 64. The handle method forwards the packet and its sending
 * ServerPlayer to ServerBridge.dispatch.
 */
package com.evsatec.buildings;

import com.evsatec.net.ServerBridge;
import com.evsatec.work.net.NetUtil;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Paquete cliente → servidor para la pantalla del edificio: una acción, la posición del
 * núcleo y dos strings cortos.
 */
public class BuildingActionC2S {

  // Acciones.
  public static final byte LIST = 0;
  public static final byte OPEN = 1;
  public static final byte BUY = 2;
  public static final byte UPGRADE = 3;
  public static final byte PACK = 4;
  public static final byte CRAFT = 5;
  public static final byte COOK = 6;
  public static final byte LAUNCH = 7;
  public static final byte DEPOSIT = 8;
  public static final byte WITHDRAW = 9;
  public static final byte SUMMON = 10;
  public static final byte REISSUE = 11;
  public static final byte PAGE = 12;
  public static final byte MASTER_RECRUIT = 13;
  public static final byte MASTER_DISMISS = 14;
  public static final byte MASTER_POST = 15;
  public static final byte MASTER_PAY = 16;
  public static final byte DUNGEON_ENTER = 17;
  public static final byte DUNGEON_LEAVE = 18;

  /**
   * The action is meant to hold one of the constants above, but neither constructor checks the
   * byte, so any value reaches dispatch unchanged.
   */
  public final byte action;
  public final BlockPos core;   // núcleo del edificio sobre el que se actúa
  public final String type;     // hasta 32 caracteres
  public final String arg;      // hasta 64 caracteres

  public BuildingActionC2S(byte action, BlockPos core, String type, String arg) {
    this.action = action;
    // Null inputs become BlockPos.f_121853_ and empty strings, so encode always has non-null
    // values to write.
    this.core = core == null ? BlockPos.f_121853_ : core;
    this.type = type == null ? "" : type;
    this.arg = arg == null ? "" : arg;
  }

  public BuildingActionC2S(FriendlyByteBuf buf) {
    this.action = buf.readByte();
    this.core = buf.m_130135_();
    // The read order must mirror encode. The limits 32 and 64 are passed to NetUtil.str on both
    // sides.
    this.type = NetUtil.str(buf, 32);
    this.arg = NetUtil.str(buf, 64);
  }

  public void encode(FriendlyByteBuf buf) {
    buf.writeByte(action);
    buf.m_130064_(core);
    NetUtil.str(buf, type, 32);
    NetUtil.str(buf, arg, 64);
  }

  public void handle(Supplier<NetworkEvent.Context> ctx) {
    ServerPlayer sp = ctx.get().getSender();
    // A null sender skips dispatch, yet the packet is still marked handled.
    if (sp != null) {
      ServerBridge.dispatch(this, sp);
    }
    ctx.get().setPacketHandled(true);
  }
}
