/*
 * Draws the contract board from the last ContractsDataS2C snapshot and turns clicks on it into
 * selection changes and player actions. update stores the snapshot and repairs the selection, and
 * render chooses a two-panel or narrow layout before renderList and renderDetail draw into the
 * given rectangle and register click regions on the WorkWidgets helper. The selected id, the two
 * scroll states and the detailOnly flag are shared between drawing and the click callbacks, so a
 * tap on a card shows up in the next frame. listX0/listX1 record where the list was last drawn so
 * scrolled can route wheel input, and actions go out through screen.action, with renew needing a
 * timed second click.
 */
package com.evsatec.client.work;

import com.evsatec.client.ui.GalaxyUi;
import com.evsatec.util.GalaxyColors;
import com.evsatec.work.net.ContractsDataS2C;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.item.ItemStack;

/**
 * The Contracts tab: a two-panel board. The left list holds every offered
 * contract (cards with a requirement progress bar); the right panel shows the
 * selected contract's full story, its current stage requirements with live
 * stock, the stage's reward and the deliver / renew controls.
 *
 * When the window is too narrow for two panels the pane switches to a
 * drill-down mode - the list fills the width, and tapping a contract opens
 * its details full-width with a back button.
 */
final class ContractsPane {

    /**
     * Row pitch of one list card in pixels: it sizes the list scroll content (rows × CARD), serves
     * as the list's wheel step, and cards are drawn CARD - 2 high to leave a 2px gap.
     */
    private static final int CARD = 32;

    private final WorkScreen screen;
    private ContractsDataS2C data;
    /**
     * Id of the contract shown in the details; empty means none. It is matched by equals against
     * each refresh, so the selection survives updates as long as that id is still offered.
     */
    private String selected = "";
    private final WorkWidgets.Scroll listScroll = new WorkWidgets.Scroll();
    private final WorkWidgets.Scroll detailScroll = new WorkWidgets.Scroll();

    /** True once the player drilled into the details in narrow mode. */
    private boolean detailOnly = false;
    /**
     * Horizontal span of the list in the last frame; narrow detail mode sets both to
     * Integer.MIN_VALUE so every wheel event falls outside and goes to the detail scroll.
     */
    private int listX0, listX1;   // last layout, for wheel routing
    /**
     * After a first renew click armed holds "renew:" + id and armedUntil a wall-clock deadline in
     * milliseconds for the confirming click.
     */
    private String armed = "";    // double-click confirmation for renew
    private long armedUntil;

    ContractsPane(WorkScreen screen) {
        this.screen = screen;
    }

    /**
     * Keeps the current selection when its id is still present; otherwise it picks a new one and
     * resets the detail scroll. Example: with selected "a" and new contracts [b (state 3), c
     * (state 0)], selection becomes "c"; with only [b (state 3)] it becomes "b"; with an empty
     * list it stays "".
     */
    void update(ContractsDataS2C data) {
        this.data = data;
        boolean found = false;
        for (ContractsDataS2C.View v : data.contracts) {
            if (v.id().equals(selected)) {
                found = true;
                break;
            }
        }
        if (!found) {
            selected = "";
            // Default to the first contract still open, then anything, so
            // the details panel is never empty.
            for (ContractsDataS2C.View v : data.contracts) {
                if (v.state() == 0) {
                    selected = v.id();
                    break;
                }
            }
            if (selected.isEmpty() && !data.contracts.isEmpty()) {
                selected = data.contracts.get(0).id();
            }
            // Reset only when the selection changed, so a refresh of the same contract keeps the
            // reader's scroll position.
            detailScroll.reset();
        }
    }

    /**
     * Always consumes the event. Detail-only mode or a pointer outside [listX0, listX1) scrolls
     * the details in steps of 20, otherwise the list scrolls by CARD.
     */
    boolean scrolled(double mx, double delta) {
        if (detailOnly || mx < listX0 || mx >= listX1) {
            detailScroll.scroll(delta, 20);
        } else {
            listScroll.scroll(delta, CARD);
        }
        return true;
    }

