// Stand-in for FML's FMLCommonSetupEvent: work enqueued here runs on the main thread once setup ends.
package net.neoforged.fml.event.lifecycle;

public class FMLCommonSetupEvent extends ParallelDispatchEvent {
}
