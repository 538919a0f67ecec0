// Stand-in for the game (world): only what the mod calls.
package net.minecraft.world.damagesource;

import javax.annotation.Nullable;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class DamageSource {
    private final DamageType type;
    @Nullable private final Entity direct;
    @Nullable private final Entity causing;
    @Nullable private final Vec3 position;

    public DamageSource(DamageType type, @Nullable Entity direct, @Nullable Entity causing, @Nullable Vec3 position) {
        this.type = type; this.direct = direct; this.causing = causing; this.position = position;
    }

    public DamageSource(DamageType type, @Nullable Entity direct, @Nullable Entity causing) { this(type, direct, causing, null); }

    public DamageSource(DamageType type, @Nullable Entity entity) { this(type, entity, entity); }

    public DamageSource(DamageType type) { this(type, null, null); }

    @Nullable public Entity m_7640_() { return direct; }

    @Nullable public Entity m_7639_() { return causing; }

    /**
     * This stub reads the tag set stored on its own type; the game reads the tags bound to the
     * type's registry holder.
     */
    public boolean m_269533_(TagKey<DamageType> tag) { return type.tags().contains(tag); }
}
