// Stand-in for the game (world): only what the mod calls.
package net.minecraft.world.entity;

public class WalkAnimationState {
    private float speedOld;
    private float speed;
    private float position;

    public void m_267771_(float v) { this.speed = v; }

    public void m_267566_(float target, float rate) {
        this.speedOld = speed;
        this.speed += (target - speed) * rate;
        this.position += speed;
    }

    public float m_267731_() { return speed; }

    public float m_267711_(float partialTick) { return speedOld + (speed - speedOld) * partialTick; }

    public float m_267590_(float partialTick) { return position - speed * (1.0F - partialTick); }
}
