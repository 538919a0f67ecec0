/*
 * Drives a two-page client screen that lists buyable styles and openable capsules from the latest
 * StyleMenuS2C snapshot, and turns clicks into StyleActionC2S messages. onMenu stores each
 * snapshot in static fields, so the selection, page, notice and reveal state outlive any single
 * StyleScreen instance. It also queues capsule prizes for a timed reveal overlay. Each drawing
 * pass in m_88315_ rebuilds the hits list from the widgets it just drew, and m_6375_ tests the
 * mouse against that list, so a click only reaches what the previous frame showed. While a reveal
 * runs, hover is suppressed, clicks are swallowed and queued prizes play one after another.
 */
package com.evsatec.client.styles;

import com.evsatec.client.translate.ServerText;
import com.evsatec.client.ui.GalaxyUi;
import com.evsatec.styles.StyleActionC2S;
import com.evsatec.styles.StyleMenuS2C;
import com.evsatec.styles.StyleMenuS2C.Capsule;
import com.evsatec.styles.StyleMenuS2C.Entry;
import com.evsatec.styles.StyleMenuS2C.Form;
import com.evsatec.styles.StyleMenuS2C.Odd;
import com.evsatec.styles.StyleNetwork;
import com.evsatec.util.GalaxyColors;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jetbrains.annotations.Nullable;

/**
 * Transformation style shop + capsule opening. Two pages on one screen. The capsule reveal shakes the
 * capsule with a sine-based motion that grows over time, with a rising sound pitch.
 */
public class StyleScreen extends Screen {

   private static final int GEM = 0xFFC68CFF;
   private static final int OFFER = 0xE0B83A2E;

   /**
    * Reveal timeline in milliseconds: the shake phase runs to 1500, then the prize phase runs to
    * REVEAL_END, which is 1500 + 3700 = 5200.
    */
   private static final long REVEAL_AT = 1500;
   private static final long REVEAL_END = REVEAL_AT + 3700;
   /**
    * The last snapshot from the server; null until the first onMenu arrives, and m_88315_ shows
    * the loading text while it is null.
    */
   private static @Nullable StyleMenuS2C menu;
   /**
    * Ids of the chosen style and capsule. An empty value is replaced by the first entry or capsule
    * of the next snapshot; an id missing from the snapshot makes current() and capsule() fall back
    * to the first item.
    */
   private static String selected = "";
   private static String selectedCapsule = "";
   private static int page; // 0 styles, 1 capsules
   /**
    * The notice is drawn while 0 <= now - noticeAt < 6000. A noticeAt in the future therefore
    * delays the notice, which nextReveal uses to hold it back until the burst.
    */
   private static long noticeAt;
   private static boolean noticeOk;
   private static String noticeKey = "";
   private static String noticeA = "", noticeB = "";
   /**
    * The prize being revealed. It can stay non-null after its time runs out; revealing() also
    * checks elapsed time.
    */
   private static @Nullable StyleMenuS2C.Odd reveal;
   /**
    * A queued prize together with its capsule colour, its icon and the notice to show once its
    * reveal reaches the burst.
    */
   private record Pending(StyleMenuS2C.Odd prize, int color, String icon, boolean ok, String key, String a, String b) {
   }

   private static int revealColor = GEM;
   private static String revealIcon = "";
   private static long revealStart;
   private static boolean revealSounded;
   /**
    * Prizes waiting to be revealed, in arrival order. It is drained by onMenu when idle and by
    * m_88315_ each frame once the current reveal has ended.
    */
   private static final ArrayDeque<Pending> QUEUE = new ArrayDeque<>();

   /**
    * Stores the snapshot as the current menu, then routes any prize or notice. A prize gets the
    * animation only if this message opens the screen or a StyleScreen is already showing;
    * otherwise just its notice is set. Finally it opens the screen if asked and fixes up selection
    * and page.
    */
   public static void onMenu(StyleMenuS2C msg) {
      menu = msg;
      long now = System.currentTimeMillis();
      boolean visible = msg.open || Minecraft.m_91087_().f_91080_ instanceof StyleScreen;
      if (msg.prize != null && !visible) {
         // Screen not shown: only the notice, no reveal animation.
         setNotice(msg.noticeOk, msg.noticeKey, msg.noticeA, msg.noticeB, now);
      } else if (msg.prize != null) {
         // Finds the capsule whose id equals prizeCapsule; if several match, the last one wins.
         // With no match the gem colour and an empty icon are used.
         Capsule c = null;
         for (Capsule k : msg.capsules) {
            if (k.id().equals(msg.prizeCapsule))
               c = k;
         }
         // The OR with 0xFF000000 forces full alpha on the capsule colour, so a colour sent
         // without an alpha byte still draws opaque.
         QUEUE.addLast(new Pending(msg.prize, c == null ? GEM : 0xFF000000 | c.color(), c == null ? "" : c.icon(),
               msg.noticeOk, msg.noticeKey, msg.noticeA, msg.noticeB));
         // Starts at once only when nothing is playing; otherwise the prize waits in QUEUE until
         // m_88315_ sees the current reveal end.
         if (!revealing())
            nextReveal(now);
      } else if (!msg.noticeKey.isEmpty()) {
         setNotice(msg.noticeOk, msg.noticeKey, msg.noticeA, msg.noticeB, now);
      }
      Minecraft mc = Minecraft.m_91087_();
      // A StyleScreen instance is only created when one is not already showing, so a refresh keeps
      // the current instance and its scroll positions.
      if (msg.open && !(mc.f_91080_ instanceof StyleScreen)) {
         mc.m_91152_(new StyleScreen());
      }
      if (selected.isEmpty() && !msg.entries.isEmpty())
         selected = msg.entries.get(0).id();
      if (selectedCapsule.isEmpty() && !msg.capsules.isEmpty())
         selectedCapsule = msg.capsules.get(0).id();
      // Without capsules the capsule page has no tab, so it falls back to the style page.
      if (msg.capsules.isEmpty())
         page = 0;
   }

