package com.evsatec.client.title;

import com.evsatec.EvsaTec;
import com.evsatec.client.translate.Langs;
import com.evsatec.config.ClientConfig;
import com.evsatec.config.GalaxyConfig;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.resources.language.LanguageManager;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Reemplaza el TitleScreen vanilla (y las pantallas listadas en la config) por {@link GalaxyTitleScreen}.
 */
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class TitleHooks {

    /**
     * Per-launch flag held only in memory. The persistent one-time marker is
     * config.pcLanguageApplied.
     */
    private static boolean languageChecked;

    private TitleHooks() {}

    @SubscribeEvent(priority = EventPriority.LOWEST) // al final: decide sobre la pantalla que dejaron los demás handlers
    public static void onOpening(ScreenEvent.Opening event) {
        ClientConfig.TitleMenu config = GalaxyConfig.client().titleMenu;
        if (config == null || !config.enabled) return;
        Screen next = event.getNewScreen();
        // Skipping our own screen stops it being replaced again every time it opens.
        if (next == null || next instanceof GalaxyTitleScreen) return;
        boolean isTitle = next instanceof TitleScreen
                || (config.replaceScreens != null && config.replaceScreens.contains(next.getClass().getName()));
        if (!isTitle) return;
        event.setNewScreen(new GalaxyTitleScreen());
    }

    /**
     * Una vez por inicio de juego y solo la primera vez según la config: si Minecraft sigue en inglés base,
     * lo pasa al idioma del sistema (si el juego lo tiene). El centinela (pcLanguageApplied) se guarda antes
     * de mirar setGameLanguage, así que con setGameLanguage=false también queda marcado.
     *
     * @return true si se cambió el idioma del juego
     */
    static boolean applyPcLanguage() {
        if (languageChecked) return false;
        // Set before any check so the body runs at most once per launch, even on early return or
        // exception.
        languageChecked = true;
        ClientConfig.TitleMenu config = GalaxyConfig.client().titleMenu;
        if (config == null || config.pcLanguageApplied) return false;
        config.pcLanguageApplied = true;
        // Saved before any language change, so a later failure is not retried on the next launch.
        GalaxyConfig.saveClient();
        if (!config.setGameLanguage) return false;
        try {
            Minecraft mc = Minecraft.m_91087_();
            LanguageManager lm = mc.m_91102_();
            String cur = lm.m_264236_();
            // Ya no es el inglés base: alguien lo eligió, no se toca.
            if (cur != null && !"en_us".equals(cur)) return false;
            String sys = Langs.pcMinecraftLocale(lm.m_264450_().keySet()); // keySet = idiomas disponibles en el juego
            if (sys == null || sys.equals(cur)) return false;
            lm.m_264110_(sys);
            mc.f_91066_.f_92075_ = sys;
            mc.f_91066_.m_92169_(); // guarda las opciones
            mc.m_91391_();          // recarga los recursos con el nuevo idioma
            EvsaTec.LOGGER.info("[DB Galaxy] Idioma de la PC: Minecraft pasa de {} a {}", cur, sys);
            return true;
        } catch (Exception e) {
            EvsaTec.LOGGER.warn("[DB Galaxy] No se pudo poner el idioma de la PC ({})", e.toString());
            return false;
        }
    }
}
