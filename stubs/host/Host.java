// Stand-in for NeoForge's loader and the game around the mod: it constructs the mod as NeoForge would, posts its
// events, runs a server with one level and a player and a client for that player, and plays that player's inputs.
package host;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.annotation.Annotation;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.stream.Stream;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import lu.zendarix.matter_manipulator.MatterManipulator;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.data.DataGenerator;
import net.minecraft.data.PackOutput;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.event.lifecycle.ParallelDispatchEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.data.ExistingFileHelper;
import net.neoforged.neoforge.data.event.GatherDataEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.registries.RegisterEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;
import net.neoforged.neoforgespi.language.IModInfo;

import org.apache.maven.artifact.versioning.ArtifactVersion;
import org.apache.maven.artifact.versioning.DefaultArtifactVersion;
import org.joml.Matrix4f;
import org.lwjgl.egl.EGL10;
import org.lwjgl.egl.EGL14;
import org.lwjgl.egl.EGL15;
import org.lwjgl.opengl.GL;
import org.lwjgl.system.Configuration;

public final class Host {
    /** The integrated mods a run may load, with what loading each registers on its mod bus. */
    public static final Map<String, Consumer<IEventBus>> INTEGRATED_MODS = new LinkedHashMap<>();

    static {
        INTEGRATED_MODS.put("ae2", bus -> appeng.core.AppEng.init());
        INTEGRATED_MODS.put("gtceu", com.gregtechceu.gtceu.GTCEu::init);
        INTEGRATED_MODS.put("fluxnetworks", sonar.fluxnetworks.FluxNetworks::init);
        INTEGRATED_MODS.put("framedblocks", xfacthd.framedblocks.common.FBContent::init);
        INTEGRATED_MODS.put("laserio", com.direwolf20.laserio.setup.Registration::init);
        INTEGRATED_MODS.put("cb_multipart", bus -> {
            codechicken.multipart.init.CBMultipartModContent.init(bus);
            codechicken.microblock.init.CBMicroblockModContent.init(bus);
        });
        INTEGRATED_MODS.put("projectred_core", bus -> mrtjp.projectred.integration.ProjectRedIntegration.init(bus));
        INTEGRATED_MODS.put("projectred_transmission", bus -> {
            mrtjp.projectred.transmission.ProjectRedTransmission.init(bus);
            mrtjp.projectred.transmission.ProjectRedTransmission.initClient();
        });
        INTEGRATED_MODS.put("projectred_expansion", mrtjp.projectred.expansion.ProjectRedExpansion::init);
        INTEGRATED_MODS.put("littletiles", team.creative.littletiles.LittleTilesRegistry::init);
        INTEGRATED_MODS.put("rechiseled", com.supermartijn642.rechiseled.Rechiseled::init);
        INTEGRATED_MODS.put("domum_ornamentum", com.ldtteam.domumornamentum.block.ModBlocks::init);
    }

    /** Other mods a run loads, by id with their constructor, each constructed after this mod as a mod depending on it. */
    public static final Map<String, Consumer<IEventBus>> ADDONS = new LinkedHashMap<>();

    private static final UUID PLAYER_ID = UUID.fromString("380df991-f603-344c-a090-369bad2a924a");

    private final Path gameDir;
    private final IEventBus modBus = BusBuilder.builder().build();
    private final ModContainer container;
    private final Minecraft minecraft;
    private final RegisterKeyMappingsEvent keyMappings;
    private final RegisterGuiLayersEvent guiLayers = new RegisterGuiLayersEvent();
    private final RegisterClientReloadListenersEvent reloadListeners = new RegisterClientReloadListenersEvent();
    private final CommandDispatcher<CommandSourceStack> clientCommands = new CommandDispatcher<>();
    private MinecraftServer server;
    private ServerPlayer player;
    private LocalPlayer clientPlayer;

    /** Loads the mod as NeoForge would, with the integrated mods named, then starts a server and joins it. */
    public static Host start(Path gameDir, String... integratedMods) {
        return new Host(gameDir, List.of(integratedMods));
    }

