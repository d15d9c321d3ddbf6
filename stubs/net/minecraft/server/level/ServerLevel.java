// Stand-in for Minecraft's ServerLevel: the server's level, ticked by the server, telling neighbours of block changes, only what this mod calls.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class ServerLevel extends Level {
    private static final Direction[] NEIGHBOUR_ORDER = {Direction.WEST, Direction.EAST, Direction.DOWN, Direction.UP, Direction.NORTH, Direction.SOUTH};

    private final MinecraftServer server;
    private final Set<BlockPos> blockUpdates = new LinkedHashSet<>();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false);
        this.server = server;
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    /** Records the block for the clients, as the server sends block updates to them. */
    @Override
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
        blockUpdates.add(pos.immutable());
    }

    /** Tells the six neighbours, in the game's order (west, east, down, up, north, south), that the block changed. */
    @Override
    public void updateNeighborsAt(BlockPos pos, Block block) {
        for (Direction direction : NEIGHBOUR_ORDER) neighborChanged(pos.relative(direction), block, pos);
    }

    @Override
    public void neighborChanged(BlockPos pos, Block block, BlockPos fromPos) {
        getBlockState(pos).handleNeighborChanged(this, pos, block, fromPos, false);
    }

    /** The positions sent to clients since the last call, in order. */
    public List<BlockPos> takeBlockUpdates() {
        List<BlockPos> updates = List.copyOf(blockUpdates);
        blockUpdates.clear();
        return updates;
    }

    /** One game tick: game and day time advance. */
    public void tick(BooleanSupplier hasTimeLeft) {
        gameTime++;
        dayTime++;
    }

    public void setDayTime(long dayTime) {
        this.dayTime = dayTime;
    }

    public long getSeed() {
        return 0L;
    }

    /** Adds a player that just logged in, as an entity of this level. */
    public void addNewPlayer(ServerPlayer player) {
        player.setServerLevel(this);
        addFreshEntity(player);
    }

    @Override
    public List<ServerPlayer> players() {
        List<ServerPlayer> players = new ArrayList<>();
        for (Entity entity : getAllEntities()) {
            if (entity instanceof ServerPlayer player) players.add(player);
        }
        return players;
    }

    public List<ServerPlayer> getPlayers(Predicate<? super ServerPlayer> predicate) {
        List<ServerPlayer> players = new ArrayList<>();
        for (ServerPlayer player : players()) {
            if (predicate.test(player)) players.add(player);
        }
        return players;
    }

    @Override
    public RegistryAccess registryAccess() {
        return server.registryAccess();
    }
}
