package lu.zendarix.matter_manipulator.common.item;

import java.util.UUID;

import lu.zendarix.matter_manipulator.common.state.ToolState;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * A stable identity for one Matter Manipulator, kept in the item's custom
 * data ({@value TAG_ID}), so the stack carrying a given tool can be found
 * again in the player's inventory or on the cursor.
 */
public final class ToolIdentity
{
	/**
	 * Stored in saved stacks. Changing this name makes every existing tool look unbound, so bind()
	 * would mint new IDs for all of them.
	 */
	static final String TAG_ID = "ToolId";

	private ToolIdentity() {}

	/** The stack's ID, or null when the stack is empty or has none. */
	@Nullable
	public static UUID get(ItemStack stack)
	{
		if (stack.isEmpty()) return null;
		CompoundTag tag = ToolState.stackTag(stack);
		return tag.hasUUID(TAG_ID) ? tag.getUUID(TAG_ID) : null;
	}

	/**
	 * The tool's ID, minting a fresh one when it has none or when another
	 * carried stack already holds the same ID.
	 */
	public static UUID bind(net.minecraft.world.entity.player.Player player, ItemStack tool)
	{
		UUID id = get(tool);
		// A duplicated stack shares the ID of its source. Giving this one a fresh ID keeps each ID
		// on a single carried stack.
		if (id == null || carriedElsewhere(player, tool, id))
		{
			id = UUID.randomUUID();
			CompoundTag tag = ToolState.stackTag(tool);
			tag.putUUID(TAG_ID, id);
			ToolState.setStackTag(tool, tag);
		}
		return id;
	}

	/** The carried stack carrying this ID: inventory, else the cursor. */
	public static ItemStack carried(net.minecraft.world.entity.player.Player player, UUID id)
	{
		Inventory inventory = player.getInventory();
		for (int slot = 0; slot < inventory.getContainerSize(); slot++)
		{
			ItemStack stack = inventory.getItem(slot);
			// Inventory slots are searched before the cursor, and the first match wins.
			if (id.equals(get(stack))) return stack;
		}
		ItemStack carried = player.containerMenu.getCarried();
		return id.equals(get(carried)) ? carried : ItemStack.EMPTY;
	}

	/** How many carried stacks (inventory or cursor) hold that ID. */
	public static int copies(net.minecraft.world.entity.player.Player player, UUID id)
	{
		// 0 means the tool is no longer carried. More than 1 means carried() returns only one of
		// several matching stacks.
		int count = id.equals(get(player.containerMenu.getCarried())) ? 1 : 0;
		Inventory inventory = player.getInventory();
		for (int slot = 0; slot < inventory.getContainerSize(); slot++)
			if (id.equals(get(inventory.getItem(slot)))) count++;
		return count;
	}

	/** Whether the player carries any OTHER stack — inventory or cursor —
	 *  already bound to that ID. */
	private static boolean carriedElsewhere(net.minecraft.world.entity.player.Player player, ItemStack tool, UUID id)
	{
		ItemStack carried = player.containerMenu.getCarried();
		// Compared by reference, so the tool itself is skipped while an equal copy elsewhere still
		// counts.
		if (carried != tool && id.equals(get(carried))) return true;
		Inventory inventory = player.getInventory();
		for (int slot = 0; slot < inventory.getContainerSize(); slot++)
		{
			ItemStack stack = inventory.getItem(slot);
			if (stack != tool && id.equals(get(stack))) return true;
		}
		return false;
	}
}
