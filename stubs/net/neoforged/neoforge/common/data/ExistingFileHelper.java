// Stand-in for NeoForge's ExistingFileHelper: what a data run may assume exists; nothing is checked here.
package net.neoforged.neoforge.common.data;

public class ExistingFileHelper {
}