    /**
     * Linear search for the selected id; null before the first update or when no contract matches,
     * including an empty selection.
     */
    private ContractsDataS2C.View current() {
        if (data == null) {
            return null;
        }
        for (ContractsDataS2C.View v : data.contracts) {
            if (v.id().equals(selected)) {
                return v;
            }
        }
        return null;
    }

    void render(GuiGraphics g, int x, int y, int w, int h, int mx, int my, WorkWidgets ui) {
        // Until the first update arrives only a loading line is drawn; an empty contract list gets
        // its own message and draws no panels.
        if (data == null) {
            GalaxyUi.centered(g, Component.m_237115_("evsatec.work.ui.loading"),
                    x + w / 2, y + h / 2 - 4, 0xFF8A8AA0);
            return;
        }
        if (data.contracts.isEmpty()) {
            GalaxyUi.centered(g, Component.m_237115_("evsatec.work.ui.contracts_empty"),
                    x + w / 2, y + h / 2 - 4, 0xFF8A8AA0);
            return;
        }

        // Rule: two panels need room for both; below that we drill down.
        boolean two = w >= 330;
        if (two) {
            // Clearing the flag in wide mode means a later shrink to narrow shows the list first,
            // not an earlier drilled-in contract.
            detailOnly = false;
            int listW = Math.max(120, Math.min(176, Math.round(w * 0.38f)));
            renderList(g, x, y, listW, h, mx, my, ui);
            renderDetail(g, x + listW + 6, y, w - listW - 6, h, mx, my, ui, false);
        } else if (detailOnly && current() != null) {
            listX0 = listX1 = Integer.MIN_VALUE;
            renderDetail(g, x, y, w, h, mx, my, ui, true);
        } else {
            detailOnly = false;
            renderList(g, x, y, w, h, mx, my, ui);
        }
    }

    // ---- List -------------------------------------------------------------

    private void renderList(GuiGraphics g, int x, int y, int w, int h,
                            int mx, int my, WorkWidgets ui) {
        Font font = GalaxyUi.font();
        listX0 = x;
        listX1 = x + w;
        List<ContractsDataS2C.View> list = data.contracts;
        // Content height is one CARD per contract, e.g. 5 contracts give 160px against a view of
        // height h.
        listScroll.setContent(list.size() * CARD, h);
        int off = listScroll.offset();
        // The bounds call before the try is paired with the call in finally, so the list's clip is
        // undone even if drawing a card throws.
        g.m_280588_(x, y, x + w, y + h);
        ui.clip(y, y + h);
        try {
            for (int i = 0; i < list.size(); i++) {
                int cy = y + i * CARD - off;
                // Skips cards lying wholly above or below the visible band; cy is the card top
                // after subtracting the scroll offset.
                if (cy + CARD < y || cy > y + h) {
                    continue;
                }
                ContractsDataS2C.View v = list.get(i);
                boolean sel = v.id().equals(selected);
                // Hover leaves out the 4px scrollbar strip and the 2px gap below the card, and
                // needs ui.visible(my) so clipped-off parts don't react.
                boolean hover = mx >= x && mx < x + w - 4 && my >= cy && my < cy + CARD - 2 && ui.visible(my);
                // Border: gold when selected, faint yellow for open contracts (state 0), faint
                // white otherwise.
                int border = sel ? 0xFFFFB84D
                        : v.state() == 0 ? 0x50FFD86B : 0x20FFFFFF;
                GalaxyUi.card(g, x, cy, w - 4, CARD - 2,
                        sel ? 0xD02A2A44 : (hover ? 0xD0242438 : 0xC0181826), border);

                // Right side: what the card needs right now (stage or status).
                Component state = stateLabel(v);
                int stateColor = stateColor(v);
                // The state text is right-aligned 8px from the edge, and the giver line's width is
                // reduced by its width sw so the two never overlap.
                int sw = font.m_92852_(state);
                g.m_280614_(font, state, x + w - 8 - sw, cy + 3, stateColor, false);

                GalaxyUi.clipped(g, WorkText.giver(v.giver()), x + 4, cy + 3, w - 16 - sw, 0xFF5A5A70);
                GalaxyUi.clipped(g, WorkText.contractName(v.id(), v.name()), x + 4, cy + 13, w - 12,
                        v.state() == 1 ? 0xFF8A8AA0 : 0xFFF2F2F7);

                // Progress bar (full + green when the contract is done or
                // on cooldown).
                float p = (v.state() == 2 || v.state() == 3)
                        ? 1f : v.progress();
                int bw = w - 12;
                g.m_280509_(x + 4, cy + 24, x + 4 + bw, cy + 26, 0xA0000000);
                // Example: bw = 140 and p = 0.5 fill 70px; p below 1/280 rounds to 0 and no
                // gradient is drawn.
                int fill = Math.round(bw * p);
                if (fill > 0) {
                    boolean done = p >= 1f;
                    GalaxyUi.hGradient(g, x + 4, cy + 24, x + 4 + fill, cy + 26,
                            done ? 0xFF4FD86A : 0xFFFFB84D,
                            done ? 0xFFB8FFB0 : 0xFFFF5A3D);
                }

                // Copied into a local so each click lambda captures its own card's id rather than
                // the loop variable.
                String id = v.id();
                // Tapping also sets detailOnly in wide mode, but render clears it whenever two
                // panels fit, so it only takes effect in narrow mode.
                ui.hit(x, cy, w - 4, CARD - 2, () -> {
                    selected = id;
                    detailScroll.reset();
                    detailOnly = true;
                });
            }
        } finally {
            ui.unclip();
            g.m_280618_();
        }
        listScroll.drawBar(g, x + w - 2, y, h);
    }

