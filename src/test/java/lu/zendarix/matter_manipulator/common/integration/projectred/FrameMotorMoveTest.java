package lu.zendarix.matter_manipulator.common.integration.projectred;

import static org.junit.jupiter.api.Assertions.assertEquals;

import codechicken.multipart.block.TileMultipart;

import host.Host;

import lu.zendarix.matter_manipulator.common.integration.Play;
import lu.zendarix.matter_manipulator.common.localization.MMKey;


import mrtjp.projectred.expansion.ProjectRedExpansion;
import mrtjp.projectred.expansion.tile.FrameMotorBlockEntity;
import mrtjp.projectred.transmission.WireType;
import mrtjp.projectred.transmission.part.BaseFaceWirePart;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

class FrameMotorMoveTest {
    private static final int X = 6800;

    /** A frame motor moved and turned together with the wire lying on its face connects to that wire at the destination. */
    @Test
    void movedFrameMotorConnectsToTheWireMovedWithIt() {
        try (Play play = new Play(true)) {
            Host host = play.host;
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

            play.press(MMKey.MODE_MOVE);
            play.use(motor, Direction.SOUTH, false);
            play.use(motor.east().below(), Direction.SOUTH, false);
            play.press(MMKey.ROTATE_Y);
            // Sneak-use on the top of the ground block moves the selection onto it, turned a quarter clockwise.
            play.start(ground);

            var movedMotor = (FrameMotorBlockEntity) host.level().getBlockEntity(ground.above(2));
            assertEquals(1L << Direction.SOUTH.get3DDataValue(), movedMotor.getConnMap(), host.messages().toString());
        }
    }
}
