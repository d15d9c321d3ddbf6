// Stand-in for NeoForge's RegisterGuiLayersEvent: keeps each registered HUD layer with its place, in registration order.
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;

import org.jetbrains.annotations.Nullable;

public class RegisterGuiLayersEvent extends Event {
    private final List<Registered> layers = new ArrayList<>();

    public void registerAbove(ResourceLocation other, ResourceLocation id, LayeredDraw.Layer layer) {
        layers.add(new Registered(id, Ordering.ABOVE, other, layer));
    }

    public void registerBelow(ResourceLocation other, ResourceLocation id, LayeredDraw.Layer layer) {
        layers.add(new Registered(id, Ordering.BELOW, other, layer));
    }

    public void registerAboveAll(ResourceLocation id, LayeredDraw.Layer layer) {
        layers.add(new Registered(id, Ordering.ABOVE, null, layer));
    }

    public void registerBelowAll(ResourceLocation id, LayeredDraw.Layer layer) {
        layers.add(new Registered(id, Ordering.BELOW, null, layer));
    }

    /** The registered layers in registration order; the host draws them. */
    public List<Registered> layers() {
        return layers;
    }

    public enum Ordering {
        ABOVE,
        BELOW
    }

    /** A layer and where it goes: above or below another layer, or above or below all when other is null. */
    public record Registered(ResourceLocation id, Ordering ordering, @Nullable ResourceLocation other,
                             LayeredDraw.Layer layer) {
    }
}
