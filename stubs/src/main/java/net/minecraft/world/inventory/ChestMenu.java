// Stand-in for the game (world): only what the mod calls.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class ChestMenu extends AbstractContainerMenu {
    private final Container container;
    private final int containerRows;

    public ChestMenu(MenuType<?> type, int id, Inventory inventory, Container container, int rows) {
        // Neither checks that the container holds rows times nine slots nor opens the container
        // for the player; the game's constructor does both.
        super(type, id);
        this.container = container;
        this.containerRows = rows;
        int off = (rows - 4) * 18;
        for (int r = 0; r < rows; r++) for (int c = 0; c < 9; c++) m_38897_(new Slot(container, c + r * 9, 8 + c * 18, 18 + r * 18));
        for (int r = 0; r < 3; r++) for (int c = 0; c < 9; c++) m_38897_(new Slot(inventory, c + r * 9 + 9, 8 + c * 18, 103 + r * 18 + off));
        for (int c = 0; c < 9; c++) m_38897_(new Slot(inventory, c, 8 + c * 18, 161 + off));
    }

    public static ChestMenu m_39234_(int id, Inventory inv) { return new ChestMenu(MenuType.f_39957_, id, inv, new SimpleContainer(9), 1); }

    public static ChestMenu m_39236_(int id, Inventory inv) { return new ChestMenu(MenuType.f_39958_, id, inv, new SimpleContainer(18), 2); }

    public static ChestMenu m_39246_(int id, Inventory inv) { return new ChestMenu(MenuType.f_39959_, id, inv, new SimpleContainer(27), 3); }

    public static ChestMenu m_39255_(int id, Inventory inv) { return new ChestMenu(MenuType.f_39960_, id, inv, new SimpleContainer(36), 4); }

    public static ChestMenu m_39258_(int id, Inventory inv) { return new ChestMenu(MenuType.f_39961_, id, inv, new SimpleContainer(45), 5); }

    public static ChestMenu m_39237_(int id, Inventory inv) { return new ChestMenu(MenuType.f_39962_, id, inv, new SimpleContainer(54), 6); }

    public static ChestMenu m_39237_(int id, Inventory inv, Container c) { return new ChestMenu(MenuType.f_39962_, id, inv, c, 6); }

    public static ChestMenu m_39246_(int id, Inventory inv, Container c) { return new ChestMenu(MenuType.f_39959_, id, inv, c, 3); }

    public int m_39265_() { return containerRows; }

    public boolean m_6875_(Player player) { return container.m_6542_(player); }

    public ItemStack m_7648_(Player player, int index) {
        Slot slot = f_38839_.get(index);
        if (!slot.m_6657_()) return ItemStack.f_41583_;
        ItemStack stack = slot.m_7993_();
        ItemStack copy = stack.m_41777_();
        int n = containerRows * 9;
        boolean moved = index < n ? m_38903_(stack, n, f_38839_.size(), true) : m_38903_(stack, 0, n, false);
        if (!moved) return ItemStack.f_41583_;
        if (stack.m_41619_()) slot.m_5852_(ItemStack.f_41583_); else slot.m_6654_();
        return copy;
    }
}
