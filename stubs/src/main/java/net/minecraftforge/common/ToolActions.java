// Stand-in for the mod loader: only what the mod calls.
package net.minecraftforge.common;

/** The tool actions the mod checks. */
public class ToolActions {
    /** Digging what a pickaxe digs. */
    public static final ToolAction PICKAXE_DIG = ToolAction.get("pickaxe_dig");

    private ToolActions() {
    }
}
