package lu.zendarix.matter_manipulator.common.integration.projectred;

import static org.junit.jupiter.api.Assertions.assertEquals;

import codechicken.multipart.block.TileMultipart;

import host.Host;

import lu.zendarix.matter_manipulator.TestGame;
import lu.zendarix.matter_manipulator.common.localization.MMKey;
import lu.zendarix.matter_manipulator.common.registry.ModItems;

import mrtjp.projectred.expansion.ProjectRedExpansion;
import mrtjp.projectred.expansion.tile.FrameMotorBlockEntity;
import mrtjp.projectred.transmission.WireType;
import mrtjp.projectred.transmission.part.BaseFaceWirePart;

import net.minecraft.client.KeyMapping;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class FrameMotorMoveTest {
    private static final int X = 6800;

    /** J30: a frame motor moved and turned together with the wire lying on its face connects to that wire at the destination. */
    @Test
    void movedFrameMotorConnectsToTheWireMovedWithIt() {
        Host host = TestGame.host();
        ItemStack held = host.player().getMainHandItem().copy();
        Vec3 standing = host.player().position();
        float yRot = host.player().getYRot();
        float xRot = host.player().getXRot();
        boolean creative = host.player().getAbilities().instabuild;

        // A motor on a stone floor, with a red alloy wire lying on its east face.
        BlockPos motor = new BlockPos(X, 64, 0);
        BlockPos ground = new BlockPos(X + 4, 63, 0);
        host.setBlock(motor.below(), Blocks.STONE.defaultBlockState());
        host.setBlock(motor.east().below(), Blocks.STONE.defaultBlockState());
        host.setBlock(ground, Blocks.STONE.defaultBlockState());
        host.setBlock(motor, ProjectRedExpansion.FRAME_MOTOR.get().defaultBlockState());
        BaseFaceWirePart wire = (BaseFaceWirePart) WireType.RED_ALLOY.newPart();
        wire.setSide(Direction.WEST.get3DDataValue());
        TileMultipart.addPart(host.level(), motor.east(), wire);

        try {
            host.creative(true);
            host.hold(InteractionHand.MAIN_HAND, new ItemStack(ModItems.MKIII.get()));
            host.press(key(host, MMKey.MODE_MOVE));
            host.tick();
            host.moveTo(new Vec3(X + 2.5, 64, 3.5), 0, 0);
            host.lookAt(motor, Direction.SOUTH);
            host.use();
            host.lookAt(motor.east().below(), Direction.SOUTH);
            host.use();
            host.tick();

            host.press(key(host, MMKey.ROTATE_Y));
            host.tick();
            // Sneak-use on the top of the ground block moves the selection onto it, turned a quarter clockwise.
            host.sneak(true);
            host.lookAt(ground, Direction.UP);
            host.use();
            host.sneak(false);
            host.ticks(20);

            BlockPos moved = ground.above(2);
            var movedMotor = (FrameMotorBlockEntity) host.level().getBlockEntity(moved);
            assertEquals(1L << Direction.SOUTH.get3DDataValue(), movedMotor.getConnMap(), host.messages().toString());
        } finally {
            host.sneak(false);
            host.hold(InteractionHand.MAIN_HAND, held);
            host.creative(creative);
            host.moveTo(standing, yRot, xRot);
        }
    }

    private static KeyMapping key(Host host, MMKey id) {
        return host.keyMappings().stream().filter(key -> key.getName().equals(id.getTranslationKey())).findFirst().orElseThrow();
    }
}
