/*
 * A small test mod: a signal block and its item registered through NeoForge deferred registers, a
 * static map from position to the direction each signal points, and a Matter Manipulator
 * integration for the block on both the common and the client side. The common integration
 * captures the direction into an NBT tag, turns it with the operation's transform, and on apply
 * either stores it in POINTING at the new position or refuses a signal that points down. The
 * client preview integration turns the source position's direction and hands it to the preview
 * model through a model property. Every hook call is logged to CALLS as "hook x,y,z" so tests can
 * assert which ran, where and in what order.
 */
package lu.zendarix.matter_manipulator.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lu.zendarix.matter_manipulator.api.client.ClientIntegrationContext;
import lu.zendarix.matter_manipulator.api.client.ClientIntegrations;
import lu.zendarix.matter_manipulator.api.client.ClientPreviewIntegration;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.model.data.ModelData;
import net.neoforged.neoforge.client.model.data.ModelProperty;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Another mod, as the test game loads it: a signal block pointing somewhere, whose direction the mod keeps by
 * position, and its Matter Manipulator integration, registered from the mod's constructor.
 */
public final class SignalAddon {
    /**
     * The namespace of both registers and of the integration id; TestGame puts the constructor
     * into Host.ADDONS under this key.
     */
    public static final String ID = "signal_addon";
    private static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(Registries.BLOCK, ID);
    public static final DeferredHolder<Block, Block> SIGNAL = BLOCKS.register("signal", () -> new Block(BlockBehaviour.Properties.of()));
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems(ID);
    public static final DeferredItem<BlockItem> SIGNAL_ITEM = ITEMS.register("signal", () -> new BlockItem(SIGNAL.get(), new Item.Properties()));
    /**
     * Carries the turned direction into the preview's model data.
     */
    public static final ModelProperty<Direction> POINTS = new ModelProperty<>();
    /** The mod's own world data: where each signal points. */
    public static final Map<BlockPos, Direction> POINTING = new HashMap<>();
    /** What the integration's hooks were called for, as "hook x,y,z". */
    public static final List<String> CALLS = new ArrayList<>();

    /**
     * Takes the mod event bus; the deferred registers must be attached to it before the registry
     * events fire for the block and item to exist.
     */
    public SignalAddon(IEventBus bus) {
        BLOCKS.register(bus);
        ITEMS.register(bus);
        // One id names both the common and the client integration of the block.
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath(ID, "signal");
        // SIGNAL.get() sits inside the callback, so the block is only looked up when the registrar
        // runs, not while the constructor is still registering it.
        Integrations.register(registrar -> registrar.block(id, new Signals(), SIGNAL.get()));
        ClientIntegrations.register(registrar -> registrar.preview(id, new ClientPreviewIntegration() {
            @Override
            public ModelData fromWorld(ClientIntegrationContext.WorldPreview context) {
                // The direction is read at the source position and turned, so a copy rotated a
                // quarter shows a north signal as east.
                Direction points = context.transform().transform(POINTING.get(context.sourcePos()));
                CALLS.add("preview " + at(context.previewPos()) + " " + points.getName());
                return ModelData.builder().with(POINTS, points).build();
            }
        }, SIGNAL.get()));
    }

    /**
     * Formats as "x,y,z" with no spaces, for example "5010,100,-1", the form the tests compare
     * against.
     */
    private static String at(BlockPos pos) {
        return pos.getX() + "," + pos.getY() + "," + pos.getZ();
    }

    private static final class Signals implements BlockIntegration {
        @Override
        public CompoundTag capture(IntegrationContext.Capture context) {
            // A position with no entry in POINTING gives a tag without "points".
            CompoundTag tag = new CompoundTag();
            Direction points = POINTING.get(context.pos());
            if (points != null) tag.putString("points", points.getName());
            return tag;
        }

        @Override
        public CompoundTag transform(IntegrationContext.Transform context, CompoundTag payload) {
            // Works on a copy, so the payload it was given keeps the unturned direction.
            CompoundTag turned = payload.copy();
            turned.putString("points", context.transform().transform(Direction.byName(payload.getString("points"))).getName());
            return turned;
        }

        @Override
        public ApplyResult apply(IntegrationContext.Apply context, CompoundTag payload) {
            // The purpose's name in lower case gives the "copy_template" and "move_transfer" the
            // tests expect; it is logged before the check below, so a refused signal is logged
            // too.
            CALLS.add(context.purpose().name().toLowerCase() + " " + at(context.pos()));
            // A signal may not point down into the ground.
            Direction points = Direction.byName(payload.getString("points"));
            // The reason is given without a full stop; the manipulator's skipped message adds one.
            if (points == Direction.DOWN) return context.reject(Component.literal("A signal can't point into the ground"));
            // immutable() keeps the map key fixed even if the context hands over a mutable
            // position that it later reuses.
            POINTING.put(context.pos().immutable(), points);
            return ApplyResult.APPLIED;
        }
    }
}