    /**
     * Chooses the right-hand card text: level requirement, cooldown key suffixed by the repeat
     * kind, a check mark, or for open contracts the daily/weekly label and for any other repeat
     * value the raw stage/stages count, which unlike the detail header does not add 1.
     */
    private static Component stateLabel(ContractsDataS2C.View v) {
        return switch (v.state()) {
            case 1 -> Component.m_237110_("evsatec.work.ui.need_level", v.minLevel());
            case 3 -> Component.m_237115_("evsatec.work.ui.cooldown_" + v.repeat());
            case 2 -> Component.m_237113_("\u2714");
            default -> switch (v.repeat()) {
                case "daily" -> Component.m_237115_("evsatec.work.ui.repeat.daily");
                case "weekly" -> Component.m_237115_("evsatec.work.ui.repeat.weekly");
                default -> Component.m_237113_(v.stage() + "/" + v.stages());
            };
        };
    }

    /**
     * Colours follow stateLabel's cases; open contracts whose repeat is "once" are yellow and
     * other repeat kinds cyan.
     */
    private static int stateColor(ContractsDataS2C.View v) {
        return switch (v.state()) {
            case 1 -> 0xFFFF5A5A;
            case 3 -> 0xFF8A8AA0;
            case 2 -> 0xFF7CFC72;
            default -> "once".equals(v.repeat()) ? 0xFFFFD54A : 0xFF7FE0FF;
        };
    }

    // ---- Detail -----------------------------------------------------------

