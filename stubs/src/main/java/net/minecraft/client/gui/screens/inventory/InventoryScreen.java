// Stand-in for the game (client side): only what the mod calls.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.InventoryMenu;
import org.joml.Quaternionf;

public class InventoryScreen extends AbstractContainerScreen<InventoryMenu> {
    public InventoryScreen(Player player) {
        super(player.f_36095_, player.m_150109_(), Component.m_237115_("container.crafting"));
        this.titleLabelX = 97;
    }

    protected void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        graphics.m_280509_(f_97735_, f_97736_, f_97735_ + f_97726_, f_97736_ + f_97727_, 0xFFC6C6C6);
        m_274545_(graphics, f_97735_ + 51, f_97736_ + 75, 30, (float) (f_97735_ + 51 - mouseX),
                (float) (f_97736_ + 75 - 50 - mouseY), f_96541_ == null ? null : f_96541_.f_91074_);
    }

    /** The entity facing the mouse; the stand-in paints its outline box (a flat figure of the entity's size). */
    public static void m_274545_(GuiGraphics graphics, int x, int y, int scale, float mouseX, float mouseY,
                                 LivingEntity entity) {
        m_280432_(graphics, x, y, scale, new Quaternionf(), null, entity);
    }

    /**
     * Both rotations are ignored and no model is drawn, where the game renders the entity in that
     * pose; an entity 0.6 wide and 1.8 tall at scale 30 gives an 18 by 54 box standing on y.
     */
    public static void m_280432_(GuiGraphics graphics, int x, int y, int scale, Quaternionf pose,
                                 Quaternionf cameraOrientation, LivingEntity entity) {
        if (entity == null) {
            return;
        }
        int w = Math.max(1, Math.round(entity.m_20205_() * scale));
        int h = Math.max(1, Math.round(entity.m_20206_() * scale));
        graphics.m_280509_(x - w / 2, y - h, x + w / 2, y, 0xFF5A6E8C);
    }
}
