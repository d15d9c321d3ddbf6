// Stand-in for ProjectRed Integration's content: the gate items and part types.
package mrtjp.projectred.integration;

import codechicken.multipart.init.MultiPartRegistries;

import java.util.HashMap;
import java.util.Map;

import mrtjp.projectred.integration.part.GatePart;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

public class ProjectRedIntegration {
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("projectred_integration");
    private static final Map<String, DeferredItem<Item>> GATE_ITEMS = new HashMap<>();

    static {
        for (String gate : new String[] {
            "or_gate", "nor_gate", "not_gate", "and_gate", "nand_gate", "xor_gate", "xnor_gate", "buffer_gate",
            "multiplexer_gate", "pulse_gate", "repeater_gate", "randomizer_gate", "sr_latch_gate",
            "toggle_latch_gate", "transparent_latch_gate", "light_sensor_gate", "rain_sensor_gate", "timer_gate",
            "sequencer_gate", "counter_gate", "state_cell_gate", "synchronizer_gate", "bus_transceiver_gate",
            "null_cell_gate", "invert_cell_gate", "buffer_cell_gate", "comparator_gate", "and_cell_gate",
            "bus_randomizer_gate", "bus_converter_gate", "bus_input_panel_gate", "stacking_latch_gate",
            "segment_display_gate", "dec_randomizer_gate", "fabricated_gate"}) {
            GATE_ITEMS.put(gate, ITEMS.register(gate, () -> new Item(new Item.Properties())));
            MultiPartRegistries.register(ResourceLocation.fromNamespaceAndPath("projectred_integration", gate), tag -> new GatePart(gate));
        }
    }

    /** Registers the content on the mod bus, as the mod does when it loads. */
    public static void init(IEventBus modBus) {
        ITEMS.register(modBus);
    }

    public static Item gateItem(String gate) {
        return GATE_ITEMS.get(gate).get();
    }
}