   /**
    * True only while a prize is set and fewer than 5200 ms have passed since revealStart. Moving
    * revealStart back by REVEAL_END, as the click skip does, ends it at once.
    */
   private static boolean revealing() {
      return reveal != null && System.currentTimeMillis() - revealStart < REVEAL_END;
   }

   /**
    * Pops the next pending prize and restarts the timeline from now. An empty queue clears reveal
    * instead.
    */
   private static void nextReveal(long now) {
      Pending p = QUEUE.pollFirst();
      if (p == null) {
         reveal = null;
         return;
      }
      reveal = p.prize();
      revealStart = now;
      revealSounded = false;
      revealColor = p.color();
      revealIcon = p.icon();
      // The notice is scheduled at now + 1500, so it appears at the burst and not while the
      // capsule is still shaking.
      setNotice(p.ok(), p.key(), p.a(), p.b(), now + REVEAL_AT);
   }

   /**
    * Null strings become empty. An empty noticeKey hides the notice, and empty args keep the later
    * text() calls supplied with a value.
    */
   private static void setNotice(boolean ok, String key, String a, String b, long at) {
      noticeOk = ok;
      noticeKey = key == null ? "" : key;
      noticeA = a == null ? "" : a;
      noticeB = b == null ? "" : b;
      noticeAt = at;
   }

   /**
    * Sends action 0 with empty ids; the reply comes back through onMenu.
    */
   public static void request() {
      StyleNetwork.sendToServer(new StyleActionC2S((byte) 0, "", ""));
   }

   /**
    * Preselects the given style when it is non-empty and switches to the style page before
    * requesting, so the reply shows that entry.
    */
   public static void request(String styleId) {
      if (styleId != null && !styleId.isEmpty())
         selected = styleId;
      page = 0;
      request();
   }

   /**
    * Click targets collected during the last drawing pass; cleared at the start of each m_88315_.
    */
   private final List<Hit> hits = new ArrayList<>();
   private int px, py, pw, ph;
   private double listScroll, formScroll;
   private int listTop, listBottom, formTop, formBottom;
   /**
    * End times of the two-click confirmation windows; a click before these times completes the
    * purchase or the opening.
    */
   private long confirmBuyUntil, confirmOpenUntil;
   /**
    * Time on the reveal timeline, not the wall clock, of the last shake sound; used to throttle
    * the sound.
    */
   private long lastShakeSound;

   public StyleScreen() {
      super(Component.m_237115_("evsatec.style.title"));
   }

   @Override
   public boolean m_7043_() {
      return false;
   }

   /**
    * Returns the selected entry, or the first entry when the selection is not in the list, or null
    * when the list is empty.
    */
   private @Nullable Entry current() {
      if (menu == null)
         return null;
      for (Entry e : menu.entries) {
         if (e.id().equals(selected))
            return e;
      }
      return menu.entries.isEmpty() ? null : menu.entries.get(0);
   }

   /**
    * Static so onMenu-style callers can use it with any snapshot; it falls back the same way as
    * current().
    */
   private static @Nullable Capsule capsule(@Nullable StyleMenuS2C m) {
      if (m == null)
         return null;
      for (Capsule c : m.capsules) {
         if (c.id().equals(selectedCapsule))
            return c;
      }
      return m.capsules.isEmpty() ? null : m.capsules.get(0);
   }

   /**
    * Unknown rarities, including any not listed here, get the default colour.
    */
   static int rarityColor(String r) {
      return switch (r) {
      case "comun" -> 0xFFB8B8C8;
      case "rara" -> 0xFF5AB4FF;
      case "epica" -> GEM;
      case "legendaria" -> 0xFFFFC44D;
      default -> 0xFFFF6A8A;
      };
   }

   static MutableComponent text(String s) {
      return ServerText.of(s);
   }

