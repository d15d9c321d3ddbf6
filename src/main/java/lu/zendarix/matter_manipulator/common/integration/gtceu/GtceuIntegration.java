/*
 * Registers seven GTCEu block integrations with the matter manipulator's registrar: pipe
 * connection masks (registered as both a block and a cable integration), machine facings and
 * auto-output settings, muffling, circuit configuration, paint colour, covers, and maintenance
 * hatch contents. Each integration captures live block-entity state into a CompoundTag, some
 * rewrite that tag or the stored block-entity NBT through a DirectionTransform, some build an
 * item-requirement plan, and each writes the tag back onto a live block entity in apply. The
 * static helpers at the bottom are shared by all of them: they resolve the MetaMachine, cover
 * container or paintable behind a block entity, convert directions to and from strings, and push
 * changes to clients. For pipes, covers and maintenance hatches, a MOVE_TRANSFER apply only
 * compares the payload with what is already in the world and writes nothing. Pipe updates are
 * finished in a callback run through context.afterTick rather than at once.
 */
package lu.zendarix.matter_manipulator.common.integration.gtceu;

import com.gregtechceu.gtceu.api.block.MetaMachineBlock;
import com.gregtechceu.gtceu.api.block.PipeBlock;
import com.gregtechceu.gtceu.api.block.property.GTBlockStateProperties;
import com.gregtechceu.gtceu.api.blockentity.IPaintable;
import com.gregtechceu.gtceu.api.blockentity.MetaMachineBlockEntity;
import com.gregtechceu.gtceu.api.blockentity.PipeBlockEntity;
import com.gregtechceu.gtceu.api.capability.ICoverable;
import com.gregtechceu.gtceu.api.cover.CoverBehavior;
import com.gregtechceu.gtceu.api.cover.CoverDefinition;
import com.gregtechceu.gtceu.api.machine.MetaMachine;
import com.gregtechceu.gtceu.api.machine.RotationState;
import com.gregtechceu.gtceu.api.machine.feature.IAutoOutputFluid;
import com.gregtechceu.gtceu.api.machine.feature.IAutoOutputItem;
import com.gregtechceu.gtceu.api.machine.feature.IDropSaveMachine;
import com.gregtechceu.gtceu.api.machine.feature.IHasCircuitSlot;
import com.gregtechceu.gtceu.api.machine.feature.IMufflableMachine;
import com.gregtechceu.gtceu.api.machine.steam.SteamWorkableMachine;
import com.gregtechceu.gtceu.api.pipenet.IPipeNode;
import com.gregtechceu.gtceu.api.registry.GTRegistries;
import com.gregtechceu.gtceu.common.item.behavior.IntCircuitBehaviour;
import com.gregtechceu.gtceu.common.machine.multiblock.part.MaintenanceHatchPartMachine;
import com.lowdragmc.lowdraglib.syncdata.accessor.IManagedAccessor;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import lu.zendarix.matter_manipulator.api.BlockIntegration;
import lu.zendarix.matter_manipulator.api.CableIntegration;
import lu.zendarix.matter_manipulator.api.DirectionTransform;
import lu.zendarix.matter_manipulator.api.IntegrationContext;
import lu.zendarix.matter_manipulator.api.IntegrationRegistrar;
import lu.zendarix.matter_manipulator.api.ItemRequirement;
import lu.zendarix.matter_manipulator.api.PlacementPreparationPlan;
import lu.zendarix.matter_manipulator.api.PlacementPurpose;
import lu.zendarix.matter_manipulator.common.util.InventoryUtil;
import lu.zendarix.matter_manipulator.mixins.integration.gtceu.AccessorMaintenanceHatchPartMachine;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import org.jetbrains.annotations.Nullable;

/**
 * Optional GTCEu integration. Each concern is registered through
 * {@link lu.zendarix.matter_manipulator.api.IntegrationRegistrar} like any other integration.
 */
public final class GtceuIntegration {
    /**
     * Registry keys for the integrations. PIPE_ID is used twice in register, once for the block
     * role and once for the cable role.
     */
    public static final ResourceLocation PIPE_ID = ResourceLocation.fromNamespaceAndPath("gtceu", "pipe");
    public static final ResourceLocation MACHINE_ID = ResourceLocation.fromNamespaceAndPath("gtceu", "machine");
    public static final ResourceLocation MUFFLER_ID = ResourceLocation.fromNamespaceAndPath("gtceu", "muffler");
    public static final ResourceLocation CIRCUIT_ID = ResourceLocation.fromNamespaceAndPath("gtceu", "circuit");
    public static final ResourceLocation PAINT_ID = ResourceLocation.fromNamespaceAndPath("gtceu", "paint");
    public static final ResourceLocation COVER_ID = ResourceLocation.fromNamespaceAndPath("gtceu", "covers");
    public static final ResourceLocation MAINTENANCE_ID = ResourceLocation.fromNamespaceAndPath("gtceu", "maintenance");

    /**
     * Payload tag keys. The same strings must be used by capture, transform, preparation and
     * apply, or a written value will be silently ignored on the other side.
     */
    private static final String PIPE_CONNECTIONS = "pipe_connections";
    private static final String PIPE_BLOCKED_CONNECTIONS = "pipe_blocked_connections";
    private static final String PAINTING_COLOR = "painting_color";
    private static final String FACING_DIR = "front_facing";
    private static final String ITEM_OUTPUT_SIDE = "output_direction_item";
    private static final String ITEM_AUTO_OUTPUT = "item_auto_output";
    private static final String ALLOW_ITEM_IN_FROM_OUT = "allow_input_from_output_item";
    private static final String FLUID_OUTPUT_SIDE = "output_direction_fluid";
    private static final String FLUID_AUTO_OUTPUT = "fluid_auto_output";
    private static final String ALLOW_FLUID_IN_FROM_OUT = "allow_input_from_output_fluid";
    private static final String STEAM_OUTPUT_SIDE = "output_direction_steam";
    private static final String MUFFLED = "muffled";
    private static final String CIRCUIT = "circuit_config";
    /**
     * Written for a null direction by directionToString. stringToDirection compares against it
     * ignoring case, so "NULL" also reads back as null.
     */
    private static final String NONE_DIRECTION = "null";
    private static final String COVERS = "covers";
    private static final String COVER_ID_TAG = "id";
    private static final String COVER_ITEM = "item";
    private static final String COVER_DATA = "data";
    private static final String COVER_ADDITIONAL = "additional";
    private static final String CIRCUIT_ITEM = "circuit_item";
    private static final String MAINTENANCE_TAPE = "maintenance_tape";
    private static final String DURATION_MULTIPLIER = "duration_multiplier";
    private static final String FUNDED_ITEM = "_funded_item";
    private static final String FUNDED_ITEMS = "_funded_items";

    private GtceuIntegration() {
    }

