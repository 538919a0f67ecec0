// Stand-in for the host mod: only what the mod calls.
package com.dragonminez.common.events;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

/** The host's server-side events, posted on the loader's game bus. */
public class DMZEvent extends Event {

    /** A player's stack form is about to change (a cast, or a removal when the new form is empty). */
    @Cancelable
    public static class StackFormChangeEvent extends DMZEvent {
        private final ServerPlayer player;
        private final String oldGroup;
        private final String oldForm;
        private final String newGroup;
        private final String newForm;

        public StackFormChangeEvent(ServerPlayer player, String oldGroup, String oldForm,
                                    String newGroup, String newForm) {
            this.player = player;
            this.oldGroup = oldGroup;
            this.oldForm = oldForm;
            this.newGroup = newGroup;
            this.newForm = newForm;
        }

        public ServerPlayer getPlayer() { return player; }
        public String getNewGroup() { return newGroup; }
        public String getNewForm() { return newForm; }
    }
}
