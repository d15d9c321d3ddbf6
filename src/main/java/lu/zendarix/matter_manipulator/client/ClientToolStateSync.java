/*
 * Writes a tool-state tag received for one hand onto the client player's held manipulator, then
 * invalidates the cable preview so it no longer reflects the old state.
 */
package lu.zendarix.matter_manipulator.client;

import lu.zendarix.matter_manipulator.client.preview.PreviewRenderer;
import lu.zendarix.matter_manipulator.common.item.ManipulatorItem;
import lu.zendarix.matter_manipulator.common.state.ToolState;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;

public final class ClientToolStateSync {
  private ClientToolStateSync() {}

  public static void apply(InteractionHand hand, CompoundTag tag) {
    var player = Minecraft.getInstance().player;
    if (player == null) return;

    var stack = player.getItemInHand(hand);
    // The update is dropped when that hand no longer holds a manipulator.
    if (!(stack.getItem() instanceof ManipulatorItem)) return;

    // Stores tag.copy() rather than the received tag itself.
    ToolState.setStackTag(stack, tag.copy());
    // Runs after the tag is stored, so a rebuilt preview reads the new state.
    PreviewRenderer.invalidateCablePreview();
  }
}