    /**
     * One PipeIntegration instance backs both the block and the cable role. The other six
     * integrations all match on the gtceu namespace alone, so a single block can be handled by
     * several of them. Each one checks the block entity type itself and returns an empty tag or a
     * rejection when the type does not fit.
     */
    public static void register(IntegrationRegistrar registrar) {
        PipeIntegration pipe = new PipeIntegration();
        registrar.block(PIPE_ID, pipe, GtceuIntegration::isPipe);
        registrar.cable(PIPE_ID, pipe, GtceuIntegration::isPipe);
        registrar.block(MACHINE_ID, new MachineIntegration(), GtceuIntegration::isGtceuBlock);
        registrar.block(MUFFLER_ID, new MufflerIntegration(), GtceuIntegration::isGtceuBlock);
        registrar.block(CIRCUIT_ID, new CircuitIntegration(), GtceuIntegration::isGtceuBlock);
        registrar.block(PAINT_ID, new PaintIntegration(), GtceuIntegration::isGtceuBlock);
        registrar.block(COVER_ID, new CoverIntegration(), GtceuIntegration::isGtceuBlock);
        registrar.block(MAINTENANCE_ID, new MaintenanceHatchIntegration(), GtceuIntegration::isGtceuBlock);
    }

    /**
     * True for any GTCEu PipeBlock, whatever its pipe type.
     */
    private static boolean isPipe(BlockState state) {
        return state.getBlock() instanceof PipeBlock;
    }

    /**
     * This namespace test also matches pipe blocks, which is how the paint and cover integrations
     * come to see pipes as well as machines.
     */
    private static boolean isGtceuBlock(BlockState state) {
        return BuiltInRegistries.BLOCK.getKey(state.getBlock()).getNamespace().equals("gtceu");
    }

    /**
     * Carries two int masks with one bit per Direction ordinal: the sides that are connected and
     * the sides that are blocked.
     */
    private static final class PipeIntegration implements BlockIntegration, CableIntegration {
        @Override
        public CompoundTag capture(IntegrationContext.Capture context) {
            return GtceuIntegration.capturePipe(context.blockEntity());
        }

        @Override
        public CompoundTag captureExchange(IntegrationContext.Exchange context) {
            return GtceuIntegration.capturePipe(context.blockEntity());
        }

        @Override
        public ApplyResult apply(IntegrationContext.Apply context, CompoundTag payload) {
            // Any block entity that is not a pipe rejects the payload, so nothing else is changed.
            if (!(context.blockEntity() instanceof PipeBlockEntity<?, ?> pipe)) {
                return ApplyResult.REJECTED_UNCHANGED;
            }

            // A moved pipe already carries its state, so here the payload is only checked. Both
            // masks must match exactly. getInt yields 0 for an absent key, so a missing key only
            // matches a mask of 0.
            if (context.purpose() == PlacementPurpose.MOVE_TRANSFER) {
                return pipe.getConnections() == payload.getInt(PIPE_CONNECTIONS)
                    && pipe.getBlockedConnections() == payload.getInt(PIPE_BLOCKED_CONNECTIONS)
                    ? ApplyResult.APPLIED
                    : ApplyResult.REJECTED_UNCHANGED;
            }

            // Each side is set one by one first, and then the whole mask is stored. The two keys
            // are handled independently, so a payload with only one key leaves the other mask as
            // it was.
            if (payload.contains(PIPE_CONNECTIONS)) {
                int connections = payload.getInt(PIPE_CONNECTIONS);
                GtceuIntegration.applyPipeConnections(pipe, connections);
                pipe.setConnections(connections);
            }
            if (payload.contains(PIPE_BLOCKED_CONNECTIONS)) {
                int blockedConnections = payload.getInt(PIPE_BLOCKED_CONNECTIONS);
                GtceuIntegration.applyBlockedConnections(pipe, blockedConnections);
                pipe.setBlockedConnections(blockedConnections);
            }
            // Syncing, neighbour notification and the render update are deferred.
            // finalizePipeConnections does nothing if the pipe has been removed or replaced by
            // then.
            context.afterTick(() -> GtceuIntegration.finalizePipeConnections(pipe));
            return ApplyResult.APPLIED;
        }

        @Override
        public CompoundTag transform(IntegrationContext.Transform context, CompoundTag payload) {
            // The transform works on a copy, so the caller's payload is not changed. Each present
            // mask has its bits remapped by the transform, and absent keys stay absent.
            CompoundTag copy = payload.copy();
            if (copy.contains(PIPE_CONNECTIONS)) {
                copy.putInt(PIPE_CONNECTIONS, GtceuNbtTransform.transformDirectionMask(copy.getInt(PIPE_CONNECTIONS), context.transform()));
            }
            if (copy.contains(PIPE_BLOCKED_CONNECTIONS)) {
                copy.putInt(
                    PIPE_BLOCKED_CONNECTIONS,
                    GtceuNbtTransform.transformDirectionMask(copy.getInt(PIPE_BLOCKED_CONNECTIONS), context.transform())
                );
            }
            return copy;
        }

        @Override
        public CompoundTag transformBlockEntity(IntegrationContext.Transform context, CompoundTag blockEntity) {
            // Rotation is applied to the connection data inside the stored block-entity NBT, not
            // to this integration's own payload.
            return GtceuNbtTransform.transformPipeConnections(blockEntity, context.transform());
        }

        @Override
        public CablePlacementData prepare(IntegrationContext.Cable context) {
            // The path starts from the live pipe's masks. If the block entity is not a pipe, the
            // captured tag is empty and both masks start at 0.
            CompoundTag tag = GtceuIntegration.capturePipe(context.blockEntity());
            int connections = tag.getInt(PIPE_CONNECTIONS);
            int blockedConnections = tag.getInt(PIPE_BLOCKED_CONNECTIONS);
            for (Direction direction : context.lineDirections()) {
                // The bit index is the Direction ordinal: DOWN 0, UP 1, NORTH 2, SOUTH 3, WEST 4,
                // EAST 5. For example, a line running NORTH sets bit 2 (mask 4) in connections and clears
                // it in blockedConnections.
                int sideMask = 1 << direction.ordinal();
                connections |= sideMask;
                blockedConnections &= ~sideMask;
            }
            // A connections mask of 0 is not written. The blocked mask is written back only when
            // capture stored one, which happens only for a real pipe entity. A non-pipe entity
            // with no line directions therefore yields an empty tag.
            if (connections != 0) {
                tag.putInt(PIPE_CONNECTIONS, connections);
            }
            if (tag.contains(PIPE_BLOCKED_CONNECTIONS)) {
                tag.putInt(PIPE_BLOCKED_CONNECTIONS, blockedConnections);
            }
            return CablePlacementData.afterPath(tag);
        }

        @Override
        public boolean canReuse(IntegrationContext.CableReuse context) {
            // An existing block is reused only when it is the same block as the target. Its
            // connection masks are not compared.
            return context.existing().getBlock() == context.target().getBlock();
        }

        @Override
        public boolean canReconfigure(IntegrationContext.Placement context, CompoundTag existing, CompoundTag desired) {
            // Any pipe payload may be applied over an existing pipe, because apply overwrites both
            // masks.
            return true;
        }

