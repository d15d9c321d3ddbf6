// Stand-in for Minecraft's VertexSorting: orders quad centroids, farthest first.
package com.mojang.blaze3d.vertex;

import java.util.Comparator;
import java.util.stream.IntStream;

import org.joml.Vector3f;

public interface VertexSorting {
    VertexSorting DISTANCE_TO_ORIGIN = byDistance(0.0F, 0.0F, 0.0F);

    int[] sort(Vector3f[] centroids);

    static VertexSorting byDistance(float x, float y, float z) {
        return byDistance(new Vector3f(x, y, z));
    }

    static VertexSorting byDistance(Vector3f origin) {
        return centroids -> {
            float[] distances = new float[centroids.length];
            for (int i = 0; i < centroids.length; i++) distances[i] = origin.distanceSquared(centroids[i]);
            return IntStream.range(0, centroids.length).boxed()
                    .sorted(Comparator.comparingDouble((Integer i) -> distances[i]).reversed())
                    .mapToInt(Integer::intValue).toArray();
        };
    }
}