   @Override
   public void m_88315_(GuiGraphics g, int mx, int my, float pt) {
      m_280273_(g);
      // The hits list must be emptied every frame; otherwise rows that scrolled away or changed
      // page would stay clickable.
      hits.clear();
      // The panel is at most 440 by 270 and keeps 8 px of margin on each side. For example, a
      // width of 400 gives pw = 384 and px = 8.
      pw = Math.min(440, f_96543_ - 16);
      ph = Math.min(270, f_96544_ - 16);
      px = (f_96543_ - pw) / 2;
      py = (f_96544_ - ph) / 2;
      GalaxyUi.titledPanel(g, px, py, pw, ph, Component.m_237115_("evsatec.style.title"));
      // The static menu is read once into a local, so an onMenu arriving mid-frame cannot mix two
      // snapshots in one pass.
      StyleMenuS2C m = menu;
      if (m == null) {
         GalaxyUi.centered(g, Component.m_237115_("evsatec.style.loading"), f_96543_ / 2, py + ph / 2, 0xFF8A8AA0);
         super.m_88315_(g, mx, my, pt);
         return;
      }
      // Advances the queue here because a reveal ends only by elapsed time; no callback fires when
      // it finishes.
      if (!revealing() && !QUEUE.isEmpty())
         nextReveal(System.currentTimeMillis());
      boolean revealing = revealing();
      // During a reveal the mouse is moved far off-screen for all widgets, so nothing under the
      // overlay shows hover.
      int bmx = revealing ? -1000 : mx, bmy = revealing ? -1000 : my;
      Component gems = Component.m_237110_("evsatec.style.gems", String.format("%,d", m.gems), currency(m));
      // Right-aligned: the label width is subtracted so its right edge sits 10 px inside the
      // panel.
      g.m_280614_(f_96547_, gems, px + pw - 10 - f_96547_.m_92852_(gems), py + 6, GEM, true);
      int top = py + 24;
      if (!m.capsules.isEmpty()) {
         int x = px + 8;
         x += pageButton(g, x, top, 0, Component.m_237115_("evsatec.style.page.styles"), bmx, bmy) + 4;
         pageButton(g, x, top, 1, Component.m_237115_("evsatec.capsule.page"), bmx, bmy);
         top += 17;
      } else {
         page = 0;
      }
      // The list is at most 170 px wide. With pw = 440 it is 170, and the detail column starts at
      // px + 186 with width 440 - 170 - 24 = 246.
      int listW = Math.min(170, pw / 2 - 10);
      listTop = top;
      listBottom = py + ph - 22;
      if (page == 1) {
         capsuleList(g, m, px + 8, listW, bmx, bmy);
         capsuleDetail(g, m, px + 8 + listW + 8, top, pw - listW - 24, bmx, bmy);
      } else {
         list(g, m, px + 8, listW, bmx, bmy);
         detail(g, m, px + 8 + listW + 8, top, pw - listW - 24, bmx, bmy);
      }
      long since = System.currentTimeMillis() - noticeAt;
      if (!noticeKey.isEmpty() && since >= 0 && since < 6000) {
         Component n = Component.m_237110_(noticeKey, text(noticeA), text(noticeB));
         GalaxyUi.centered(g, n, f_96543_ / 2, py + ph - 14, noticeOk ? 0xFF7CFC72 : 0xFFFF5A5A);
      }
      // The overlay is drawn after the superclass pass so it covers every other widget.
      super.m_88315_(g, mx, my, pt);
      if (revealing) {
         reveal(g);
      }
   }

   /**
    * Draws one tab, registers its hit and returns its width so the caller can place the next tab.
    * Switching resets both scrolls and both confirmation windows, so a half-armed confirmation
    * cannot carry over to the other page.
    */
   private int pageButton(GuiGraphics g, int x, int y, int which, Component label, int mx, int my) {
      int w = f_96547_.m_92852_(label) + 14;
      boolean sel = page == which;
      boolean hover = GalaxyUi.inside(mx, my, x, y, w, 13);
      GalaxyUi.card(g, x, y, w, 13, sel ? 0xD02A2A44 : hover ? 0xD0242438 : 0xC0181826, sel ? GEM : 0x30FFFFFF);
      GalaxyUi.centered(g, label, x + w / 2, y + 3, sel ? 0xFFFFFFFF : 0xFF8A8AA0);
      hits.add(new Hit(x, y, w, 13, () -> {
         page = which;
         listScroll = 0;
         formScroll = 0;
         confirmBuyUntil = 0;
         confirmOpenUntil = 0;
      }));
      return w;
   }

   private Component currency(StyleMenuS2C m) {
      return text(m.currencyName);
   }

   // ---- style shop page ----