        @Override
        public Set<BlockPos> additionalChangedPositions(IntegrationContext.SideEffects context, CompoundTag payload) {
            // Nothing is reported when the payload has no connection mask or the state is not a
            // pipe block. A RECONFIGURE with no live pipe entity also reports nothing.
            if (!payload.contains(PIPE_CONNECTIONS) || !(context.state().getBlock() instanceof PipeBlock<?, ?, ?> block)) {
                return Set.of();
            }

            PipeBlockEntity<?, ?> live = context.blockEntity() instanceof PipeBlockEntity<?, ?> pipe ? pipe : null;
            if (context.purpose() == PlacementPurpose.RECONFIGURE && live == null) {
                return Set.of();
            }
            int connections = payload.getInt(PIPE_CONNECTIONS);
            HashSet<BlockPos> neighbours = new HashSet<>();
            // Sides whose desired connection equals the live one are skipped. With no live entity,
            // every side counts as unconnected. Example: the live mask is 4 (NORTH) and the
            // payload mask is 12 (NORTH plus SOUTH), so only SOUTH differs and only the southern
            // neighbour is examined.
            for (Direction side : Direction.values()) {
                boolean opens = PipeBlockEntity.isConnected(connections, side);
                if ((live != null && live.isConnected(side)) == opens) {
                    continue;
                }
                BlockPos neighbourPos = context.pos().relative(side);
                // An unloaded neighbour cannot be inspected, so it is always reported. Loaded
                // neighbours that are not pipe nodes are never reported.
                if (!context.level().isLoaded(neighbourPos)) {
                    neighbours.add(neighbourPos);
                } else if (context.level().getBlockEntity(neighbourPos) instanceof IPipeNode<?, ?> neighbour) {
                    // Opening a side changes the neighbour only if it has the same pipe type class
                    // and is not already connected back. Closing a side changes it only if no
                    // pass-through cover sits on this side, the neighbour is connected back, and
                    // the neighbour has no cover facing us.
                    Direction facing = side.getOpposite();
                    boolean changes = opens
                        ? neighbour.getPipeType().getClass() == block.pipeType.getClass() && !neighbour.isConnected(facing)
                        : !passesThrough(live, side)
                            && neighbour.isConnected(facing)
                            && neighbour.getCoverContainer().getCoverAtSide(facing) == null;
                    if (changes) {
                        neighbours.add(neighbourPos);
                    }
                }
            }
            return neighbours;
        }

        /**
         * This is only reached with a non-null pipe. A closing side is examined only when the live
         * pipe is connected there, which needs a live entity.
         */
        private static boolean passesThrough(PipeBlockEntity<?, ?> pipe, Direction side) {
            CoverBehavior cover = pipe.getCoverContainer().getCoverAtSide(side);
            return cover != null && cover.canPipePassThrough();
        }
    }

    /**
     * Stores the front facing and the item, fluid and steam output sides as direction names, plus
     * the item and fluid auto-output flags.
     */
    private static final class MachineIntegration implements BlockIntegration {
        @Override
        public boolean dropCarriesContents(IntegrationContext.Removal context, ItemStack drop) {
            // True only when the machine saves its contents on break and the drop is the block's
            // own item with a non-empty component patch. In that case the dropped item itself
            // holds the machine data.
            return GtceuIntegration.machine(context.blockEntity()) instanceof IDropSaveMachine saving
                && (saving.saveBreak() && drop.is(context.state().getBlock().asItem()) && !drop.isComponentsPatchEmpty());
        }

        @Override
        public CompoundTag capture(IntegrationContext.Capture context) {
            // A non-machine entity yields an empty tag. The front facing is always written, and it
            // may be "null".
            CompoundTag tag = new CompoundTag();
            MetaMachine machine = GtceuIntegration.machine(context.blockEntity());
            if (machine == null) {
                return tag;
            }
            tag.putString(FACING_DIR, GtceuIntegration.directionToString(machine.getFrontFacing()));
            // Each output side and its two flags are recorded together, and only when that output
            // facing is non-null.
            if (machine instanceof IAutoOutputItem itemOutput && itemOutput.getOutputFacingItems() != null) {
                tag.putString(ITEM_OUTPUT_SIDE, GtceuIntegration.directionToString(itemOutput.getOutputFacingItems()));
                tag.putBoolean(ITEM_AUTO_OUTPUT, itemOutput.isAutoOutputItems());
                tag.putBoolean(ALLOW_ITEM_IN_FROM_OUT, itemOutput.isAllowInputFromOutputSideItems());
            }
            if (machine instanceof IAutoOutputFluid fluidOutput && fluidOutput.getOutputFacingFluids() != null) {
                tag.putString(FLUID_OUTPUT_SIDE, GtceuIntegration.directionToString(fluidOutput.getOutputFacingFluids()));
                tag.putBoolean(FLUID_AUTO_OUTPUT, fluidOutput.isAutoOutputFluids());
                tag.putBoolean(ALLOW_FLUID_IN_FROM_OUT, fluidOutput.isAllowInputFromOutputSideFluids());
            }
            if (machine instanceof SteamWorkableMachine steam && steam.getOutputFacing() != null) {
                tag.putString(STEAM_OUTPUT_SIDE, GtceuIntegration.directionToString(steam.getOutputFacing()));
            }
            return tag;
        }

        @Override
        public ApplyResult apply(IntegrationContext.Apply context, CompoundTag tag) {
            MetaMachine machine = GtceuIntegration.machine(context.blockEntity());
            if (machine == null) {
                return ApplyResult.REJECTED_UNCHANGED;
            }
            // A front value that decodes to null ("null" or an unknown name) leaves the current
            // facing unchanged.
            if (tag.contains(FACING_DIR)) {
                Direction direction = GtceuIntegration.stringToDirection(tag.getString(FACING_DIR));
                if (direction != null) {
                    machine.setFrontFacing(direction);
                }
            }
            // Unlike the front and steam sides, the item and fluid sides are passed to the setter
            // as decoded. A "null" string or an unknown name therefore reaches it as null.
            if (machine instanceof IAutoOutputItem itemOutput) {
                if (tag.contains(ITEM_OUTPUT_SIDE)) {
                    itemOutput.setOutputFacingItems(GtceuIntegration.stringToDirection(tag.getString(ITEM_OUTPUT_SIDE)));
                }
                if (tag.contains(ITEM_AUTO_OUTPUT)) {
                    itemOutput.setAutoOutputItems(tag.getBoolean(ITEM_AUTO_OUTPUT));
                }
                if (tag.contains(ALLOW_ITEM_IN_FROM_OUT)) {
                    itemOutput.setAllowInputFromOutputSideItems(tag.getBoolean(ALLOW_ITEM_IN_FROM_OUT));
                }
            }
            if (machine instanceof IAutoOutputFluid fluidOutput) {
                if (tag.contains(FLUID_OUTPUT_SIDE)) {
                    fluidOutput.setOutputFacingFluids(GtceuIntegration.stringToDirection(tag.getString(FLUID_OUTPUT_SIDE)));
                }
                if (tag.contains(FLUID_AUTO_OUTPUT)) {
                    fluidOutput.setAutoOutputFluids(tag.getBoolean(FLUID_AUTO_OUTPUT));
                }
                if (tag.contains(ALLOW_FLUID_IN_FROM_OUT)) {
                    fluidOutput.setAllowInputFromOutputSideFluids(tag.getBoolean(ALLOW_FLUID_IN_FROM_OUT));
                }
            }
            // The steam output side is set only when it decodes to a real direction.
            if (machine instanceof SteamWorkableMachine steam && tag.contains(STEAM_OUTPUT_SIDE)) {
                Direction side = GtceuIntegration.stringToDirection(tag.getString(STEAM_OUTPUT_SIDE));
                if (side != null) {
                    steam.setOutputFacing(side);
                }
            }
            // One update is sent after all settings are written, not one per setting.
            GtceuIntegration.updateMachine(machine);
            return ApplyResult.APPLIED;
        }