    private void renderDetail(GuiGraphics g, int x, int y, int w, int h,
                              int mx, int my, WorkWidgets ui, boolean back) {
        // Draws a scrolled column between top and bottom, leaving a 20px footer for buttons; cy
        // accumulates each block's height from the wrapped-text helpers, and the final cy later
        // measures the content height.
        ContractsDataS2C.View v = current();
        GalaxyUi.card(g, x, y, w, h, 0x90101018, 0x30FFFFFF);
        if (v == null) {
            GalaxyUi.centered(g, Component.m_237115_("evsatec.work.ui.pick_contract"),
                    x + w / 2, y + h / 2 - 4, 0xFF8A8AA0);
            return;
        }
        Font font = GalaxyUi.font();
        int pad = 6;
        int footer = 20; // space for the deliver button at the bottom
        int top = y + 4;
        int bottom = y + h - footer;
        int innerW = w - pad * 2;

        int off = detailScroll.offset();
        int cy = top - off;
        // Clip bounds leave the panel's 1px border and the footer outside; the finally block
        // undoes them.
        g.m_280588_(x + 1, top, x + w - 1, bottom);
        ui.clip(top, bottom);
        try {
            // Title + giver line.
            cy += GalaxyUi.wrapped(g, GalaxyUi.bold(WorkText.contractName(v.id(), v.name())),
                    x + pad, cy, innerW, 0xFFF2F2F7) + 1;
            // Meta line: giver in gold, then the repeat kind, then the minimum level only when
            // above 1 and the completion count only when above 0, joined by grey dots.
            MutableComponent meta = WorkText.giver(v.giver()).m_6881_().m_130940_(ChatFormatting.GOLD)
                    .m_7220_(Component.m_237113_(" \u00b7 ").m_130940_(ChatFormatting.DARK_GRAY))
                    .m_7220_(Component.m_237115_("evsatec.work.ui.repeat." + v.repeat())
                            .m_130940_(ChatFormatting.GRAY));
            if (v.minLevel() > 1) {
                meta.m_7220_(Component.m_237113_(" \u00b7 ").m_130940_(ChatFormatting.DARK_GRAY))
                    .m_7220_(Component.m_237110_("evsatec.work.ui.min_level", v.minLevel())
                            .m_130940_(ChatFormatting.GRAY));
            }
            if (v.completions() > 0) {
                meta.m_7220_(Component.m_237113_(" \u00b7 ").m_130940_(ChatFormatting.DARK_GRAY))
                    .m_7220_(Component.m_237110_("evsatec.work.ui.completions", v.completions())
                            .m_130940_(ChatFormatting.GREEN));
            }
            cy += GalaxyUi.wrapped(g, meta, x + pad, cy, innerW, 0xFF8A8AA0) + 2;
            Component desc = WorkText.contractDesc(v.id(), v.desc());
            // Descriptions whose text is empty are skipped so no blank 3px gap appears.
            if (!desc.getString().isEmpty()) {
                cy += GalaxyUi.wrapped(g, desc, x + pad, cy, innerW, 0xFFB4B4C8) + 3;
            }
            GalaxyUi.separator(g, x + pad, x + w - pad, cy, 0x50FFD86B);
            cy += 5;

            // State-specific status.
            switch (v.state()) {
                // Each state message adds its wrapped height plus 4px; open contracts (state 0)
                // get no message.
                case 1 -> cy += GalaxyUi.wrapped(g,
                        Component.m_237110_("evsatec.work.ui.locked_msg", v.minLevel()),
                        x + pad, cy, innerW, 0xFFFF5A5A) + 4;
                case 2 -> cy += GalaxyUi.wrapped(g,
                        Component.m_237115_("evsatec.work.ui.done_msg"),
                        x + pad, cy, innerW, 0xFF7CFC72) + 4;
                case 3 -> cy += GalaxyUi.wrapped(g,
                        Component.m_237115_("evsatec.work.ui.cooldown_msg_" + v.repeat()),
                        x + pad, cy, innerW, 0xFF8A8AA0) + 4;
                default -> {
                }
            }

            // The stage block shows only while stages remain and the contract isn't done. The
            // header adds 1, so a stage value of 0 with 3 stages reads as stage 1 of 3.
            if (v.stage() < v.stages() && v.state() != 2) {
                Component stage = Component.m_237110_("evsatec.work.ui.stage",
                                v.stage() + 1, v.stages())
                        .m_7220_(Component.m_237113_(": "))
                        .m_7220_(WorkText.stageName(v.id(), v.stageName(), v.stage()));
                GalaxyUi.clipped(g, GalaxyUi.medium(stage), x + pad, cy, innerW, 0xFFFFD54A);
                cy += 11;
                GalaxyUi.bar(g, x + pad, cy, innerW, 5, v.progress(), 0xFFFFB84D, 0xFFFF5A3D);
                cy += 8;
                for (ContractsDataS2C.Material m : v.materials()) {
                    // material returns the next row's top, which varies with whether the row is
                    // complete.
                    cy = material(g, m, x + pad, cy, innerW, mx, my, ui);
                }
                cy += 2;
                // The reward for this stage.
                if (!v.stageReward().isEmpty()) {
                    g.m_280614_(font, Component.m_237115_("evsatec.work.ui.stage_reward"),
                            x + pad, cy, 0xFF8A8AA0, false);
                    cy += 10;
                    cy = rewards(g, v.stageReward(), x + pad, cy, innerW, mx, my, ui) + 3;
                }
            }
            // Final reward - the one a single-stage contract promises, and also
            // the bonus a multi-stage one adds on top of its stage rewards.
            if (!v.finalReward().isEmpty()) {
                // Multi-stage contracts label this reward as the final one; single-stage ones use
                // the plain reward label.
                g.m_280614_(font, Component.m_237115_(
                                v.stages() > 1 ? "evsatec.work.ui.final_reward" : "evsatec.work.ui.reward"),
                        x + pad, cy, 0xFF8A8AA0, false);
                cy += 10;
                cy = rewards(g, v.finalReward(), x + pad, cy, innerW, mx, my, ui) + 3;
            }
        } finally {
            ui.unclip();
            g.m_280618_();
        }

        // Content height is measured after drawing, using the offset read before it. Example:
        // drawing ending at top - off + 300 gives 300 against a view of bottom - top.
        detailScroll.setContent(cy + off - top, bottom - top);
        detailScroll.drawBar(g, x + w - 3, top, bottom - top);

        // Back button (narrow mode only).
        int by = y + h - footer + 3;
        // The back button sits at the left of the footer; pressing it clears detailOnly so the
        // next frame shows the list.
        if (back) {
            ui.button(g, x + 4, by, 46, 14, Component.m_237115_("evsatec.work.ui.back"),
                    0xFF8A8AA0, true, mx, my, () -> detailOnly = false);
        }

        // Read-only view: there is no NPC to deliver to, so show where to go
        // instead of a button.
        boolean readOnly = screen.npcId() < 0;
        // A negative npcId makes the panel read-only: it draws a talk_to hint, starting right of
        // the back button (x + 54) when that exists, and returns before any action button.
        if (readOnly) {
            Component hint = Component.m_237110_("evsatec.work.ui.talk_to", WorkText.giver(v.giver()));
            int hx = back ? x + 54 : x + pad;
            GalaxyUi.clipped(g, hint, hx, by + 3, x + w - pad - hx, 0xFF5A5A70);
            return;
        }
        // Deliver button (right side).
        boolean canDeliver = false;
        // Deliver is enabled only for open contracts where some unfinished material already has
        // have > 0, so partial deliveries are allowed.
        if (v.state() == 0) {
            for (ContractsDataS2C.Material m : v.materials()) {
                if (!m.complete() && m.have() > 0) {
                    canDeliver = true;
                    break;
                }
            }
        }
        // A contract on cooldown can be started again right away for a
        // price, unless its renewals are sold out.
        if (v.state() == 3 && v.renewPrice() != 0) {
            // renewPrice 0 means no renew control and falls through to deliver; a negative value
            // shows a disabled sold-out button; a positive value is the price.
            boolean soldOut = v.renewPrice() < 0;
            String id = "renew:" + v.id();
            // The confirm label shows only while this contract's id is armed and the deadline
            // hasn't passed.
            boolean armedNow = !soldOut && id.equals(armed) && System.currentTimeMillis() < armedUntil;
            Component label = soldOut ? Component.m_237115_("evsatec.work.ui.renew_none")
                    : armedNow
                    ? Component.m_237110_("evsatec.work.ui.renew_confirm", WorkText.zeni(v.renewPrice()))
                    : Component.m_237110_("evsatec.work.ui.renew", WorkText.zeni(v.renewPrice()));
            // Width is the label width + 12, at least 90, but capped by the panel width minus 58
            // when a back button shares the footer, or minus 10 otherwise.
            int rw = Math.min(Math.max(90, GalaxyUi.font().m_92852_(label) + 12), w - (back ? 58 : 10));
            boolean hover = ui.button(g, x + w - rw - 4, by, rw, 14, label,
                    armedNow ? 0xFFFFD54A : 0xFFFFB84D, !soldOut,
                    mx, my, () -> {
                        // A first click arms this contract for 3.5 s; a second click before the
                        // deadline disarms and sends action 7 with the id. A click after expiry
                        // just re-arms.
                        long now = System.currentTimeMillis();
                        if (id.equals(armed) && now < armedUntil) {
                            armed = "";
                            screen.action((byte) 7, v.id(), 0);
                        } else {
                            armed = id;
                            armedUntil = now + 3500L;
                        }
                    });
            if (hover) {
                ui.tooltip(soldOut
                        ? Component.m_237115_("evsatec.work.ui.renew_limit")
                        : Component.m_237110_("evsatec.work.ui.renew_tip",
                        WorkText.zeni(v.renewPrice())));
            }
            // Returning here keeps the deliver button off renewable cooldown contracts.
            return;
        }
        // Example: w = 150 gives min(90, 69) = 69px, placed 4px from the right edge.
        int dw = Math.min(90, w / 2 - 6);
        boolean hover = ui.button(g, x + w - dw - 4, by, dw, 14,
                Component.m_237115_("evsatec.work.ui.deliver"),
                0xFF7CFC72, canDeliver, mx, my,
                () -> screen.action((byte) 4, v.id(), 0));
        // The tooltip explains either what delivering does or why nothing can be delivered,
        // following canDeliver.
        if (hover) {
            ui.tooltip(Component.m_237115_(canDeliver
                    ? "evsatec.work.ui.deliver_tip" : "evsatec.work.ui.deliver_none"));
        }
    }

