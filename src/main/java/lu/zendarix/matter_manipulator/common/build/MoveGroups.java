package lu.zendarix.matter_manipulator.common.build;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;

/**
 * Splits a batch of moves into groups that have to move together. Groups refused by an integration
 * or larger than the allowed size are withheld; every returned group moves at most
 * {@code maxGroupSize} blocks.
 */
final class MoveGroups {
    private MoveGroups() {}

    static Grouping group(List<BlockChange> moves, LongSet linkedSources, int maxGroupSize) {
        return group(moves, linkedSources, Map.of(), Map.of(), maxGroupSize);
    }

    static Grouping group(
            List<BlockChange> moves,
            LongSet linkedSources,
            Map<BlockPos, Set<BlockPos>> peers,
            Map<BlockPos, Component> refusals,
            int maxGroupSize) {
        // Sources and destinations must each be unique within one batch.
        var sourceIndex = new Long2IntOpenHashMap(moves.size());
        // -1 marks absence; real indices are never negative.
        sourceIndex.defaultReturnValue(-1);
        var destinations = new LongOpenHashSet(moves.size());
        for (int index = 0; index < moves.size(); index++) {
            var pos = moves.get(index).pos();
            // put returns the previous index, or -1 if the source was new.
            if (sourceIndex.put(pos.asLong(), index) != -1) {
                throw new IllegalArgumentException("Two moves share the source " + pos);
            }
            if (!destinations.add(moves.get(index).move().destination().asLong())) {
                throw new IllegalArgumentException("Two moves share the destination "
                        + moves.get(index).move().destination());
            }
        }

        // Union-find over move indices; each root is the smallest index in its set.
        int[] parent = new int[moves.size()];
        for (int i = 0; i < parent.length; i++) parent[i] = i;

        for (int index = 0; index < moves.size(); index++) {
            var pos = moves.get(index).pos();
            // Face-adjacent sources are joined when either of them is linked.
            boolean sameLink = linkedSources.contains(pos.asLong());
            for (var direction : Direction.values()) {
                long linkedNeighbour = pos.relative(direction).asLong();
                int neighbour = sourceIndex.get(linkedNeighbour);
                if (neighbour != -1 && (sameLink || linkedSources.contains(linkedNeighbour))) {
                    union(parent, index, neighbour);
                }
            }

            // A move into another moving source's position belongs to the same group as that source.
            int displaced = sourceIndex.get(moves.get(index).move().destination().asLong());
            // Chains join transitively: A moving into B's source and B into C's source makes one
            // group of three.
            if (displaced != -1) union(parent, index, displaced);
        }
        // Explicit peers are joined with their source when both are part of this batch.
        peers.forEach((from, toward) -> {
            int fromIndex = sourceIndex.get(from.asLong());
            for (var peer : toward) {
                int peerIndex = sourceIndex.get(peer.asLong());
                if (fromIndex != -1 && peerIndex != -1) union(parent, fromIndex, peerIndex);
            }
        });

        int[] groupOfRoot = new int[moves.size()];
        var groups = new java.util.ArrayList<List<BlockChange>>();
        for (int index = 0; index < moves.size(); index++) {
            int root = find(parent, index);
            // Because union keeps the smaller root, a set's root is reached before any other
            // member, so groupOfRoot is filled before it is read.
            if (root == index) {
                groupOfRoot[root] = groups.size();
                groups.add(new ArrayList<>());
            }
            groups.get(groupOfRoot[root]).add(moves.get(index));
        }

        var grouped = new java.util.ArrayList<BlockChange>(moves.size());
        int refusedBlocks = 0;
        int largestRefused = 0;
        var refusedByIntegration = new LinkedHashMap<Component, Integer>();
        // Group ids are assigned only to groups that actually move, so they stay contiguous.
        int group = 0;
        // Refusal is checked before size, so an integration-refused group is counted only in
        // refusedByIntegration.
        for (var members : groups) {
            // One integration refusal anywhere in a group refuses the whole group.
            Component integration = null;
            for (var change : members) {
                integration = refusals.get(change.pos());
                if (integration != null) break;
            }
            if (integration != null) {
                // Counts blocks per refusal message, in order of first refusal.
                refusedByIntegration.merge(integration, members.size(), Integer::sum);
                continue;
            }
            // A group of exactly maxGroupSize still moves.
            if (members.size() > maxGroupSize) {
                refusedBlocks += members.size();
                largestRefused = Math.max(largestRefused, members.size());
                continue;
            }
            for (var change : members) {
                var move = change.move();
                // Each move is rebuilt with its group id; every other field is carried over.
                grouped.add(BlockChange.move(change.pos(), move.destination(), move.expectedSource(),
                        move.expectedDestination(), move.swapDestination(), move.transform(), group,
                        move.selection()));
            }
            group++;
        }
        return new Grouping(grouped, refusedBlocks, largestRefused, refusedByIntegration);
    }

    /** The grouped moves plus how much was withheld. */
    record Grouping(
            List<BlockChange> changes,
            int refusedBlocks,
            int largestRefusedGroup,
            Map<Component, Integer> refusedByIntegration) {}

    private static int find(int[] parent, int x) {
        while (parent[x] != x) {
            // Path halving: each step points x at its grandparent.
            parent[x] = parent[parent[x]];
            x = parent[x];
        }
        return x;
    }

    private static void union(int[] parent, int a, int b) {
        int rootA = find(parent, a);
        int rootB = find(parent, b);
        // The smaller index becomes the root; grouping relies on this.
        if (rootA != rootB) parent[Math.max(rootA, rootB)] = Math.min(rootA, rootB);
    }
}