        @Override
        public CompoundTag transform(IntegrationContext.Transform context, CompoundTag payload) {
            // Only keys that are present are rotated. Stored "null" values stay "null", because
            // transformDirectionString skips directions that decode to null.
            CompoundTag copy = payload.copy();
            GtceuIntegration.transformDirectionString(copy, context.transform(), FACING_DIR);
            GtceuIntegration.transformDirectionString(copy, context.transform(), ITEM_OUTPUT_SIDE);
            GtceuIntegration.transformDirectionString(copy, context.transform(), FLUID_OUTPUT_SIDE);
            GtceuIntegration.transformDirectionString(copy, context.transform(), STEAM_OUTPUT_SIDE);
            return copy;
        }

        @Override
        @Nullable
        public BlockState transformState(IntegrationContext.Transform context, @Nullable BlockState transformed) {
            // Blocks that are not machines, and machines without rotation, keep whatever state the
            // caller already computed in transformed.
            BlockState state = context.state();
            if (!(state.getBlock() instanceof MetaMachineBlock block) || block.getRotationState() == RotationState.NONE) {
                return transformed;
            }

            // The rotation state's property is used through a raw type as a DirectionProperty, so
            // its values can be read and set.
            @SuppressWarnings({ "unchecked", "rawtypes" })
            DirectionProperty frontProperty = block.getRotationState().property;
            Direction front = state.getValue(frontProperty);
            Direction newFront = context.transform().transform(front);
            // If the rotated front is not among the property's allowed values, null is returned
            // instead of a state that cannot exist.
            if (!frontProperty.getPossibleValues().contains(newFront)) {
                return null;
            }

            BlockState result = state.setValue(frontProperty, newFront);
            // The upwards facing is recomputed from the original front and the original upwards
            // value, both taken before rotation.
            if (!state.hasProperty(GTBlockStateProperties.UPWARDS_FACING)) {
                return result;
            }
            Direction upwards = GtceuNbtTransform.transformUpwardsFacing(front, state.getValue(GTBlockStateProperties.UPWARDS_FACING), context.transform());
            return result.setValue(GTBlockStateProperties.UPWARDS_FACING, upwards);
        }

        @Override
        public CompoundTag transformBlockEntity(IntegrationContext.Transform context, CompoundTag blockEntity) {
            // The output facings in the stored block-entity NBT are rewritten only for machine
            // blocks. Any other tag is returned unchanged.
            return transformsBlockEntity(context.state()) ? GtceuNbtTransform.transformOutputFacings(blockEntity, context.transform()) : blockEntity;
        }

        @Override
        public boolean transformsBlockEntity(BlockState state) {
            return state.getBlock() instanceof MetaMachineBlock;
        }

        @Override
        public boolean canReconfigure(IntegrationContext.Placement context, CompoundTag existing, CompoundTag desired) {
            // Any machine payload may be applied over an existing machine, because apply
            // overwrites only the keys present.
            return true;
        }
    }

    /**
     * Captures and restores a single muffled flag. Returning false from transformsBlockEntity
     * leaves the stored block-entity NBT alone during transforms.
     */
    private static final class MufflerIntegration implements BlockIntegration {
        @Override
        public boolean transformsBlockEntity(BlockState state) {
            return false;
        }

        @Override
        public CompoundTag capture(IntegrationContext.Capture context) {
            CompoundTag tag = new CompoundTag();
            MetaMachine machine = GtceuIntegration.machine(context.blockEntity());
            if (machine instanceof IMufflableMachine mufflable) {
                tag.putBoolean(MUFFLED, mufflable.isMuffled());
            }
            return tag;
        }

        @Override
        public ApplyResult apply(IntegrationContext.Apply context, CompoundTag payload) {
            // A missing key or a machine that cannot be muffled still returns APPLIED, with
            // nothing changed.
            MetaMachine machine = GtceuIntegration.machine(context.blockEntity());
            if (payload.contains(MUFFLED) && machine instanceof IMufflableMachine mufflable) {
                mufflable.setMuffled(payload.getBoolean(MUFFLED));
                GtceuIntegration.updateMachine(machine);
            }
            return ApplyResult.APPLIED;
        }

        @Override
        public boolean canReconfigure(IntegrationContext.Placement context, CompoundTag existing, CompoundTag desired) {
            return true;
        }
    }

    /**
     * Payload layout: a covers compound keyed by side name. Each entry holds the cover id, the
     * attach item, the cover's managed field data, and a list of its additional drops.
     */
    private static final class CoverIntegration implements BlockIntegration {
        @Override
        public CompoundTag capture(IntegrationContext.Capture context) {
            ICoverable coverable = GtceuIntegration.coverable(context.blockEntity());
            CompoundTag output = new CompoundTag();
            if (coverable == null) {
                return output;
            }

            RegistryAccess registries = context.level().registryAccess();
            CompoundTag covers = new CompoundTag();
            for (Direction side : Direction.values()) {
                CoverBehavior cover = coverable.getCoverAtSide(side);
                if (cover == null) {
                    continue;
                }
                CompoundTag coverTag = new CompoundTag();
                // A cover whose definition has no registry key is skipped, so it is not copied.
                ResourceLocation id = GTRegistries.COVERS.getKey(cover.coverDefinition);
                if (id == null) {
                    continue;
                }
                coverTag.putString(COVER_ID_TAG, id.toString());
                // saveOptional is used so that an empty attach item or drop stack still
                // serializes.
                coverTag.put(COVER_ITEM, cover.getAttachItem().saveOptional(registries));
                coverTag.put(COVER_DATA, IManagedAccessor.readManagedFields(cover, new CompoundTag(), registries));
                ListTag additional = new ListTag();
                // The additional drops are recorded so that preparation can demand them as items.
                cover.getAdditionalDrops().forEach(stack -> additional.add(stack.saveOptional(registries)));
                coverTag.put(COVER_ADDITIONAL, additional);
                covers.put(side.getName(), coverTag);
            }
            // The covers key is written only when at least one cover was captured.
            if (!covers.isEmpty()) {
                output.put(COVERS, covers);
            }
            return output;
        }

