/*
 * Draws an interactive 3D preview of a block snapshot inside a GUI rectangle, with a small axis
 * compass beside it. setSnapshot keeps only blocks with an exposed face, up to a config cap, and
 * recentres the camera only when the block content changes; rotate, zoom and resetCamera move an
 * orbiting camera. draw maps the GUI rectangle to framebuffer pixels and captures the GL state. It
 * then sets a perspective camera looking at the origin, draws each block offset by the fitted
 * centre, and always restores the captured state before drawing the compass with normal GUI state.
 */
package lu.zendarix.matter_manipulator.client.gui;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexSorting;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lu.zendarix.matter_manipulator.client.preview.PreviewRenderer;
import lu.zendarix.matter_manipulator.common.config.MMConfig;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.system.MemoryStack;

final class GuiPreviewScene {
  /**
   * Filtered, immutable list used by refit and draw; the source fields below remember the last
   * input so an identical call can return early.
   */
  private List<PreviewRenderer.PreviewBlock> blocks = List.of();
  private List<PreviewRenderer.PreviewBlock> sourceBlocks = List.of();
  private boolean sourceTruncated;
  private int sourceLimit;
  /**
   * Content hash of the last snapshot; only a changed hash triggers refit, so a new list with
   * equal blocks keeps the user's camera.
   */
  private int sourceHash;
  private double centerX;
  private double centerY;
  private double centerZ;
  private float yaw = 35.0F;
  private float pitch = 25.0F;
  private float distance = 8.0F;
  /**
   * Distance chosen by refit, which resetCamera returns to; distance itself is the live zoom.
   */
  private float fittedDistance = 8.0F;
  private boolean truncated;

  public void setSnapshot(PreviewRenderer.GuiPreviewSnapshot snapshot) {
    // The cap is the larger of the two configured block limits.
    int limit = Math.max(
        MMConfig.MAX_PREVIEW_BLOCKS.get(),
        MMConfig.MAX_CABLE_PREVIEW_BLOCKS.get());
    // The list is compared by reference, so a new list with the same content still goes through
    // filtering, but the hash check below stops it from refitting.
    if (snapshot.blocks() == this.sourceBlocks
        && snapshot.truncated() == this.sourceTruncated
        && limit == this.sourceLimit) {
      return;
    }
    this.sourceBlocks = snapshot.blocks();
    this.sourceTruncated = snapshot.truncated();
    this.sourceLimit = limit;
    // Order-dependent hash over truncation flag, positions and states; reordering the same blocks
    // counts as a change.
    int hash = Boolean.hashCode(snapshot.truncated());
    for (PreviewRenderer.PreviewBlock block : snapshot.blocks()) {
      hash = 31 * hash + block.pos().hashCode();
      hash = 31 * hash + block.state().hashCode();
    }
    boolean shouldFit = hash != this.sourceHash;
    this.sourceHash = hash;
    Set<BlockPos> allPositions = new HashSet<>();
    for (PreviewRenderer.PreviewBlock block : snapshot.blocks()) {
      allPositions.add(block.pos());
    }
    // Keep only blocks with at least one uncovered face; fully enclosed ones are never visible.
    List<PreviewRenderer.PreviewBlock> next = new ArrayList<>();
    for (PreviewRenderer.PreviewBlock block : snapshot.blocks()) {
      BlockPos pos = block.pos();
      boolean enclosed = true;
      // A block counts as enclosed only when all six neighbours are in the snapshot, e.g. in a
      // solid 3x3x3 cube only the centre block is dropped.
      for (Direction direction : Direction.values()) {
        if (!allPositions.contains(pos.relative(direction))) {
          enclosed = false;
          break;
        }
      }
      if (!enclosed) {
        next.add(block);
        if (next.size() == limit) {
          break;
        }
      }
    }
    this.blocks = List.copyOf(next);
    // Flagged when the source was already truncated, or when the cap was reached while some
    // positions, enclosed or not, were left out.
    this.truncated = snapshot.truncated()
        || (next.size() < allPositions.size() && next.size() == limit);
    if (shouldFit) {
      this.refit();
    }
  }

  public boolean isEmpty() {
    return this.blocks.isEmpty();
  }

  public boolean isTruncated() {
    return this.truncated;
  }

  public void rotate(double dx, double dy) {
    // Each dragged unit turns 0.55 degrees; pitch is clamped to ±89 so tan(pitch) in setupCamera
    // stays finite and the eye never lines up with the up vector.
    this.yaw += (float) dx * 0.55F;
    this.pitch = Math.max(-89.0F, Math.min(89.0F, this.pitch + (float) dy * 0.55F));
  }

  public void zoom(double scrollY) {
    // Step size grows with distance: at 8 it is max(0.75, 0.64) = 0.75 per scroll unit, at 100 it
    // is 8; the result stays within 2..512.
    this.distance =
        Math.max(2.0F, Math.min(512.0F, this.distance - (float) scrollY * Math.max(0.75F, this.distance * 0.08F)));
  }

