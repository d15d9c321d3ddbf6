// Stand-in for Minecraft's RenderSystem: no GL here; it keeps the matrices and shader colour it is given, queues render
// calls and keeps a record of each mesh drawn with the matrices it was drawn with.
package com.mojang.blaze3d.systems;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import com.mojang.blaze3d.pipeline.RenderCall;
import com.mojang.blaze3d.vertex.VertexSorting;

import net.minecraft.client.renderer.ShaderInstance;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Matrix4fStack;

public class RenderSystem {
    private static final ConcurrentLinkedQueue<RenderCall> RECORDED = new ConcurrentLinkedQueue<>();
    private static final Matrix4fStack MODEL_VIEW_STACK = new Matrix4fStack(16);
    private static final float[] SHADER_COLOR = {1.0F, 1.0F, 1.0F, 1.0F};
    @Nullable
    private static Thread renderThread;
    private static Matrix4f projectionMatrix = new Matrix4f();
    private static Matrix4f savedProjectionMatrix = new Matrix4f();
    private static Matrix4f modelViewMatrix = new Matrix4f();
    private static final List<Draw> DRAWN = new ArrayList<>();

    /** A mesh the game would have drawn: its vertex count and the matrices it would have been drawn with. */
    public record Draw(int vertices, Matrix4f projection, Matrix4f modelView) {
    }

    public static void recordDraw(int vertices) {
        DRAWN.add(new Draw(vertices, new Matrix4f(projectionMatrix), new Matrix4f(modelViewMatrix)));
    }

    /** The meshes drawn since the last call. */
    public static List<Draw> takeDraws() {
        List<Draw> draws = List.copyOf(DRAWN);
        DRAWN.clear();
        return draws;
    }

    /** Makes the calling thread the render thread. */
    public static void initRenderThread() {
        renderThread = Thread.currentThread();
    }

    public static boolean isOnRenderThread() {
        return Thread.currentThread() == renderThread;
    }

    public static void assertOnRenderThread() {
        if (!isOnRenderThread()) throw new IllegalStateException("Rendersystem called from wrong thread");
    }

    public static void recordRenderCall(RenderCall call) {
        RECORDED.add(call);
    }

    /** Runs the queued render calls, as the render loop does each frame. */
    public static void replayQueue() {
        RenderCall call;
        while ((call = RECORDED.poll()) != null) call.execute();
    }

    public static void enableBlend() {
    }

    public static void disableBlend() {
    }

    public static void enableDepthTest() {
    }

    public static void disableDepthTest() {
    }

    public static void enableCull() {
    }

    public static void disableCull() {
    }

    public static void depthMask(boolean mask) {
    }

    public static void viewport(int x, int y, int width, int height) {
    }

    public static void clearColor(float red, float green, float blue, float alpha) {
    }

    public static void clear(int mask, boolean checkError) {
    }

    public static void setShaderColor(float red, float green, float blue, float alpha) {
        SHADER_COLOR[0] = red;
        SHADER_COLOR[1] = green;
        SHADER_COLOR[2] = blue;
        SHADER_COLOR[3] = alpha;
    }

    public static float[] getShaderColor() {
        return SHADER_COLOR;
    }

    @Nullable
    public static ShaderInstance getShader() {
        return null;
    }

    public static void setProjectionMatrix(Matrix4f matrix, VertexSorting sorting) {
        projectionMatrix = new Matrix4f(matrix);
    }

    public static Matrix4f getProjectionMatrix() {
        return projectionMatrix;
    }

    public static void backupProjectionMatrix() {
        savedProjectionMatrix = projectionMatrix;
    }

    public static void restoreProjectionMatrix() {
        projectionMatrix = savedProjectionMatrix;
    }

    public static Matrix4fStack getModelViewStack() {
        return MODEL_VIEW_STACK;
    }

    public static void applyModelViewMatrix() {
        modelViewMatrix = new Matrix4f(MODEL_VIEW_STACK);
    }

    public static Matrix4f getModelViewMatrix() {
        return modelViewMatrix;
    }
}