    private Host(Path gameDir, List<String> integratedMods) {
        this.gameDir = gameDir;
        FMLPaths.loadAbsolutePaths(gameDir);
        FMLEnvironment.dist = Dist.CLIENT;
        FMLEnvironment.production = false;
        makeGlContextCurrent();
        minecraft = new Minecraft(gameDir.toFile(), new Window(1L, 854, 480, 2.0));

        List<ModContainer> mods = new ArrayList<>();
        mods.add(new ModContainer(new ModInfo("minecraft", "1.21.1")));
        mods.add(new ModContainer(new ModInfo("neoforge", "21.1.0")));
        container = new ModContainer(new ModInfo(MatterManipulator.MOD_ID, "1.0.0"));
        mods.add(container);
        for (String id : integratedMods) {
            if (!INTEGRATED_MODS.containsKey(id)) throw new IllegalArgumentException("Unknown integrated mod " + id);
            mods.add(new ModContainer(new ModInfo(id, "1.0.0")));
        }
        for (String id : ADDONS.keySet()) mods.add(new ModContainer(new ModInfo(id, "1.0.0")));
        ModList.of(mods);

        // Construction, then the annotated subscribers, as NeoForge's scan registers them.
        for (String id : integratedMods) INTEGRATED_MODS.get(id).accept(modBus);
        new MatterManipulator(modBus, container);
        ADDONS.values().forEach(addon -> addon.accept(modBus));
        registerSubscribers();

        // Registries, client registrations, payloads and capabilities, then configs and setup.
        for (ResourceKey<? extends Registry<?>> key : registryOrder()) {
            modBus.post(new RegisterEvent(key, BuiltInRegistries.REGISTRY.get(key.location())));
        }
        keyMappings = modBus.post(new RegisterKeyMappingsEvent(minecraft.options));
        modBus.post(guiLayers);
        modBus.post(reloadListeners);
        modBus.post(new RegisterPayloadHandlersEvent());
        modBus.post(new RegisterCapabilitiesEvent());
        loadConfigs(ModConfig.Type.CLIENT);
        loadConfigs(ModConfig.Type.COMMON);
        setup(new FMLCommonSetupEvent());
        setup(new FMLClientSetupEvent());

        startServer();
    }

    // ── Loading ──

    /** EGL's platform for a display with no window system (EGL_MESA_platform_surfaceless). */
    private static final int EGL_PLATFORM_SURFACELESS_MESA = 0x31DD;

