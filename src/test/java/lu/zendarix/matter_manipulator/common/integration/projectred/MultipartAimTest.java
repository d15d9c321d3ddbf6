/*
 * Exercises aiming at and copying Project Red multiparts through the test harness. A floor gate is
 * marked and copied onto a target. A floor wire is picked in cable mode and laid along a row,
 * where each piece must join only its neighbours. A copied cell whose second part would overlap
 * the player is placed without that part, and that part's item stays in the inventory. Each test
 * builds at its own z (0, 10 or 20).
 */
package lu.zendarix.matter_manipulator.common.integration.projectred;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import codechicken.lib.vec.Rotation;
import codechicken.multipart.api.part.MultiPart;
import codechicken.multipart.block.TileMultipart;

import host.Host;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lu.zendarix.matter_manipulator.common.integration.Play;
import lu.zendarix.matter_manipulator.common.localization.MMKey;

import mrtjp.projectred.integration.ProjectRedIntegration;
import mrtjp.projectred.integration.part.GatePart;
import mrtjp.projectred.transmission.WireType;
import mrtjp.projectred.transmission.part.BaseFaceWirePart;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** Multipart parts are aimed at by their own shapes, in x 7000 to 7099. */
class MultipartAimTest {
    private static final int X = 7000;

    @Test
    void aFloorGateIsMarkedByLookingAtIt() {
        try (Play play = new Play(true)) {
            Host host = play.host;
            BlockPos gate = new BlockPos(X, 64, 0);
            BlockPos target = new BlockPos(X + 4, 63, 0);
            host.setBlock(gate.below(), Blocks.STONE.defaultBlockState());
            host.setBlock(target, Blocks.STONE.defaultBlockState());
            TileMultipart.addPart(host.level(), gate, gate("or_gate"));

            play.press(MMKey.MODE_COPY);
            play.mark(gate, gate);
            // Marking one cell as both corners stores A and B at the same position.
            assertEquals(List.of("Stored A at 7000, 64, 0.", "Stored B at 7000, 64, 0."), play.messages());
            play.start(target);
            // The copy lands in the cell above the target, and the cell above that stays air, so
            // only the one layer was placed.
            assertInstanceOf(GatePart.class, parts(host, target.above()).get(0));
            assertTrue(host.block(target.above(2)).isAir());
        }
    }

    @Test
    void aFloorWireIsPickedByLookingAtItAndLaidJoinedAsACable() {
        try (Play play = new Play(false)) {
            Host host = play.host;
            Item wireItem = WireType.RED_ALLOY.getItem();
            // Ten wires are given here and four are laid below, which leaves the six asserted at
            // the end.
            host.give(new ItemStack(wireItem, 10));
            BlockPos source = new BlockPos(X, 64, 10);
            host.setBlock(source.below(), Blocks.STONE.defaultBlockState());
            TileMultipart.addPart(host.level(), source, WireType.RED_ALLOY.newPart());
            // The stone row at y 63 is what gets marked; the laid wires are looked for one block
            // up, at y 64.
            for (int x = 1; x <= 4; x++) host.setBlock(new BlockPos(X + x, 63, 14), Blocks.STONE.defaultBlockState());

            play.press(MMKey.MODE_CABLE);
            host.moveTo(new Vec3(X + 0.5, 65, 10.5), 0, 0);
            host.lookAt(source, Direction.UP);
            // This picks what the player aims at, set up just above: the wire lying on the
            // source's floor.
            play.press(MMKey.PICK_BLOCK);
            play.mark(new BlockPos(X + 1, 63, 14), new BlockPos(X + 4, 63, 14));
            play.start(new BlockPos(X + 4, 63, 14));

            for (int x = 1; x <= 4; x++) {
                var wire = assertInstanceOf(BaseFaceWirePart.class, parts(host, new BlockPos(X + x, 64, 14)).get(0));
                Set<Integer> joined = new HashSet<>();
                // For each of the four rotations about the wire's face, a connection is turned
                // into an absolute side by Rotation.rotateSide, so joined holds world directions.
                // At x 1 only east is expected, at x 4 only west, and at x 2 and 3 both.
                for (int r = 0; r < 4; r++) if (wire.maskConnects(r)) joined.add(Rotation.rotateSide(wire.getSide(), r));
                Set<Integer> neighbours = new HashSet<>();
                if (x > 1) neighbours.add(Direction.WEST.get3DDataValue());
                if (x < 4) neighbours.add(Direction.EAST.get3DDataValue());
                assertEquals(neighbours, joined, "x " + x);
            }
            assertEquals(6, play.count(wireItem));
        }
    }

    @Test
    void aCopiedPartInThePlayersWayIsNotPlacedAndItsPaymentComesBack() {
        try (Play play = new Play(false)) {
            Host host = play.host;
            BlockPos cell = new BlockPos(X, 64, 20);
            BlockPos target = new BlockPos(X + 4, 63, 20);
            host.setBlock(cell.below(), Blocks.STONE.defaultBlockState());
            host.setBlock(target, Blocks.STONE.defaultBlockState());
            TileMultipart.addPart(host.level(), cell, gate("or_gate"));
            // A framed wire shares the cell with the gate, and one item of each is given below to
            // pay for the copy.
            TileMultipart.addPart(host.level(), cell, WireType.FRAMED_RED_ALLOY.newPart());
            Item framed = WireType.FRAMED_RED_ALLOY.getItem();
            host.give(new ItemStack(ProjectRedIntegration.gateItem("or_gate")));
            host.give(new ItemStack(framed));

            play.press(MMKey.MODE_COPY);
            play.mark(cell, cell);
            // Sneak-using the top of the target, the player stands over it: his body fills the centre of the cell above.
            play.start(target);
            List<MultiPart> placed = parts(host, target.above());
            assertEquals(1, placed.size(), placed::toString);
            assertInstanceOf(GatePart.class, placed.get(0));
            // The gate was placed and paid for; the framed wire was not placed, so its item is
            // still there.
            assertEquals(0, play.count(ProjectRedIntegration.gateItem("or_gate")));
            assertEquals(1, play.count(framed), play.messages()::toString);
        }
    }

    /** A gate on the floor of its cell. */
    private static GatePart gate(String kind) {
        GatePart gate = new GatePart(kind);
        // The side goes above the two low bits, which stay zero; DOWN's data value is 0, so the
        // byte ends up 0.
        gate.orient = (byte) (Direction.DOWN.get3DDataValue() << 2);
        return gate;
    }

    /**
     * This assumes a multipart tile is at pos; the cast fails otherwise.
     */
    private static List<MultiPart> parts(Host host, BlockPos pos) {
        return ((TileMultipart) host.level().getBlockEntity(pos)).getPartList();
    }
}