    /** Renders one requirement row; returns the next row's top Y. */
    private int material(GuiGraphics g, ContractsDataS2C.Material m, int x, int y, int w,
                         int mx, int my, WorkWidgets ui) {
        // Row layout: item icon, name clipped to leave room for the got/need count, the count
        // right-aligned, then a bar 10px below.
        Font font = GalaxyUi.font();
        ItemStack stack = WorkText.stack(m.item(), 1);
        ui.item(g, stack, x, y + 1, mx, my);
        boolean done = m.complete();
        // Right: got / need (delivered so far / required).
        Component count = Component.m_237113_(m.got() + "/" + m.need());
        int cw = font.m_92852_(count);
        GalaxyUi.clipped(g, WorkText.itemName(m.item()), x + 20, y, w - 24 - cw,
                done ? 0xFF7CFC72 : 0xFFF2F2F7);
        g.m_280614_(font, count, x + w - cw, y,
                done ? 0xFF7CFC72 : 0xFFFFD54A, false);
        // Progress bar under the row.
        float p = m.need() <= 0 ? 1f : Math.min(1f, (float) m.got() / m.need());
        // The fraction is got/need capped at 1, and need ≤ 0 counts as full. Example: got 3 of 8
        // gives 0.375.
        GalaxyUi.bar(g, x + 20, y + 10, w - 20, 4, p,
                done ? 0xFF4FD86A : 0xFFFFB84D,
                done ? 0xFFB8FFB0 : 0xFFFF7A3D);
        // Unfinished rows add a small line with the carried count, so they take 24px instead of
        // 18.
        if (!done) {
            // How many the player already carries, coloured by whether that
            // covers what is still missing.
            int missing = m.need() - m.got();
            // Example: need 10, got 4, so 6 are missing; having 6 or more is green, 1 to 5 yellow,
            // 0 dark grey.
            Component have = Component.m_237110_("evsatec.work.ui.have", m.have())
                    .m_130940_(m.have() >= missing
                            ? ChatFormatting.GREEN : m.have() > 0
                            ? ChatFormatting.YELLOW : ChatFormatting.DARK_GRAY);
            // The calls before the try and in finally bracket this one label, so the transform set
            // inside doesn't carry over to later rows.
            g.m_280168_().m_85836_();
            try {
                g.m_280168_().m_252880_(x + 20f, y + 15.5f, 0f);
                g.m_280168_().m_85841_(0.75f, 0.75f, 1f);
                g.m_280614_(font, have, 0, 0, 0xFFFFFFFF, false);
            } finally {
                g.m_280168_().m_85849_();
            }
            return y + 24;
        }
        return y + 18;
    }

