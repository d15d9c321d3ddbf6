// Stand-in for LaserIO's Config: only what this mod calls.
package com.direwolf20.laserio.setup;

import net.neoforged.neoforge.common.ModConfigSpec;

public class Config {
    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();

    public static final ModConfigSpec.IntValue BASE_MILLI_BUCKETS_FLUID =
            BUILDER.defineInRange("base_milli_buckets_fluid", 5000, 1, Integer.MAX_VALUE);
    public static final ModConfigSpec.IntValue MULTIPLIER_MILLI_BUCKETS_FLUID =
            BUILDER.defineInRange("multiplier_milli_buckets_fluid", 10000, 1, Integer.MAX_VALUE);
    public static final ModConfigSpec.IntValue MAX_FE_TICK =
            BUILDER.defineInRange("max_fe_tick", 1000000, 1, Integer.MAX_VALUE);

    public static final ModConfigSpec SPEC = BUILDER.build();
}
