/*
 * Declares the two ways to attach a preview integration under an id: to a fixed list of blocks, or
 * to every block state a predicate accepts.
 */
package lu.zendarix.matter_manipulator.api.client;

import java.util.function.Predicate;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/** Registration boundary for client preview integrations. */
public interface ClientIntegrationRegistrar {
    void preview(
            ResourceLocation id,
            ClientPreviewIntegration integration,
            Block... blocks);

    void preview(
            ResourceLocation id,
            ClientPreviewIntegration integration,
            Predicate<BlockState> predicate);
}
