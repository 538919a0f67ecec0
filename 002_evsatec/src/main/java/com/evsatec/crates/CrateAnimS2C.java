package com.evsatec.crates;

import com.evsatec.client.crates.CrateAnimClient;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Le dice al cliente qué animar y QUÉ GANÓ.
 *
 * <p>El servidor ya eligió los premios. Acá se mandan los símbolos posibles y
 * los índices de los ganadores en orden; el cliente anima el carrusel y lo
 * frena uno por uno en cada ganador.
 *
 * <ul>
 * <li>title: título arriba</li>
 * <li>color: color RGB (0xRRGGBB) del título</li>
 * <li>icon: icono del título (vacío si no hay)</li>
 * <li>symbols: los símbolos (hasta 64)</li>
 * <li>winners: ÍNDICES en symbols de los premios a revelar, en orden (hasta 6)</li>
 * <li>seed: semilla para generar la tira de relleno</li>
 * <li>speed: multiplicador de velocidad</li>
 * <li>tickSound: sonido de cada cambio de símbolo durante el giro ("" = silencio)</li>
 * <li>stopSound: sonido al caer cada premio ("" = silencio)</li>
 * </ul>
 */
public final class CrateAnimS2C {
	/** Máximo de símbolos que viajan en un paquete. */
	public static final int MAX_SYMBOLS = 64;

	/**
	 * The list and array are stored as given, without copies, so later changes by the caller are
	 * visible here.
	 */
	public final Component title;
	public final int color;
	public final ItemStack icon;
	public final List<Symbol> symbols;
	public final int[] winners;
	public final long seed;
	public final float speed;
	public final String tickSound;
	public final String stopSound;

	/** @param chance PROBABILIDAD de que caiga este símbolo (weighted). Pesa su
	 *  aparición en la tira: un símbolo rarísimo casi no sale en el rollo. */
	public record Symbol(ItemStack icon, Component name, int color, Component rarity, String sound, float pitch,
			boolean big, float chance) {
	}

	public CrateAnimS2C(Component title, int color, ItemStack icon, List<Symbol> symbols, int[] winners, long seed,
			float speed, String tickSound, String stopSound) {
		this.title = title;
		this.color = color;
		this.icon = icon;
		this.symbols = symbols;
		this.winners = winners;
		this.seed = seed;
		this.speed = speed;
		this.tickSound = tickSound == null ? "" : tickSound;
		this.stopSound = stopSound == null ? "" : stopSound;
	}

	/** Decodifica el paquete; las listas se acotan a los mismos topes que al codificar. */
	public CrateAnimS2C(FriendlyByteBuf buf) {
		this.title = buf.m_130238_();
		this.color = buf.readInt();
		this.icon = buf.m_130267_();
		// Capped to MAX_SYMBOLS, the same cap encode uses.
		int n = Math.min(MAX_SYMBOLS, buf.m_130242_());
		List<Symbol> list = new ArrayList<>(n);
		for (int i = 0; i < n; i++) {
			// The read order must match encode exactly: icon, name, color, rarity, sound, pitch,
			// big, chance.
			list.add(new Symbol(buf.m_130267_(), buf.m_130238_(), buf.readInt(), buf.m_130238_(), buf.m_130136_(128),
					buf.readFloat(), buf.readBoolean(), buf.readFloat()));
		}
		this.symbols = list;
		// Winners are capped here but not checked against the symbol count.
		int wn = Math.min(CrateTiming.MAX_PRIZES, buf.m_130242_());
		this.winners = new int[wn];
		for (int i = 0; i < wn; i++) {
			this.winners[i] = buf.m_130242_();
		}
		this.seed = buf.readLong();
		this.speed = buf.readFloat();
		this.tickSound = buf.m_130136_(128);
		this.stopSound = buf.m_130136_(128);
	}

	public void encode(FriendlyByteBuf buf) {
		buf.m_130083_(title);
		buf.writeInt(color);
		buf.m_130055_(icon);
		// Every write below must stay in the same order the decoding constructor reads.
		int n = Math.min(MAX_SYMBOLS, symbols.size());
		buf.m_130130_(n);
		for (int i = 0; i < n; i++) {
			Symbol s = symbols.get(i);
			buf.m_130055_(s.icon());
			buf.m_130083_(s.name());
			buf.writeInt(s.color());
			buf.m_130083_(s.rarity());
			// Cut to 128 characters to stay within the 128 limit used both when writing and when
			// reading.
			buf.m_130072_(cut(s.sound()), 128);
			buf.writeFloat(s.pitch());
			buf.writeBoolean(s.big());
			buf.writeFloat(s.chance());
		}
		int wn = Math.min(CrateTiming.MAX_PRIZES, winners.length);
		buf.m_130130_(wn);
		for (int i = 0; i < wn; i++) {
			// Negative indices are written as 0, so they show up as the first symbol.
			buf.m_130130_(Math.max(0, winners[i]));
		}
		buf.writeLong(seed);
		buf.writeFloat(speed);
		buf.m_130072_(cut(tickSound), 128);
		buf.m_130072_(cut(stopSound), 128);
	}

	private static String cut(String s) {
		return s == null ? "" : s.length() > 128 ? s.substring(0, 128) : s;
	}

	public void handle(Supplier<NetworkEvent.Context> context) {
		// DistExecutor keeps CrateAnimClient from being loaded on a dedicated server. On the
		// server side the packet is only marked handled.
		DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> CrateAnimClient.play(this));
		context.get().setPacketHandled(true);
	}
}