    /** Renders a reward as inventory-style tiles; returns the next row's Y. */
    private int rewards(GuiGraphics g, ContractsDataS2C.Reward r, int x, int y, int w,
                        int mx, int my, WorkWidgets ui) {
        Font font = GalaxyUi.font();
        int cx = x;
        int cy = y;
        int lineH = 18;
        // Zeni is chrome, not a tile: one line of coloured digits.
        if (r.zeni() > 0) {
            // The zeni card is the text width + 14px, leaving room for the 3px inset on each side.
            int cw = font.m_92895_(WorkText.zeni(r.zeni())) + 14;
            if (cx + cw > x + w && cx > x) {
                cx = x;
                cy += lineH;
            }
            GalaxyUi.card(g, cx, cy, cw, 14, 0xC0201A08, 0x80FFD54A);
            GalaxyUi.zeni(g, r.zeni(), cx + 3, cy + 3, 0xFFFFD54A);
            cx += cw + 3;
        }
        // Every bonus the contract pays out gets a chip, wrapping to a new
        // line when the panel runs out of width.
        if (r.gems() > 0) {
            Component t = Component.m_237110_("evsatec.work.ui.reward_gems",
                    WorkText.zeni(r.gems()));
            // A -1 from chip means wrap: drop to the next line and retry at x, where chip never
            // returns -1 because cx equals x0.
            int nx = chip(g, t, 0xFFC68CFF, x, w, cx, cy, lineH);
            if (nx < 0) {
                cy += lineH;
                nx = chip(g, t, 0xFFC68CFF, x, w, x, cy, lineH);
            }
            cx = nx;
        }
        if (r.statPoints() > 0) {
            // Show the TP worth when the server sent one.
            Component t = r.tp() > 0
                    ? Component.m_237110_("evsatec.work.ui.reward_tp",
                    WorkText.zeni(r.tp()), r.statPoints())
                    : Component.m_237110_("evsatec.work.ui.reward_points", r.statPoints());
            // Same wrap-and-retry pattern as the other chips, written straight into cx.
            cx = chip(g, t, 0xFFC68CFF, x, w, cx, cy, lineH);
            if (cx < 0) {
                cy += lineH;
                cx = chip(g, t, 0xFFC68CFF, x, w, x, cy, lineH);
            }
        }
        if (r.xp() > 0) {
            Component t = Component.m_237110_("evsatec.work.ui.reward_xp", WorkText.zeni(r.xp()));
            int nx = chip(g, t, 0xFF7FE0FF, x, w, cx, cy, lineH);
            if (nx < 0) {
                cy += lineH;
                nx = chip(g, t, 0xFF7FE0FF, x, w, x, cy, lineH);
            }
            cx = nx;
        }
        // Item tiles are 18px square on a 21px pitch, wrapping with the same line-start rule.
        for (ContractsDataS2C.ItemCount ic : r.items()) {
            if (cx + 18 > x + w && cx > x) {
                cx = x;
                cy += lineH;
            }
            ItemStack stack = WorkText.stack(ic.item(), ic.count());
            GalaxyUi.card(g, cx, cy - 1, 18, 18, 0xC0181826, 0x60FFFFFF);
            ui.item(g, stack, cx + 1, cy, mx, my);
            cx += 21;
        }
        if (!r.title().isEmpty()) {
            Component t = Component.m_237110_("evsatec.work.ui.reward_title", WorkText.title(r.title()));
            int nx = chip(g, t, 0xFFFF8AD8, x, w, cx, cy, lineH);
            if (nx < 0) {
                cy += lineH;
                nx = chip(g, t, 0xFFFF8AD8, x, w, x, cy, lineH);
            }
            cx = nx;
        }
        return cy + lineH;
    }

    /** One bonus chip; returns the next X, or -1 when it must wrap first. */
    private int chip(GuiGraphics g, Component text, int color, int x0, int w,
                     int cx, int cy, int lineH) {
        Font font = GalaxyUi.font();
        // Chip width is the text width + 8, capped at the panel width w; the text is clipped to cw
        // - 8 so an overlong label still fits.
        int cw = Math.min(w, font.m_92852_(text) + 8);
        if (cx + cw > x0 + w && cx > x0) {
            return -1;
        }
        GalaxyUi.card(g, cx, cy, cw, 14, 0xC0141420, GalaxyColors.fade(color, 0.6f));
        GalaxyUi.clipped(g, text, cx + 4, cy + 3, cw - 8, color);
        return cx + cw + 3;
    }
}
