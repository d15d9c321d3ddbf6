// Stand-in for LittleTiles' LittleCollection: only what this mod calls.
package team.creative.littletiles.common.block.little.tile.collection;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

import team.creative.littletiles.common.block.little.tile.LittleTile;
import team.creative.littletiles.common.math.box.LittleBox;

/**
 * Tiles, saved grouped by block name: each tile is a one-int array holding its colour, followed
 * by one array per box whose first int is a leading slot (0) before the six box ints.
 */
public class LittleCollection implements Iterable<LittleTile> {
    private final List<LittleTile> tiles = new ArrayList<>();

    public void add(LittleTile tile) {
        tiles.add(tile);
    }

    public int size() {
        return tiles.size();
    }

    public boolean isEmpty() {
        return tiles.isEmpty();
    }

    @Override
    public Iterator<LittleTile> iterator() {
        return tiles.iterator();
    }

    public static void loadExtended(LittleCollection collection, CompoundTag tag) {
        for (var blockName : tag.getAllKeys()) {
            var list = tag.getList(blockName, Tag.TAG_INT_ARRAY);
            Integer color = null;
            var boxes = new ArrayList<LittleBox>();
            for (int i = 0; i < list.size(); i++) {
                var array = list.getIntArray(i);
                if (array.length == 1) {
                    if (color != null) collection.add(new LittleTile(blockName, color, boxes));
                    color = array[0];
                    boxes = new ArrayList<>();
                } else if (array.length > 1) {
                    if (color == null) throw new IllegalArgumentException("LittleTiles box before its tile in " + blockName);
                    var box = new int[array.length - 1];
                    System.arraycopy(array, 1, box, 0, box.length);
                    boxes.add(LittleBox.create(box));
                }
            }
            if (color != null) collection.add(new LittleTile(blockName, color, boxes));
        }
    }

    public static CompoundTag saveExtended(LittleCollection collection) {
        var tag = new CompoundTag();
        for (var tile : collection) {
            if (!tag.contains(tile.getBlockName())) tag.put(tile.getBlockName(), new ListTag());
            var list = tag.getList(tile.getBlockName(), Tag.TAG_INT_ARRAY);
            list.add(new IntArrayTag(new int[]{tile.color}));
            for (var box : tile) {
                var array = box.getArray();
                var extended = new int[array.length + 1];
                System.arraycopy(array, 0, extended, 1, array.length);
                list.add(new IntArrayTag(extended));
            }
        }
        return tag;
    }
}