        @Override
        public PlacementPreparationPlan preparation(IntegrationContext.Preparation context, CompoundTag payload) {
            // Registries come from the running server, or are empty when no server is running.
            HolderLookup.Provider registries = GtceuIntegration.registries();
            CompoundTag output = payload.copy();
            // The prepared payload starts with no covers. A side reappears only when its cover
            // item is actually acquired, so apply never places a cover that was not paid for.
            output.put(COVERS, new CompoundTag());
            PlacementPreparationPlan.Builder plan = PlacementPreparationPlan.builder(output);

            CompoundTag covers = payload.getCompound(COVERS);
            for (String sideName : covers.getAllKeys()) {
                CompoundTag cover = covers.getCompound(sideName).copy();
                ItemStack coverItem = ItemStack.parseOptional(registries, cover.getCompound(COVER_ITEM));
                // The cover item must be matched exactly. When it is acquired, the cover entry is
                // copied under its side along with a FUNDED_ITEMS list, so apply can refund the
                // item if placement fails.
                PlacementPreparationPlan.Component parent = plan.component(ItemRequirement.exact(coverItem), (prepared, acquired) -> {
                    if (acquired.isEmpty()) {
                        return;
                    }
                    CompoundTag funded = cover.copy();
                    ListTag items = new ListTag();
                    items.add(acquired.saveOptional(registries));
                    funded.put(FUNDED_ITEMS, items);
                    prepared.getCompound(COVERS).put(sideName, funded);
                });

                // Only compound entries of the list are read.
                for (Tag value : cover.getList(COVER_ADDITIONAL, Tag.TAG_COMPOUND)) {
                    // Each additional drop accepts the configured stack, or falls back to the
                    // plain item with the same count and no components. These are child components
                    // of the cover's own requirement.
                    ItemStack configured = ItemStack.parseOptional(registries, (CompoundTag) value);
                    ItemStack base = new ItemStack(configured.getItem(), configured.getCount());
                    parent.component(ItemRequirement.withFallback(configured, base), (prepared, acquired) -> {
                        // getCompound returns a new, unattached compound when the side entry is
                        // absent. Edits made then are not kept in the prepared payload. When the
                        // drop was not acquired, every matching item is removed from the cover
                        // data. When it was acquired, the item is appended for a possible refund.
                        CompoundTag funded = prepared.getCompound(COVERS).getCompound(sideName);
                        if (acquired.isEmpty()) {
                            GtceuIntegration.removeStackFromTag(registries, funded.getCompound(COVER_DATA), configured);
                        } else {
                            funded.getList(FUNDED_ITEMS, Tag.TAG_COMPOUND).add(acquired.saveOptional(registries));
                        }
                    });
                }
            }
            return plan.build();
        }

        @Override
        public ApplyResult apply(IntegrationContext.Apply context, CompoundTag payload) {
            // Covers are never applied on RECONFIGURE, and non-coverable entities reject the
            // payload.
            ICoverable coverable = GtceuIntegration.coverable(context.blockEntity());
            if (coverable == null || context.purpose() == PlacementPurpose.RECONFIGURE) {
                return ApplyResult.REJECTED_UNCHANGED;
            }
            // A moved cover already carries its state, so the live covers are only compared with
            // the payload.
            if (context.purpose() == PlacementPurpose.MOVE_TRANSFER) {
                return GtceuIntegration.matchesTransferred(context.level().registryAccess(), coverable, payload)
                    ? ApplyResult.APPLIED
                    : ApplyResult.REJECTED_UNCHANGED;
            }

            RegistryAccess registries = context.level().registryAccess();
            boolean partiallyApplied = false;
            CompoundTag covers = payload.getCompound(COVERS);
            // Side names that are not directions, and cover ids that are malformed or
            // unregistered, skip that side and refund its funded items. The other sides are still
            // placed.
            for (String sideName : covers.getAllKeys()) {
                Direction side = Direction.byName(sideName);
                CompoundTag coverTag = covers.getCompound(sideName);
                ResourceLocation id = ResourceLocation.tryParse(coverTag.getString(COVER_ID_TAG));
                CoverDefinition definition = id == null ? null : GTRegistries.COVERS.get(id);
                if (side == null || definition == null) {
                    GtceuIntegration.refundFunded(context, coverTag);
                    partiallyApplied = true;
                    continue;
                }

                ItemStack stack = ItemStack.parseOptional(registries, coverTag.getCompound(COVER_ITEM));
                // If the cover cannot be placed, that side's funded items are refunded. On success
                // they are kept, so they have been spent.
                if (!coverable.placeCoverOnSide(side, stack, definition, context.player())) {
                    GtceuIntegration.refundFunded(context, coverTag);
                    partiallyApplied = true;
                    continue;
                }
                CoverBehavior cover = coverable.getCoverAtSide(side);
                if (cover != null) {
                    // The managed data is written only after the cover exists, and then the cover
                    // is told it changed and needs a redraw.
                    IManagedAccessor.writePersistedFields(coverTag.getCompound(COVER_DATA), cover.getSyncStorage().getPersistedFields(), registries);
                    cover.onChanged();
                    cover.scheduleRenderUpdate();
                }
            }

            // Block and neighbour-shape updates are sent once, after all sides, and then the owner
            // is refreshed: a machine update, a deferred pipe finalize, or a plain change mark and
            // client update.
            coverable.notifyBlockUpdate();
            coverable.scheduleNeighborShapeUpdate();
            BlockEntity blockEntity = context.blockEntity();
            MetaMachine machine = GtceuIntegration.machine(blockEntity);
            if (machine != null) {
                GtceuIntegration.updateMachine(machine);
            } else if (blockEntity instanceof PipeBlockEntity<?, ?> pipe) {
                context.afterTick(() -> GtceuIntegration.finalizePipeConnections(pipe));
            } else if (blockEntity != null) {
                blockEntity.setChanged();
                context.level().sendBlockUpdated(context.pos(), context.state(), context.state(), Block.UPDATE_CLIENTS);
            }
            // Any refunded side turns the result into a partial one. Items have been settled for
            // it either way.
            return partiallyApplied ? ApplyResult.PARTIAL_RESOURCES_SETTLED : ApplyResult.APPLIED;
        }

