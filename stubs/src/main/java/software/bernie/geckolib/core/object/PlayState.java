// Stand-in for GeckoLib: only what the mod calls.
package software.bernie.geckolib.core.object;

/** What an animation controller's handler answers: keep playing or stop. */
public enum PlayState {
    CONTINUE,
    STOP
}
