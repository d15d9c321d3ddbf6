/*
 * Mixes into CodeChicken multipart tiles and hooks the start of recalcLight. On a server level it
 * hands the position to the light engine and cancels the original method.
 */
package lu.zendarix.matter_manipulator.mixins.integration.projectred;

import codechicken.multipart.block.TileMultipart;

import lu.zendarix.mixinloadconditions.LoadCondition;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// On the server, queue a light check for the multipart's block instead of running the full light recalculation

@LoadCondition(loadIf = "cb_multipart")
@Mixin(value = TileMultipart.class, remap = false)
public abstract class TileMultipartLightMixin {
    @Inject(method = "recalcLight", at = @At("HEAD"), cancellable = true)
    private void matter_manipulator$queueLightCheck(boolean sky, boolean block, CallbackInfo ci) {
        // The mixin class is not a BlockEntity subtype when compiled, so the cast has to pass
        // through Object.
        BlockEntity tile = (BlockEntity) (Object) this;
        // On the client, or when the level is null, the method falls through and the original
        // recalcLight runs.
        if (tile.getLevel() instanceof ServerLevel sl) {
            // The sky and block flags are ignored here, because this one check covers the whole
            // position.
            sl.getLightEngine().checkBlock(tile.getBlockPos());
            ci.cancel();
        }
    }
}
