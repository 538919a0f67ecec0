// Stand-in for the host mod: only what the mod calls.
package com.dragonminez.client.render.hair;

/**
 * How hair is drawn right now. A menu preview (portraits, puppets) draws the hair at rest instead
 * of with the world's physics; scopes nest and end with {@link Scope#close()}.
 */
public final class HairRenderContext {
    private static int menuPreviewDepth;

    private HairRenderContext() {
    }

    public static Scope menuPreview() {
        menuPreviewDepth++;
        return new Scope();
    }

    /** An open menu-preview scope; closing it twice has no further effect. */
    public static final class Scope implements AutoCloseable {
        private boolean closed;

        private Scope() {
        }

        @Override
        public void close() {
            if (closed) return;
            closed = true;
            menuPreviewDepth = Math.max(0, menuPreviewDepth - 1);
        }
    }
}