  public void resetCamera() {
    this.yaw = 35.0F;
    this.pitch = 25.0F;
    this.distance = this.fittedDistance;
  }

  public void draw(GuiGraphics graphics, int x, int y, int width, int height) {
    if (this.blocks.isEmpty() || width <= 2 || height <= 2) {
      return;
    }
    // The GUI pose may be translated or scaled, so the rectangle's corners are transformed before
    // being converted to pixels.
    Matrix4f pose = graphics.pose().last().pose();
    Vector4f topLeft = pose.transform(new Vector4f(x, y, 0.0F, 1.0F));
    Vector4f bottomRight = pose.transform(new Vector4f(x + width, y + height, 0.0F, 1.0F));
    Viewport viewport = viewport(
        topLeft.x(),
        topLeft.y(),
        bottomRight.x() - topLeft.x(),
        bottomRight.y() - topLeft.y());
    // State is captured before any change; runWithRestoration restores it even if camera setup or
    // block drawing throws.
    GuiRenderState state = GuiRenderState.capture();
    runWithRestoration(
        () -> {
          this.setupCamera(viewport, (float) width / Math.max(1, height), state);
          this.drawBlocks();
        },
        state::restore);
    // Drawn after restoration so the compass uses ordinary GUI state, inset 25 and 24 units from
    // the bottom-right corner.
    this.drawCompass(graphics, x + width - 25, y + height - 24);
  }

  private void refit() {
    if (this.blocks.isEmpty()) {
      this.centerZ = this.centerY = this.centerX = 0.0;
      this.distance = this.fittedDistance = 8.0F;
      return;
    }
    int minX = Integer.MAX_VALUE;
    int minY = Integer.MAX_VALUE;
    int minZ = Integer.MAX_VALUE;
    int maxX = Integer.MIN_VALUE;
    int maxY = Integer.MIN_VALUE;
    int maxZ = Integer.MIN_VALUE;
    for (PreviewRenderer.PreviewBlock block : this.blocks) {
      BlockPos pos = block.pos();
      minX = Math.min(minX, pos.getX());
      minY = Math.min(minY, pos.getY());
      minZ = Math.min(minZ, pos.getZ());
      maxX = Math.max(maxX, pos.getX());
      maxY = Math.max(maxY, pos.getY());
      maxZ = Math.max(maxZ, pos.getZ());
    }
    // Each block spans [pos, pos+1), hence the +1: blocks at x 0..2 give centre (0+2+1)/2 = 1.5.
    this.centerX = (minX + maxX + 1.0) * 0.5;
    this.centerY = (minY + maxY + 1.0) * 0.5;
    this.centerZ = (minZ + maxZ + 1.0) * 0.5;
    int extent = Math.max(maxX - minX + 1, Math.max(maxY - minY + 1, maxZ - minZ + 1));
    // Distance grows with the largest side: extent 3 gives 3*1.65+2 = 6.95, never below 3; the
    // live distance is also held to the zoom maximum.
    this.fittedDistance = Math.max(3.0F, extent * 1.65F + 2.0F);
    this.distance = Math.min(512.0F, this.fittedDistance);
  }

  private void setupCamera(Viewport viewport, float aspect, GuiRenderState state) {
    RenderSystem.enableDepthTest();
    RenderSystem.enableBlend();
    // The scissor limits the clear to the preview rectangle so the rest of the screen keeps its
    // colour and depth.
    RenderSystem.viewport(viewport.x(), viewport.y(), viewport.width(), viewport.height());
    RenderSystem.depthMask(true);
    GL11.glEnable(GL11.GL_SCISSOR_TEST);
    GL11.glScissor(viewport.x(), viewport.y(), viewport.width(), viewport.height());
    RenderSystem.clearColor(0.035F, 0.055F, 0.075F, 1.0F);
    RenderSystem.clear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT, Minecraft.ON_OSX);
    GL11.glDisable(GL11.GL_SCISSOR_TEST);

