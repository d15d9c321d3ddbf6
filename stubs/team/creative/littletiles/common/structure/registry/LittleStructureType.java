// Stand-in for LittleTiles' LittleStructureType: only what this mod calls.
package team.creative.littletiles.common.structure.registry;

import java.util.List;

import team.creative.littletiles.common.structure.directional.StructureDirectionalField;

/** A kind of structure and the saved fields of it that turn with it. */
public class LittleStructureType {
    public final String id;
    public final List<StructureDirectionalField> directional;

    public LittleStructureType(String id, List<StructureDirectionalField> directional) {
        this.id = id;
        this.directional = List.copyOf(directional);
    }
}
