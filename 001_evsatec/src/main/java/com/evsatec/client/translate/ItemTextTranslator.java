package com.evsatec.client.translate;

import com.evsatec.EvsaTec;
import com.evsatec.config.ClientConfig;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.KeybindContents;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.entity.player.ItemTooltipEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

// Traductor de objetos: reescribe el nombre propio y las líneas de lore
// de los objetos en su tooltip. Solo actúa si el traductor y la opción
// de traducir objetos están activos; si no, el tooltip queda intacto.
// Solo toca líneas que son texto literal, sin partes traducibles ni
// teclas.
@Mod.EventBusSubscriber(modid = "evsatec", value = Dist.CLIENT)
public final class ItemTextTranslator {

   // Caché de traducciones de los tooltips y ritmo de intentos.
   private static final TextMemo MEMO = new TextMemo(384);
   private static final TextMemo.Budget BUDGET =
         new TextMemo.Budget(2.0, 6.0);

   // Texto plano de cada línea de lore en JSON ya parseada (hasta 512,
   // las menos usadas salen primero). MAX_LORE limita las líneas leídas
   // por objeto.
   private static final int MAX_LORE = 64;
   private static final Map<String, String> LORE =
         new LinkedHashMap<>(64, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, String> e) {
               return size() > 512;
            }
         };

   private static boolean warned;

   private ItemTextTranslator() {
   }

   static boolean active() {
      ClientConfig.Translator cfg = TranslateService.config();
      return cfg != null && cfg.enabled && cfg.items;
   }

   // Solo en el hilo de render; prioridad LOWEST para actuar después de
   // los demás suscriptores. El primer error se avisa una sola vez.
   @SubscribeEvent(priority = EventPriority.LOWEST)
   public static void onTooltip(ItemTooltipEvent event) {
      if (!active()) {
         return;
      }
      if (!RenderSystem.isOnRenderThread()) {
         return;
      }
      try {
         handle(event);
      } catch (Exception e) {
         if (!warned) {
            warned = true;
            EvsaTec.LOGGER.warn("[DB Galaxy] Traductor de objetos: {}",
                  e.toString());
         }
      }
   }

   private static void handle(ItemTooltipEvent event) {
      Minecraft mc = Minecraft.m_91087_();
      if (mc.f_91074_ == null || event.getEntity() == null) {
         return;
      }
      ItemStack stack = event.getItemStack();
      if (stack == null || stack.m_41619_()) {
         return;
      }
      List<Component> tip = event.getToolTip();
      if (tip == null || tip.isEmpty()) {
         return;
      }

      // Solo entran el nombre propio (siempre la línea 0 del tooltip) y
      // las líneas cuyo texto coincide con una de lore.
      boolean name = stack.m_41788_() && literal(stack.m_41786_(), 0);
      Set<String> lore = loreTexts(stack);
      if (!name && lore.isEmpty()) {
         return;
      }

      TextMemo.generation();
      boolean marker = TranslateService.config().showMarker;
      boolean shift = Screen.m_96638_();
      long now = System.currentTimeMillis();
      for (int i = 0; i < tip.size(); i++) {
         Component line = tip.get(i);
         if (line == null) {
            continue;
         }
         boolean wanted = i == 0 ? name : !lore.isEmpty() && lore.contains(line.getString());
         if (!wanted || !literal(line, 0)) {
            continue;
         }
         TextMemo.Entry e = MEMO.entry(line);
         MEMO.step(e, now, BUDGET, 2, null);
         Component shown = marker ? e.marked : e.built;
         if (shown == null) {
            continue;   // aún sin traducción
         }
         tip.set(i, shown);
         if (shift) {   // con Mayús, el original debajo en gris
            tip.add(i + 1, Component.m_237113_(line.getString())
                  .m_130940_(ChatFormatting.DARK_GRAY));
            i++;
         }
      }
   }

   // Textos planos de las líneas de lore del objeto que son texto
   // literal. Vacío si no tiene lore.
   private static Set<String> loreTexts(ItemStack stack) {
      CompoundTag display = stack.m_41737_("display");
      // 9 = lista, 8 = texto
      if (display == null || display.m_128435_("Lore") != 9) {
         return Set.of();
      }
      ListTag list = display.m_128437_("Lore", 8);
      if (list.isEmpty()) {
         return Set.of();
      }
      Set<String> out = new HashSet<>();
      for (int i = 0; i < list.size() && i < MAX_LORE; i++) {
         String json = list.m_128778_(i);
         String text = LORE.get(json);
         if (text == null) {
            text = parse(json);
            LORE.put(json, text);   // "" también se memoiza
         }
         if (!text.isBlank()) {
            out.add(text);
         }
      }
      return out;
   }

   // El texto plano de una línea de lore, o "" si lleva componentes
   // traducibles o teclas, o no se pudo leer.
   private static String parse(String json) {
      try {
         Component c = Component.Serializer.m_130701_(json);
         return c != null && literal(c, 0) ? c.getString() : "";
      } catch (Exception e) {
         return "";
      }
   }

   // ¿El componente y todos sus hijos son texto literal, sin traducibles
   // ni teclas? Falso con null o más de 24 niveles de anidamiento.
   private static boolean literal(Component c, int depth) {
      if (c == null || depth > 24) {
         return false;
      }
      if (c.m_214077_() instanceof TranslatableContents
            || c.m_214077_() instanceof KeybindContents) {
         return false;
      }
      for (Component sibling : c.m_7360_()) {
         if (!literal(sibling, depth + 1)) {
            return false;
         }
      }
      return true;
   }
}
