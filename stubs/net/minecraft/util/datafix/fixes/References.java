// Stand-in for Minecraft's References: the data fixer's type names, only what this mod calls.
package net.minecraft.util.datafix.fixes;

import com.mojang.datafixers.DSL;

public final class References {
    public static final DSL.TypeReference BLOCK_STATE = () -> "block_state";

    private References() {
    }
}