    double yawRadians = Math.toRadians(this.yaw);
    double pitchRadians = Math.toRadians(this.pitch);
    // A horizontal unit vector at yaw plus a vertical tan(pitch) component, normalised, points up
    // by exactly pitch; e.g. yaw 0, pitch 45 gives (1,1,0)/√2, then scaled by distance.
    Vector3f horizontal = new Vector3f((float) Math.cos(yawRadians), 0.0F, (float) Math.sin(yawRadians));
    Vector3f vertical = new Vector3f(0.0F, (float) Math.tan(pitchRadians), 0.0F);
    Vector3f eye = horizontal.add(vertical).normalize().mul(this.distance);
    // Backups are recorded on the state object so restore only undoes the steps that actually ran.
    state.backupProjection();
    RenderSystem.setProjectionMatrix(
        new Matrix4f().setPerspective((float) Math.toRadians(55.0), Math.max(0.1F, aspect), 0.05F, 2048.0F),
        VertexSorting.byDistance(eye));
    Matrix4fStack modelView = RenderSystem.getModelViewStack();
    state.pushModelView(modelView);
    modelView.identity();
    // The camera always looks at the origin; drawBlocks shifts blocks by the fitted centre so the
    // bounding box sits there.
    modelView.mul(new Matrix4f().lookAt(eye, new Vector3f(), new Vector3f(0.0F, 1.0F, 0.0F)));
    RenderSystem.applyModelViewMatrix();
    RenderSystem.enableCull();
  }

  private void drawBlocks() {
    Minecraft minecraft = Minecraft.getInstance();
    MultiBufferSource.BufferSource buffer = minecraft.renderBuffers().bufferSource();
    BlockRenderDispatcher dispatcher = minecraft.getBlockRenderer();
    PoseStack pose = new PoseStack();
    for (PreviewRenderer.PreviewBlock block : this.blocks) {
      pose.pushPose();
      pose.translate(
          block.pos().getX() - this.centerX,
          block.pos().getY() - this.centerY,
          block.pos().getZ() - this.centerZ);
      try {
        // Each block gets its own pushed pose so a translation never leaks into the next block,
        // even when rendering throws.
        PreviewRenderer.renderPreviewBlock(dispatcher, pose, buffer, block);
      } catch (RuntimeException | LinkageError ignored) {
        // A block that fails to render is skipped so the rest of the preview still draws.
      } finally {
        pose.popPose();
      }
    }
    // Flushes all buffered geometry while the preview camera and viewport are still active.
    buffer.endBatch();
  }

  static void runWithRestoration(Runnable render, Runnable restore) {
    try {
      render.run();
    } finally {
      restore.run();
    }
  }

  private void drawCompass(GuiGraphics graphics, int centerX, int centerY) {
    double yawRadians = Math.toRadians(this.yaw);
    double pitchRadians = Math.toRadians(this.pitch);
    drawAxis(graphics, centerX, centerY, 1.0, 0.0, 0.0, yawRadians, pitchRadians, 0xFFFF6262, "X");
    drawAxis(graphics, centerX, centerY, 0.0, 1.0, 0.0, yawRadians, pitchRadians, 0xFF62E47E, "Y");
    drawAxis(graphics, centerX, centerY, 0.0, 0.0, 1.0, yawRadians, pitchRadians, 0xFF62A8FF, "Z");
  }

  private static void drawAxis(GuiGraphics graphics, int cx, int cy, double x, double y, double z,
      double yaw, double pitch, int color, String label) {
    double cosYaw = Math.cos(yaw);
    double sinYaw = Math.sin(yaw);
    // Rotates the unit axis about Y by yaw, then tilts by pitch; yawX becomes the horizontal
    // offset and screenY the vertical one, each scaled to 13 units, with screen y flipped.
    double yawX = x * sinYaw - z * cosYaw;
    double yawZ = x * cosYaw + z * sinYaw;
    double screenY = y * Math.cos(pitch) - yawZ * Math.sin(pitch);
    int ex = cx + (int) Math.round(yawX * 13.0);
    int ey = cy - (int) Math.round(screenY * 13.0);
    line(graphics, cx, cy, ex, ey, color);
    graphics.drawString(Minecraft.getInstance().font, label, ex - 2, ey - 4, color, false);
  }

  /**
   * Integer Bresenham line drawn as one-unit fills, including both endpoints; err balances the x
   * step against the negative dy.
   */
  private static void line(GuiGraphics graphics, int x0, int y0, int x1, int y1, int color) {
    int dx = Math.abs(x1 - x0);
    int sx = x0 < x1 ? 1 : -1;
    int dy = -Math.abs(y1 - y0);
    int sy = y0 < y1 ? 1 : -1;
    int err = dx + dy;
    while (true) {
      graphics.fill(x0, y0, x0 + 1, y0 + 1, color);
      if (x0 == x1 && y0 == y1) {
        break;
      }
      int e2 = err * 2;
      if (e2 >= dy) {
        err += dy;
        x0 += sx;
      }
      if (e2 <= dx) {
        err += dx;
        y0 += sy;
      }
    }
  }

  private static Viewport viewport(float left, float top, float scaledWidth, float scaledHeight) {
    Window window = Minecraft.getInstance().getWindow();
    // GUI-to-framebuffer scale per axis; GL's origin is bottom-left, so y is the window height
    // minus the scaled top minus the height.
    double scaleX = (double) window.getWidth() / window.getGuiScaledWidth();
    double scaleY = (double) window.getHeight() / window.getGuiScaledHeight();
    int width = Math.max(1, (int) (scaledWidth * scaleX));
    int height = Math.max(1, (int) (scaledHeight * scaleY));
    return new Viewport(
        (int) (left * scaleX),
        window.getHeight() - (int) (top * scaleY) - height,
        width,
        height);
  }

  private record Viewport(int x, int y, int width, int height) {
  }

  /**
   * Snapshot of the GL state that setupCamera changes, taken by capture and written back by
   * restore.
   */
  private static final class GuiRenderState {
    private final int[] viewport;
    private final int[] scissorBox;
    private final float[] clearColor;
    private final boolean depthTest;
    private final boolean blend;
    private final boolean cull;
    private final boolean scissor;
    private final boolean depthMask;
    /**
     * Set by backupProjection and pushModelView so restore pops and restores only what was pushed,
     * keeping the stacks balanced if setup fails early.
     */
    private boolean projectionBackedUp;
    private boolean modelViewPushed;

    private GuiRenderState(
        int[] viewport,
        int[] scissorBox,
        float[] clearColor,
        boolean depthTest,
        boolean blend,
        boolean cull,
        boolean scissor,
        boolean depthMask) {
      this.viewport = viewport;
      this.scissorBox = scissorBox;
      this.clearColor = clearColor;
      this.depthTest = depthTest;
      this.blend = blend;
      this.cull = cull;
      this.scissor = scissor;
      this.depthMask = depthMask;
    }

    private static GuiRenderState capture() {
      // The query buffers live on the thread's MemoryStack and are released when the try block
      // ends, after their values are copied into arrays.
      try (MemoryStack stack = MemoryStack.stackPush()) {
        IntBuffer viewport = stack.mallocInt(4);
        GL11.glGetIntegerv(GL11.GL_VIEWPORT, viewport);
        IntBuffer scissor = stack.mallocInt(4);
        GL11.glGetIntegerv(GL11.GL_SCISSOR_BOX, scissor);
        FloatBuffer clearColor = stack.mallocFloat(4);
        GL11.glGetFloatv(GL11.GL_COLOR_CLEAR_VALUE, clearColor);
        return new GuiRenderState(
            new int[] { viewport.get(0), viewport.get(1), viewport.get(2), viewport.get(3) },
            new int[] { scissor.get(0), scissor.get(1), scissor.get(2), scissor.get(3) },
            new float[] {
                clearColor.get(0), clearColor.get(1), clearColor.get(2), clearColor.get(3)
            },
            GL11.glIsEnabled(GL11.GL_DEPTH_TEST),
            GL11.glIsEnabled(GL11.GL_BLEND),
            GL11.glIsEnabled(GL11.GL_CULL_FACE),
            GL11.glIsEnabled(GL11.GL_SCISSOR_TEST),
            GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK));
      }
    }

    private void backupProjection() {
      RenderSystem.backupProjectionMatrix();
      this.projectionBackedUp = true;
    }

    private void pushModelView(Matrix4fStack modelView) {
      modelView.pushMatrix();
      this.modelViewPushed = true;
    }

    private void restore() {
      // Clears depth first so the preview's depth values cannot hide GUI elements drawn later.
      RenderSystem.clear(GL11.GL_DEPTH_BUFFER_BIT, Minecraft.ON_OSX);
      if (this.projectionBackedUp) {
        RenderSystem.restoreProjectionMatrix();
      }
      if (this.modelViewPushed) {
        RenderSystem.getModelViewStack().popMatrix();
        // Re-uploads the popped model-view matrix so later draws use the restored matrix.
        RenderSystem.applyModelViewMatrix();
      }
      RenderSystem.viewport(
          this.viewport[0],
          this.viewport[1],
          this.viewport[2],
          this.viewport[3]);
      RenderSystem.depthMask(this.depthMask);
      setEnabled(this.depthTest, RenderSystem::enableDepthTest, RenderSystem::disableDepthTest);
      setEnabled(this.blend, RenderSystem::enableBlend, RenderSystem::disableBlend);
      setEnabled(this.cull, RenderSystem::enableCull, RenderSystem::disableCull);
      // The scissor box is restored before the scissor test is switched back to its captured on or
      // off state.
      GL11.glScissor(
          this.scissorBox[0],
          this.scissorBox[1],
          this.scissorBox[2],
          this.scissorBox[3]);
      setEnabled(this.scissor, () -> GL11.glEnable(GL11.GL_SCISSOR_TEST),
          () -> GL11.glDisable(GL11.GL_SCISSOR_TEST));
      RenderSystem.clearColor(
          this.clearColor[0],
          this.clearColor[1],
          this.clearColor[2],
          this.clearColor[3]);
    }

    private static void setEnabled(boolean enabled, Runnable enable, Runnable disable) {
      if (enabled) {
        enable.run();
      } else {
        disable.run();
      }
    }
  }
}
