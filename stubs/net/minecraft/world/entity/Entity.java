// Stand-in for Minecraft's Entity: position, rotation, view vector, level and identity, only what this mod calls.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public abstract class Entity {
    private static int nextId;

    private final EntityType<?> type;
    private final int id = ++nextId;
    private Level level;
    protected UUID uuid = UUID.randomUUID();
    private Vec3 position = Vec3.ZERO;
    private BlockPos blockPosition = BlockPos.ZERO;
    private float yRot;
    private float xRot;
    private boolean shiftKeyDown;
    @Nullable
    private RemovalReason removalReason;
    public boolean blocksBuilding;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    public EntityType<?> getType() {
        return type;
    }

    public int getId() {
        return id;
    }

    public Level level() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    @Nullable
    public MinecraftServer getServer() {
        return level.getServer();
    }

    public UUID getUUID() {
        return uuid;
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    public String getStringUUID() {
        return uuid.toString();
    }

    // ── Position and rotation ──

    public Vec3 position() {
        return position;
    }

    public double getX() {
        return position.x;
    }

    public double getY() {
        return position.y;
    }

    public double getZ() {
        return position.z;
    }

    public BlockPos blockPosition() {
        return blockPosition;
    }

    public void setPos(double x, double y, double z) {
        this.position = new Vec3(x, y, z);
        this.blockPosition = BlockPos.containing(x, y, z);
    }

    public void setPos(Vec3 position) {
        setPos(position.x, position.y, position.z);
    }

    public void moveTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        setYRot(yRot);
        setXRot(xRot);
    }

    public void moveTo(Vec3 position) {
        setPos(position);
    }

    /** Yaw in degrees: 0 looks south (+Z), 90 west, 180 north, 270 east. */
    public float getYRot() {
        return yRot;
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    /** Pitch in degrees: positive looks down, clamped to ±90. */
    public float getXRot() {
        return xRot;
    }

    public void setXRot(float xRot) {
        this.xRot = Math.max(-90.0F, Math.min(90.0F, xRot));
    }

    /**
     * The partial tick is ignored and no previous rotation is kept, so both view rotations are
     * always the current ones. Minecraft interpolates from the previous tick's rotation.
     */
    public float getViewYRot(float partialTick) {
        return getYRot();
    }

    public float getViewXRot(float partialTick) {
        return getXRot();
    }

    public Vec3 getViewVector(float partialTick) {
        return calculateViewVector(getViewXRot(partialTick), getViewYRot(partialTick));
    }

    public Vec3 getLookAngle() {
        return getViewVector(1.0F);
    }

    /** The unit vector for a pitch and yaw in degrees. */
    protected final Vec3 calculateViewVector(float xRot, float yRot) {
        double pitch = Math.toRadians(xRot);
        double yaw = Math.toRadians(-yRot);
        double horizontal = Math.cos(pitch);
        return new Vec3(Math.sin(yaw) * horizontal, -Math.sin(pitch), Math.cos(yaw) * horizontal);
    }

    public float getEyeHeight() {
        return type.eyeHeight();
    }

    public double getEyeY() {
        return getY() + getEyeHeight();
    }

    public Vec3 getEyePosition() {
        return new Vec3(getX(), getEyeY(), getZ());
    }

    /**
     * The partial tick has no effect here, while Minecraft interpolates from the previous tick's
     * position.
     */
    public Vec3 getEyePosition(float partialTick) {
        return getEyePosition();
    }

    public float getBbWidth() {
        return type.getWidth();
    }

    public float getBbHeight() {
        return type.getHeight();
    }

    public AABB getBoundingBox() {
        double half = getBbWidth() / 2.0;
        return new AABB(getX() - half, getY(), getZ() - half, getX() + half, getY() + getBbHeight(), getZ() + half);
    }

    public double distanceToSqr(double x, double y, double z) {
        double dx = getX() - x, dy = getY() - y, dz = getZ() - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public double distanceToSqr(Vec3 position) {
        return distanceToSqr(position.x, position.y, position.z);
    }

    public float distanceTo(Entity entity) {
        return (float) Math.sqrt(distanceToSqr(entity.position()));
    }

    // ── Sneaking ──

    public boolean isShiftKeyDown() {
        return shiftKeyDown;
    }

    public void setShiftKeyDown(boolean shiftKeyDown) {
        this.shiftKeyDown = shiftKeyDown;
    }

    /** Crouching follows the sneak key; poses are not simulated. */
    public boolean isCrouching() {
        return isShiftKeyDown();
    }

    public boolean isSteppingCarefully() {
        return isShiftKeyDown();
    }

    public boolean isSpectator() {
        return false;
    }

    // ── Removal ──

    public boolean isRemoved() {
        return removalReason != null;
    }

    @Nullable
    public RemovalReason getRemovalReason() {
        return removalReason;
    }

    public void remove(RemovalReason reason) {
        setRemoved(reason);
    }

    public void discard() {
        remove(RemovalReason.DISCARDED);
    }

    /**
     * Only the first reason is recorded and nothing else happens. In Minecraft, removal also
     * notifies the level's entity callback.
     */
    public void setRemoved(RemovalReason reason) {
        if (removalReason == null) removalReason = reason;
    }

    public boolean isAlive() {
        return !isRemoved();
    }

    // ── Naming and messages ──

    public Component getName() {
        return Component.translatable(type.getDescriptionId());
    }

    /**
     * This gives the bare name, without the team formatting, hover event and insertion that
     * Minecraft adds to a display name.
     */
    public Component getDisplayName() {
        return getName();
    }

    public void sendSystemMessage(Component message) {
    }

    public enum RemovalReason {
        KILLED(true, false),
        DISCARDED(true, false),
        UNLOADED_TO_CHUNK(false, true),
        UNLOADED_WITH_PLAYER(false, false),
        CHANGED_DIMENSION(false, false);

        private final boolean destroy;
        private final boolean save;

        RemovalReason(boolean destroy, boolean save) {
            this.destroy = destroy;
            this.save = save;
        }

        public boolean shouldDestroy() {
            return destroy;
        }

        public boolean shouldSave() {
            return save;
        }
    }
}
