// Stand-in for the game (world): only what the mod calls.
package net.minecraft.world.phys.shapes;

import javax.annotation.Nullable;
import net.minecraft.world.entity.Entity;

public interface CollisionContext {
    static CollisionContext m_82749_() { return EntityCollisionContext.EMPTY; }

    static CollisionContext m_82750_(Entity entity) { return new EntityCollisionContext(entity); }

    boolean m_6226_();

    class EntityCollisionContext implements CollisionContext {
        static final CollisionContext EMPTY = new EntityCollisionContext(null);

        @Nullable private final Entity entity;

        EntityCollisionContext(@Nullable Entity entity) { this.entity = entity; }

        /**
         * Read on each call; the game's context stores it once, when built.
         */
        public boolean m_6226_() { return entity != null && entity.m_20163_(); }
    }
}
