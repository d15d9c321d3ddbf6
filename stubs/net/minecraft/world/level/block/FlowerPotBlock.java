// Stand-in for Minecraft's FlowerPotBlock (with NeoForge's empty-pot link): only what this mod calls.
package net.minecraft.world.level.block;

import java.util.function.Supplier;

import net.minecraft.world.level.block.state.BlockBehaviour;

import org.jetbrains.annotations.Nullable;

public class FlowerPotBlock extends Block {
    private final Supplier<? extends Block> potted;
    @Nullable
    private final Supplier<FlowerPotBlock> emptyPot;

    public FlowerPotBlock(@Nullable Supplier<FlowerPotBlock> emptyPot, Supplier<? extends Block> potted, BlockBehaviour.Properties properties) {
        super(properties);
        this.potted = potted;
        this.emptyPot = emptyPot;
    }

    public FlowerPotBlock(Block potted, BlockBehaviour.Properties properties) {
        // Links no empty pot, so getEmptyPot returns this pot; NeoForge links the plain flower
        // pot.
        this(null, () -> potted, properties);
    }

    public Block getPotted() {
        return potted.get();
    }

    public FlowerPotBlock getEmptyPot() {
        return emptyPot == null ? this : emptyPot.get();
    }
}
