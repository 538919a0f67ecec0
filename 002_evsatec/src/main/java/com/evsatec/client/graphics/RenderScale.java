package com.evsatec.client.graphics;

import com.evsatec.EvsaTec;
import com.dragonminez.client.render.util.IrisCompat;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.GlConst;
import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.GraphicsStatus;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.PostChain;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * Dibuja el mundo en baja resolucion: achica el frame buffer principal durante
 * el frame y la ventana informa ese tamaño chico mientras se dibuja; al final
 * del frame la ventana vuelve a su tamaño real.
 *
 * <p>No se escala con graficos FABULOUS ni con un paquete de shaders en uso.
 */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class RenderScale {

	private RenderScale() {
	}


	private static boolean active;
	private static int savedW, savedH;
	private static double savedGui;
	private static double tempGui;
	private static boolean scaled;
	/**
	 * Efecto de post proceso que ya quedo ajustado al tamaño chico.
	 */
	@Nullable
	private static PostChain lastEffect;
	/**
	 * Si algo de esto falla una vez, el juego queda normal para siempre.
	 */
	private static boolean warned;

	/** Escala efectiva de un preset en esta ventana. */
	public static double effective(GraphicsPreset p) {
		Minecraft mc = Minecraft.m_91087_();
		return snap(p.renderScale(), mc.m_91268_().m_85449_());
	}

	/**
	 * Ajusta la escala deseada para que gui * escala quede entera.
	 * Sin reduccion, con gui menor a 1 o si casi no achica, queda en 1.
	 */
	private static double snap(double want, double gui) {
		if (want >= 0.999 || gui < 1.0) {
			return 1.0;
		}
		// Rounds gui * want to the nearest whole number, with halves going down and never below 1,
		// so gui * scale is whole. Example: gui 3, want 0.5 gives 1.5, which becomes 1, so the
		// scale is 1/3.
		int k = Math.max(1, (int) Math.ceil(gui * want - 0.5));
		double s = k / gui;
		// A result within 5% of full size is not worth the blur. Example: gui 4, want 0.9 gives k
		// 4, so the scale is 1.0.
		return s >= 0.95 ? 1.0 : s;
	}

	/**
	 * La escala para ESTE frame.
	 */
	private static double scaleNow(Minecraft mc, double gui) {
		// Without a world and a player, as on menus, nothing is scaled.
		if (mc.f_91073_ == null || mc.f_91074_ == null) {
			return 1.0;
		}
		double want = GraphicsPresets.current().renderScale();
		if (want >= 0.999) {
			return 1.0;
		}
		if (mc.f_91066_.m_232060_().m_231551_() == GraphicsStatus.FABULOUS) {
			return 1.0;
		}
		try {
			// Catching Throwable also covers the shader mod's classes being absent; scaling then
			// goes ahead.
			if (IrisCompat.isShaderPackInUse(mc.f_91073_.m_46467_())) {
				return 1.0;
			}
		} catch (Throwable ignored) {
			// Ante la duda, se escala igual.
		}
		return snap(want, gui);
	}

	/**
	 * With highest priority, the window is shrunk at frame start before other listeners run, and
	 * restored at frame end before them.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onFrameStart(TickEvent.RenderTickEvent event) {
		if (event.phase != TickEvent.Phase.START) {
			return;
		}
		try {
			begin();
		} catch (RuntimeException e) {
			// Undoes any window override already in place. Since warned now forces scale 1, the
			// next frame returns the buffer to window size.
			restoreWindow();
			if (!warned) {
				warned = true;
				EvsaTec.LOGGER.warn("[DB Galaxy] Gráficos: no se pudo pixelar el mundo, se dibuja normal", e);
			}
		}
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onFrameEnd(TickEvent.RenderTickEvent event) {
		if (event.phase == TickEvent.Phase.END) {
			restoreWindow();
		}
	}

	private static void begin() {
		Minecraft mc = Minecraft.m_91087_();
		Window win = mc.m_91268_();

		// Clears an override left by a frame whose END never arrived, so the saved sizes come from
		// the real window.
		restoreWindow();

		int ww = win.m_85441_();
		int wh = win.m_85442_();
		if (ww <= 0 || wh <= 0) {
			return;
		}

		double gui = win.m_85449_();
		double s = warned ? 1.0 : scaleNow(mc, gui);

		RenderTarget main = mc.m_91385_();

		if (s >= 1.0) {
			// Volvio a 100%: el main vuelve a la ventana y chau.
			if (scaled) {
				scaled = false;
				// Forgetting the effect makes the next scaled frame resize whatever effect is in
				// use.
				lastEffect = null;
				if (main.f_83915_ != ww || main.f_83916_ != wh) {
					main.m_83941_(ww, wh, Minecraft.f_91002_);
					mc.f_91063_.m_109097_(ww, wh);
					main.m_83947_(true);
				}
			}
			return;
		}

		// The tiny epsilon keeps float noise from adding a pixel: 1920 * (1/3) may come out just
		// over 640, and ceil would give 641.
		int tw = Math.max(1, (int) Math.ceil(ww * s - 1.0e-7));
		int th = Math.max(1, (int) Math.ceil(wh * s - 1.0e-7));

		if (main.f_83915_ != tw || main.f_83916_ != th) {
			main.m_83941_(tw, th, Minecraft.f_91002_);
			mc.f_91063_.m_109097_(tw, th);
			main.m_83947_(true);
			// El resize del game renderer ya ajusto el efecto actual.
			lastEffect = mc.f_91063_.m_109149_();
		}
		scaled = true;

		// Pixeles duros al estirar el frame buffer a la ventana.
		if (main.f_83922_ != GlConst.GL_NEAREST) {
			main.m_83936_(GlConst.GL_NEAREST);
		}
		// Un efecto que aparecio despues del ultimo ajuste se lleva al tamaño chico.
		PostChain fx = mc.f_91063_.m_109149_();
		if (fx != null && fx != lastEffect) {
			fx.m_110025_(tw, th);
		}
		// Stored even when null, so an effect added later is seen as new.
		lastEffect = fx;
		// El frame buffer de contornos tambien sigue al tamaño chico.
		RenderTarget outline = mc.f_91060_.m_109827_();
		if (outline != null && (outline.f_83915_ != tw || outline.f_83916_ != th)) {
			mc.f_91060_.m_109487_(tw, th);
		}

		// These are filled before active is set, so restoreWindow never applies stale values.
		savedW = ww;
		savedH = wh;
		savedGui = gui;

		// Mientras se dibuja el frame la ventana informa el tamaño chico; restoreWindow() lo deshace.
		tempGui = gui * s;
		win.m_166450_(tw);
		win.m_166452_(th);
		win.m_85378_(tempGui);
		active = true;
	}

	/**
	 * Devuelve la ventana a su tamaño y escala reales sin tocar el frame buffer.
	 * Si la escala de GUI cambio durante el frame, se recalcula desde las opciones.
	 */
	private static void restoreWindow() {
		if (!active) {
			return;
		}
		active = false;

		Minecraft mc = Minecraft.m_91087_();
		Window win = mc.m_91268_();
		// Compared with a tolerance because the value is a double. A difference means something
		// set a new GUI scale during the frame.
		boolean guiChanged = Math.abs(win.m_85449_() - tempGui) > 1.0e-6;

		win.m_166450_(savedW);
		win.m_166452_(savedH);
		if (guiChanged) {
			win.m_85378_(win.m_85385_(mc.f_91066_.m_231928_().m_231551_(), mc.m_91390_()));
		} else {
			win.m_85378_(savedGui);
		}
	}
}