   private void list(GuiGraphics g, StyleMenuS2C m, int x, int w, int mx, int my) {
      // Rows take 22 px plus a 2 px gap. The scroll is clamped to 0..content-h; for example, 10
      // entries give a content height of 240, so with h = 200 the scroll can reach 40.
      int rowH = 22;
      int h = listBottom - listTop;
      int content = m.entries.size() * (rowH + 2);
      listScroll = Math.max(0, Math.min(listScroll, Math.max(0, content - h)));
      g.m_280588_(x, listTop, x + w, listBottom);
      int y = listTop - (int) listScroll;
      for (Entry e : m.entries) {
         // Rows wholly outside the clipped band are skipped, but their height is still added to y.
         if (y + rowH >= listTop && y <= listBottom) {
            boolean sel = e.id().equals(selected);
            // Hover also needs the mouse inside the band, so a partly clipped row does not
            // highlight from its hidden part.
            boolean hover = GalaxyUi.inside(mx, my, x, y, w, rowH) && my >= listTop && my < listBottom;
            int rc = rarityColor(e.rarity());
            GalaxyUi.card(g, x, y, w, rowH, sel ? 0xD02A2A44 : hover ? 0xD0242438 : 0xC0181826, sel ? rc : 0x30FFFFFF);
            g.m_280509_(x + 1, y + 1, x + 3, y + rowH - 1, rc);
            g.m_280480_(icon(e.icon()), x + 5, y + 3);
            int nameW = w - 30;
            // The offer pill takes room from the name; the name width shrinks by the pill width
            // plus 2 px.
            if (e.offer() > 0)
               nameW -= offerPill(g, e.offer(), x + w - 3, y + 3) + 2;
            GalaxyUi.clipped(g, text(e.name()), x + 24, y + 3, nameW, rc);
            Component sub = e.owned() ? Component.m_237115_("evsatec.style.owned")
                  : Component.m_237110_("evsatec.style.price", String.format("%,d", e.price()));
            g.m_280614_(f_96547_, sub, x + 24, y + 12, e.owned() ? 0xFF7CFC72 : e.sale() ? 0xFFFFD54A : 0xFF8A8AA0, false);
            String id = e.id();
            // Only rows fully inside the band become clickable, so a click on a visible sliver of
            // a half-hidden row does nothing.
            if (y >= listTop && y + rowH <= listBottom)
               hits.add(new Hit(x, y, w, rowH, () -> {
                  selected = id;
                  formScroll = 0;
                  confirmBuyUntil = 0;
               }));
         }
         y += rowH + 2;
      }
      g.m_280618_();
      if (m.entries.isEmpty())
         GalaxyUi.centered(g, Component.m_237115_("evsatec.style.empty"), x + w / 2, listTop + 20, 0xFF8A8AA0);
   }

   /**
    * Draws the percentage right-aligned so it ends at right, and returns its width (text width +
    * 6) to the caller.
    */
   private int offerPill(GuiGraphics g, int percent, int right, int y) {
      Component pct = Component.m_237113_("-" + percent + "%");
      int w = f_96547_.m_92852_(pct) + 6;
      g.m_280509_(right - w, y, right, y + 10, OFFER);
      g.m_280614_(f_96547_, pct, right - w + 3, y + 1, 0xFFFFFFFF, false);
      return w;
   }

