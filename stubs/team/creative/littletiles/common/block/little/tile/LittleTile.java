// Stand-in for LittleTiles' LittleTile: only what this mod calls.
package team.creative.littletiles.common.block.little.tile;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import team.creative.creativecore.common.util.math.matrix.Matrix3;
import team.creative.littletiles.common.math.box.LittleBox;
import team.creative.littletiles.common.math.vec.LittleVec;

/** The boxes of one block kind and colour. */
public class LittleTile implements Iterable<LittleBox> {
    public static final int DEFAULT_COLOR = -1;

    private final String blockName;
    public final int color;
    private final List<LittleBox> boxes = new ArrayList<>();

    public LittleTile(String blockName, int color, List<LittleBox> boxes) {
        this.blockName = blockName;
        this.color = color;
        this.boxes.addAll(boxes);
    }

    public String getBlockName() {
        return blockName;
    }

    public List<LittleBox> boxes() {
        return boxes;
    }

    public void transform(Matrix3 matrix, LittleVec doubledCenter) {
        for (var box : boxes) box.transform(matrix, doubledCenter);
    }

    @Override
    public Iterator<LittleBox> iterator() {
        return boxes.iterator();
    }
}