        @Override
        public CompoundTag transform(IntegrationContext.Transform context, CompoundTag payload) {
            // Covers are re-keyed by the rotated side and their data is rotated according to the
            // cover id. Example: a cover under "north" with a transform mapping NORTH to EAST ends
            // up under "east". Entries under invalid side names are dropped.
            CompoundTag output = payload.copy();
            CompoundTag transformed = new CompoundTag();
            CompoundTag covers = payload.getCompound(COVERS);
            for (String sideName : covers.getAllKeys()) {
                Direction side = Direction.byName(sideName);
                if (side == null) {
                    continue;
                }
                CompoundTag cover = covers.getCompound(sideName).copy();
                cover.put(COVER_DATA, GtceuNbtTransform.transformCoverData(cover.getString(COVER_ID_TAG), cover.getCompound(COVER_DATA), context.transform()));
                transformed.put(context.transform().transform(side).getName(), cover);
            }
            output.put(COVERS, transformed);
            return output;
        }

        @Override
        public CompoundTag transformBlockEntity(IntegrationContext.Transform context, CompoundTag blockEntity) {
            return transformsBlockEntity(context.state()) ? GtceuNbtTransform.transformCovers(blockEntity, context.transform()) : blockEntity;
        }

        /**
         * Both machines and pipes hold covers, so both have their stored block-entity NBT rotated.
         */
        @Override
        public boolean transformsBlockEntity(BlockState state) {
            Block block = state.getBlock();
            return block instanceof MetaMachineBlock || block instanceof PipeBlock;
        }
    }

    /**
     * Stores the circuit configuration number together with the full circuit item stack that was
     * in the machine's circuit slot.
     */
    private static final class CircuitIntegration implements BlockIntegration {
        @Override
        public boolean transformsBlockEntity(BlockState state) {
            return false;
        }

        @Override
        public CompoundTag capture(IntegrationContext.Capture context) {
            CompoundTag tag = new CompoundTag();
            MetaMachine machine = GtceuIntegration.machine(context.blockEntity());
            // Nothing is captured when the machine has no circuit slot or the slot is disabled.
            if (!(machine instanceof IHasCircuitSlot circuitMachine) || !circuitMachine.isCircuitSlotEnabled()) {
                return tag;
            }
            int circuit = IntCircuitBehaviour.getCircuitConfiguration(circuitMachine.getCircuitInventory().getStackInSlot(0));
            // A configuration of 0 is not recorded at all.
            if (circuit != 0) {
                tag.putInt(CIRCUIT, circuit);
                tag.put(CIRCUIT_ITEM, circuitMachine.getCircuitInventory().getStackInSlot(0).saveOptional(context.level().registryAccess()));
            }
            return tag;
        }

        @Override
        public PlacementPreparationPlan preparation(IntegrationContext.Preparation context, CompoundTag payload) {
            // Without a stored circuit item there is nothing to pay with, so the number is dropped
            // from the payload in place and apply will not set a circuit.
            if (!payload.contains(CIRCUIT_ITEM, Tag.TAG_COMPOUND)) {
                payload.remove(CIRCUIT);
                return PlacementPreparationPlan.unchanged(payload);
            }

            HolderLookup.Provider registries = GtceuIntegration.registries();
            // The plain-item fallback keeps the same item and count but drops its components.
            ItemStack configured = ItemStack.parseOptional(registries, payload.getCompound(CIRCUIT_ITEM));
            ItemStack base = new ItemStack(configured.getItem(), configured.getCount());
            PlacementPreparationPlan.Builder plan = PlacementPreparationPlan.builder(payload);
            // If nothing is acquired, both circuit keys are removed and the machine's circuit is
            // left alone. Otherwise the acquired stack is recorded for a refund.
            plan.component(ItemRequirement.withFallback(configured, base), (prepared, acquired) -> {
                if (acquired.isEmpty()) {
                    prepared.remove(CIRCUIT);
                    prepared.remove(CIRCUIT_ITEM);
                } else {
                    prepared.put(FUNDED_ITEM, acquired.saveOptional(registries));
                }
            });
            return plan.build();
        }

        @Override
        public ApplyResult apply(IntegrationContext.Apply context, CompoundTag payload) {
            // A circuit is never changed on RECONFIGURE.
            if (context.purpose() == PlacementPurpose.RECONFIGURE) {
                return ApplyResult.REJECTED_UNCHANGED;
            }
            MetaMachine machine = GtceuIntegration.machine(context.blockEntity());
            if (payload.contains(CIRCUIT) && machine instanceof IHasCircuitSlot circuitMachine) {
                // The slot receives a new circuit stack built from the stored number, not the
                // funded stack. Whether the slot is enabled is not checked here.
                circuitMachine.getCircuitInventory().setStackInSlot(0, IntCircuitBehaviour.stack(payload.getInt(CIRCUIT)));
                GtceuIntegration.updateMachine(machine);
            } else if (payload.contains(CIRCUIT)) {
                context.refund(ItemStack.parseOptional(context.level().registryAccess(), payload.getCompound(FUNDED_ITEM)));
                return ApplyResult.PARTIAL_RESOURCES_SETTLED;
            }
            return ApplyResult.APPLIED;
        }
    }

    /**
     * Stores the painting colour. Exchange captures carry it only between two pipes.
     */
    private static final class PaintIntegration implements BlockIntegration {
        @Override
        public boolean transformsBlockEntity(BlockState state) {
            return false;
        }

        @Override
        public CompoundTag capture(IntegrationContext.Capture context) {
            // Any paintable entity records its colour, whether it is a pipe or a machine.
            CompoundTag tag = new CompoundTag();
            IPaintable paintable = GtceuIntegration.paintable(context.blockEntity());
            if (paintable != null) {
                tag.putInt(PAINTING_COLOR, paintable.getPaintingColor());
            }
            return tag;
        }

        @Override
        public CompoundTag captureExchange(IntegrationContext.Exchange context) {
            // Outside a pipe-to-pipe exchange the colour is not carried over.
            if (!GtceuIntegration.isPipe(context.sourceState()) || !GtceuIntegration.isPipe(context.targetState())) {
                return new CompoundTag();
            }
            CompoundTag tag = new CompoundTag();
            IPaintable paintable = GtceuIntegration.paintable(context.blockEntity());
            if (paintable != null) {
                tag.putInt(PAINTING_COLOR, paintable.getPaintingColor());
            }
            return tag;
        }

        @Override
        public ApplyResult apply(IntegrationContext.Apply context, CompoundTag payload) {
            BlockEntity blockEntity = context.blockEntity();
            IPaintable paintable = GtceuIntegration.paintable(blockEntity);
            // A non-null paintable implies a non-null block entity, because paintable returns null
            // for a null entity.
            if (payload.contains(PAINTING_COLOR) && paintable != null) {
                paintable.setPaintingColor(payload.getInt(PAINTING_COLOR));
                // The change mark comes first. Machines then get a direct update, while pipes get
                // the deferred finalize.
                blockEntity.setChanged();
                MetaMachine machine = GtceuIntegration.machine(blockEntity);
                if (machine != null) {
                    GtceuIntegration.updateMachine(machine);
                } else if (blockEntity instanceof PipeBlockEntity<?, ?> pipe) {
                    context.afterTick(() -> GtceuIntegration.finalizePipeConnections(pipe));
                }
            }
            return ApplyResult.APPLIED;
        }

