// Stand-in for LittleTiles' LittleStructureRegistry: only what this mod calls.
package team.creative.littletiles.common.structure.registry;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import team.creative.littletiles.common.structure.directional.StructureDirectionalField;

public class LittleStructureRegistry {
    /** Structure types by id; an unknown id gives null. */
    public static final Map<String, LittleStructureType> REGISTRY = new ConcurrentHashMap<>();

    public static LittleStructureType register(String id, StructureDirectionalField... directional) {
        var type = new LittleStructureType(id, List.of(directional));
        REGISTRY.put(id, type);
        return type;
    }
}