    /**
     * The game's window keeps an OpenGL context current on the client thread, and the mod calls GL11 itself; here
     * that context is Mesa's software renderer through EGL, with no window and no surface.
     */
    private static void makeGlContextCurrent() {
        // LWJGL's checks refuse EGL's default display, 0, which the surfaceless platform takes.
        Configuration.DISABLE_CHECKS.set(true);
        long display = EGL15.eglGetPlatformDisplay(EGL_PLATFORM_SURFACELESS_MESA, 0L, null);
        if (display == EGL10.EGL_NO_DISPLAY || !EGL10.eglInitialize(display, (int[]) null, null)) {
            throw new IllegalStateException("No EGL display; install Debian's libegl1, libegl-mesa0 and libgl1-mesa-dri");
        }
        EGL14.eglBindAPI(EGL14.EGL_OPENGL_API);
        long context = EGL10.eglCreateContext(display, 0L, EGL10.EGL_NO_CONTEXT, (int[]) null);
        if (context == EGL10.EGL_NO_CONTEXT || !EGL10.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, context)) {
            throw new IllegalStateException("No EGL context: error 0x" + Integer.toHexString(EGL10.eglGetError()));
        }
        GL.createCapabilities();
    }

    private record ModInfo(String id, String version) implements IModInfo {
        @Override
        public String getModId() {
            return id;
        }

        @Override
        public ArtifactVersion getVersion() {
            return new DefaultArtifactVersion(version);
        }
    }

    /** Registers every class of the mod marked @EventBusSubscriber for this side on its bus. */
    private void registerSubscribers() {
        for (Class<?> type : modClasses()) {
            EventBusSubscriber subscriber = type.getAnnotation(EventBusSubscriber.class);
            if (subscriber == null || !Arrays.asList(subscriber.value()).contains(FMLEnvironment.dist)) continue;
            (subscriber.bus() == EventBusSubscriber.Bus.MOD ? modBus : NeoForge.EVENT_BUS).register(type);
        }
    }

    /** The mod's classes, read from where its code was loaded, without initializing them. */
    private static List<Class<?>> modClasses() {
        try {
            Path root = Path.of(MatterManipulator.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            List<Class<?>> classes = new ArrayList<>();
            if (Files.isDirectory(root)) {
                try (Stream<Path> files = Files.walk(root.resolve("lu"))) {
                    for (Path file : (Iterable<Path>) files::iterator) {
                        String name = root.relativize(file).toString();
                        if (name.endsWith(".class")) classes.add(load(name));
                    }
                }
            } else {
                try (var jar = new java.util.jar.JarFile(root.toFile())) {
                    for (var entry : (Iterable<java.util.jar.JarEntry>) jar.stream()::iterator) {
                        if (entry.getName().startsWith("lu/") && entry.getName().endsWith(".class")) classes.add(load(entry.getName()));
                    }
                }
            }
            return classes;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Class<?> load(String path) {
        try {
            return Class.forName(path.substring(0, path.length() - 6).replace('/', '.').replace('\\', '.'), false, Host.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Data components, blocks and items first, as entries of later registries refer to them. */
    private static List<ResourceKey<? extends Registry<?>>> registryOrder() {
        List<ResourceKey<? extends Registry<?>>> order = new ArrayList<>(List.of(
                Registries.DATA_COMPONENT_TYPE, Registries.BLOCK, Registries.ITEM, Registries.BLOCK_ENTITY_TYPE));
        for (ResourceKey<? extends Registry<?>> key : BuiltInRegistries.REGISTRY.registryKeySet()) {
            if (!order.contains(key)) order.add(key);
        }
        return order;
    }

    private void loadConfigs(ModConfig.Type type) {
        container.getConfigs().stream().filter(config -> config.type() == type).forEach(config -> config.spec().load());
    }

    private void setup(ParallelDispatchEvent event) {
        modBus.post(event);
        event.runEnqueuedWork();
    }

    private void startServer() {
        server = new MinecraftServer(gameDir.resolve("saves/world"));
        ServerLifecycleHooks.handleServerAboutToStart(server);
        loadConfigs(ModConfig.Type.SERVER);
        GameProfile profile = new GameProfile(PLAYER_ID, "Dev");
        player = new ServerPlayer(server, server.overworld(), profile);
        server.getPlayerList().placeNewPlayer(player);

        minecraft.level = new ClientLevel(Level.OVERWORLD, server.registryAccess(), FeatureFlagSet.of());
        clientPlayer = new LocalPlayer(minecraft, minecraft.level, profile);
        minecraft.player = clientPlayer;
        NetworkRegistry.connect(player, clientPlayer);
        NeoForge.EVENT_BUS.post(new RegisterClientCommandsEvent(clientCommands));
        moveTo(new Vec3(0.5, 0, 0.5), 0, 0);
    }

    /** Logs the player out and stops the server, posting the events the game posts then. */
    public void stop() {
        if (minecraft.screen != null) minecraft.setScreen(null);
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(clientPlayer));
        NeoForge.EVENT_BUS.post(new LevelEvent.Unload(minecraft.level));
        NetworkRegistry.connect(null, null);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        server.getPlayerList().remove(player);
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(server));
        for (ServerLevel level : server.getAllLevels()) NeoForge.EVENT_BUS.post(new LevelEvent.Unload(level));
        ServerLifecycleHooks.handleServerStopped(server);
    }

    /** A data run: the mod's providers write into {@code output}. */
    public void runData(Path output) {
        DataGenerator generator = new DataGenerator(new PackOutput(output));
        CompletableFuture<HolderLookup.Provider> lookup = CompletableFuture.completedFuture(server.registryAccess());
        modBus.post(new GatherDataEvent(generator, lookup, new ExistingFileHelper(), true, true));
        generator.run();
    }

    // ── What a run reads ──

    public IEventBus modBus() {
        return modBus;
    }

    public MinecraftServer server() {
        return server;
    }

    public ServerLevel level() {
        return server.overworld();
    }

    public ServerPlayer player() {
        return player;
    }

    public Minecraft minecraft() {
        return minecraft;
    }

    public LocalPlayer clientPlayer() {
        return clientPlayer;
    }

    public List<KeyMapping> keyMappings() {
        return keyMappings.registered();
    }

    public List<RegisterGuiLayersEvent.Registered> guiLayers() {
        return guiLayers.layers();
    }

    public BlockState block(BlockPos pos) {
        return level().getBlockState(pos);
    }

    /** The chat lines the server sent the player, as English text. */
    public List<String> messages() {
        return player.getReceivedMessages().stream().map(message -> message.message().getString()).toList();
    }

    /** The lines the client showed the player itself (chat and action bar). */
    public List<String> clientMessages() {
        return clientPlayer.getReceivedMessages().stream().map(message -> message.message().getString()).toList();
    }

    // ── The world, as a run sets it up ──

    /** Sets a block on the server; the client sees it after the next tick. */
    public void setBlock(BlockPos pos, BlockState state) {
        level().setBlock(pos, state, Block.UPDATE_ALL);
        syncBlocks();
    }

    /** Puts a stack in a hand, on the server and as the client's own copy. */
    public void hold(InteractionHand hand, ItemStack stack) {
        player.setItemInHand(hand, stack);
        clientPlayer.setItemInHand(hand, stack.copy());
    }

    /** Adds a stack to the inventory on both sides. */
    public void give(ItemStack stack) {
        clientPlayer.getInventory().add(stack.copy());
        player.getInventory().add(stack);
    }

    public void creative(boolean instabuild) {
        player.getAbilities().instabuild = instabuild;
        clientPlayer.getAbilities().instabuild = instabuild;
    }

    public void sneak(boolean sneaking) {
        player.setShiftKeyDown(sneaking);
        clientPlayer.setShiftKeyDown(sneaking);
    }

    /** Stands the player at a position with the given yaw and pitch, in degrees. */
    public void moveTo(Vec3 position, float yRot, float xRot) {
        player.moveTo(position.x, position.y, position.z, yRot, xRot);
        clientPlayer.moveTo(position.x, position.y, position.z, yRot, xRot);
        pick();
    }

    /** Turns the player to look at a point. */
    public void lookAt(Vec3 target) {
        Vec3 eye = player.getEyePosition();
        Vec3 d = target.subtract(eye);
        float yRot = (float) Math.toDegrees(Math.atan2(-d.x, d.z));
        float xRot = (float) Math.toDegrees(-Math.atan2(d.y, Math.sqrt(d.x * d.x + d.z * d.z)));
        moveTo(player.position(), yRot, xRot);
    }

    /** Looks at the middle of a block's face. */
    public void lookAt(BlockPos pos, Direction face) {
        lookAt(Vec3.atCenterOf(pos).add(face.getStepX() * 0.5, face.getStepY() * 0.5, face.getStepZ() * 0.5));
    }

    // ── Inputs ──

    /** The client's look target, as the game picks it each frame. */
    public HitResult pick() {
        Vec3 eye = clientPlayer.getEyePosition();
        Vec3 end = eye.add(clientPlayer.getViewVector(1.0F).scale(clientPlayer.blockInteractionRange()));
        minecraft.hitResult = minecraft.level.clip(new ClipContext(eye, end, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, clientPlayer));
        return minecraft.hitResult;
    }

    /**
     * A press of the use key with the main hand, as the client handles it: the interaction event may take it;
     * otherwise the item is used on the block looked at, or in the air, first on the client, then on the server.
     */
    public InteractionResult use() {
        return use(InteractionHand.MAIN_HAND);
    }

    public InteractionResult use(InteractionHand hand) {
        HitResult hit = pick();
        var event = NeoForge.EVENT_BUS.post(new InputEvent.InteractionKeyMappingTriggered(1, minecraft.options.keyUse, hand));
        if (event.isCanceled()) return InteractionResult.FAIL;
        if (hit instanceof BlockHitResult blockHit && hit.getType() == HitResult.Type.BLOCK) {
            InteractionResult result = clientPlayer.getItemInHand(hand).getItem().useOn(new UseOnContext(clientPlayer, hand, blockHit));
            InteractionResult serverResult = player.getItemInHand(hand).getItem().useOn(new UseOnContext(player, hand, blockHit));
            if (result.consumesAction()) return serverResult;
        }
        clientPlayer.getItemInHand(hand).getItem().use(minecraft.level, clientPlayer, hand);
        return player.getItemInHand(hand).getItem().use(level(), player, hand).getResult();
    }

    /** A click of a key mapping, handled on the next tick. */
    public void press(KeyMapping key) {
        key.click();
    }

    /** Holds a key mapping down, or lets it go. */
    public void holdKey(KeyMapping key, boolean down) {
        key.setDown(down);
    }

    /** Holds a raw key (such as GLFW_KEY_LEFT_CONTROL), as modifier checks read it. */
    public void holdRawKey(int glfwKey, boolean down) {
        InputConstants.setKeyDown(glfwKey, down);
    }

    /** A turn of the mouse wheel over the world; true when the mod took it. */
    public boolean scrollWorld(double delta) {
        return NeoForge.EVENT_BUS.post(new InputEvent.MouseScrollingEvent(0, delta, 427, 240, false, false, false)).isCanceled();
    }

    /** Runs a client command, as typed in chat without the slash. */
    public void command(String command) {
        try {
            clientCommands.execute(command, new CommandSourceStack());
        } catch (CommandSyntaxException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public Screen screen() {
        return minecraft.screen;
    }

    public boolean click(double x, double y) {
        boolean taken = minecraft.screen.mouseClicked(x, y, 0);
        if (minecraft.screen != null) minecraft.screen.mouseReleased(x, y, 0);
        return taken;
    }

    public boolean drag(double fromX, double fromY, double toX, double toY) {
        minecraft.screen.mouseClicked(fromX, fromY, 0);
        boolean taken = minecraft.screen.mouseDragged(toX, toY, 0, toX - fromX, toY - fromY);
        minecraft.screen.mouseReleased(toX, toY, 0);
        return taken;
    }

    public boolean scroll(double x, double y, double delta) {
        return minecraft.screen.mouseScrolled(x, y, 0, delta);
    }

    public boolean key(int glfwKey) {
        return minecraft.screen.keyPressed(glfwKey, 0, 0);
    }

    public void type(String text) {
        for (char c : text.toCharArray()) minecraft.screen.charTyped(c, 0);
    }

    // ── Time ──

    /** One game tick: the client's, then the server's; blocks the server changed reach the client. */
    public void tick() {
        NetworkRegistry.runClientWork();
        minecraft.runAllTasks();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        minecraft.level.tickTime();
        if (minecraft.screen != null) minecraft.screen.tick();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());

        NetworkRegistry.runServerWork();
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(() -> true, server));
        server.tickServer(() -> true);
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(() -> true, server));
        syncBlocks();
        NetworkRegistry.runClientWork();
        minecraft.runAllTasks();
    }

    public void ticks(int count) {
        for (int i = 0; i < count; i++) tick();
    }

    /**
     * One rendered frame: the frame events, the world stage the mod draws in, the HUD layers and the screen.
     * Returns the meshes the frame drew, with the matrices each was drawn with.
     */
    public List<RenderSystem.Draw> frame() {
        RenderSystem.takeDraws();
        DeltaTracker delta = new DeltaTracker.DefaultValue(1.0F);
        pick();
        NeoForge.EVENT_BUS.post(new RenderFrameEvent.Pre(delta));
        Camera camera = new Camera();
        camera.setPosition(clientPlayer.getEyePosition());
        Frustum frustum = new Frustum(new Matrix4f(), new Matrix4f());
        frustum.prepare(camera.getPosition().x, camera.getPosition().y, camera.getPosition().z);
        NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES, new PoseStack(), delta, camera, frustum));
        GuiGraphics graphics = new GuiGraphics(minecraft, minecraft.renderBuffers().bufferSource());
        for (RegisterGuiLayersEvent.Registered layer : guiLayers.layers()) layer.layer().render(graphics, delta);
        if (minecraft.screen != null) minecraft.screen.render(graphics, 0, 0, 1.0F);
        NeoForge.EVENT_BUS.post(new RenderFrameEvent.Post(delta));
        return RenderSystem.takeDraws();
    }

    /** Blocks and block entities the server sent to clients are copied into the client's level, with the flags the game's client sets them with. */
    private void syncBlocks() {
        ClientLevel client = minecraft.level;
        for (BlockPos pos : level().takeBlockUpdates()) {
            client.setBlock(pos, level().getBlockState(pos), Block.UPDATE_ALL | Block.UPDATE_KNOWN_SHAPE);
            BlockEntity source = level().getBlockEntity(pos);
            BlockEntity copy = client.getBlockEntity(pos);
            if (source != null && copy != null) copy.loadWithComponents(source.saveWithoutMetadata(server.registryAccess()), server.registryAccess());
        }
    }

    // ── The start command ──

    /**
     * Loads the mod (with the integrated mods named as arguments, or all of them) and prints what it registered.
     * With {@code data=<folder>} it makes a data run into that folder instead.
     */
    public static void main(String[] args) throws IOException {
        Path gameDir = Files.createTempDirectory("matter_manipulator");
        if (args.length == 1 && args[0].startsWith("data=")) {
            Host host = start(gameDir);
            host.runData(Path.of(args[0].substring("data=".length())));
            host.stop();
            return;
        }
        String[] mods = args.length > 0 ? args : INTEGRATED_MODS.keySet().toArray(String[]::new);
        Host host = start(gameDir, mods);
        System.out.println("Matter Manipulator loaded in " + gameDir);
        System.out.println("Items:");
        BuiltInRegistries.ITEM.keySet().stream().filter(id -> id.getNamespace().equals(MatterManipulator.MOD_ID))
                .forEach(id -> System.out.println("  " + id + "  \"" + Component.translatable(BuiltInRegistries.ITEM.get(id).getDescriptionId()).getString() + "\""));
        System.out.println("Payloads:");
        NetworkRegistry.payloads().values().forEach(payload ->
                System.out.println("  " + payload.type().id() + "  " + payload.flow() + "  (protocol " + payload.version() + ")"));
        System.out.println("Key mappings:");
        host.keyMappings().forEach(key -> System.out.println("  " + key.getName() + "  " + Component.translatable(key.getName()).getString()));
        System.out.println("Integrations loaded: " + String.join(", ", mods));
        host.stop();
    }
}