        @Override
        public boolean canReconfigure(IntegrationContext.Placement context, CompoundTag existing, CompoundTag desired) {
            return true;
        }
    }

    /**
     * Stores the maintenance hatch's tape stack and, for configurable hatches, its duration
     * multiplier.
     */
    private static final class MaintenanceHatchIntegration implements BlockIntegration {
        @Override
        public boolean transformsBlockEntity(BlockState state) {
            return false;
        }

        @Override
        public CompoundTag capture(IntegrationContext.Capture context) {
            return GtceuIntegration.machine(context.blockEntity()) instanceof MaintenanceHatchPartMachine hatch
                ? GtceuIntegration.captureMaintenance(context.level().registryAccess(), hatch)
                : new CompoundTag();
        }

        @Override
        public PlacementPreparationPlan preparation(IntegrationContext.Preparation context, CompoundTag payload) {
            // A payload without a tape needs no items and passes through unchanged.
            if (!payload.contains(MAINTENANCE_TAPE, Tag.TAG_COMPOUND)) {
                return PlacementPreparationPlan.unchanged(payload);
            }
            HolderLookup.Provider registries = GtceuIntegration.registries();
            ItemStack tape = ItemStack.parseOptional(registries, payload.getCompound(MAINTENANCE_TAPE));
            PlacementPreparationPlan.Builder plan = PlacementPreparationPlan.builder(payload);
            // The tape must match exactly. If it cannot be acquired, the tape key is removed.
            // Otherwise the acquired stack is recorded under FUNDED_ITEM for insertion in apply.
            plan.component(ItemRequirement.exact(tape), (prepared, acquired) -> {
                if (acquired.isEmpty()) {
                    prepared.remove(MAINTENANCE_TAPE);
                } else {
                    prepared.put(FUNDED_ITEM, acquired.saveOptional(registries));
                }
            });
            return plan.build();
        }

        @Override
        public ApplyResult apply(IntegrationContext.Apply context, CompoundTag payload) {
            // Only GTCEu maintenance hatch machines accept this payload.
            if (!(GtceuIntegration.machine(context.blockEntity()) instanceof MaintenanceHatchPartMachine hatch)) {
                return ApplyResult.REJECTED_UNCHANGED;
            }

            RegistryAccess registries = context.level().registryAccess();
            // A moved hatch must match the payload key for key, including the multiplier.
            if (context.purpose() == PlacementPurpose.MOVE_TRANSFER) {
                return GtceuIntegration.captureMaintenance(registries, hatch).equals(payload)
                    ? ApplyResult.APPLIED
                    : ApplyResult.REJECTED_UNCHANGED;
            }
            // A RECONFIGURE is allowed only when the tape entries are equal. Two absent tapes
            // count as equal. This is the same rule that canReconfigure applies.
            if (context.purpose() == PlacementPurpose.RECONFIGURE
                && !Objects.equals(GtceuIntegration.captureMaintenance(registries, hatch).get(MAINTENANCE_TAPE), payload.get(MAINTENANCE_TAPE))) {
                return ApplyResult.REJECTED_UNCHANGED;
            }
            // The hatch is cast to the accessor interface to reach the duration multiplier setter
            // and its item handler.
            AccessorMaintenanceHatchPartMachine accessor = (AccessorMaintenanceHatchPartMachine) hatch;
            if (hatch.isConfigurable() && payload.contains(DURATION_MULTIPLIER, Tag.TAG_FLOAT)) {
                // The stored multiplier is kept within 0.9 to 1.1; for example, a payload value of
                // 1.5 is applied as 1.1.
                accessor.setDurationMultiplier(Mth.clamp(payload.getFloat(DURATION_MULTIPLIER), 0.9F, 1.1F));
            }

            ApplyResult result = ApplyResult.APPLIED;
            // Only the funded stack is inserted into slot 0, not the captured tape. Any part the
            // slot cannot take is refunded, and the result becomes partial.
            if (payload.contains(FUNDED_ITEM, Tag.TAG_COMPOUND)) {
                ItemStack funded = ItemStack.parseOptional(registries, payload.getCompound(FUNDED_ITEM));
                ItemStack remainder = accessor.getItemStackHandler().insertItem(0, funded, false);
                if (!remainder.isEmpty()) {
                    context.refund(remainder);
                    result = ApplyResult.PARTIAL_RESOURCES_SETTLED;
                }
            }
            // The machine is updated even when only the multiplier changed.
            GtceuIntegration.updateMachine(hatch);
            return result;
        }

        @Override
        public boolean canReconfigure(IntegrationContext.Placement context, CompoundTag existing, CompoundTag desired) {
            // Reconfiguring is allowed only when the existing and desired tapes are equal, so the
            // tape itself is never swapped this way.
            return Objects.equals(existing.get(MAINTENANCE_TAPE), desired.get(MAINTENANCE_TAPE));
        }
    }

    /**
     * Shared by capture and by apply's transfer and reconfigure checks, so its output format
     * decides whether those comparisons match.
     */
    private static CompoundTag captureMaintenance(HolderLookup.Provider registries, MaintenanceHatchPartMachine hatch) {
        CompoundTag tag = new CompoundTag();
        // The tape is saved with save rather than saveOptional, and only when non-empty. An empty
        // slot leaves the key absent.
        ItemStack tape = ((AccessorMaintenanceHatchPartMachine) hatch).getItemStackHandler().getStackInSlot(0);
        if (!tape.isEmpty()) {
            tag.put(MAINTENANCE_TAPE, tape.save(registries));
        }
        // Non-configurable hatches record no multiplier.
        if (hatch.isConfigurable()) {
            tag.putFloat(DURATION_MULTIPLIER, hatch.getDurationMultiplier());
        }
        return tag;
    }

    /**
     * A non-pipe entity yields an empty tag. Pipe callers rely on this to tell "no data" apart
     * from a mask of 0.
     */
    private static CompoundTag capturePipe(BlockEntity blockEntity) {
        CompoundTag tag = new CompoundTag();
        if (blockEntity instanceof PipeBlockEntity<?, ?> pipe) {
            tag.putInt(PIPE_CONNECTIONS, pipe.getConnections());
            tag.putInt(PIPE_BLOCKED_CONNECTIONS, pipe.getBlockedConnections());
        }
        return tag;
    }

    /**
     * Sets all six sides from the mask, one Direction ordinal bit each, passing false as the third
     * argument of every call.
     */
    private static void applyPipeConnections(PipeBlockEntity<?, ?> pipe, int connections) {
        for (Direction direction : Direction.values()) {
            pipe.setConnection(direction, PipeBlockEntity.isConnected(connections, direction), false);
        }
    }

    /**
     * Sets all six sides as blocked or unblocked from the blocked mask.
     */
    private static void applyBlockedConnections(PipeBlockEntity<?, ?> pipe, int blockedConnections) {
        for (Direction direction : Direction.values()) {
            pipe.setBlocked(direction, PipeBlockEntity.isFaceBlocked(blockedConnections, direction));
        }
    }