   /**
    * Shows the selected entry with its preview and buy buttons. For owned entries it adds
    * equip-all and a scrollable per-form list that also sets formTop and formBottom for scrolling.
    */
   private void detail(GuiGraphics g, StyleMenuS2C m, int x, int top, int w, int mx, int my) {
      Entry e = current();
      if (e == null)
         return;
      int rc = rarityColor(e.rarity());
      int y = top;
      g.m_280480_(icon(e.icon()), x, y);
      g.m_280614_(f_96547_, GalaxyUi.bold(text(e.name())), x + 20, y, rc, true);
      g.m_280614_(f_96547_, Component.m_237115_("evsatec.style.rarity" + "." + e.rarity()), x + 20, y + 10, rc, false);
      if (e.offer() > 0) {
         Component off = Component.m_237110_("evsatec.style.offer_today", e.offer() + "%");
         g.m_280614_(f_96547_, off, x + w - f_96547_.m_92852_(off), y + 10, 0xFFFF7A6A, false);
      }
      y += 24;
      y += GalaxyUi.wrapped(g, text(e.description()), x, y, w, 0xFFF2F2F7) + 6;
      // Two buttons share the row with a 6 px gap; for w = 246 each is 120 px wide.
      int bw = (w - 6) / 2;
      // Preview is enabled only when the cooldown is zero or less; otherwise the label shows the
      // remaining cooldown value.
      boolean canPreview = m.previewCooldown <= 0;
      Component prev = canPreview ? Component.m_237115_("evsatec.style.preview")
            : Component.m_237110_("evsatec.style.preview_wait", m.previewCooldown);
      button(g, x, y, bw, 16, prev, 0xFF7FE0FF, canPreview, mx, my,
            () -> StyleNetwork.sendToServer(new StyleActionC2S((byte) 4, e.id(), "")));
      if (e.owned()) {
         button(g, x + bw + 6, y, bw, 16, Component.m_237115_("evsatec.style.owned"), 0xFF7CFC72, false, mx, my,
               null);
      } else {
         // Buying takes two clicks. The first sets a 4000 ms window and switches the label to the
         // confirm text; a second click inside that window sends action 1 with the id and price
         // and disarms the window.
         boolean confirm = System.currentTimeMillis() < confirmBuyUntil;
         Component buy = confirm ? Component.m_237110_("evsatec.style.buy_confirm", String.format("%,d", e.price()))
               : Component.m_237110_("evsatec.style.buy", String.format("%,d", e.price()));
         // The button is disabled, and so registers no hit, while gems are below the price.
         button(g, x + bw + 6, y, bw, 16, buy, GEM, m.gems >= e.price(), mx, my, () -> {
            if (System.currentTimeMillis() < confirmBuyUntil) {
               confirmBuyUntil = 0;
               StyleNetwork.sendToServer(new StyleActionC2S((byte) 1, e.id(), "", e.price()));
            } else {
               confirmBuyUntil = System.currentTimeMillis() + 4000;
            }
         });
      }
      y += 22;
      // Unowned entries stop after showing how many forms they fit.
      if (!e.owned()) {
         g.m_280614_(f_96547_, Component.m_237110_("evsatec.style.forms_count", e.fits().size()), x, y, 0xFF8A8AA0,
               false);
         return;
      }
      // Equip-all sends action 2 with form key "*", and sends action 3 when this style is already
      // the one in equippedAll.
      boolean all = e.id().equals(m.equippedAll);
      button(g, x, y, w, 16,
            all ? Component.m_237115_("evsatec.style.unequip_all") : Component.m_237115_("evsatec.style.equip_all"),
            0xFFFFB84D, true, mx, my, () -> StyleNetwork
                  .sendToServer(new StyleActionC2S(all ? (byte) 3 : (byte) 2, e.id(), "*")));
      y += 20;
      g.m_280614_(f_96547_, Component.m_237115_("evsatec.style.per_form"), x, y, 0xFF8A8AA0, false);
      y += 11;
      formTop = y;
      formBottom = listBottom;
      int rowH = 14;
      int content = e.fits().size() * rowH;
      // Same clamp as the list, with 14 px rows and no gap.
      formScroll = Math.max(0, Math.min(formScroll, Math.max(0, content - (formBottom - formTop))));
      g.m_280588_(x, formTop, x + w, formBottom);
      int fy = formTop - (int) formScroll;
      for (int idx : e.fits()) {
         // Indices outside m.forms are skipped and no row is drawn for them.
         if (idx < 0 || idx >= m.forms.size())
            continue;
         Form f = m.forms.get(idx);
         if (fy + rowH >= formTop && fy <= formBottom) {
            // A form is on when its equipped style id is this entry's id. The dot marks forms that
            // hold a different style.
            boolean on = e.id().equals(f.equipped());
            Component name = Component.m_264568_(f.nameKey(), f.key());
            GalaxyUi.clipped(g, name, x + 2, fy + 3, w - 64, on ? 0xFF7CFC72 : 0xFFF2F2F7);
            if (!on && !f.equipped().isEmpty())
               g.m_280056_(f_96547_, "•", x + w - 66, fy + 3, 0xFFFFD54A, false);
            String key = f.key();
            // As in the list, only fully visible rows get a button. The button sends action 3 to
            // remove or action 2 to put this style on that form key.
            if (fy >= formTop && fy + rowH <= formBottom)
               button(g, x + w - 58, fy, 58, 12,
                     on ? Component.m_237115_("evsatec.style.remove") : Component.m_237115_("evsatec.style.put"),
                     on ? 0xFFFF5A5A : 0xFF7CFC72, true, mx, my,
                     () -> StyleNetwork.sendToServer(new StyleActionC2S(on ? (byte) 3 : (byte) 2,
                           e.id(), key)));
         }
         fy += rowH;
      }
      g.m_280618_();
      if (e.fits().isEmpty())
         g.m_280614_(f_96547_, Component.m_237115_("evsatec.style.no_forms"), x + 2, formTop + 2, 0xFF8A8AA0, false);
   }

   // ---- capsule page ----

   private void capsuleList(GuiGraphics g, StyleMenuS2C m, int x, int w, int mx, int my) {
      int rowH = 30;
      int h = listBottom - listTop;
      // Capsule rows are 30 px with a 3 px gap, clamped like the style list.
      int content = m.capsules.size() * (rowH + 3);
      listScroll = Math.max(0, Math.min(listScroll, Math.max(0, content - h)));
      g.m_280588_(x, listTop, x + w, listBottom);
      int y = listTop - (int) listScroll;
      Capsule cur = capsule(m);
      for (Capsule c : m.capsules) {
         if (y + rowH >= listTop && y <= listBottom) {
            // The alpha byte is forced to opaque, as in onMenu, before the colour is used for the
            // accent and name.
            int color = 0xFF000000 | c.color();
            boolean sel = cur != null && c.id().equals(cur.id());
            boolean hover = GalaxyUi.inside(mx, my, x, y, w, rowH) && my >= listTop && my < listBottom;
            GalaxyUi.card(g, x, y, w, rowH, sel ? 0xD02A2A44 : hover ? 0xD0242438 : 0xC0181826, sel ? color : 0x30FFFFFF);
            g.m_280509_(x + 1, y + 1, x + 3, y + rowH - 1, color);
            g.m_280480_(icon(c.icon()), x + 6, y + 7);
            GalaxyUi.clipped(g, text(c.name()), x + 26, y + 5, w - 30, color);
            // A capsule with no odds left shows the complete text in place of its price. The price
            // colour also shows whether the player can afford it.
            Component sub = c.odds().isEmpty() ? Component.m_237115_("evsatec.capsule.complete_short")
                  : Component.m_237110_("evsatec.style.price", String.format("%,d", c.price()));
            g.m_280614_(f_96547_, sub, x + 26, y + 17,
                  c.odds().isEmpty() ? 0xFF7CFC72 : m.gems >= c.price() ? GEM : 0xFF8A8AA0, false);
            String id = c.id();
            if (y >= listTop && y + rowH <= listBottom)
               hits.add(new Hit(x, y, w, rowH, () -> {
                  selectedCapsule = id;
                  formScroll = 0;
                  confirmOpenUntil = 0;
               }));
         }
         y += rowH + 3;
      }
      g.m_280618_();
   }

