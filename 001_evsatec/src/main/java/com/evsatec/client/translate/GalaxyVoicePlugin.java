package com.evsatec.client.translate;

import de.maxhenkel.voicechat.api.ForgeVoicechatPlugin;
import de.maxhenkel.voicechat.api.VoicechatPlugin;
import de.maxhenkel.voicechat.api.events.ClientReceiveSoundEvent;
import de.maxhenkel.voicechat.api.events.EventRegistration;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.loading.FMLEnvironment;

// Plugin de Simple Voice Chat. Pasa el audio recibido en el cliente al
// traductor de voz; los handlers solo se registran en el lado cliente.
@ForgeVoicechatPlugin
public class GalaxyVoicePlugin implements VoicechatPlugin {

   @Override
   public String getPluginId() {
      return "evsatec";
   }

   @Override
   public void registerEvents(EventRegistration registration) {
      if (FMLEnvironment.dist != Dist.CLIENT) {
         return;
      }
      registration.registerEvent(ClientReceiveSoundEvent.EntitySound.class,
            e -> VoiceTranslator.onAudio(e.getId(), e.getRawAudio()));
      registration.registerEvent(ClientReceiveSoundEvent.LocationalSound.class,
            e -> VoiceTranslator.onAudio(e.getId(), e.getRawAudio()));
      registration.registerEvent(ClientReceiveSoundEvent.StaticSound.class,
            e -> VoiceTranslator.onAudio(e.getId(), e.getRawAudio()));
   }
}
