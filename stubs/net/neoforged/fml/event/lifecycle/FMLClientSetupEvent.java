// Stand-in for FML's FMLClientSetupEvent: work enqueued here runs on the main thread once setup ends.
package net.neoforged.fml.event.lifecycle;

public class FMLClientSetupEvent extends ParallelDispatchEvent {
}