   /**
    * Shows the selected capsule, its open button and its odds table. A capsule with empty odds
    * shows only the complete text and no button.
    */
   private void capsuleDetail(GuiGraphics g, StyleMenuS2C m, int x, int top, int w, int mx, int my) {
      Capsule c = capsule(m);
      if (c == null)
         return;
      int color = 0xFF000000 | c.color();
      int y = top;
      g.m_280480_(icon(c.icon()), x, y);
      g.m_280614_(f_96547_, GalaxyUi.bold(text(c.name())), x + 20, y + 4, color, true);
      y += 20;
      y += GalaxyUi.wrapped(g, text(c.description()), x, y, w, 0xFFF2F2F7) + 6;
      if (c.odds().isEmpty()) {
         GalaxyUi.wrapped(g, Component.m_237115_("evsatec.capsule.complete"), x, y, w, 0xFF7CFC72);
         return;
      }
      boolean confirm = System.currentTimeMillis() < confirmOpenUntil;
      Component open = confirm ? Component.m_237110_("evsatec.capsule.open_confirm", String.format("%,d", c.price()))
            : Component.m_237110_("evsatec.capsule.open", String.format("%,d", c.price()));
      // Opening is blocked while a reveal plays or prizes wait, as well as when gems fall short.
      // It uses the same two-click 4000 ms confirmation as buying, sending action 6.
      boolean busy = revealing() || !QUEUE.isEmpty();
      button(g, x, y, w, 18, open, GEM, m.gems >= c.price() && !busy, mx, my, () -> {
         if (System.currentTimeMillis() < confirmOpenUntil) {
            confirmOpenUntil = 0;
            StyleNetwork.sendToServer(new StyleActionC2S((byte) 6, c.id(), ""));
         } else {
            confirmOpenUntil = System.currentTimeMillis() + 4000;
         }
      });
      y += 22;
      // Shows how many gems are missing; for example, a price of 1,000 with 250 gems shows 750.
      if (m.gems < c.price()) {
         g.m_280614_(f_96547_,
               Component.m_237110_("evsatec.capsule.missing", String.format("%,d", c.price() - m.gems)), x, y,
               0xFFFF5A5A, false);
         y += 11;
      }
      g.m_280614_(f_96547_, Component.m_237115_("evsatec.capsule.odds"), x, y, 0xFF8A8AA0, false);
      y += 11;
      formTop = y;
      formBottom = listBottom;
      int rowH = 12;
      int content = c.odds().size() * rowH;
      formScroll = Math.max(0, Math.min(formScroll, Math.max(0, content - (formBottom - formTop))));
      g.m_280588_(x, formTop, x + w, formBottom);
      int fy = formTop - (int) formScroll;
      for (Odd o : c.odds()) {
         if (fy + rowH >= formTop && fy <= formBottom) {
            int rc = rarityColor(o.rarity());
            g.m_280509_(x + 1, fy + 3, x + 5, fy + 7, rc);
            // Chance is in hundredths of a percent: 1250 / 100.0 formats as "12.5%". Locale.ROOT
            // keeps the decimal point fixed.
            Component pct = Component.m_237113_(String.format(Locale.ROOT, "%.1f%%", o.chance() / 100.0));
            int pctW = f_96547_.m_92852_(pct);
            g.m_280614_(f_96547_, pct, x + w - pctW, fy + 1, 0xFFF2F2F7, false);
            GalaxyUi.clipped(g, oddName(o), x + 9, fy + 1, w - pctW - 14, rc);
         }
         fy += rowH;
      }
      g.m_280618_();
   }

   /** Builds the prize label client-side from its type and its name or gem amount. */
   private static Component oddName(Odd o) {
      // Gem prizes show their amount rather than a name, which is why the reveal below also skips
      // the rarity line for them.
      if ("gems".equals(o.type()))
         return Component.m_237110_("evsatec.capsule.type.gems", String.format("%,d", o.amount()));
      // The translation key is built from the prize type, for example evsatec.capsule.type.aura.
      return Component.m_237110_("evsatec.capsule.type" + "." + o.type(), text(o.name()));
   }

