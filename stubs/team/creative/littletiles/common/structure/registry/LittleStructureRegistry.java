// Stand-in for LittleTiles' LittleStructureRegistry: only what this mod calls.
package team.creative.littletiles.common.structure.registry;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import team.creative.littletiles.common.structure.directional.StructureDirectionalField;
import team.creative.littletiles.common.structure.directional.StructureDirectionalField.Kind;

public class LittleStructureRegistry {
    /** Structure types by id; an unknown id gives null. */
    public static final Map<String, LittleStructureType> REGISTRY = new ConcurrentHashMap<>();

    public static LittleStructureType register(String id, StructureDirectionalField... directional) {
        var type = new LittleStructureType(id, List.of(directional));
        REGISTRY.put(id, type);
        return type;
    }

    /** The structure types LittleTiles registers as it loads whose saved fields turn with them: a door's facing, axis and centre. */
    public static void initStructures() {
        register("door", new StructureDirectionalField("facing", Kind.FACING), new StructureDirectionalField("axis", Kind.AXIS),
                new StructureDirectionalField("center", Kind.VEC));
    }
}
