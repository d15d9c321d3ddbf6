// Stand-in for ProjectRed's PneumaticTransport: the stacks a tube is carrying.
package mrtjp.projectred.expansion.pneumatics;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.ListTag;

public class PneumaticTransport {
    private final List<PneumaticTransportPayload> payloads = new ArrayList<>();

    public Collection<PneumaticTransportPayload> getPayloads() {
        return Collections.unmodifiableList(payloads);
    }

    public void addPayload(PneumaticTransportPayload payload) {
        payloads.add(payload);
    }

    /** Removes the payloads that match; true when any was removed. */
    public boolean removePayloadsConditionally(Predicate<PneumaticTransportPayload> condition) {
        return payloads.removeIf(condition);
    }

    public ListTag save(HolderLookup.Provider registries) {
        var saved = new ListTag();
        for (var payload : payloads) saved.add(payload.save(registries));
        return saved;
    }

    public void load(ListTag saved, HolderLookup.Provider registries) {
        payloads.clear();
        for (int i = 0; i < saved.size(); i++) payloads.add(PneumaticTransportPayload.load(saved.getCompound(i), registries));
    }
}