    /**
     * Runs after the tick, so it first checks that the pipe is still in a level, not removed, and
     * still the entity at its position.
     */
    private static void finalizePipeConnections(PipeBlockEntity<?, ?> pipe) {
        Level level = pipe.getLevel();
        BlockPos pos = pipe.getBlockPos();
        if (level == null || pipe.isRemoved() || level.getBlockEntity(pos) != pipe) {
            return;
        }
        // All synced fields are marked dirty and sent at once, so clients receive the whole new
        // state rather than only the fields the setters touched.
        pipe.getRootStorage().markAllDirty();
        pipe.setChanged();
        pipe.syncNow(true);
        pipe.notifyBlockUpdate();
        level.sendBlockUpdated(pos, pipe.getBlockState(), pipe.getBlockState(), Block.UPDATE_CLIENTS);
        // Every neighbour is told the pipe changed, so adjacent pipes and machines can update
        // their connections.
        for (Direction direction : Direction.values()) {
            level.neighborChanged(pos.relative(direction), pipe.getPipeBlock(), pos);
        }
        pipe.scheduleRenderUpdate();
    }

    /**
     * Returns null for any entity that is not a machine block entity, including null.
     */
    private static MetaMachine machine(BlockEntity blockEntity) {
        return blockEntity instanceof MetaMachineBlockEntity machineBlockEntity ? machineBlockEntity.getMetaMachine() : null;
    }

    /**
     * Pipes own their cover container directly, while machines expose it through their
     * MetaMachine. Anything else gives null.
     */
    private static ICoverable coverable(BlockEntity blockEntity) {
        if (blockEntity instanceof PipeBlockEntity<?, ?> pipe) {
            return pipe.getCoverContainer();
        }
        MetaMachine machine = GtceuIntegration.machine(blockEntity);
        return machine == null ? null : machine.getCoverContainer();
    }

    /**
     * Prefers the block entity itself when it is paintable, then falls back to its MetaMachine.
     * The result is null when neither exists.
     */
    private static IPaintable paintable(BlockEntity blockEntity) {
        return blockEntity instanceof IPaintable paintable ? paintable : GtceuIntegration.machine(blockEntity);
    }

    /**
     * Checks all six sides. Each side's cover must agree on presence, attached side, registry id
     * and managed field data. The attach item and the additional drops are not compared.
     */
    private static boolean matchesTransferred(HolderLookup.Provider registries, ICoverable coverable, CompoundTag payload) {
        CompoundTag covers = payload.getCompound(COVERS);
        // A side the payload lists needs a cover attached on exactly that side.
        for (Direction side : Direction.values()) {
            CoverBehavior cover = coverable.getCoverAtSide(side);
            // A side absent from the payload must have no cover. The side entry must be a
            // compound.
            if (!covers.contains(side.getName(), Tag.TAG_COMPOUND)) {
                if (cover != null) {
                    return false;
                }
                continue;
            }

            CompoundTag expected = covers.getCompound(side.getName());
            if (cover == null || cover.attachedSide != side) {
                return false;
            }
            // An unregistered cover never matches, even when the payload is otherwise equal.
            ResourceLocation id = GTRegistries.COVERS.getKey(cover.coverDefinition);
            if (id == null || !id.toString().equals(expected.getString(COVER_ID_TAG))
                || !IManagedAccessor.readManagedFields(cover, new CompoundTag(), registries).equals(expected.getCompound(COVER_DATA))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Refunds the single FUNDED_ITEM and every compound in FUNDED_ITEMS. Missing keys refund
     * nothing, because getList then returns an empty list.
     */
    private static void refundFunded(IntegrationContext.Apply context, CompoundTag payload) {
        RegistryAccess registries = context.level().registryAccess();
        if (payload.contains(FUNDED_ITEM, Tag.TAG_COMPOUND)) {
            context.refund(ItemStack.parseOptional(registries, payload.getCompound(FUNDED_ITEM)));
        }
        // Only compound entries of the list are read.
        for (Tag value : payload.getList(FUNDED_ITEMS, Tag.TAG_COMPOUND)) {
            context.refund(ItemStack.parseOptional(registries, (CompoundTag) value));
        }
    }

    /**
     * Walks a tag tree and removes every compound entry that parses as a non-empty stack of the
     * same material as expected. Compounds that do not match are searched recursively. Compounds
     * inside lists are searched but never removed from the list itself.
     */
    private static void removeStackFromTag(HolderLookup.Provider registries, CompoundTag tag, ItemStack expected) {
        RegistryOps<Tag> ops = registries.createSerializationContext(NbtOps.INSTANCE);
        // Iterates over a copy of the keys because entries are removed during the loop.
        for (String key : List.copyOf(tag.getAllKeys())) {
            Tag value = tag.get(key);
            // Example: in {filter:{slot:<stack>}}, the filter compound does not parse as a
            // matching stack, so it is searched, and slot is removed from it if its stack matches.
            if (value instanceof CompoundTag compound) {
                ItemStack stack = ItemStack.CODEC.parse(ops, compound).result().orElse(ItemStack.EMPTY);
                if (!stack.isEmpty() && InventoryUtil.isSameMaterial(stack, expected)) {
                    tag.remove(key);
                } else {
                    removeStackFromTag(registries, compound, expected);
                }
            } else if (value instanceof ListTag list) {
                for (Tag child : list) {
                    if (child instanceof CompoundTag compound) {
                        removeStackFromTag(registries, compound, expected);
                    }
                }
            }
        }
    }

    /**
     * Used during preparation, where no level is passed in. With no running server it falls back
     * to empty registries.
     */
    private static HolderLookup.Provider registries() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        return server == null ? RegistryAccess.EMPTY : server.registryAccess();
    }

    /**
     * Null-safe. Marks the machine dirty, then sends a block update and a render update.
     */
    private static void updateMachine(MetaMachine machine) {
        if (machine == null) {
            return;
        }
        machine.markDirty();
        machine.notifyBlockUpdate();
        machine.scheduleRenderUpdate();
    }

    /**
     * A null direction becomes "null", so an unset output side survives a round trip through the
     * tag.
     */
    private static String directionToString(Direction direction) {
        return direction == null ? NONE_DIRECTION : direction.getName();
    }

    /**
     * Direction.byName yields null for unknown names, so both "null" and malformed values decode
     * to null.
     */
    private static Direction stringToDirection(String value) {
        return NONE_DIRECTION.equalsIgnoreCase(value) ? null : Direction.byName(value);
    }

    /**
     * Absent keys are left absent, and values that decode to null are kept as written.
     */
    private static void transformDirectionString(CompoundTag tag, DirectionTransform transform, String key) {
        if (!tag.contains(key)) {
            return;
        }
        Direction direction = GtceuIntegration.stringToDirection(tag.getString(key));
        // Rotated values are stored by direction name, which stringToDirection reads back.
        if (direction != null) {
            tag.putString(key, transform.transform(direction).getName());
        }
    }
}