   /**
    * Draws the reveal overlay. Before 1500 ms it shakes the capsule icon with growing glow and
    * sound; after that it plays the burst sound once, a fading white flash, spinning rays, and the
    * scaled prize icon with its name, rarity and chance.
    */
   private void reveal(GuiGraphics g) {
      Odd o = reveal;
      if (o == null)
         return;
      // Elapsed time on the current reveal; m_88315_ only calls this while revealing() is true, so
      // t stays below 5200.
      long t = System.currentTimeMillis() - revealStart;
      int cx = px + pw / 2, cy = py + ph / 2;
      g.m_280168_().m_85836_();
      g.m_280168_().m_252880_(0, 0, 300);
      // Phase 1 (0..REVEAL_AT): shaking capsule, tension growing. Phase 2: burst, prize, hold for a beat.
      float in = Math.min(1f, t / 250f);
      g.m_280509_(px, py, px + pw, py + ph, GalaxyColors.fade(0xE0060410, in));
      int rc = rarityColor(o.rarity());
      // "legendaria" and "mitica" prizes get the other sound, 14 rays instead of 9, and longer
      // rays.
      boolean rare = "legendaria".equals(o.rarity()) || "mitica".equals(o.rarity());
      if (t < REVEAL_AT) {
         // k runs from 0 to 1 over the shake phase, and the shake amplitude is 1 + 5k². At t =
         // 750, k = 0.5, so the amplitude is 2.25 px.
         float k = t / (float) REVEAL_AT;
         float shake = 1f + k * k * 5f;
         // Sine-based shake instead of random noise.
         double sx = Math.sin(t / 22.0) * shake;
         double sy = Math.cos(t / 31.0) * shake * 0.6;
         // The glow goes from 60 to 180. Three squares are drawn from largest to smallest, each
         // dimmer by 1/(r+1), so the inner square is brightest.
         int glow = (int) (60 + 120 * k);
         for (int r = 3; r >= 1; r--) {
            int s = (int) (10 + r * 7 * (0.7f + 0.3f * k));
            g.m_280509_(cx - s, cy - s, cx + s, cy + s, GalaxyColors.fade(revealColor, (glow / 255f) / (r + 1)));
         }
         g.m_280168_().m_85836_();
         g.m_280168_().m_85837_(cx + sx, cy + sy, 0);
         g.m_280168_().m_85841_(2f, 2f, 1f);
         g.m_280480_(icon(revealIcon.isEmpty() ? "minecraft:amethyst_cluster" : revealIcon), -8, -8);
         g.m_280168_().m_85849_();
         // A new reveal restarts the time base, so the last sound time starts over too.
         if (t < lastShakeSound)
            lastShakeSound = 0;
         // Throttled shake sound, more frequent and higher pitched as the reveal approaches.
         if (t - lastShakeSound > Math.max(90, 380 - (long) (k * 300))) {
            lastShakeSound = t;
            Minecraft.m_91087_().m_91106_()
                  .m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_144243_, 0.8f + k * 0.9f, 0.7f));
         }
         GalaxyUi.centered(g, Component.m_237115_("evsatec.capsule.opening"), cx, cy + 34, 0xFF8A8AA0);
      } else {
         // revealSounded makes the burst sound play once per reveal even though this branch runs
         // every frame.
         if (!revealSounded) {
            revealSounded = true;
            Minecraft.m_91087_().m_91106_().m_120367_(
                  SimpleSoundInstance.m_119755_(rare ? SoundEvents.f_12496_ : SoundEvents.f_12275_,
                        rare ? 1f : 1.3f, 0.9f));
         }
         // k grows over 400 ms after the burst, driving ray length and icon scale (1.2 to 2.2).
         // The flash fades over 350 ms; at 175 ms flash is 0.5, so the white alpha factor is 0.35.
         float k = Math.min(1f, (t - REVEAL_AT) / 400f);
         float flash = Math.max(0f, 1f - (t - REVEAL_AT) / 350f);
         if (flash > 0)
            g.m_280509_(px, py, px + pw, py + ph, GalaxyColors.fade(0xFFFFFFFF, flash * 0.7f));
         int rays = rare ? 14 : 9;
         double spin = (t - REVEAL_AT) / 900.0;
         for (int i = 0; i < rays; i++) {
            double a = spin + i * Math.PI * 2 / rays;
            // Each ray is a row of 2 px dots every 3 px from radius 6 to len. The dots fade
            // linearly toward the tip, and the vertical offset is squashed by 0.7.
            int len = (int) ((rare ? 90 : 60) * k);
            for (int j = 6; j < len; j += 3) {
               int rx = cx + (int) (Math.cos(a) * j), ry = cy - 10 + (int) (Math.sin(a) * j * 0.7);
               // Math.max(1, len) keeps the division off zero while k, and so len, is still 0 at
               // the burst.
               g.m_280509_(rx, ry, rx + 2, ry + 2, GalaxyColors.fade(rc, 0.75f * (1f - j / (float) Math.max(1, len))));
            }
         }
         g.m_280509_(cx - 22, cy - 32, cx + 22, cy + 12, GalaxyColors.fade(rc, 0.18f));
         g.m_280168_().m_85836_();
         g.m_280168_().m_252880_(cx, cy - 10, 0);
         float sc = 1.2f + 1.0f * k;
         g.m_280168_().m_85841_(sc, sc, 1f);
         g.m_280480_(icon(prizeIcon(o)), -8, -8);
         g.m_280168_().m_85849_();
         GalaxyUi.centered(g, GalaxyUi.bold(oddName(o).m_6881_()), cx, cy + 24, rc);
         if (!"gems".equals(o.type()))
            GalaxyUi.centered(g, Component.m_237115_("evsatec.style.rarity" + "." + o.rarity()), cx, cy + 36, rc);
         GalaxyUi.centered(g,
               Component.m_237110_("evsatec.capsule.chance",
                     String.format(Locale.ROOT, "%.1f%%", o.chance() / 100.0)),
               cx, cy + 48, 0xFF8A8AA0);
         // The click hint appears after 2400 ms, just after clicks start to skip at 2100 ms.
         if (t > 2400)
            GalaxyUi.centered(g, Component.m_237115_("evsatec.capsule.click"), cx, py + ph - 16, 0xFF5A5A70);
      }
      g.m_280168_().m_85849_();
   }

   /**
    * Picks the reveal icon by prize type; any unlisted type uses the last case.
    */
   private static String prizeIcon(Odd o) {
      return switch (o.type()) {
      case "gems" -> "minecraft:amethyst_shard";
      case "aura" -> "minecraft:blaze_powder";
      case "theme" -> "minecraft:grass_block";
      default -> "minecraft:nether_star";
      };
   }

   /**
    * Disabled buttons use a fixed grey, show no hover and register no hit. A null action also
    * registers no hit.
    */
   private void button(GuiGraphics g, int x, int y, int w, int h, Component label, int color, boolean enabled, int mx,
         int my, @Nullable Runnable action) {
      boolean hover = enabled && GalaxyUi.inside(mx, my, x, y, w, h);
      int c = enabled ? color : 0xFF5A5A70;
      GalaxyUi.card(g, x, y, w, h, hover ? 0xD0242438 : 0xC0181826, c);
      GalaxyUi.centered(g, label, x + w / 2, y + (h - 8) / 2, enabled ? c : 0xFF5A5A70);
      if (enabled && action != null)
         hits.add(new Hit(x, y, w, h, action));
   }

   /**
    * Ids that fail to parse, or that the item registry resolves to Items.f_41852_, fall back to
    * Items.f_42686_, so every icon draws some item.
    */
   private static ItemStack icon(String id) {
      ResourceLocation rl = ResourceLocation.m_135820_(id);
      Item item = rl == null ? Items.f_42686_ : BuiltInRegistries.f_257033_.m_7745_(rl);
      return new ItemStack(item == Items.f_41852_ ? Items.f_42686_ : item);
   }

   @Override
   public boolean m_6375_(double mx, double my, int button) {
      // While a reveal is inside its 5200 ms, every click is consumed. After 2100 ms a click moves
      // revealStart back so revealing() turns false, and the next frame starts the next queued
      // prize.
      if (reveal != null) {
         long t = System.currentTimeMillis() - revealStart;
         if (t < REVEAL_END) {
            // Clicks are swallowed during the reveal; once the prize has been shown a while, a click skips the rest.
            if (t > 2100)
               revealStart = System.currentTimeMillis() - REVEAL_END;
            return true;
         }
      }
      if (button == 0) {
         // Iterates over a copy, so the loop is not affected if the hits list changes during an
         // action. The first matching hit wins, plays the click sound and ends handling.
         for (Hit h : new ArrayList<>(hits)) {
            if (GalaxyUi.inside(mx, my, h.x(), h.y(), h.w(), h.h())) {
               h.run().run();
               Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_263171_(SoundEvents.f_12490_, 1f));
               return true;
            }
         }
      }
      return super.m_6375_(mx, my, button);
   }

   @Override
   public boolean m_6050_(double mx, double my, double delta) {
      // The left half of the panel scrolls the list by 16 px per unit and the right half scrolls
      // the form or odds area by 14 px. The values are only clamped at the next drawing pass.
      if (mx < px + pw / 2.0)
         listScroll -= delta * 16;
      else
         formScroll -= delta * 14;
      return true;
   }

   /**
    * Drops the current and queued reveals, so reopening never replays old prizes. Menu, selection
    * and page stay in their static fields.
    */
   @Override
   public void m_7861_() {
      super.m_7861_();
      reveal = null;
      QUEUE.clear();
   }

   /**
    * One click target: a rectangle and the action run when a left click lands inside it.
    */
   private record Hit(int x, int y, int w, int h, Runnable run) {
   }
}
