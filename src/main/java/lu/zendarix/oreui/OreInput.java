package lu.zendarix.oreui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.sounds.SoundEvents;

import org.jetbrains.annotations.Nullable;

/**
 * The input half of the UI kit: press-capture and the state it implies.
 *
 * <p>DOWN captures, UP fires only over the captured element. Hover and press are
 * kept as two separate fields; {@link #state(Object, boolean)} derives the
 * {@code OreState} from them. Clicks play a sound through an injected
 * {@link Runnable}.
 */
public final class OreInput {
    private final Runnable clickSound;
    private @Nullable Object hovered;
    private @Nullable Object pressed;

    public OreInput() {
        // The Minecraft instance is looked up only when a click plays, not at construction.
        this(() -> Minecraft.getInstance().getSoundManager()
                .play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0F)));
    }

    public OreInput(Runnable clickSound) {
        this.clickSound = clickSound;
    }

    /** Sets the element currently under the pointer. */
    public void hover(@Nullable Object id) {
        hovered = id;
    }

    public OreState state(Object id, boolean enabled) {
        if (!enabled) return OreState.DISABLED;
        if (pressed != null) {
            // While a press is captured, nothing shows hover. The captured element shows PRESSED
            // only while the pointer is still over it.
            return pressed.equals(id) && pressed.equals(hovered) ? OreState.PRESSED : OreState.DEFAULT;
        }
        // id must be non-null once enabled, or this throws NullPointerException.
        return id.equals(hovered) ? OreState.HOVER : OreState.DEFAULT;
    }

    /** DOWN over {@code id}: captures the press. */
    public void press(@Nullable Object id) {
        // Setting hovered too makes the element show PRESSED at once, without a separate hover
        // call.
        hovered = id;
        pressed = id;
    }

    /** UP: returns whether this release is over the captured element (the click),
     *  playing the click sound if so. The capture is cleared either way. */
    public boolean release(@Nullable Object id) {
        boolean clicked = pressed != null && pressed.equals(id);
        hovered = id;
        // Capture is cleared before the sound runs, so a throwing sound still leaves no press
        // held.
        pressed = null;
        if (clicked) clickSound.run();
        return clicked;
    }
}
