// Stand-in for the host mod: only what the mod calls.
package com.dragonminez.client.gui.character;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

import java.util.ArrayList;
import java.util.List;

/** The host's party menu; the stand-in has no party system, so the player stands alone. */
public class PartyMenuScreen extends DMZInfoScreen {
    public PartyMenuScreen() {
        super(Component.m_237115_("gui.dragonminez.party"));
    }

    @Override
    protected List<Component> lines() {
        List<Component> out = new ArrayList<>();
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ != null) out.add(Component.m_237113_(mc.f_91074_.m_36316_().getName()));
        return out;
    }
}
