/*
 * Draws and drives the client-side control panel for a manipulator item held in one hand. The
 * panel has a mode sidebar, a controls pane and a visual pane that holds a 3-D preview and a
 * materials list. The controls pane can show one of three pages: the mode's controls, appearance
 * settings, or the blueprint library. On every frame and on every mouse press and release, the
 * button list is rebuilt as immutable records from the layout and the tool state. Drawing and hit
 * testing therefore always agree, and OreInput pairs a press with a release by control identity.
 * Each action is applied to the local tool state at once and then sent to the server as a
 * ConfigActionPacket. Material status is polled from tick through GuiStatusRequestPacket, and
 * acceptStatus keeps only the reply that matches the outstanding request id and the current state
 * hash.
 */
package lu.zendarix.matter_manipulator.client.gui;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.function.Consumer;

import lu.zendarix.matter_manipulator.client.ClientEvents;
import lu.zendarix.matter_manipulator.client.PasteFollow;
import lu.zendarix.matter_manipulator.client.blueprint.BlueprintLibrary;
import lu.zendarix.matter_manipulator.client.blueprint.BlueprintTasks;
import lu.zendarix.matter_manipulator.client.blueprint.LibraryPage;
import lu.zendarix.matter_manipulator.client.preview.PreviewRenderer;
import lu.zendarix.matter_manipulator.common.blueprint.Blueprint;
import lu.zendarix.matter_manipulator.common.blueprint.BlueprintRef;
import lu.zendarix.matter_manipulator.common.build.ItemRequirementStatus;
import lu.zendarix.matter_manipulator.common.config.MMConfig;
import lu.zendarix.matter_manipulator.common.energy.StackEnergyStorage;
import lu.zendarix.matter_manipulator.common.item.ManipulatorItem;
import lu.zendarix.matter_manipulator.common.localization.MMScreen;
import lu.zendarix.matter_manipulator.common.manipulator.CableRouteMode;
import lu.zendarix.matter_manipulator.common.manipulator.FloatingPlacement;
import lu.zendarix.matter_manipulator.common.manipulator.ManipulatorMode;
import lu.zendarix.matter_manipulator.common.manipulator.ManipulatorTier;
import lu.zendarix.matter_manipulator.common.manipulator.RemoveMode;
import lu.zendarix.matter_manipulator.common.manipulator.ShapeType;
import lu.zendarix.matter_manipulator.common.manipulator.ToolTransform;
import lu.zendarix.matter_manipulator.common.network.ConfigActionPacket;
import lu.zendarix.matter_manipulator.common.network.GuiStatusPacket;
import lu.zendarix.matter_manipulator.common.network.GuiStatusRequestPacket;
import lu.zendarix.matter_manipulator.common.network.SaveBlueprintPacket;
import lu.zendarix.matter_manipulator.common.state.ToolState;
import lu.zendarix.oreui.OreColors;
import lu.zendarix.oreui.OreIcons;
import lu.zendarix.oreui.OreInput;
import lu.zendarix.oreui.OrePainter;
import lu.zendarix.oreui.OreState;
import lu.zendarix.oreui.OreText;
import lu.zendarix.oreui.OreTheme;
import lu.zendarix.oreui.OreVariant;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * Screen.init can run again for the same instance, for example when the window is resized, so the
 * fields below hold state that must outlive one init call. The colour and opacity fields are
 * loaded from config only on the first run.
 */
public final class ManipulatorScreen extends Screen {
    /**
     * Pixel height of one materials row. Drawing, wheel scrolling, clamping and the tooltip row
     * lookup all divide by this same value, so changing it keeps them consistent.
     */
    private static final int MATERIAL_ROW_HEIGHT = 20;
    /**
     * Pixel height of one library row. It is shared by drawing, scrolling and LibraryPage.rowAt
     * hit testing, so the row under the cursor matches the row drawn there.
     */
    private static final int LIBRARY_ROW_HEIGHT = 20;
    /** The height the materials well keeps before notice lines may take room from it. */
    private static final int MIN_MATERIALS_WELL = 42;
    /**
     * Horizontal gap between two switches laid out side by side by addSwitchPair.
     */
    private static final int SWITCH_GAP = 6;
    /**
     * Labels for the selection anchors, indexed by position in the marks list. selectionMarkCount
     * returns at most 3, so every index used stays in range.
     */
    private static final String[] MARKERS = {"A", "B", "C"};
    /**
     * tick asks for a fresh status once refreshTicks reaches this count, which is 40 ticks, even
     * when the tool state has not changed.
     */
    private static final int STATUS_REFRESH_TICKS = 40;
    /**
     * Shorter wait used while the server reports it is still compiling: acceptStatus sets
     * refreshTicks to 40 - 10 = 30, so the next request goes out 10 ticks later.
     */
    private static final int COMPILING_REFRESH_TICKS = 10;

    /**
     * The hand whose stack this screen edits. Status packets for the other hand are ignored, and
     * every outgoing packet carries this hand.
     */
    private final InteractionHand hand;
    private final GuiPreviewScene previewScene = new GuiPreviewScene();
    private final OreInput input = new OreInput();
    /**
     * The last accepted status. It can go stale when the tool state changes, so readers call
     * hasCurrentStatus to check its hash against the state before trusting it.
     */
    private GuiStatusPacket status;
    /**
     * Materials from the last accepted status, sorted by acceptStatus so that incomplete entries
     * come first.
     */
    private List<ItemRequirementStatus> materials = List.of();
    /**
     * Counter that gives each request a fresh id. It is pre-incremented, so ids start at 1 and
     * never clash with the -1 used in pendingRequest to mean nothing is outstanding.
     */
    private int requestSequence;
    private int pendingRequest = -1;
    /**
     * Hash of the tool state that the last request described. tick compares it with the current
     * hash to spot changes. Setting it to Integer.MIN_VALUE makes the next tick see a difference
     * unless the current hash happens to equal that value.
     */
    private int requestedHash = Integer.MIN_VALUE;
    /**
     * Ticks since the last request or accepted reply. Several paths preset it close to
     * STATUS_REFRESH_TICKS to bring the next poll forward.
     */
    private int refreshTicks;
    /**
     * Pixel scroll offset into the materials list. It is clamped to [0, total rows height -
     * visible height] on scroll, on draw and when a new status arrives.
     */
    private int materialScroll;
    /**
     * In the compact layout, only one of preview and materials is shown, chosen by the tabs. true
     * selects materials. In the wide layout this flag has no effect.
     */
    private boolean compactMaterials;
    /**
     * Set by a left press inside the preview well and cleared by any left release. While it is
     * set, drags rotate the preview camera.
     */
    private boolean rotatingPreview;
    /**
     * The three page flags. render checks settingsOpen before libraryOpen, and the open methods
     * close the other pages, so at most one page is drawn.
     */
    private boolean settingsOpen;
    private boolean savePromptOpen;
    private boolean libraryOpen;
    private int libraryScroll;
    /** When a page was last closed by a click, so that click does not also land on the page beneath. */
    private long pageClosedByClick = -4611686018427387904L;
    /** Selection by path, not by index, so a refresh that reorders rows keeps the chosen file. */
    @Nullable
    private Path librarySelection;
    private final LibraryPage.Preview<PreviewRenderer.GuiPreviewSnapshot> libraryPreview =
            new LibraryPage.Preview<>();
    @Nullable
    private Path rowClicked;
    private long rowClickedAt = -4611686018427387904L;
    @Nullable
    private String libraryMessage;
    private int libraryMessageColor = OreColors.MISSING;
    /**
     * While the speed slider is dragged, pendingSpeed holds the chosen speed so the slider draws
     * it without sending anything. mouseReleased sends it once and resets it to -1, meaning
     * nothing is pending.
     */
    private boolean draggingSpeed;
    private int pendingSpeed = -1;
    private boolean draggingOpacity;
    /**
     * Panel opacity in percent, 0 to 100, in steps of 5 when set from the slider. It scales the
     * background gradient and the panel fills, and it is written to config on release and again in
     * removed if it differs.
     */
    private int opacity = 100;
    /**
     * The dropdown currently open, or null. Pressing its trigger again, pressing outside it,
     * pressing Escape, changing mode or opening the save prompt closes it.
     */
    private DropdownKind openDropdown;
    /**
     * The mode seen on the previous frame. A change, including one made from outside the screen,
     * closes the dropdown, the save prompt and the library.
     */
    private ManipulatorMode lastRenderedMode;
    private boolean colorInitialized;
    /**
     * Set while syncHexInput writes text into the hex field. The responder then ignores that text,
     * so filling the field from code is not treated as a user edit.
     */
    private boolean syncingColor;
    /**
     * Set when a colour changes and cleared once commitTheme writes the three colours to config.
     * Config is written only when an edit finishes, not on every change.
     */
    private boolean colorDirty;
    /**
     * Current colour for each ThemeColor slot, indexed by ordinal. rebuildTheme builds the live
     * theme from it.
     */
    private final int[] colors = new int[ThemeColor.values().length];
    /**
     * Last custom colour for each slot, indexed by ordinal. It is shown in the hex field and on
     * the custom swatch, and it survives while a preset is chosen.
     */
    private final int[] customColors = new int[ThemeColor.values().length];
    private ThemeColor colorSlot = ThemeColor.ACCENT;
    private OreTheme theme = OreTheme.DEFAULT;
    /**
     * Mouse position at the previous drag event. Preview rotation uses the difference from it, not
     * the drag deltas passed in.
     */
    private double lastMouseX;
    private double lastMouseY;
    private EditBox hexInput;
    private EditBox nameInput;
    /**
     * Hover-text regions gathered while drawing. render clears the list before drawing and checks
     * it afterwards, so hints always match the frame just drawn.
     */
    private final List<Hint> hints = new ArrayList<>();

    public ManipulatorScreen(InteractionHand hand) {
        super(MMScreen.TITLE.text());
        this.hand = hand;
    }

    @Override
    protected void init() {
        // On first init, the three configured colours are loaded and each slot's custom colour is
        // seeded. Later inits keep whatever the user has staged.
        super.init();
        if (!colorInitialized) {
            colors[ThemeColor.ACCENT.ordinal()] = MMConfig.guiAccentColor();
            colors[ThemeColor.BUTTONS.ordinal()] = MMConfig.guiButtonColor();
            colors[ThemeColor.INTERFACE.ordinal()] = MMConfig.guiInterfaceColor();
            for (ThemeColor slot : ThemeColor.values()) {
                int color = colors[slot.ordinal()];
                // When the configured colour is one of the slot's presets, the custom swatch
                // starts from the slot's example colour instead, so it shows something other than
                // a preset. Otherwise the custom swatch holds the configured colour.
                customColors[slot.ordinal()] = slot.isPreset(color) ? slot.customExample : color;
            }
            rebuildTheme();
            opacity = MMConfig.guiOpacity();
            colorInitialized = true;
        }
        // Screen.init clears the widget list, so both edit boxes are created again here.
        // initializeNameInput copies the text of the old name box into the new one.
        initializeHexInput(layout());
        initializeNameInput();
        // Asks for a status straight away, so the materials pane does not wait for the first
        // refresh interval.
        requestStatus();
    }

    @Override
    public void tick() {
        super.tick();
        // Closes the screen as soon as the hand no longer holds a manipulator. stack() returns an
        // empty stack when there is no player, so that case closes the screen too.
        if (!(stack().getItem() instanceof ManipulatorItem)) {
            onClose();
            return;
        }
        refreshTicks++;
        int hash = ToolState.get(stack()).previewHash();
        // A request left unanswered for too long stops blocking new ones.
        if (pendingRequest >= 0 && refreshTicks > 80) pendingRequest = -1;
        // Only one request is outstanding at a time. A new one goes out when the state hash
        // differs from the one last requested, or when the refresh interval has elapsed.
        if (pendingRequest < 0
                && (hash != requestedHash || refreshTicks >= STATUS_REFRESH_TICKS)) {
            requestStatus();
        }
    }

    /** The page does not freeze the world it is editing. */
    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // renderBackground is empty, so the backdrop is drawn here with its alpha scaled by the
        // panel opacity.
        graphics.fillGradient(0, 0, width, height, withOpacity(0xC0101010), withOpacity(0xD0101010));
        // The background event is posted here because renderBackground no longer does it, so
        // listeners on that event still run.
        NeoForge.EVENT_BUS.post(new ScreenEvent.BackgroundRendered(this, graphics));
        Layout layout = layout();
        ItemStack stack = stack();
        ToolState state = ToolState.get(stack);
        // A mode change, whether from a sidebar button or from outside, closes every overlay that
        // belongs to the old mode's controls.
        if (lastRenderedMode != state.mode()) {
            openDropdown = null;
            closeSavePrompt();
            closeLibrary();
            lastRenderedMode = state.mode();
        }
        // Buttons are rebuilt every frame from the current state. mouseClicked and mouseReleased
        // rebuild them the same way, so hit areas match what is drawn.
        List<UiButton> buttons = buttons(layout, state, stack);
        DropdownMenu dropdown = dropdownMenu(buttons, layout, state);
        // The dropdown resolves to null when its trigger is not in this frame's buttons, for
        // example after the mode or page changed. The stale kind is cleared so it cannot reopen
        // later.
        if (openDropdown != null && dropdown == null) openDropdown = null;
        // The 3-D preview tracks the library's selection while that page is open, the placed
        // structure otherwise.
        previewScene.setSnapshot(libraryOpen ? libraryPreviewSnapshot()
                : PreviewRenderer.guiPreview(Minecraft.getInstance(), stack));
        // OreInput gets the hover target before anything is drawn, so drawButton and the library
        // rows can read hover state this frame.
        input.hover(controlAt(buttons, dropdown, mouseX, mouseY));
        hints.clear();

        // Draw order sets the stacking: panel fill, page content, visual pane, then buttons.
        // Tooltips and the open dropdown come last so they sit on top.
        drawPanel(graphics, layout, stack);
        if (settingsOpen) drawSettingsPage(graphics, layout, mouseX, mouseY);
        else if (libraryOpen) drawLibraryPage(graphics, layout, state);
        else drawControls(graphics, layout, state, buttons);
        drawVisualPane(graphics, layout, state, mouseX, mouseY);
        for (UiButton button : buttons) drawButton(graphics, button, layout.compact());
        // The name field's place depends on the control flow for the current size, so the edit box
        // is moved into it every frame.
        if (savePromptOpen) {
            Rect field = nameField(layout, state);
            nameInput.setX(field.x() + 7);
            nameInput.setY(field.y() + 8);
            nameInput.setWidth(Math.max(8, field.width() - 14));
        }
        // super.render draws the added widgets, the two edit boxes, and is only needed while one
        // of them can be visible.
        if (settingsOpen || savePromptOpen)
            super.render(graphics, mouseX, mouseY, partialTick);

        // Tooltips are skipped while the cursor is over the open dropdown, because the dropdown is
        // drawn over them.
        boolean overDropdown = dropdown != null && dropdown.rect().contains(mouseX, mouseY);
        if (!overDropdown) {
            for (UiButton button : buttons) {
                // The first button under the cursor with a non-empty tooltip wins. Then the first
                // matching hint, wrapped at 240 pixels.
                if (button.contains(mouseX, mouseY) && !button.tooltip().getString().isEmpty()) {
                    graphics.renderTooltip(font, button.tooltip(), mouseX, mouseY);
                    break;
                }
            }
            for (Hint hint : hints) {
                if (hint.area().contains(mouseX, mouseY)) {
                    graphics.renderTooltip(font, font.split(Component.literal(hint.text()), 240),
                            mouseX, mouseY);
                    break;
                }
            }
            drawMaterialTooltip(graphics, layout, mouseX, mouseY);
        }
        if (dropdown != null) drawDropdown(graphics, dropdown);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only the left button is handled here. Other buttons go to the default screen handling.
        if (button != 0) return super.mouseClicked(mouseX, mouseY, button);
        // Ignores a press that comes right after a page was closed by a click, so that click does
        // not also act on the controls revealed beneath.
        if (LibraryPage.ignoresPress(pageClosedByClick, Util.getMillis())) return true;
        ItemStack stack = stack();
        ToolState state = ToolState.get(stack);
        Layout layout = layout();
        List<UiButton> buttons = buttons(layout, state, stack);
        DropdownMenu dropdown = dropdownMenu(buttons, layout, state);
        // An open dropdown takes every left press. A press outside any option closes it. A press
        // on an option is only recorded, and the option is chosen on release.
        if (dropdown != null) {
            int option = dropdown.optionAt((int) mouseX, (int) mouseY);
            if (option < 0) openDropdown = null;
            input.press(option < 0 ? null : new OptionId(option));
            return true;
        }
        // The dropdown is null here because the open-dropdown case has already returned.
        Object control = controlAt(buttons, null, (int) mouseX, (int) mouseY);
        input.press(control);
        // Fields, sliders and the preview are tried only when no button was hit and no widget took
        // the press.
        if (control == null && !super.mouseClicked(mouseX, mouseY, button)) {
            if (settingsOpen && hexField(layout).contains((int) mouseX, (int) mouseY)) {
                setFocused(hexInput);
                return true;
            }
            if (savePromptOpen && nameField(layout, state).contains((int) mouseX, (int) mouseY)) {
                setFocused(nameInput);
                return true;
            }
            if (settingsOpen && speedRect(layout).contains((int) mouseX, (int) mouseY)) {
                setFocused(null);
                draggingSpeed = true;
                // A press anywhere on the track jumps the slider to that point. The speed stays
                // pending until release.
                pendingSpeed = speedAt(layout, mouseX);
                return true;
            }
            if (settingsOpen && opacityRect(layout).contains((int) mouseX, (int) mouseY)) {
                setFocused(null);
                draggingOpacity = true;
                opacity = opacityAt(layout.innerX(), layout.innerWidth(), mouseX);
                return true;
            }
            if (showsPreview(layout) && previewWell(layout)
                    .contains((int) mouseX, (int) mouseY)) {
                rotatingPreview = true;
                lastMouseX = mouseX;
                lastMouseY = mouseY;
                return true;
            }
        }
        // Every left press that reaches this point is reported as handled, including presses on
        // empty space.
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Escape closes the open dropdown first, then the save prompt. Only when neither is open
        // does it reach the default handling, which closes the screen.
        if (keyCode == GLFW.GLFW_KEY_ESCAPE && openDropdown != null) {
            openDropdown = null;
            return true;
        }
        if (savePromptOpen && keyCode == GLFW.GLFW_KEY_ESCAPE) {
            closeSavePrompt();
            return true;
        }
        // Enter in the save prompt saves. saveBlueprint ignores a blank name, so the prompt stays
        // open in that case.
        if (savePromptOpen && (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER)) {
            saveBlueprint();
            return true;
        }
        // Up and down move the library selection by one row and scroll it into view. Enter loads
        // the selection.
        if (libraryOpen && (keyCode == GLFW.GLFW_KEY_UP || keyCode == GLFW.GLFW_KEY_DOWN)) {
            moveLibrarySelection(keyCode == GLFW.GLFW_KEY_DOWN ? 1 : -1);
            return true;
        }
        if (libraryOpen && (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER)) {
            loadLibrarySelection();
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button,
            double dragX, double dragY) {
        // Dragging only updates the pending speed. The packet is sent once, on release.
        if (draggingSpeed && button == 0) {
            pendingSpeed = speedAt(layout(), mouseX);
            return true;
        }
        if (draggingOpacity && button == 0) {
            Layout layout = layout();
            opacity = opacityAt(layout.innerX(), layout.innerWidth(), mouseX);
            return true;
        }
        if (rotatingPreview && button == 0) {
            // The camera rotates by the movement since the last drag event, and the stored
            // position is moved forward for the next one.
            previewScene.rotate(mouseX - lastMouseX, mouseY - lastMouseY);
            lastMouseX = mouseX;
            lastMouseY = mouseY;
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (button != 0) return super.mouseReleased(mouseX, mouseY, button);
        // Any left release ends preview rotation, whether or not it was active.
        rotatingPreview = false;
        if (draggingSpeed) {
            draggingSpeed = false;
            // Sends the slider's value once. send also applies it to the local stack through
            // applyLocal, before pendingSpeed is cleared.
            send(ConfigActionPacket.Action.SET_PLACEMENT_SPEED, pendingSpeed, false);
            pendingSpeed = -1;
            return true;
        }
        if (draggingOpacity) {
            draggingOpacity = false;
            // Saved on release, so a drag writes the config once rather than for every step.
            MMConfig.setGuiOpacity(opacity);
            return true;
        }
        // The controls are rebuilt the same way as on press, so the release lands on the same ids
        // and option indices.
        ItemStack stack = stack();
        ToolState state = ToolState.get(stack);
        Layout layout = layout();
        List<UiButton> buttons = buttons(layout, state, stack);
        DropdownMenu dropdown = dropdownMenu(buttons, layout, state);
        Object control = controlAt(buttons, dropdown, (int) mouseX, (int) mouseY);
        // A control fires only when input.release reports true for the control now under the
        // cursor. Moving off a button before releasing cancels it.
        if (input.release(control)) activate(control, buttons, dropdown);
        boolean handled = super.mouseReleased(mouseX, mouseY, button);
        // A release on the settings page ends any swatch or hex edit, so staged colours are
        // written to config here.
        if (settingsOpen) commitTheme();
        return handled;
    }

    /** The page draws its own translucent backdrop in render and leaves the world visible. */
    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {}

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double delta) {
        Layout layout = layout();
        // The wheel goes to the first target under the cursor: the materials list, then the
        // library list, then the preview zoom.
        if (showsMaterials(layout) && materialsWell(layout)
                .contains((int) mouseX, (int) mouseY)) {
            // Clamp on scroll too, not only on draw, so scrolling past the end builds up no hidden
            // offset.
            int visibleHeight = Math.max(1, materialContentRect(layout).height());
            int maxScroll = Math.max(0, materials.size() * MATERIAL_ROW_HEIGHT - visibleHeight);
            // Each notch moves exactly one row whatever the delta's size, because only its sign is
            // used. Example: 10 materials in an 80-pixel view gives maxScroll 200 - 80 = 120.
            materialScroll = Mth.clamp(materialScroll - (int) Math.signum(delta) * MATERIAL_ROW_HEIGHT,
                    0, maxScroll);
            return true;
        }
        if (libraryOpen && libraryWell(layout).contains((int) mouseX, (int) mouseY)) {
            // Library scrolling clamps with LibraryPage against the total row height and the
            // visible content height.
            libraryScroll = LibraryPage.clampScroll(
                    libraryScroll - (int) Math.signum(delta) * LIBRARY_ROW_HEIGHT,
                    BlueprintLibrary.entries().size() * LIBRARY_ROW_HEIGHT,
                    libraryContentRect(layout).height());
            return true;
        }
        if (showsPreview(layout) && previewWell(layout)
                .contains((int) mouseX, (int) mouseY)) {
            previewScene.zoom(delta);
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, delta);
    }

    @Override
    public void removed() {
        // Closing the screen drops any library choice still waiting, writes staged colours, and
        // saves an opacity left unsaved by an unfinished drag.
        BlueprintLibrary.cancelChoice();
        commitTheme();
        // A drag that never saw its `mouseReleased` still deserves to be kept.
        if (opacity != MMConfig.guiOpacity()) MMConfig.setGuiOpacity(opacity);
        super.removed();
    }

    private Layout layout() {
        // The panel is kept between 300 and 900 wide and between 220 and 430 tall, with a 6-pixel
        // margin where it fits. On a window narrower than 312 the 300 minimum wins and panelX goes
        // negative.
        int panelWidth = Math.max(300, Math.min(900, width - 12));
        int panelHeight = Math.max(220, Math.min(430, height - 12));
        int panelX = (width - panelWidth) / 2;
        int panelY = (height - panelHeight) / 2;
        // Below 600 wide, the sidebar and controls pane narrow. Example: a 500 window gives a 488
        // panel, sidebar clamp(488 / 5) = 97, controls clamp(391 * 5 / 9 = 217, 132, 232) = 217.
        boolean compact = panelWidth < 600;
        int sidebarWidth = compact
                ? Math.max(82, Math.min(104, panelWidth / 5))
                : 116;
        int controlsWidth = compact
                ? Mth.clamp((panelWidth - sidebarWidth) * 5 / 9, 132, 232)
                : 232;
        return new Layout(panelX, panelY, panelWidth, panelHeight, sidebarWidth, controlsWidth,
                compact);
    }

    /**
     * List order matters: controlAt returns the first enabled button under the cursor, and buttons
     * are drawn in this order. The close button, the mode buttons and the visual-pane buttons come
     * first on every page.
     */
    private List<UiButton> buttons(Layout layout, ToolState state, ItemStack stack) {
        ArrayList<UiButton> entries = new ArrayList<>();
        entries.add(new UiButton("close", layout.x() + 3, layout.y() + 1, 20, 20, ButtonKind.ICON,
                theme.buttons(), Component.empty(), Component.empty(), translatable("escape_hint"),
                true, false, OreIcons.CROSS, null, this::onClose));
        addModeButtons(entries, layout, state, stack);
        addVisualButtons(entries, layout);
        // The settings and library pages return early with their own buttons, so mode controls,
        // the well buttons and the action row are absent there.
        if (settingsOpen) {
            addSettingsButtons(entries, layout);
            return entries;
        }
        if (libraryOpen) {
            addLibraryButtons(entries, layout);
            return entries;
        }

        // The same ControlFlow is computed in drawControls and nameField, so labels, fields and
        // buttons line up.
        ControlFlow flow = controlFlow(layout, state);
        int x = layout.innerX();
        int width = layout.innerWidth();
        int[] rows = flow.rowYs();
        // The last row holds the full-width pick button in the modes that use it.
        int last = rows[rows.length - 1];
        boolean packed = flow.packed();
        // Right-aligned fields are up to 112 pixels wide, leaving at least 50 pixels on their left
        // for the row label drawn by drawControls.
        int fieldWidth = fieldWidth(width);
        int fieldX = x + width - fieldWidth;
        switch (state.mode()) {
            case GEOMETRY -> {
                UiButton shape = dropdownButton(DropdownKind.SHAPE, "shape",
                        state.shape().displayName());
                UiButton remove = dropdownButton(DropdownKind.REMOVE, "remove",
                        state.removeMode().displayName());
                // In a packed flow, both dropdowns share the first row side by side. Otherwise
                // each sits right-aligned in its own row.
                if (packed) addPair(entries, x, rows[0], width, shape, remove);
                else {
                    entries.add(place(shape, fieldX, rows[0], fieldWidth));
                    entries.add(place(remove, fieldX, rows[1], fieldWidth));
                }
                entries.add(place(pickButton("pick_volume", false), x, last, width));
            }
            case CABLE -> {
                UiButton remove = dropdownButton(DropdownKind.REMOVE, "remove",
                        state.removeMode().displayName());
                UiButton route = secondary("cable_route",
                        state.cableRouteMode().displayName(),
                        () -> send(ConfigActionPacket.Action.CYCLE_CABLE_ROUTE, false));
                if (packed) addPair(entries, x, rows[0], width, remove, route);
                else {
                    entries.add(place(remove, fieldX, rows[0], fieldWidth));
                    entries.add(place(route, fieldX, rows[1], fieldWidth));
                }
                // The two cable switches show and toggle PreviewRenderer's search-progress and
                // path-log display.
                UiButton search = switchButton("search_progress",
                        PreviewRenderer.renderCableSearchProgress(),
                        PreviewRenderer::toggleCableSearchProgress);
                UiButton pathLog = switchButton("cable_path_log",
                        PreviewRenderer.cableSearchMessages(),
                        PreviewRenderer::toggleCableSearchMessages);
                // Shorten the first label when the pair does not fit side by side.
                if (preferredWidth(search) + SWITCH_GAP + preferredWidth(pathLog) > width) {
                    search = withLabel(search, translatable("search_progress_short"));
                }
                // In a packed flow the switches use the second row. Otherwise the third row, after
                // the remove and route fields.
                addSwitchPair(entries, x, rows[packed ? 1 : 2], width, search, pathLog);
                entries.add(place(pickButton("pick_cable", false), x, last, width));
            }
            case EXCHANGE -> {
                UiButton remove = dropdownButton(DropdownKind.REMOVE, "remove",
                        state.removeMode().displayName());
                UiButton target = pickButton("pick_target", false);
                if (packed) addPair(entries, x, rows[0], width, remove, target);
                else {
                    entries.add(place(remove, fieldX, rows[0], fieldWidth));
                    entries.add(place(target, x, rows[1], width));
                }
                entries.add(place(pickButton("pick_replace", true), x, last, width));
            }
            // Transform modes put rotate and mirror keys in the right-hand area of the first two
            // rows, labelled on the left by drawControls.
            case COPY, MOVE, BLUEPRINT -> {
                int areaWidth = transformAreaWidth(width);
                int areaX = x + width - areaWidth;
                addAxisButtons(entries, areaX, rows[0], areaWidth,
                        ConfigActionPacket.Action.ROTATE_X, ConfigActionPacket.Action.ROTATE_Y,
                        ConfigActionPacket.Action.ROTATE_Z, "rotate");
                addAxisButtons(entries, areaX, rows[1], areaWidth,
                        ConfigActionPacket.Action.MIRROR_X, ConfigActionPacket.Action.MIRROR_Y,
                        ConfigActionPacket.Action.MIRROR_Z, "mirror");
                if (state.mode() != ManipulatorMode.MOVE) {
                    ToolTransform transform = state.transform();
                    // In a packed flow with the save prompt open, nameField uses the third row's
                    // right-hand area, so the stack controls give way to the name field.
                    if (!packed || !savePromptOpen) {
                        entries.add(place(secondary("stack_minus", Component.literal("-"),
                                () -> send(ConfigActionPacket.Action.STACK_MINUS, false)), areaX, rows[2], 24));
                        // The middle stack button shows the count and axis and takes whatever the
                        // area leaves between the two 24-pixel minus and plus buttons.
                        entries.add(place(secondary("stack_axis", translatable("stack_count",
                                        transform.stackCount(), transform.stackAxis().displayName()),
                                () -> send(ConfigActionPacket.Action.STACK_AXIS, false)),
                                areaX + 26, rows[2], areaWidth - 52));
                        entries.add(place(secondary("stack_plus", Component.literal("+"),
                                () -> send(ConfigActionPacket.Action.STACK_PLUS, false)), areaX + areaWidth - 24, rows[2], 24));
                    }
                    // Saving a copy needs both A and B set, so the button stays disabled until
                    // then. It is hidden while the prompt it opens is showing.
                    if (state.mode() == ManipulatorMode.COPY && !savePromptOpen) {
                        boolean hasSelection = state.coordA().isPresent() && state.coordB().isPresent();
                        // In a packed flow the save button shares the third row, to the left of
                        // the stack controls, with a short label. Otherwise it takes the fourth
                        // row at full width.
                        UiButton save = packed
                                ? place(secondary("save_blueprint", translatable("save_blueprint_short"),
                                        this::openSavePrompt), x, rows[2], width - areaWidth - 4)
                                : place(secondary("save_blueprint", translatable("save_blueprint"),
                                        this::openSavePrompt), x, rows[3], width);
                        entries.add(enabled(save, hasSelection));
                    }
                    if (state.mode() == ManipulatorMode.BLUEPRINT) {
                        UiButton library = secondary("library", translatable("library"),
                                this::openLibrary);
                        // In a packed flow the library button shares the stack row, and its short
                        // label is used when the full one is wider than its column.
                        if (packed) {
                            int columnWidth = width - areaWidth - 4;
                            if (font.width(library.label()) + 8 > columnWidth) {
                                library = withLabel(library, translatable("library_short"));
                            }
                            entries.add(place(library, x, rows[2], columnWidth));
                        } else entries.add(place(library, x, rows[3], width));
                    }
                }
            }
        }
        // The well buttons are 22 high and centred in the selection well, whose height depends on
        // the flow.
        int wellButtonY = flow.wellY() + (flow.wellHeight() - 22) / 2;
        boolean blueprint = state.mode() == ManipulatorMode.BLUEPRINT;
        // The clear button sits 5 pixels in from the well's right edge. The readouts stop 53
        // pixels from that edge to leave it room.
        entries.add(new UiButton("clear", x + width - 49, wellButtonY, 44, 22, ButtonKind.BUTTON,
                OreVariant.DESTRUCTIVE, translatable("clear_short"),
                Component.empty(), tooltip(blueprint ? "clear_anchor" : "clear"), true, false, null, null,
                () -> send(ConfigActionPacket.Action.CLEAR_COORDS, false)));
        if (blueprint) {
            // The unload button sits 4 pixels left of clear, so drawBlueprintReadouts stops 77
            // pixels from the edge. It is enabled only while a blueprint is set.
            entries.add(new UiButton("unload_blueprint", x + width - 73, wellButtonY, 20, 22,
                    ButtonKind.ICON, theme.buttons(), Component.empty(), Component.empty(),
                    tooltip("unload_blueprint"), state.blueprintRef().isPresent(), false,
                    OreIcons.EJECT, null,
                    () -> send(ConfigActionPacket.Action.CLEAR_BLUEPRINT, false)));
        }
        UiButton floating = switchButton("floating", state.floatingPlacement(),
                () -> send(ConfigActionPacket.Action.TOGGLE_FLOATING_PLACEMENT, false));
        UiButton autoCraft = switchButton("auto_craft_missing", state.autoCraftMissing(),
                () -> send(ConfigActionPacket.Action.TOGGLE_AUTO_CRAFT_MISSING, false));
        // Paired switches share one row. Otherwise the second sits 19 pixels lower, which is why
        // ControlFlow.bottom counts 34 pixels for the unpaired case.
        if (flow.pairedSwitches()) {
            addSwitchPair(entries, x, flow.placementY(), width, floating, autoCraft);
        } else {
            entries.add(place(floating, x, flow.placementY(), width));
            entries.add(place(autoCraft, x, flow.placementY() + 19, width));
        }

        // While the save prompt is open, the action row holds Cancel and Save instead of Request
        // and Start. Save is enabled only for a name that is not blank.
        if (savePromptOpen) {
            int cancelWidth = Math.min(100, width / 2 - 2);
            entries.add(place(secondary("blueprint_cancel", translatable("cancel"),
                    this::closeSavePrompt), x, layout.actionY(), cancelWidth));
            entries.add(enabled(new UiButton("blueprint_save", x + cancelWidth + 4,
                    layout.actionY(), width - cancelWidth - 4, 22, ButtonKind.BUTTON,
                    theme.accent(), translatable("save"), Component.empty(),
                    tooltip("blueprint_save"), true, false, null, null,
                    this::saveBlueprint), !nameInput.getValue().isBlank()));
            return entries;
        }
        Component start = layout.compact()
                ? translatable("start")
                : translatable("start_mode", state.mode().displayName());
        // The start label is upper-cased with the root locale, so the result does not depend on
        // the player's language rules.
        MutableComponent startLabel = Component.literal(start.getString().toUpperCase(Locale.ROOT));
        UiButton startButton = new UiButton("start_operation", 0, 0, 0, 22, ButtonKind.HERO,
                theme.accent(), startLabel, Component.empty(),
                tooltip("start_operation"), true, false, null, null,
                () -> send(ConfigActionPacket.Action.START, true));
        // Requesting missing items needs a current, valid status, no request in flight and at
        // least one incomplete material.
        boolean canRequest = hasCurrentStatus() && status.valid() && pendingRequest < 0
                && materials.stream().anyMatch(material -> !material.complete());
        UiButton request = enabled(secondary("request_missing", translatable("request_missing"),
                () -> send(ConfigActionPacket.Action.REQUEST_MISSING, false)), canRequest);
        // The start label is drawn bold, so measure it as bold text.
        int startWidth = OreText.width(font, startLabel.getString(), true) + 14;
        // The request label must not outgrow the space left for it, or the gap between the buttons
        // closes and they visibly touch at narrow sizes.
        if (font.width(request.label()) + 8 > width - 4 - startWidth) {
            request = withLabel(request, translatable("request_missing_short"));
        }
        // The request button is as wide as its label plus 14, capped at 112, then clamped to what
        // Start leaves. Start takes the rest of the row. Example: a 212 pane with an 80-wide Start
        // and a 90-wide label gives 104 and 104.
        int requestWidth = Mth.clamp(width - 4 - startWidth, 40,
                Math.min(112, font.width(request.label()) + 14));
        entries.add(place(request, x, layout.actionY(), requestWidth));
        entries.add(place(startButton, x + requestWidth + 4, layout.actionY(), width - requestWidth - 4));
        return entries;
    }

    /**
     * Splits the area into three key buttons with 2-pixel gaps. Z takes the remainder, so any
     * rounding lands on it. Example: width 112 gives keys of 36 at x, x + 38 and x + 76.
     */
    private void addAxisButtons(List<UiButton> entries, int x, int y, int width,
            ConfigActionPacket.Action xAction, ConfigActionPacket.Action yAction,
            ConfigActionPacket.Action zAction, String tooltipPrefix) {
        int keyWidth = (width - 4) / 3;
        entries.add(place(keyButton("X", tooltipPrefix + "_x", xAction), x, y, keyWidth));
        entries.add(place(keyButton("Y", tooltipPrefix + "_y", yAction), x + keyWidth + 2, y, keyWidth));
        entries.add(place(keyButton("Z", tooltipPrefix + "_z", zAction), x + (keyWidth + 2) * 2, y,
                width - (keyWidth + 2) * 2));
    }

    private void addVisualButtons(List<UiButton> entries, Layout layout) {
        if (layout.compact()) {
            // The compact layout shows two tabs that choose between preview and materials. They
            // sit side by side unless a label is too wide, and then one under the other.
            int x = layout.visualX() + 8;
            int width = layout.visualWidth() - 16;
            boolean stacked = stackedTabs(layout);
            int tabWidth = stacked ? width : (width - 4) / 2;
            entries.add(new UiButton("preview", x, layout.bodyY() + 8, tabWidth, 22, ButtonKind.TAB,
                    theme.buttons(), translatable("preview"), Component.empty(),
                    tooltip("preview"), true, !compactMaterials, null, null,
                    () -> compactMaterials = false));
            // When stacked, the materials tab sits 26 pixels below the preview tab, which is why
            // compactPaneTop moves down from 36 to 62.
            entries.add(new UiButton("materials", stacked ? x : x + tabWidth + 4,
                    layout.bodyY() + (stacked ? 34 : 8), stacked ? width : width - tabWidth - 4, 22, ButtonKind.TAB,
                    theme.buttons(), translatable("materials"), Component.empty(),
                    tooltip("materials"), true, compactMaterials, null, null,
                    () -> compactMaterials = true));
        }
        // The reset-view button sits in the preview well's top-right corner, at most 78 pixels
        // wide.
        if (showsPreview(layout)) {
            Rect well = previewWell(layout);
            int resetWidth = Math.min(78, well.width() - 8);
            entries.add(new UiButton("reset_view", well.right() - 4 - resetWidth, well.y() + 4,
                    resetWidth, 22, ButtonKind.BUTTON,
                    theme.neutral(), translatable("reset_view"), Component.empty(),
                    tooltip("reset_view"), true, false, null, null, previewScene::resetCamera));
        }
    }

    private void addModeButtons(List<UiButton> entries, Layout layout, ToolState state, ItemStack stack) {
        ManipulatorItem item = stack.getItem() instanceof ManipulatorItem manipulator ? manipulator : null;
        List<ManipulatorMode> modes = ManipulatorMode.displayOrder();
        int x = layout.x() + 8;
        int width = layout.sidebarWidth() - 16;
        for (int index = 0; index < modes.size(); index++) {
            ManipulatorMode mode = modes.get(index);
            // A mode is enabled only if the held tier can use it. Locked modes show a lock icon, a
            // locked value and the locked tooltip.
            boolean enabled = item != null && item.tier().canUse(mode);
            // The mode button stays selected while the library is open. It is unselected only
            // while settings is showing.
            entries.add(new UiButton("mode." + mode.getSerializedName(), x, layout.modeY(index),
                    width, 22, ButtonKind.MODE, theme.neutral(), mode.displayName(),
                    enabled ? Component.empty() : translatable("locked"),
                    tooltip(enabled ? "mode." + mode.getSerializedName() : "mode_locked"),
                    enabled, !settingsOpen && state.mode() == mode,
                    enabled ? modeIcon(mode) : OreIcons.LOCK,
                    null, () -> {
                        openDropdown = null;
                        closeSettings();
                        closeLibrary();
                        send(modeAction(mode), false);
                    }));
        }
        entries.add(new UiButton("settings", x, layout.settingsY(), width, 22, ButtonKind.MODE,
                theme.neutral(), translatable("settings"), Component.empty(),
                tooltip("settings"), true, settingsOpen, OreIcons.SETTINGS, null, this::openSettings));
    }

    /**
     * Maps each mode to the action that selects it directly, so a sidebar click picks that mode
     * rather than cycling.
     */
    private static ConfigActionPacket.Action modeAction(ManipulatorMode mode) {
        return switch (mode) {
            case GEOMETRY -> ConfigActionPacket.Action.MODE_GEOMETRY;
            case CABLE -> ConfigActionPacket.Action.MODE_CABLE;
            case EXCHANGE -> ConfigActionPacket.Action.MODE_EXCHANGE;
            case COPY -> ConfigActionPacket.Action.MODE_COPY;
            case MOVE -> ConfigActionPacket.Action.MODE_MOVE;
            case BLUEPRINT -> ConfigActionPacket.Action.MODE_BLUEPRINT;
        };
    }

    private static OreIcons modeIcon(ManipulatorMode mode) {
        return switch (mode) {
            case GEOMETRY -> OreIcons.GEOMETRY;
            case CABLE -> OreIcons.CABLE;
            case EXCHANGE -> OreIcons.EXCHANGE;
            case COPY -> OreIcons.COPY;
            case MOVE -> OreIcons.MOVE;
            case BLUEPRINT -> OreIcons.BLUEPRINT;
        };
    }

    /**
     * Builds the appearance page: slot tabs, preset swatches, the custom swatch, then Reset and
     * Done in the action row.
     */
    private void addSettingsButtons(List<UiButton> entries, Layout layout) {
        SettingsFlow flow = settingsFlow(layout);
        int x = layout.innerX();
        int width = layout.innerWidth();
        Rect[] tabs = slotTabs(width);
        for (ThemeColor slot : ThemeColor.values()) {
            Rect tab = tabs[slot.ordinal()];
            // slotTabs returns positions relative to the pane's top-left, so x and the tabs row
            // are added here.
            entries.add(new UiButton("slot." + slot.key, x + tab.x(), flow.tabsY() + tab.y(), tab.width(), 22,
                    ButtonKind.SLOT, theme.neutral(), translatable("color." + slot.key),
                    Component.empty(), tooltip("color." + slot.key), true, colorSlot == slot, null,
                    null, () -> selectSlot(slot)));
        }
        int swatchWidth = swatchWidth(width);
        int current = colors[colorSlot.ordinal()];
        // Presets sit left to right, one swatch width plus 4 apart. The one equal to the slot's
        // current colour shows a tick.
        for (int index = 0; index < colorSlot.presets.length; index++) {
            int color = colorSlot.presets[index];
            entries.add(new UiButton("preset." + index, x + index * (swatchWidth + 4), flow.swatchY(),
                    swatchWidth, 22, ButtonKind.ICON, OreVariant.of(color), Component.empty(), Component.empty(),
                    Component.literal(MMConfig.formatGuiColor(color)), true, false,
                    current == color ? OreIcons.TICK : null, null, () -> selectColor(color)));
        }
        int custom = customColors[colorSlot.ordinal()];
        // The custom swatch shows the slot's stored custom colour and is ticked whenever the
        // current colour is not a preset. Clicking it makes that colour current.
        entries.add(new UiButton("preset.custom", x, flow.customY(), swatchWidth, 22, ButtonKind.ICON,
                OreVariant.of(custom), Component.empty(), Component.empty(),
                tooltip("custom"), true, false, colorSlot.isPreset(current) ? null : OreIcons.TICK, null,
                () -> selectColor(custom)));

        // Reset takes up to half the row, at most 100 pixels, and Done takes the rest after a
        // 4-pixel gap.
        int resetWidth = Math.min(100, width / 2 - 2);
        UiButton reset = secondary("color_reset", translatable("color_reset"), this::resetColors);
        // Shorten the label when it does not fit the half-width column.
        if (font.width(reset.label()) + 8 > resetWidth) {
            reset = withLabel(reset, translatable("color_reset_short"));
        }
        entries.add(place(reset, x, layout.actionY(), resetWidth));
        entries.add(new UiButton("done", x + resetWidth + 4, layout.actionY(), width - resetWidth - 4,
                22, ButtonKind.BUTTON, theme.accent(), translatable("done"), Component.empty(),
                tooltip("done"), true, false, null, null, () -> {
                    closeSettings();
                    // Records the close time so the same click is not also taken by the controls
                    // page that now shows beneath.
                    pageClosedByClick = Util.getMillis();
                }));
    }

    /** Lays the slot tabs out in rows at their natural widths, wrapping when a row is full. */
    private Rect[] slotTabs(int width) {
        // Greedy wrap: each row takes tabs until the next would overflow, and every row takes at
        // least one tab even if it is wider than the row.
        ThemeColor[] slots = ThemeColor.values();
        int[] natural = new int[slots.length];
        for (ThemeColor slot : slots) {
            natural[slot.ordinal()] = font.width(translatable("color." + slot.key)) + 10;
        }
        Rect[] tabs = new Rect[slots.length];
        int first = 0;
        int rowY = 0;
        while (first < slots.length) {
            int end = first + 1;
            int used = natural[first];
            while (end < slots.length && used + 4 + natural[end] <= width) {
                used += 4 + natural[end];
                end++;
            }
            int count = end - first;
            // If an equal share fits every tab's natural width, the tabs are equal. Otherwise each
            // gets its natural width plus an equal part of the spare. Example: width 200, natural
            // 50/60/70 gives available 192; equal 64 is too small for 70, so spare is 4 and widths
            // are 54/64/74.
            int available = width - 4 * (count - 1);
            int equal = available / count;
            boolean equalFits = true;
            for (int index = first; index < end; index++) {
                equalFits &= natural[index] <= equal;
            }
            // Integer division can leave up to count - 1 spare pixels at the row's end.
            int spare = (available - (used - 4 * (count - 1))) / count;
            int tabX = 0;
            for (int index = first; index < end; index++) {
                int tabWidth = equalFits ? equal : natural[index] + spare;
                tabs[index] = new Rect(tabX, rowY, tabWidth, 22);
                tabX += tabWidth + 4;
            }
            first = end;
            // Rows are 26 apart: a 22-pixel tab plus a 4-pixel gap. settingsFlow places the
            // content below the last row.
            rowY += 26;
        }
        return tabs;
    }

    private void initializeHexInput(Layout layout) {
        // The edit box has no border and sits inset in the field that drawSettingsPage paints. The
        // field accepts up to 7 characters.
        Rect field = hexField(layout);
        hexInput = addRenderableWidget(new EditBox(font, field.x() + 7, field.y() + 8,
                Math.max(8, field.width() - 14), 10, MMScreen.COLOR_HEX.text()));
        hexInput.setBordered(false);
        hexInput.setMaxLength(7);
        hexInput.setTextColor(0xFFFFFFFF);
        hexInput.setTextColorUneditable(OreColors.GRAY_50);
        hexInput.setResponder(this::onHexChanged);
        // The responder is already set here, but syncHexInput raises syncingColor, so filling in
        // the text does not count as an edit.
        syncHexInput();
        hexInput.visible = settingsOpen;
    }

    private void initializeNameInput() {
        // Carries the typed name over from the box that the last init replaced. On the first init
        // the box starts empty.
        String name = nameInput == null ? "" : nameInput.getValue();
        nameInput = addRenderableWidget(new EditBox(font, 0, 0, 8, 10, MMScreen.BLUEPRINT_NAME.text()));
        nameInput.setBordered(false);
        nameInput.setMaxLength(64);
        nameInput.setTextColor(0xFFFFFFFF);
        nameInput.setTextColorUneditable(OreColors.GRAY_50);
        nameInput.setValue(name);
        nameInput.visible = savePromptOpen;
        // Gives focus back to the name box when the prompt was open during re-init.
        if (savePromptOpen) setFocused(nameInput);
    }

    /**
     * Opening the prompt closes any dropdown, clears the previous name and focuses the box so
     * typing goes straight in.
     */
    private void openSavePrompt() {
        openDropdown = null;
        savePromptOpen = true;
        nameInput.setValue("");
        nameInput.visible = true;
        setFocused(nameInput);
    }

    private void closeSavePrompt() {
        savePromptOpen = false;
        if (nameInput != null) {
            nameInput.visible = false;
            // Focus is dropped only if the name box held it, so another focused widget keeps its
            // focus.
            if (getFocused() == nameInput) setFocused(null);
        }
    }

    /**
     * The name is stripped, and a blank result does nothing. Otherwise the server is asked to save
     * a blueprint under that name and the whole screen closes.
     */
    private void saveBlueprint() {
        String name = nameInput.getValue().strip();
        if (name.isEmpty()) return;
        PacketDistributor.sendToServer(new SaveBlueprintPacket(hand, name));
        closeSavePrompt();
        onClose();
    }

    /**
     * Settings replaces the other pages and overlays, stops preview rotation and shows the hex box
     * filled with the slot's custom colour.
     */
    private void openSettings() {
        closeSavePrompt();
        closeLibrary();
        openDropdown = null;
        settingsOpen = true;
        rotatingPreview = false;
        syncHexInput();
        hexInput.visible = true;
    }

    /**
     * Closing writes staged colours and drops any drag in progress. A pending speed is discarded
     * without being sent.
     */
    private void closeSettings() {
        commitTheme();
        settingsOpen = false;
        draggingSpeed = false;
        pendingSpeed = -1;
        draggingOpacity = false;
        setFocused(null);
        if (hexInput != null) hexInput.visible = false;
    }

    /**
     * The initial selection comes from LibraryPage, given the tool's current blueprint, and the
     * list is scrolled so that row is visible. With nothing selected the list starts at the top.
     */
    public void openLibrary() {
        openDropdown = null;
        libraryOpen = true;
        libraryMessage = null;
        rotatingPreview = false;
        List<BlueprintLibrary.Entry> entries = BlueprintLibrary.entries();
        librarySelection = LibraryPage.initialSelection(entries,
                ToolState.get(stack()).blueprintRef().orElse(null));
        int selected = LibraryPage.indexOf(entries, librarySelection);
        libraryScroll = selected < 0 ? 0
                : LibraryPage.scrollToShow(0, selected, LIBRARY_ROW_HEIGHT,
                        libraryContentRect(layout()).height());
    }

    /**
     * Closing cancels any pending library choice and clears the selection, message and loaded
     * preview, so reopening starts fresh.
     */
    private void closeLibrary() {
        BlueprintLibrary.cancelChoice();
        libraryOpen = false;
        libraryMessage = null;
        librarySelection = null;
        libraryPreview.clear();
    }

    @Nullable
    private BlueprintLibrary.Entry selectedLibraryEntry() {
        List<BlueprintLibrary.Entry> entries = BlueprintLibrary.entries();
        int index = LibraryPage.indexOf(entries, librarySelection);
        return index < 0 ? null : entries.get(index);
    }

    /**
     * libraryPreview.update gets the selected entry and a way to build its snapshot. An empty
     * snapshot stands in for null, so the scene always gets a value.
     */
    private PreviewRenderer.GuiPreviewSnapshot libraryPreviewSnapshot() {
        PreviewRenderer.GuiPreviewSnapshot snapshot = libraryPreview.update(
                selectedLibraryEntry(),
                blueprint -> PreviewRenderer.blueprintPreview(Minecraft.getInstance(), blueprint));
        return snapshot != null ? snapshot : PreviewRenderer.GuiPreviewSnapshot.empty();
    }

    /**
     * A second click on the same row within LibraryPage's double-click rules loads it. rowClicked
     * is then reset, so a third click starts a new pair instead of loading again.
     */
    private void clickLibraryRow(Path path) {
        long now = Util.getMillis();
        boolean second = LibraryPage.isDoubleClick(rowClicked, rowClickedAt, path, now);
        rowClicked = second ? null : path;
        rowClickedAt = now;
        librarySelection = path;
        if (second) loadLibrarySelection();
    }

    private void moveLibrarySelection(int delta) {
        List<BlueprintLibrary.Entry> entries = BlueprintLibrary.entries();
        // With no entries there is nothing to select, and entries.get would fail.
        if (entries.isEmpty()) return;
        int index = LibraryPage.moved(LibraryPage.indexOf(entries, librarySelection), delta,
                entries.size());
        librarySelection = entries.get(index).path();
        libraryScroll = LibraryPage.scrollToShow(libraryScroll, index, LIBRARY_ROW_HEIGHT,
                libraryContentRect(layout()).height());
    }

    @Nullable
    private String loadRefusal(@Nullable BlueprintLibrary.Entry selected) {
        return LibraryPage.loadRefusal(selected == null ? null : selected.header(),
                ToolState.get(stack()).blueprintRef().orElse(null),
                BlueprintLibrary.canChoose());
    }

    private void loadLibrarySelection() {
        BlueprintLibrary.Entry selected = selectedLibraryEntry();
        // Does nothing when loading is refused. Otherwise it clears any message, and the library
        // closes on success or shows the failure in the missing colour.
        if (selected == null || loadRefusal(selected) != null) return;
        libraryMessage = null;
        libraryMessageColor = OreColors.MISSING;
        BlueprintLibrary.choose(hand, selected, this::closeLibraryByClick,
                showLibraryMessage(OreColors.MISSING));
    }

    private void closeLibraryByClick() {
        // The load callback can arrive after the library was closed some other way, and then
        // nothing more happens.
        if (!libraryOpen) return;
        closeLibrary();
        pageClosedByClick = Util.getMillis();
    }

    private void copyBlueprint() {
        BlueprintLibrary.Entry selected = selectedLibraryEntry();
        if (selected == null) return;
        // Copies the selected blueprint to the system clipboard, reporting success in the OK
        // colour and failure in the missing colour.
        BlueprintLibrary.toClipboard(selected,
                Minecraft.getInstance().keyboardHandler::setClipboard,
                showLibraryMessage(OreColors.OK),
                showLibraryMessage(OreColors.MISSING));
    }

    private void pasteBlueprint() {
        BlueprintLibrary.fromClipboard(
                Minecraft.getInstance().keyboardHandler.getClipboard(),
                showLibraryMessage(OreColors.OK),
                showLibraryMessage(OreColors.MISSING));
    }

    /**
     * Returns a callback that stores a message's text and colour. drawLibraryPage shows it under
     * the list, and it also shrinks the list well.
     */
    private Consumer<Component> showLibraryMessage(int color) {
        return message -> {
            libraryMessage = message.getString();
            libraryMessageColor = color;
        };
    }

    private void addLibraryButtons(List<UiButton> entries, Layout layout) {
        int x = layout.innerX();
        int width = layout.innerWidth();
        BlueprintLibrary.Entry selected = selectedLibraryEntry();
        // The clipboard row holds Copy, Paste and Load above the action row. Copy and Load are
        // disabled when nothing is selected or loading is refused.
        UiButton copy = new UiButton("library_copy", 0, 0, 0, 22, ButtonKind.BUTTON,
                theme.buttons(), translatable("library_copy"), Component.empty(),
                tooltip(selected != null ? "library_copy" : "library_copy_none"),
                selected != null, false, null, null, this::copyBlueprint);
        UiButton paste = secondary("library_paste", translatable("library_paste"),
                this::pasteBlueprint);
        String refusal = loadRefusal(selected);
        UiButton load = new UiButton("library_load", 0, 0, 0, 22, ButtonKind.BUTTON,
                theme.accent(), translatable("library_load"), Component.empty(),
                tooltip(refusal == null ? "library_load" : refusal), refusal == null, false, null,
                null, this::loadLibrarySelection);
        addThree(entries, x, clipboardRowY(layout), width, copy, paste, load);

        // The action row holds Refresh, Open folder and a Done that closes the library the same
        // way a finished load does.
        UiButton refresh = secondary("refresh", translatable("refresh"), BlueprintLibrary::refresh);
        UiButton folder = secondary("open_folder", translatable("open_folder"),
                BlueprintLibrary::openFolder);
        UiButton done = new UiButton("library_done", 0, 0, 0, 22, ButtonKind.BUTTON,
                theme.buttons(), translatable("done"), Component.empty(), tooltip("library_done"),
                true, false, null, null, this::closeLibraryByClick);
        addThree(entries, x, layout.actionY(), width, refresh, folder, done);
    }

    /** Lays three buttons out in one row, sharing any spare width between them. */
    private void addThree(List<UiButton> entries, int x, int y, int width,
            UiButton first, UiButton second, UiButton third) {
        // Each button starts at its label width plus 8. Example: width 212 with labels 40/40/30
        // leaves a spare of 70, so the first two get 71 each and the third starts at x + 150 with
        // 62.
        int firstWidth = font.width(first.label()) + 8;
        int secondWidth = font.width(second.label()) + 8;
        int thirdWidth = font.width(third.label()) + 8;
        int spare = width - 8 - firstWidth - secondWidth - thirdWidth;
        if (spare >= 0) {
            firstWidth += spare / 3;
            secondWidth += spare / 3;
        } else {
            // Too long to fit — shorten together, so no button swallows the space of its neighbour.
            firstWidth = (width - 8) / 3;
            secondWidth = firstWidth;
        }
        int thirdX = x + firstWidth + secondWidth + 8;
        entries.add(place(first, x, y, firstWidth));
        entries.add(place(second, x + firstWidth + 4, y, secondWidth));
        entries.add(place(third, thirdX, y, x + width - thirdX));
    }

    /**
     * Text that parses becomes the slot's custom colour and is applied at once. Half-typed text
     * throws and is ignored until it parses.
     */
    private void onHexChanged(String value) {
        if (syncingColor) return;
        try {
            int color = MMConfig.parseGuiColor(value);
            customColors[colorSlot.ordinal()] = color;
            setColor(color);
        } catch (IllegalArgumentException exception) {
            // Partial input is a normal intermediate state while the field is being edited.
        }
    }

    /**
     * Switching slot drops focus and reloads the hex field with that slot's custom colour, not its
     * current one.
     */
    private void selectSlot(ThemeColor slot) {
        colorSlot = slot;
        setFocused(null);
        syncHexInput();
    }

    private void selectColor(int color) {
        setColor(color);
        setFocused(null);
    }

    /**
     * Changes only the staged colour and the live theme. The config write waits for commitTheme.
     */
    private void setColor(int color) {
        colors[colorSlot.ordinal()] = color;
        colorDirty = true;
        rebuildTheme();
    }

    /**
     * Restores each slot's first preset, which is the config default. The config is reset
     * directly, so nothing is left to commit.
     */
    private void resetColors() {
        for (ThemeColor slot : ThemeColor.values()) colors[slot.ordinal()] = slot.presets[0];
        rebuildTheme();
        colorDirty = false;
        setFocused(null);
        MMConfig.resetGuiThemeColors();
    }

    /**
     * The theme is derived from the three staged colours and used by every draw call, so a change
     * shows on the next frame.
     */
    private void rebuildTheme() {
        theme = OreTheme.of(colors[ThemeColor.ACCENT.ordinal()], colors[ThemeColor.BUTTONS.ordinal()],
                colors[ThemeColor.INTERFACE.ordinal()]);
    }

    private void syncHexInput() {
        // Called from openSettings, which can run before init has created the box.
        if (hexInput == null) return;
        syncingColor = true;
        hexInput.setValue(MMConfig.formatGuiColor(customColors[colorSlot.ordinal()]));
        syncingColor = false;
    }

    private void commitTheme() {
        // Nothing is written when no colour changed since the last commit, so repeated releases on
        // the settings page cost nothing.
        if (!colorDirty) return;
        // Staged colours are written to the config once, when an edit finishes.
        MMConfig.setGuiThemeColors(
                colors[ThemeColor.ACCENT.ordinal()],
                colors[ThemeColor.BUTTONS.ordinal()],
                colors[ThemeColor.INTERFACE.ordinal()]
        );
        colorDirty = false;
    }

    private void drawPanel(GuiGraphics graphics, Layout layout, ItemStack stack) {
        int x = layout.x();
        int bodyY = layout.bodyY();
        int bodyHeight = layout.bodyHeight();
        // The tint alpha scales the panel frame and fills by the opacity, and it is reset to
        // opaque before the text and sidebar are drawn.
        graphics.setColor(1.0F, 1.0F, 1.0F, opacity / 100.0F);
        OrePainter.outline(graphics, x - 1, layout.y() - 1, layout.width() + 2, layout.height() + 2,
                theme.gray100());
        OrePainter.navBar(graphics, font, theme, x, layout.y(), layout.width(), Component.empty());

        OrePainter.rect(graphics, x, bodyY, layout.sidebarWidth(), bodyHeight, theme.gray80());
        OrePainter.rect(graphics, x + layout.sidebarWidth(), bodyY, 1, bodyHeight, theme.gray100());
        OrePainter.rect(graphics, layout.controlsX(), bodyY, layout.controlsWidth(), bodyHeight, theme.gray70());
        OrePainter.rect(graphics, layout.controlsX() + layout.controlsWidth(), bodyY, 1, bodyHeight, theme.gray100());
        OrePainter.rect(graphics, layout.visualX(), bodyY, layout.visualWidth(), bodyHeight, theme.gray80());

        graphics.setColor(1.0F, 1.0F, 1.0F, 1.0F);
        drawNavBarContent(graphics, layout, stack);
        drawSidebar(graphics, layout);
    }

    /**
     * Lays out the nav bar from the right: energy percentage, bar, an Energy label in the wide
     * layout, then the tier tag. The title is centred in what is left.
     */
    private void drawNavBarContent(GuiGraphics graphics, Layout layout, ItemStack stack) {
        int y = layout.y();
        int titleLeft = layout.x() + 26;
        int titleRight = layout.right() - 8;
        if (stack.getItem() instanceof ManipulatorItem item) {
            StackEnergyStorage energy = new StackEnergyStorage(stack, item.tier());
            // A zero capacity is divided as 1, so the ratio is 0. Example: 500 of 1000 stored
            // shows 50%.
            double ratio = Mth.clamp(
                    (double) energy.getEnergyStored() / Math.max(1, energy.getMaxEnergyStored()),
                    0.0, 1.0);
            String percent = Math.round(ratio * 100.0) + "%";
            int right = layout.right() - 8;
            text(graphics, percent, right - font.width(percent), y + 7, OreColors.GRAY_100);
            int barWidth = layout.compact() ? 40 : 64;
            // The bar leaves at least 22 pixels for the percentage text to its right.
            int barX = right - Math.max(22, font.width(percent) + 4) - barWidth;
            OrePainter.progressBar(graphics, theme, barX, y + 7, barWidth, ratio);
            int left = barX;
            if (!layout.compact()) {
                String energyLabel = translatable("energy").getString();
                left = barX - 5 - font.width(energyLabel);
                text(graphics, energyLabel, left, y + 7, OreColors.GRAY_60);
            }
            Component tier = item.tier().displayName();
            left -= 8 + OrePainter.tagWidth(font, tier);
            OrePainter.tag(graphics, font, left, y + 5, tier, OreColors.INFO_TAG);
            titleRight = left - 8;
        }
        String title = getTitle().getString();
        int titleX = layout.x() + (layout.width() - OreText.width(font, title, true)) / 2;
        // The title is centred on the whole panel when it fits between the close button and the
        // tier tag. Otherwise it is shortened and centred in that gap.
        if (titleX < titleLeft
                || titleX + OreText.width(font, title, true) > titleRight) {
            title = OreText.fit(font, title, titleRight - titleLeft, true);
            titleX = titleLeft
                    + (titleRight - titleLeft - OreText.width(font, title, true)) / 2;
        }
        OreText.drawBold(graphics, font, title, titleX, y + 7, OreColors.GRAY_100, false);
    }

    private void drawSidebar(GuiGraphics graphics, Layout layout) {
        int x = layout.x() + 8;
        int width = layout.sidebarWidth() - 16;
        label(graphics, translatable("operation"), x, layout.bodyY() + 8, OreColors.GRAY_40, width);
        int separatorY = layout.settingsY() - 7;
        OrePainter.rect(graphics, x, separatorY, width, 1, theme.gray100());
        OrePainter.rect(graphics, x, separatorY + 1, width, 1, theme.gray70());
        // The escape hint is drawn only if it fits below the settings button without running into
        // it.
        if (layout.settingsY() + 22 <= layout.bottom() - 18) {
            label(graphics, translatable("escape_hint"), x, layout.bottom() - 14,
                    OreColors.GRAY_50, width);
        }
    }

    private void drawControls(GuiGraphics graphics, Layout layout, ToolState state, List<UiButton> buttons) {
        ControlFlow flow = controlFlow(layout, state);
        int x = layout.innerX();
        int width = layout.innerWidth();
        ManipulatorMode mode = state.mode();
        boolean transformMode = mode == ManipulatorMode.COPY || mode == ManipulatorMode.MOVE
                || mode == ManipulatorMode.BLUEPRINT;
        drawHeader(graphics, mode.displayName(), x, flow.headerY(), width);
        if (flow.description()) {
            drawDescription(graphics, translatable("mode_description." + mode.getSerializedName()), x,
                    flow.headerY() + 14, width);
        }
        // A packed flow has no room for row labels, so each dropdown and the cable route button
        // gets its own label above it. Otherwise one section label heads the rows.
        if (flow.configLabelY() >= 0 && flow.packed()) {
            for (UiButton button : buttons) {
                if (button.kind() == ButtonKind.DROPDOWN || button.id().equals("cable_route")) {
                    label(graphics, translatable(button.id()), button.x(), flow.configLabelY(),
                            OreColors.GRAY_40, button.width());
                }
            }
        } else if (flow.configLabelY() >= 0) {
            label(graphics, translatable(transformMode ? "transform" : "configuration"), x,
                    flow.configLabelY(), OreColors.GRAY_40, width);
        }
        int[] rows = flow.rowYs();
        if (transformMode) {
            // Row labels take the width left of the right-hand area, minus a 4-pixel gap.
            int labelWidth = width - transformAreaWidth(width) - 4;
            fieldLabel(graphics, "rotate", x, rows[0], labelWidth);
            fieldLabel(graphics, "mirror", x, rows[1], labelWidth);
            if (mode != ManipulatorMode.MOVE && !flow.packed()) {
                fieldLabel(graphics, "stack", x, rows[2], labelWidth);
            }
            // The frame for the blueprint name is painted here. super.render draws the edit box
            // inside it afterwards.
            if (mode == ManipulatorMode.COPY && savePromptOpen) {
                fieldLabel(graphics, "blueprint_name", x, flow.packed() ? rows[2] : rows[3], labelWidth);
                Rect field = nameField(layout, state);
                OrePainter.field(graphics, theme, field.x(), field.y(), field.width(), field.height(),
                        nameInput.isFocused());
            }
        } else if (!flow.packed()) {
            int labelWidth = width - fieldWidth(width) - 4;
            switch (mode) {
                case GEOMETRY -> {
                    fieldLabel(graphics, "shape", x, rows[0], labelWidth);
                    fieldLabel(graphics, "remove", x, rows[1], labelWidth);
                }
                case CABLE -> {
                    fieldLabel(graphics, "remove", x, rows[0], labelWidth);
                    fieldLabel(graphics, "cable_route", x, rows[1], labelWidth);
                }
                case EXCHANGE -> fieldLabel(graphics, "remove", x, rows[0], labelWidth);
                default -> { }
            }
        }

        if (flow.selectionLabelY() >= 0) {
            label(graphics, translatable("selection"), x, flow.selectionLabelY(), OreColors.GRAY_40, width);
        }
        OrePainter.well(graphics, theme, x, flow.wellY(), width, flow.wellHeight());
        drawSelectionReadouts(graphics, x, flow.wellY(), width, flow.wellHeight(), state,
                flow.collapsed());
        if (flow.placementLabelY() >= 0) {
            label(graphics, translatable("placement"), x, flow.placementLabelY(), OreColors.GRAY_40, width);
        }
        // The divider sits 7 pixels above the action row. The dropdown flips upward rather than
        // crossing it.
        int dividerY = layout.actionY() - 7;
        OrePainter.rect(graphics, layout.controlsX(), dividerY, layout.controlsWidth(), 1, theme.gray100());
        OrePainter.rect(graphics, layout.controlsX(), dividerY + 1, layout.controlsWidth(), 1,
                OreColors.mix(theme.gray70(), 0.2));
    }

    private void drawSettingsPage(GuiGraphics graphics, Layout layout, int mouseX, int mouseY) {
        SettingsFlow flow = settingsFlow(layout);
        int x = layout.innerX();
        int width = layout.innerWidth();
        drawHeader(graphics, translatable("settings"), x, flow.headerY(), width);
        if (flow.description()) {
            drawDescription(graphics, translatable("appearance_description"), x, flow.headerY() + 14, width);
        }
        label(graphics, translatable("presets"), x, flow.presetsLabelY(), OreColors.GRAY_40, width);
        label(graphics, translatable("custom"), x, flow.customLabelY(), OreColors.GRAY_40, width);
        Rect field = hexField(layout);
        OrePainter.field(graphics, theme, field.x(), field.y(), field.width(), field.height(),
                hexInput != null && hexInput.isFocused());
        // settingsFlow returns -1 for a slider that would run into the action row, and such a
        // slider is not drawn.
        if (flow.speedY() >= 0) drawSpeedSlider(graphics, layout, flow, mouseX, mouseY);
        if (flow.opacityY() >= 0) drawOpacitySlider(graphics, layout, flow, mouseX, mouseY);
    }

    private void drawLibraryPage(GuiGraphics graphics, Layout layout, ToolState state) {
        int x = layout.innerX();
        int width = layout.innerWidth();
        // Dense panels put the header higher and drop the description. libraryWell moves its top
        // to match.
        int headerY = layout.bodyY() + (layout.dense() ? 8 : 10);
        drawHeader(graphics, translatable("library"), x, headerY, width);
        if (!layout.dense()) {
            drawDescription(graphics, translatable("library_description"), x, headerY + 14, width);
        }

        Rect well = libraryWell(layout);
        OrePainter.well(graphics, theme, well.x(), well.y(), well.width(), well.height());
        // Messages appear under the well; a hint carries any text the wrap cut off.
        List<String> message = libraryMessageLines(layout);
        for (int line = 0; line < message.size(); line++) {
            text(graphics, message.get(line), x, well.bottom() + 3 + line * 10, libraryMessageColor);
        }
        // When the last wrapped line is not the end of the message, the wrap cut text off, so the
        // whole message goes into a hint.
        if (!message.isEmpty() && !libraryMessage.endsWith(message.get(message.size() - 1))) {
            hints.add(new Hint(new Rect(x, well.bottom() + 1, width, message.size() * 10 + 2),
                    libraryMessage));
        }

        Rect content = libraryContentRect(layout);
        List<BlueprintLibrary.Entry> entries = BlueprintLibrary.entries();
        if (entries.isEmpty()) {
            drawEmptyLibrary(graphics, content);
            return;
        }
        int total = entries.size() * LIBRARY_ROW_HEIGHT;
        // Clamped again on draw, because a refresh can shorten the list below the current scroll.
        libraryScroll = LibraryPage.clampScroll(libraryScroll, total, content.height());
        int rowWidth = libraryRowWidth(content, entries.size());
        BlueprintRef ref = state.blueprintRef().orElse(null);
        graphics.enableScissor(content.x(), content.y(), content.right(), content.bottom());
        // First row and pixel offset from the scroll. Example: scroll 50 with 20-pixel rows starts
        // at row 2, shifted up 10.
        int first = libraryScroll / LIBRARY_ROW_HEIGHT;
        int offset = -(libraryScroll % LIBRARY_ROW_HEIGHT);
        // Two extra rows cover the partly visible rows at the top and bottom. The scissor clips
        // them to the well.
        int visible = content.height() / LIBRARY_ROW_HEIGHT + 2;
        for (int row = 0; row < visible && first + row < entries.size(); row++) {
            int index = first + row;
            Blueprint.Header header = entries.get(index).header();
            int rowY = content.y() + offset + row * LIBRARY_ROW_HEIGHT;
            boolean hovered = input.state(
                    new LibraryRow(entries.get(index).path()), true) != OreState.DEFAULT;
            boolean selected = entries.get(index).path().equals(librarySelection);
            OrePainter.listRow(graphics, theme, content.x(), rowY, rowWidth, LIBRARY_ROW_HEIGHT,
                    index, hovered || selected);
            if (selected) {
                OrePainter.outline(graphics, content.x(), rowY, rowWidth, LIBRARY_ROW_HEIGHT,
                        theme.accent().face());
            }
            MutableComponent size = Component.literal(dimensions(header.size()));
            int tagX = content.x() + rowWidth - 5 - OrePainter.tagWidth(font, size);
            OrePainter.tag(graphics, font, tagX, rowY + 4, size, OreColors.GRAY_30);
            int nameRight = tagX - 5;
            // A tick marks the row for the blueprint currently set on the tool, and the name stops
            // short of it.
            if (LibraryPage.isToolBlueprint(header, ref)) {
                int tickX = tagX - 4 - OreIcons.TICK.width();
                OreIcons.TICK.draw(graphics, tickX, rowY + 7, OreColors.OK);
                nameRight = tickX - 4;
            }
            // The hint region is only the visible slice of the row, so rows scrolled under the
            // well's edge show no tooltip outside it.
            int hintTop = Math.max(rowY, content.y());
            int hintBottom = Math.min(rowY + LIBRARY_ROW_HEIGHT, content.bottom());
            drawBlueprintName(graphics, header.name(), content.x() + 6, rowY + 7,
                    nameRight - content.x() - 6, missingModsWarning(header),
                    new Rect(content.x(), hintTop, rowWidth, hintBottom - hintTop));
        }
        graphics.disableScissor();
        OrePainter.scrollbar(graphics, theme, content.right() - 2, content.y(), content.height(),
                total, libraryScroll);
    }

    private void drawEmptyLibrary(GuiGraphics graphics, Rect content) {
        Path folder = BlueprintLibrary.folder().toAbsolutePath();
        Path gameDirectory = FMLPaths.GAMEDIR.get().toAbsolutePath();
        // Shows the folder relative to the game directory when it lies inside it. The hint over
        // the path always carries the absolute path.
        Path shown = folder.startsWith(gameDirectory) ? gameDirectory.relativize(folder) : folder;
        List<FormattedCharSequence> message = font.split(translatable("library_empty"),
                Math.max(20, content.width() - 16));
        List<FormattedCharSequence> path = pathLines(shown.toString(),
                Math.max(20, content.width() - 16));
        int y = content.y() + Math.max(4,
                (content.height() - (message.size() + path.size()) * 10 - 4) / 2);
        for (FormattedCharSequence line : message) {
            graphics.drawString(font, line,
                    content.x() + (content.width() - font.width(line)) / 2, y,
                    OreColors.GRAY_30, false);
            y += 10;
        }
        y += 4;
        hints.add(new Hint(new Rect(content.x(), y - 2, content.width(), path.size() * 10 + 2),
                folder.toString()));
        for (FormattedCharSequence line : path) {
            graphics.drawString(font, line,
                    content.x() + (content.width() - font.width(line)) / 2, y, 0xFFFFFFFF, false);
            y += 10;
        }
    }

    /** Breaks a path after its separators, since folder names often contain no spaces to wrap at. */
    private List<FormattedCharSequence> pathLines(String path, int width) {
        ArrayList<FormattedCharSequence> lines = new ArrayList<>();
        String line = "";
        for (String part : path.split("(?<=[/\\\\])")) {
            if (!line.isEmpty() && font.width(line + part) > width) {
                lines.addAll(font.split(Component.literal(line), width));
                line = "";
            }
            line += part;
        }
        lines.addAll(font.split(Component.literal(line), width));
        return lines;
    }

    private void drawBlueprintName(GuiGraphics graphics, String name, int x, int y, int maxWidth,
            List<String> warnings, Rect hintArea) {
        // The name is shortened to fit. It is drawn in the warning colour when there are warnings,
        // and the hint lists the full name, if cut, then each warning.
        String shown = OreText.shorten(font, name, maxWidth);
        text(graphics, shown, x, y, warnings.isEmpty() ? 0xFFFFFFFF : OreColors.WARN);
        List<String> hint = new ArrayList<>();
        if (!shown.equals(name)) hint.add(name);
        hint.addAll(warnings);
        if (!hint.isEmpty()) {
            hints.add(new Hint(hintArea, String.join("\n", hint)));
        }
    }

    private List<String> missingModsWarning(Blueprint.Header header) {
        List<String> missing = BlueprintLibrary.missingMods(header);
        return missing.isEmpty() ? List.of() : List.of(
                translatable("blueprint_missing_mods", String.join(", ", missing)).getString());
    }

    /**
     * Formats a size as width x height x depth. Example: 3, 4, 5 gives "3x4x5".
     */
    private static String dimensions(BlockPos size) {
        return size.getX() + "x" + size.getY() + "x" + size.getZ();
    }

    private Rect libraryWell(Layout layout) {
        // The well runs from below the header down to 9 pixels above the clipboard row, and gives
        // up 10 pixels per message line plus 2 when a message shows.
        int top = layout.bodyY() + (layout.dense() ? 22 : 48);
        int messageLines = libraryMessageLines(layout).size();
        int bottom = clipboardRowY(layout) - 9 - (messageLines == 0 ? 0 : messageLines * 10 + 2);
        return new Rect(layout.innerX(), top, layout.innerWidth(), bottom - top);
    }

    /** The clipboard row sits one row above the action row. */
    private static int clipboardRowY(Layout layout) {
        return layout.actionY() - 26;
    }

    private List<String> libraryMessageLines(Layout layout) {
        // The message wraps to at most three lines across the pane's width.
        return libraryMessage == null ? List.of()
                : OreText.wrap(font, libraryMessage, layout.innerWidth(), 3, false);
    }

    private Rect libraryContentRect(Layout layout) {
        Rect well = libraryWell(layout);
        return new Rect(well.x() + 1, well.y() + 1, well.width() - 2, well.height() - 2);
    }

    /** Rows leave room for the scrollbar only when the list overflows. */
    private static int libraryRowWidth(Rect content, int rows) {
        // Example: 6 rows of 20 in a 100-pixel area overflow, so rows are 3 pixels narrower and
        // the scrollbar gets its own column.
        return content.width()
                - (rows * LIBRARY_ROW_HEIGHT > content.height() ? 3 : 0);
    }

    /** The row under the mouse, keyed by its file. The scrollbar column is not part of any row. */
    @Nullable
    private LibraryRow libraryRowAt(Layout layout, int mouseX, int mouseY) {
        // x is checked against the row width, so the scrollbar column counts as no row.
        // LibraryPage.rowAt maps y with the scroll.
        Rect content = libraryContentRect(layout);
        List<BlueprintLibrary.Entry> entries = BlueprintLibrary.entries();
        if (mouseX < content.x()
                || mouseX >= content.x() + libraryRowWidth(content, entries.size())) return null;
        int index = LibraryPage.rowAt(mouseY, content.y(), content.height(), libraryScroll,
                LIBRARY_ROW_HEIGHT, entries.size());
        return index < 0 ? null : new LibraryRow(entries.get(index).path());
    }

    /**
     * Identical in behaviour to the placement-speed slider beside it: press anywhere to jump,
     * drag to adjust, release to keep.
     */
    private void drawOpacitySlider(GuiGraphics graphics, Layout layout, SettingsFlow flow,
            int mouseX, int mouseY) {
        int x = layout.innerX();
        int width = layout.innerWidth();
        Component label = translatable("gui_opacity");
        label(graphics, label, x, flow.opacityLabelY(), OreColors.GRAY_40, width);
        String value = translatable("gui_opacity_value", opacity).getString();
        // The value is squeezed so it never overlaps the label, and it is skipped when no room is
        // left.
        int valueWidth = Math.min(font.width(value), width - font.width(label) - 6);
        if (valueWidth > 0) {
            data(graphics, value, x + width - valueWidth,
                    flow.opacityLabelY(), 0xFFFFFFFF, valueWidth);
        }
        Rect slider = opacityRect(layout);
        OreState state = draggingOpacity ? OreState.PRESSED
                : slider.contains(mouseX, mouseY) ? OreState.HOVER : OreState.DEFAULT;
        OrePainter.slider(graphics, theme, slider.x(), slider.y(), slider.width(),
                opacity / 100.0, state);
        hints.add(new Hint(slider, tooltip("gui_opacity").getString()));
    }

    static int opacityAt(int sliderX, int sliderWidth, double mouseX) {
        // The track is inset 4 pixels with 9 pixels of travel trimmed. Example: x 0, width 109,
        // mouse 54 gives 50 / 100 = 0.5, so step 10 of 20, which is 50.
        double ratio = (mouseX - sliderX - 4.0) / Math.max(1, sliderWidth - 9);
        // Rounded to steps of 5 per cent.
        return Mth.clamp((int) Math.round(ratio * 20.0), 0, 20) * 5;
    }

    /** Scales the alpha of a packed ARGB colour by the panel opacity. */
    private int withOpacity(int argb) {
        // The shift binds less tightly than multiply and divide, so the alpha is scaled first and
        // then shifted back into place. Example: alpha 200 at 50 percent becomes 100, with the
        // colour bits unchanged.
        return ((argb >>> 24) * opacity / 100 << 24) | (argb & 0x00FFFFFF);
    }

    private void drawSpeedSlider(GuiGraphics graphics, Layout layout, SettingsFlow flow,
            int mouseX, int mouseY) {
        ItemStack stack = stack();
        if (!(stack.getItem() instanceof ManipulatorItem item)) return;
        int x = layout.innerX();
        int width = layout.innerWidth();
        int[] stops = speedStops(item.tier());
        // While dragging, the pending speed is shown. Otherwise the speed stored on the stack for
        // this tier.
        int speed = pendingSpeed >= 0 ? pendingSpeed : ToolState.placementSpeed(stack, item.tier());
        // The label and knob show the stop at or below the speed, so a stored speed between stops
        // shows the lower one.
        int stop = stopBelow(stops, speed);
        Component label = translatable("placement_speed");
        label(graphics, label, x, flow.speedLabelY(), OreColors.GRAY_40, width);
        String value = translatable("placement_speed_value", stops[stop]).getString();
        int valueWidth = Math.min(font.width(value), width - font.width(label) - 6);
        if (valueWidth > 0) {
            data(graphics, value, x + width - valueWidth, flow.speedLabelY(), 0xFFFFFFFF,
                    valueWidth);
        }
        Rect slider = speedRect(layout);
        OreState state = draggingSpeed ? OreState.PRESSED
                : slider.contains(mouseX, mouseY) ? OreState.HOVER : OreState.DEFAULT;
        OrePainter.slider(graphics, theme, slider.x(), slider.y(), slider.width(),
                stops.length == 1 ? 1.0 : (double) stop / (stops.length - 1), state);
        hints.add(new Hint(slider, tooltip("placement_speed").getString()));
    }

    /** Doubling stops, plus the tier's own cap. */
    static int[] speedStops(ManipulatorTier tier) {
        ArrayList<Integer> stops = new ArrayList<>();
        // Doubles from 1 while below the cap, then adds the cap. Example: 20 gives 1, 2, 4, 8, 16,
        // 20. A cap of 16 gives 1, 2, 4, 8, 16, and a cap of 1 or less gives just the cap.
        for (int speed = 1; speed < tier.blocksPerSecond(); speed *= 2) stops.add(speed);
        stops.add(tier.blocksPerSecond());
        return stops.stream().mapToInt(Integer::intValue).toArray();
    }

    static int stopBelow(int[] stops, int speed) {
        int index = 0;
        while (index + 1 < stops.length && stops[index + 1] <= speed) index++;
        return index;
    }

    static int speedAt(int[] stops, int sliderX, int sliderWidth, double mouseX) {
        double ratio = (mouseX - sliderX - 4.0) / Math.max(1, sliderWidth - 9);
        // Uses the same track inset as the opacity slider and rounds to the nearest stop. Example:
        // six stops at the track's middle give 2.5, which rounds to 3, so 8.
        return stops[Mth.clamp((int) Math.round(ratio * (stops.length - 1)), 0, stops.length - 1)];
    }

    private int speedAt(Layout layout, double mouseX) {
        ItemStack stack = stack();
        // Gives -1, the no-pending marker, when the hand holds no manipulator.
        if (!(stack.getItem() instanceof ManipulatorItem item)) return -1;
        Rect slider = speedRect(layout);
        return speedAt(speedStops(item.tier()), slider.x(), slider.width(), mouseX);
    }

    private void drawHeader(GuiGraphics graphics, Component title, int x, int y, int width) {
        // Headers are upper-cased, bold and fitted to the pane width.
        String text = OreText.fit(font, title.getString().toUpperCase(Locale.ROOT), width, true);
        OreText.drawBold(graphics, font, text, x, y, 0xFFFFFFFF, true);
    }

    private void drawDescription(GuiGraphics graphics, Component description, int x, int y, int width) {
        // Descriptions wrap to at most two lines under the header.
        List<String> lines = OreText.wrap(font, description.getString(), width, 2, true);
        for (int line = 0; line < lines.size(); line++) {
            text(graphics, lines.get(line), x, y + line * 10, OreColors.GRAY_30);
        }
    }

    private void fieldLabel(GuiGraphics graphics, String key, int x, int rowY, int width) {
        // Labels are moved down 6 pixels to sit level with the 22-pixel control beside them.
        label(graphics, translatable(key), x, rowY + 6, 0xFFFFFFFF, width);
    }

    private void drawVisualPane(GuiGraphics graphics, Layout layout, ToolState state, int mouseX, int mouseY) {
        int x = layout.visualX() + 8;
        int width = layout.visualWidth() - 16;
        if (!layout.compact()) {
            String label = translatable("live_projection").getString();
            text(graphics, label, x, layout.bodyY() + 8, OreColors.GRAY_40);
            String hint = OreText.fit(font, translatable("preview_controls").getString(),
                    width - font.width(label) - 8, false);
            text(graphics, hint, x + width - font.width(hint), layout.bodyY() + 8, OreColors.GRAY_50);
        }

        if (showsPreview(layout)) {
            Rect well = previewWell(layout);
            OrePainter.well(graphics, theme, well.x(), well.y(), well.width(), well.height());
            // An empty scene means different things: with the library open it reflects the
            // selected file's load state. Otherwise an invalid current status shows its error,
            // else a generic empty notice.
            if (previewScene.isEmpty() && libraryOpen) {
                drawLibraryPreviewState(graphics, well);
            } else if (previewScene.isEmpty()) {
                drawCenteredWrapped(graphics, hasCurrentStatus() && !status.valid()
                        ? status.error()
                        : translatable("preview_empty"), well, OreColors.GRAY_30);
            } else {
                // Pending 2-D drawing is flushed first, so the well is not drawn over the 3-D
                // scene.
                graphics.flush();
                previewScene.draw(graphics, well.x() + 1, well.y() + 1, well.width() - 2, well.height() - 2);
                // When the scene was sampled rather than shown whole, a warning of up to five
                // lines sits at the well's bottom edge.
                if (previewScene.isTruncated()) {
                    List<String> lines = OreText.wrap(font, translatable("preview_sampled").getString(),
                            well.width() - 10, 5, true);
                    int top = well.bottom() - 2 - lines.size() * 10;
                    for (int line = 0; line < lines.size(); line++) {
                        text(graphics, lines.get(line), well.x() + 5, top + line * 10,
                                OreColors.WARN);
                    }
                }
            }
        }
        if (showsMaterials(layout)) drawMaterials(graphics, layout, state, mouseX, mouseY);
    }

    private void drawLibraryPreviewState(GuiGraphics graphics, Rect well) {
        BlueprintLibrary.Entry selected = selectedLibraryEntry();
        BlueprintTasks.Load load = libraryPreview.load();
        // Checked in order: no selection or load, a read failure, still reading, a blueprint
        // larger than the configured inspection limit, then a blueprint that loaded but gives an
        // empty scene.
        if (selected == null || load == null) {
            drawCenteredWrapped(graphics, translatable("library_preview_none"), well,
                    OreColors.GRAY_30);
        } else if (load.failure() != null) {
            drawCenteredWrapped(graphics,
                    Component.literal(BlueprintLibrary.unreadable(selected, load.failure()).getString()),
                    well, OreColors.MISSING);
        } else if (load.blueprint() == null) {
            drawCenteredWrapped(graphics,
                    translatable("library_preview_reading", selected.header().name()),
                    well, OreColors.GRAY_30);
        } else if (load.blueprint().volume()
                > MMConfig.MAX_PREVIEW_INSPECTIONS.get()) {
            drawCenteredWrapped(graphics, translatable("library_preview_too_large",
                    String.format(Locale.ROOT, "%,d", MMConfig.MAX_PREVIEW_INSPECTIONS.get())),
                    well, OreColors.GRAY_30);
        } else {
            drawCenteredWrapped(graphics, translatable("library_preview_empty"), well,
                    OreColors.GRAY_30);
        }
    }

    private void drawMaterials(GuiGraphics graphics, Layout layout, ToolState state, int mouseX, int mouseY) {
        int x = layout.visualX() + 8;
        int width = layout.visualWidth() - 16;
        int top = materialsTop(layout);
        int summaryLeft = x;
        if (!layout.compact()) {
            String label = translatable("preflight").getString();
            text(graphics, label, x, top + 2, OreColors.GRAY_40);
            summaryLeft += font.width(label) + 6;
        }
        // A current, valid, finished status shows its summary as a tag coloured by whether
        // anything is missing. Otherwise the loading or invalid text is right-aligned, on one line
        // while a valid status is compiling and two lines otherwise.
        if (hasCurrentStatus() && !status.compiling() && status.valid()) {
            String summary = OreText.fit(font, statusSummary(),
                    x + width - summaryLeft - 8, false);
            if (!summary.isEmpty()) {
                boolean missing = materials.stream().anyMatch(material -> !material.complete());
                MutableComponent tag = Component.literal(summary);
                OrePainter.tag(graphics, font, x + width - OrePainter.tagWidth(font, tag),
                        top, tag,
                        missing ? OreColors.WARN : OreColors.SUCCESS_TAG);
            }
        } else {
            List<String> lines = OreText.wrap(font, statusSummary(),
                    x + width - summaryLeft, hasCurrentStatus() && status.valid() ? 1 : 2, true);
            for (int line = 0; line < lines.size(); line++) {
                String summary = lines.get(line);
                text(graphics, summary, x + width - font.width(summary), top + 2 + line * 10,
                        OreColors.GRAY_30);
            }
        }
        // The progress bar sits 17 pixels below the summary. materialsWell starts 30 below it,
        // leaving room for both.
        if (hasCurrentStatus() && status.valid()) {
            drawMaterialProgress(graphics, x, top + 17, width);
        }

        Rect well = materialsWell(layout);
        OrePainter.well(graphics, theme, well.x(), well.y(), well.width(), well.height());
        // Notice lines sit below the well; a hint carries any text the wrap cut off.
        List<String> notice = noticeLines(layout);
        if (!notice.isEmpty()) {
            for (int line = 0; line < notice.size(); line++) {
                text(graphics, notice.get(line), x, well.bottom() + 3 + line * 10,
                        OreColors.WARN);
            }
            String full = status.notice().getString();
            // As in the library, a notice whose last wrapped line is not its end was cut, so the
            // full text goes into a hint.
            if (!full.endsWith(notice.get(notice.size() - 1))) {
                hints.add(new Hint(new Rect(x, well.bottom() + 1, width, notice.size() * 10 + 2),
                        full));
            }
        }

        Rect content = materialContentRect(layout);
        // A well squeezed to nothing gets no content.
        if (content.width() <= 0 || content.height() <= 0) return;
        if (!hasCurrentStatus()) {
            drawCenteredWrapped(graphics, translatable("status.loading"), content, OreColors.GRAY_30);
            return;
        }
        if (!status.valid()) {
            drawCenteredWrapped(graphics, status.error(), content, OreColors.MISSING);
            return;
        }
        // With no materials, status rows report the operation count and that nothing is needed,
        // plus a move notice in the wide layout while in move mode.
        if (materials.isEmpty()) {
            int y = drawStatusRow(graphics, content, content.y(), 0,
                    translatable("operations_count", status.totalOperations()), true);
            y = drawStatusRow(graphics, content, y, 1, translatable("materials_none"), true);
            if (!layout.compact() && state.mode() == ManipulatorMode.MOVE) {
                drawStatusRow(graphics, content, y, 2, translatable("move_notice"), false);
            }
            return;
        }

        int total = materials.size() * MATERIAL_ROW_HEIGHT;
        int maxScroll = Math.max(0, total - content.height());
        materialScroll = Mth.clamp(materialScroll, 0, maxScroll);
        // Rows are 3 pixels narrower only when the list overflows, leaving the scrollbar column
        // clear.
        int rowWidth = content.width() - (maxScroll > 0 ? 3 : 0);
        graphics.enableScissor(content.x(), content.y(), content.right(), content.bottom());
        int first = materialScroll / MATERIAL_ROW_HEIGHT;
        int offset = -(materialScroll % MATERIAL_ROW_HEIGHT);
        int visible = content.height() / MATERIAL_ROW_HEIGHT + 2;
        for (int row = 0; row < visible; row++) {
            int index = first + row;
            if (index >= materials.size()) break;
            int rowY = content.y() + offset + row * MATERIAL_ROW_HEIGHT;
            ItemRequirementStatus material = materials.get(index);
            // Hover needs the cursor inside both the content and this row, and left of the
            // scrollbar column.
            boolean hovered = content.contains(mouseX, mouseY)
                    && mouseX < content.x() + rowWidth
                    && mouseY >= rowY && mouseY < rowY + MATERIAL_ROW_HEIGHT;
            OrePainter.listRow(graphics, theme, content.x(), rowY, rowWidth, MATERIAL_ROW_HEIGHT, index, hovered);
            graphics.renderItem(material.stack(), content.x() + 2, rowY + 2);
            // Counts read available / required, green when complete and red otherwise. The
            // description is shortened to the space between the icon and the count.
            String count = material.available() + " / " + material.required();
            int countX = content.x() + rowWidth - 6 - font.width(count);
            text(graphics, count, countX, rowY + 7,
                    material.complete() ? OreColors.OK : OreColors.MISSING);
            String description = OreText.shorten(font, material.description(),
                    countX - 6 - (content.x() + 23));
            text(graphics, description, content.x() + 23, rowY + 7, 0xFFFFFFFF);
        }
        graphics.disableScissor();
        OrePainter.scrollbar(graphics, theme, content.right() - 2, content.y(), content.height(),
                total, materialScroll);
    }

    /** Draws one wrapped status row, stopping at the bottom of the content area. */
    private int drawStatusRow(GuiGraphics graphics, Rect content, int y, int index, Component label,
            boolean done) {
        // A row grows 10 pixels for each wrapped line after the first, up to three lines. A row
        // that would cross the bottom is skipped, and returning the bottom makes later rows skip
        // as well.
        List<String> lines = OreText.wrap(font, label.getString(), content.width() - 26, 3, true);
        int height = MATERIAL_ROW_HEIGHT + Math.max(0, lines.size() - 1) * 10;
        if (y + height > content.bottom()) return content.bottom();
        OrePainter.listRow(graphics, theme, content.x(), y, content.width(), height, index, false);
        for (int line = 0; line < lines.size(); line++) {
            text(graphics, lines.get(line), content.x() + 6, y + 7 + line * 10,
                    done ? 0xFFFFFFFF : OreColors.WARN);
        }
        if (done) OreIcons.TICK.draw(graphics, content.right() - 13, y + 7, OreColors.OK);
        return y + height;
    }

    private void drawMaterialProgress(GuiGraphics graphics, int x, int y, int width) {
        // Each material counts at most its own requirement, so a surplus cannot hide a shortage
        // elsewhere. Example: 15 of 10 and 0 of 10 give 10 / 20 = 50%. Nothing required counts as
        // 100%.
        long required = materials.stream().mapToLong(ItemRequirementStatus::required).sum();
        long available = materials.stream().mapToLong(
                material -> Math.min(material.available(), material.required())).sum();
        double ratio = required == 0L ? 1.0 : Mth.clamp((double) available / required, 0.0, 1.0);
        long percent = Math.round(ratio * 100.0);
        int color = statusColor(ratio);
        String label = translatable("material_progress", percent).getString();
        // When the full label does not fit, the bare percentage is drawn over the bar instead.
        if (font.width(label) + 46 > width) {
            OrePainter.progressBar(graphics, theme, x, y, width, ratio);
            String compactLabel = percent + "%";
            int labelX = x + (width - font.width(compactLabel)) / 2;
            OrePainter.rect(graphics, labelX - 2, y, font.width(compactLabel) + 3, 8, theme.gray80());
            text(graphics, compactLabel, labelX, y, color);
            return;
        }
        text(graphics, label, x, y, color);
        int barX = x + font.width(label) + 6;
        OrePainter.progressBar(graphics, theme, barX, y, x + width - barX, ratio);
    }

    private static int statusColor(double ratio) {
        // Full is OK, partial is a warning, and nothing available is missing.
        if (ratio >= 1.0) return OreColors.OK;
        return ratio > 0.0 ? OreColors.WARN : OreColors.MISSING;
    }

    private int materialsTop(Layout layout) {
        // In the compact layout the materials take the same place the preview would, since the
        // tabs show one at a time. Otherwise they sit 8 pixels below the preview well.
        return layout.compact() ? compactPaneTop(layout) : previewWell(layout).bottom() + 8;
    }

    /** Stacks the compact tabs when either label is too wide for half the pane. */
    private boolean stackedTabs(Layout layout) {
        // Half the pane minus margins and the 4-pixel gap. A label plus 8 pixels of padding wider
        // than that stacks the tabs.
        int tabWidth = (layout.visualWidth() - 20) / 2;
        return Math.max(font.width(translatable("preview")), font.width(translatable("materials")))
                + 8 > tabWidth;
    }

    private int compactPaneTop(Layout layout) {
        return layout.bodyY() + (stackedTabs(layout) ? 62 : 36);
    }

    private Rect previewWell(Layout layout) {
        int x = layout.visualX() + 8;
        int width = layout.visualWidth() - 16;
        if (layout.compact()) {
            int top = compactPaneTop(layout);
            return new Rect(x, top, width, Math.max(40, layout.bottom() - 8 - top));
        }
        // In the wide layout the preview gets 62 percent of the body after 66 pixels are reserved.
        // Example: a 430 panel has a 406 body, so the well is 340 * 62 / 100 = 210 high.
        return new Rect(x, layout.bodyY() + 20, width, (layout.bodyHeight() - 66) * 62 / 100);
    }

    private Rect materialsWell(Layout layout) {
        // The well starts 30 pixels below the materials top, past the summary and progress rows.
        // It is at least one row plus its border, even if that pushes past the notices.
        int top = materialsTop(layout) + 30;
        List<String> notice = noticeLines(layout);
        int bottom = layout.bottom() - 8
                - (notice.isEmpty() ? 0 : notice.size() * 10 + 2);
        return new Rect(layout.visualX() + 8, top, layout.visualWidth() - 16,
                Math.max(MATERIAL_ROW_HEIGHT + 2, bottom - top));
    }

    /** Notices may only use the room left once the materials well keeps its minimum height. */
    private List<String> noticeLines(Layout layout) {
        if (!hasNotice()) return List.of();
        // Notice lines get the room beyond the well's 42-pixel minimum, and at least one line.
        // Example: 100 pixels of room allows (100 - 42 - 2) / 10 = 5 lines.
        int area = layout.bottom() - 8 - (materialsTop(layout) + 30);
        int maxLines = Math.max(1, (area - MIN_MATERIALS_WELL - 2) / 10);
        return OreText.wrap(font, status.notice().getString(), layout.visualWidth() - 16,
                maxLines, false);
    }

    private Rect materialContentRect(Layout layout) {
        Rect well = materialsWell(layout);
        return new Rect(well.x() + 1, well.y() + 1, well.width() - 2, well.height() - 2);
    }

    private boolean hasNotice() {
        return hasCurrentStatus() && status.valid() && !status.notice().getString().isEmpty();
    }

    private void drawCenteredWrapped(GuiGraphics graphics, Component component, Rect rect, int color) {
        List<FormattedCharSequence> lines = font.split(component, Math.max(20, rect.width() - 16));
        // Text is centred vertically, or starts at the top when it is taller than the area. Lines
        // wrap at least 20 pixels wide.
        int y = rect.y() + Math.max(0, (rect.height() - lines.size() * 10) / 2);
        for (FormattedCharSequence line : lines) {
            graphics.drawString(font, line, rect.x() + (rect.width() - font.width(line)) / 2,
                    y, color, false);
            y += 10;
        }
    }

    private String statusSummary() {
        // The loading text covers both a missing or stale status and one still compiling.
        if (!hasCurrentStatus() || status.compiling()) {
            return MMScreen.STATUS_LOADING.text().getString();
        }
        if (!status.valid()) return MMScreen.STATUS_INVALID.text().getString();
        long missing = materials.stream().filter(material -> !material.complete()).count();
        return MMScreen.STATUS_SUMMARY.text(status.totalOperations(), missing).getString();
    }

    private DropdownMenu dropdownMenu(List<UiButton> buttons, Layout layout, ToolState state) {
        // The settings page shows no dropdowns, and a kind whose trigger button is not present
        // gives no menu.
        if (openDropdown == null || settingsOpen) return null;
        UiButton trigger = null;
        for (UiButton button : buttons) {
            if (button.dropdownKind() == openDropdown) {
                trigger = button;
                break;
            }
        }
        if (trigger == null) return null;
        List<Component> options = dropdownOptions(openDropdown);
        int selected = dropdownSelection(openDropdown, state);
        // Each option is 18 high inside a 1-pixel border. Example: three options make a 56-pixel
        // menu.
        int menuHeight = options.size() * 18 + 2;
        int menuY = trigger.bottom() - 1;
        // The menu opens below its trigger, overlapping its edge by one pixel. If it would cross
        // the divider above the action row it opens upward, and it is then kept inside the panel
        // body.
        if (menuY + menuHeight > layout.actionY() - 7) {
            menuY = trigger.y() - menuHeight + 1;
        }
        menuY = Mth.clamp(menuY, layout.bodyY(), layout.bottom() - menuHeight);
        return new DropdownMenu(openDropdown, trigger, options, selected,
                new Rect(trigger.x(), menuY, trigger.width(), menuHeight));
    }

    private static List<Component> dropdownOptions(DropdownKind kind) {
        // Options are listed in enum order, so an option's index is the value's ordinal. That is
        // what dropdownSelection marks and what selectDropdown sends.
        ArrayList<Component> options = new ArrayList<>();
        switch (kind) {
            case SHAPE -> {
                for (ShapeType shape : ShapeType.values()) options.add(shape.displayName());
            }
            case REMOVE -> {
                for (RemoveMode mode : RemoveMode.values()) options.add(mode.displayName());
            }
        }
        return List.copyOf(options);
    }

    private static int dropdownSelection(DropdownKind kind, ToolState state) {
        return switch (kind) {
            case SHAPE -> state.shape().ordinal();
            case REMOVE -> state.removeMode().ordinal();
        };
    }

    private void selectDropdown(DropdownMenu dropdown, int option) {
        openDropdown = null;
        // The option index is sent as the selection for the kind's SET_SHAPE or SET_REMOVE action.
        send(dropdown.kind().action, option, false);
    }

    private void drawDropdown(GuiGraphics graphics, DropdownMenu dropdown) {
        int hovered = -1;
        boolean pressed = false;
        // The option that OreInput reports as not default is highlighted. If several are, the last
        // one wins.
        for (int index = 0; index < dropdown.options().size(); index++) {
            OreState state = input.state(new OptionId(index), true);
            if (state != OreState.DEFAULT) {
                hovered = index;
                pressed = state == OreState.PRESSED;
            }
        }
        Rect rect = dropdown.rect();
        OrePainter.dropdownList(graphics, font, theme, rect.x(), rect.y(), rect.width(),
                dropdown.options(), dropdown.selected(), hovered, pressed);
    }

    @Nullable
    private Object controlAt(List<UiButton> buttons, @Nullable DropdownMenu dropdown,
            int mouseX, int mouseY) {
        // An open dropdown is the only target. Anywhere outside its options counts as no control.
        if (dropdown != null) {
            int option = dropdown.optionAt(mouseX, mouseY);
            return option < 0 ? null : new OptionId(option);
        }
        for (UiButton button : buttons) {
            // Disabled buttons are not controls, so they neither highlight nor fire, and a button
            // further down the list can take the hit.
            if (button.enabled() && button.contains(mouseX, mouseY)) return button.id();
        }
        // Library rows are controls too while that page is open.
        return libraryOpen ? libraryRowAt(layout(), mouseX, mouseY) : null;
    }

    private void activate(@Nullable Object control, List<UiButton> buttons, @Nullable DropdownMenu dropdown) {
        // An option index is acted on only if the dropdown is still open on release.
        if (control instanceof OptionId option && dropdown != null) {
            selectDropdown(dropdown, option.index());
            return;
        }
        if (control instanceof LibraryRow row) {
            clickLibraryRow(row.path());
            return;
        }
        for (UiButton button : buttons) {
            if (button.id().equals(control)) {
                button.activate().run();
                return;
            }
        }
    }

    private void drawButton(GuiGraphics graphics, UiButton button, boolean compact) {
        OreState state = input.state(button.id(), button.enabled());
        int x = button.x();
        int y = button.y();
        int w = button.width();
        int h = button.height();
        switch (button.kind()) {
            case BUTTON -> OrePainter.button(graphics, font, theme, x, y, w, h,
                    button.variant(), state, button.label());
            case HERO -> OrePainter.heroButton(graphics, font, theme, x, y, w, h,
                    button.variant(), state, button.label());
            case MODE -> {
                // In the compact sidebar the mode buttons drop their icons, and only a locked mode
                // shows a lock at its right edge.
                if (button.selected()) {
                    OrePainter.selectedTab(graphics, font, theme, x, y, w, h,
                            compact ? null : button.icon(), button.label());
                } else if (compact) {
                    OrePainter.listButton(graphics, font, theme, x, y, w, h, button.variant(), state,
                            null, button.label(), Component.empty(),
                            button.enabled() ? null : OreIcons.LOCK);
                } else {
                    OrePainter.listButton(graphics, font, theme, x, y, w, h, button.variant(), state,
                            button.icon(), button.label(), button.value(), null);
                }
            }
            case DROPDOWN -> OrePainter.listButton(graphics, font, theme, x, y, w, h,
                    button.variant(), state, null, button.label(), Component.empty(), OreIcons.CHEVRON);
            case SWITCH -> {
                // The switch label is fitted to leave 32 pixels for the toggle drawn 28 pixels
                // from the right.
                label(graphics, button.label(), x, y + 4, 0xFFFFFFFF, w - 32);
                OrePainter.toggleSwitch(graphics, theme, x + w - 28, y, button.selected(), state);
            }
            case TAB -> OrePainter.toggleTab(graphics, font, theme, x, y, w, h, state,
                    button.selected(), button.label());
            case SLOT -> {
                if (button.selected()) {
                    OrePainter.selectedTab(graphics, font, theme, x, y, w, h,
                            button.label());
                } else {
                    OrePainter.button(graphics, font, theme, x, y, w, h, button.variant(), state,
                            button.label());
                }
            }
            case ICON -> OrePainter.iconButton(graphics, theme, x, y, w, h, button.variant(), state,
                    button.icon());
        }
    }

    private void drawSelectionReadouts(GuiGraphics graphics, int x, int y, int width, int height,
            ToolState state, boolean collapsed) {
        Minecraft minecraft = Minecraft.getInstance();
        // With a player present, the anchors come from PasteFollow at partial tick 1.0, so they
        // can differ from the stored coordinates. Without one, the stored A, B and C are shown.
        FloatingPlacement.Anchors anchors = minecraft.player == null
                ? new FloatingPlacement.Anchors(
                        state.coordA(), state.coordB(), state.coordC())
                : PasteFollow.anchors(minecraft, stack(), 1.0F);
        if (state.mode() == ManipulatorMode.BLUEPRINT) {
            drawBlueprintReadouts(graphics, x, y, width, height, state, anchors.c().orElse(null),
                    collapsed);
            return;
        }
        // Readouts stop 53 pixels short of the well's right edge, clear of the 44-pixel clear
        // button and its margins.
        int right = x + width - 53;
        // Edge routing shows a waypoint count instead of anchors, with a PATH tag unless the well
        // is collapsed.
        if (state.mode() == ManipulatorMode.CABLE
                && state.cableRouteMode() == CableRouteMode.EDGES) {
            int valueX = x + 6;
            if (!collapsed) {
                int tagWidth = OrePainter.tag(graphics, font, x + 5,
                        y + (height - 11) / 2, Component.literal("PATH"),
                        OreColors.GRAY_30);
                valueX = x + 9 + tagWidth;
            }
            label(graphics, translatable("cable_route_points", state.cableWaypoints().size()),
                    valueX, y + (height - 7) / 2, 0xFFFFFFFF, right - valueX);
            return;
        }
        // Only as many anchors as the mode uses are shown, taken in A, B, C order.
        List<Optional<BlockPos>> marks = List.of(anchors.a(), anchors.b(), anchors.c())
                .subList(0, selectionMarkCount(state));
        if (collapsed) {
            // A collapsed well states the values and drops the tags between them.
            int lineY = y + (height - (marks.size() * 10 - 3)) / 2;
            for (int index = 0; index < marks.size(); index++) {
                data(graphics, MARKERS[index] + " " + coord(marks.get(index).orElse(null)),
                        x + 6, lineY + index * 10, 0xFFFFFFFF, right - x - 6);
            }
            return;
        }
        // Tagged rows are 15 apart and centred. Example: three marks in a 51-pixel well take 41
        // pixels, so they start 5 pixels down.
        int rowsTop = y + (height - (marks.size() * 15 - 4)) / 2;
        for (int index = 0; index < marks.size(); index++) {
            drawMark(graphics, MARKERS[index], marks.get(index).orElse(null),
                    x + 5, rowsTop + index * 15, right);
        }
    }

    private void drawBlueprintReadouts(GuiGraphics graphics, int x, int y, int width, int height,
            ToolState state, @Nullable BlockPos c, boolean collapsed) {
        // Leave room for the unload and clear buttons at the well's right edge.
        int right = x + width - 77;
        int top = y + (height - (collapsed ? 17 : 26)) / 2;
        int nameY = collapsed ? top : top + 2;
        int valueX = x + (collapsed ? 6 : 5);
        BlueprintRef ref = state.blueprintRef().orElse(null);
        String uploading = BlueprintLibrary.uploading();
        // An upload in progress is reported first. Otherwise a missing blueprint shows a warning,
        // or the blueprint's size and name are shown.
        if (uploading != null) {
            data(graphics, translatable("blueprint_uploading", uploading).getString(), valueX,
                    nameY, OreColors.GRAY_30, right - valueX);
        } else if (ref == null) {
            label(graphics, translatable("blueprint_none"), valueX, nameY, OreColors.WARN,
                    right - valueX);
        } else {
            String size = dimensions(ref.size());
            int sizeWidth = collapsed
                    ? font.width(size)
                    : OrePainter.tagWidth(font, Component.literal(size));
            String name = ref.name();
            // The size goes before the name when it fits in the line. Otherwise it is appended to
            // the name and shortened along with it.
            if (sizeWidth < right - valueX) {
                if (collapsed) {
                    text(graphics, size, valueX, nameY, OreColors.GRAY_30);
                } else {
                    OrePainter.tag(graphics, font, valueX, top, Component.literal(size),
                        OreColors.GRAY_30);
                }
                valueX += sizeWidth + 4;
            } else {
                name += " " + size;
            }
            drawBlueprintName(graphics, name, valueX, nameY, right - valueX,
                    blueprintWarnings(ref), new Rect(x, nameY - 2, right - x, 11));
        }
        if (collapsed) {
            data(graphics, "C " + coord(c), x + 6, top + 10, 0xFFFFFFFF, right - x - 6);
        } else {
            drawMark(graphics, "C", c, x + 5, top + 15, right);
        }
    }

    /** Warns when the blueprint is not in the library, or when its mods are missing. */
    private List<String> blueprintWarnings(BlueprintRef ref) {
        // Looks the blueprint up in the library by hash and size. A missing entry gives a
        // not-in-library warning, and a found one reports any mods it needs that are absent.
        Optional<BlueprintLibrary.Entry> entry = BlueprintLibrary.find(ref.hash(), ref.size());
        return entry.isEmpty()
                ? List.of(translatable("blueprint_not_in_library").getString())
                : missingModsWarning(entry.get().header());
    }

    private void drawMark(GuiGraphics graphics, String marker, @Nullable BlockPos pos,
            int x, int y, int right) {
        // The tag's drawn width places the value 4 pixels after it. An unset position shows a
        // warning label instead of coordinates.
        int tagWidth = OrePainter.tag(graphics, font, x, y, Component.literal(marker),
                OreColors.GRAY_30);
        int valueX = x + tagWidth + 4;
        if (pos == null) label(graphics, translatable("not_set"), valueX, y + 2, OreColors.WARN, right - valueX);
        else data(graphics, coord(pos), valueX, y + 2, 0xFFFFFFFF, right - valueX);
    }

    /** How many of the A, B and C marks the well readouts show for the current mode. */
    private static int selectionMarkCount(ToolState state) {
        // Edge routing uses one anchor. Cable, exchange and blueprint modes use two, and every
        // other mode uses three.
        if (state.mode() == ManipulatorMode.CABLE
                && state.cableRouteMode() == CableRouteMode.EDGES) {
            return 1;
        }
        return state.mode() == ManipulatorMode.CABLE
                || state.mode() == ManipulatorMode.EXCHANGE
                || state.mode() == ManipulatorMode.BLUEPRINT
                ? 2
                : 3;
    }

    private static String coord(@Nullable BlockPos pos) {
        // Coordinates read "x, y, z". Null gives the localised not-set text.
        return pos == null
                ? MMScreen.NOT_SET.text().getString()
                : pos.getX() + ", " + pos.getY() + ", " + pos.getZ();
    }

    public void acceptStatus(GuiStatusPacket packet) {
        // Only the answer to this screen's outstanding request is used, so a delayed older answer
        // cannot replace newer totals.
        if (packet.hand() != hand || packet.requestId() != pendingRequest) return;
        pendingRequest = -1;
        int currentHash = ToolState.get(stack()).previewHash();
        // An answer for a state that is no longer shown is dropped, and the next tick asks again.
        if (!packet.matches(hand, packet.requestId(), currentHash)) {
            requestedHash = Integer.MIN_VALUE;
            refreshTicks = STATUS_REFRESH_TICKS;
            return;
        }
        status = packet;
        // Sorted with incomplete first, because false sorts before true. Then the largest
        // shortfall first, then by description ignoring case.
        materials = packet.materials().stream()
                .sorted(Comparator.comparing(ItemRequirementStatus::complete)
                        .thenComparing(Comparator.comparingLong(ItemRequirementStatus::missing).reversed())
                        .thenComparing(ItemRequirementStatus::description, String.CASE_INSENSITIVE_ORDER))
                .toList();
        int contentHeight = materialContentRect(layout()).height();
        // A shorter list can leave the scroll past its end, so it is clamped to the new total
        // height.
        materialScroll = Mth.clamp(materialScroll, 0, Math.max(0, materials.size() * MATERIAL_ROW_HEIGHT - contentHeight));
        // A compiling reply schedules the next poll 10 ticks later. A finished one waits the full
        // 40.
        refreshTicks = packet.compiling() ? STATUS_REFRESH_TICKS - COMPILING_REFRESH_TICKS : 0;
    }

    private void requestStatus() {
        // Only one request is outstanding. The stack check keeps a request from going out for a
        // hand that no longer holds the tool.
        if (pendingRequest >= 0) return;
        ItemStack stack = stack();
        if (!(stack.getItem() instanceof ManipulatorItem)) return;
        requestedHash = ToolState.get(stack).previewHash();
        pendingRequest = ++requestSequence;
        refreshTicks = 0;
        // Sends the current follow target's C when PasteFollow has one, so the server can judge
        // the placement that is on screen.
        PasteFollow.Target follow = PasteFollow.target(Minecraft.getInstance(), stack, 1.0F);
        PacketDistributor.sendToServer(new GuiStatusRequestPacket(
                hand, pendingRequest, requestedHash, follow == null ? null : follow.c()));
    }

    private void send(ConfigActionPacket.Action action, boolean close) {
        send(action, ConfigActionPacket.NO_SELECTION, close);
    }

    private void send(ConfigActionPacket.Action action, int selection, boolean close) {
        // The local copy is changed first so the screen shows the result right away. For START,
        // PasteFollow.commit may handle it, and then no packet is sent.
        applyLocal(action, selection);
        if (action != ConfigActionPacket.Action.START || !PasteFollow.commit(hand)) {
            PacketDistributor.sendToServer(new ConfigActionPacket(action, hand, selection));
        }
        // Request missing polls again 5 ticks later: refreshTicks becomes 35 and tick sends at 40.
        // Other changes except START and speed force a poll on the next tick.
        if (action == ConfigActionPacket.Action.REQUEST_MISSING) {
            // Ask again shortly, to pick up what the request brought in.
            refreshTicks = STATUS_REFRESH_TICKS - COMPILING_REFRESH_TICKS / 2;
        } else if (action != ConfigActionPacket.Action.START
                && action != ConfigActionPacket.Action.SET_PLACEMENT_SPEED) {
            requestedHash = Integer.MIN_VALUE;
            refreshTicks = STATUS_REFRESH_TICKS;
        }
        if (close) onClose();
    }

    private void drawMaterialTooltip(GuiGraphics graphics, Layout layout, int mouseX, int mouseY) {
        if (!showsMaterials(layout) || materials.isEmpty()) return;
        Rect content = materialContentRect(layout);
        int contentX = content.x();
        int contentY = content.y();
        int contentWidth = content.width();
        int contentHeight = content.height();
        // Only the cursor inside the materials content gets a tooltip. The row index adds the
        // scroll, matching the drawn offset.
        if (mouseX < contentX || mouseX >= contentX + contentWidth
                || mouseY < contentY || mouseY >= contentY + contentHeight) return;
        int index = (mouseY - contentY + materialScroll) / MATERIAL_ROW_HEIGHT;
        if (index < 0 || index >= materials.size()) return;

        ItemRequirementStatus material = materials.get(index);
        ArrayList<Component> lines = new ArrayList<>(material.stack().getTooltipLines(
                Item.TooltipContext.of(Minecraft.getInstance().level),
                Minecraft.getInstance().player,
                TooltipFlag.Default.NORMAL));
        // The description is added only when it differs from the item's own name, so the line is
        // not repeated.
        if (!material.description().equals(material.stack().getHoverName().getString())) {
            lines.add(Component.literal(material.description()).withStyle(ChatFormatting.GRAY));
        }
        lines.add(MMScreen.MATERIAL_AVAILABLE.text(material.available(), material.required())
                .withStyle(material.complete() ? ChatFormatting.GREEN : ChatFormatting.RED));
        List<ItemStack> alternatives = material.alternatives();
        if (!alternatives.isEmpty()) {
            MutableComponent names = Component.empty();
            // Up to three alternatives are named, joined with commas. Longer lists use the variant
            // with a count of the rest, for example five gives two more.
            for (int i = 0; i < Math.min(3, alternatives.size()); i++) {
                names.append(i == 0 ? Component.empty() : Component.literal(", "));
                names.append(alternatives.get(i).getHoverName());
            }
            lines.add((alternatives.size() <= 3
                            ? MMScreen.MATERIAL_ALTERNATIVES.text(names)
                            : MMScreen.MATERIAL_ALTERNATIVES_MORE.text(names, alternatives.size() - 3))
                    .withStyle(ChatFormatting.GRAY));
        }
        // Variant and fallback lines come before the missing count.
        if (material.variants()) {
            lines.add(MMScreen.MATERIAL_VARIANTS.text(material.stack().getHoverName())
                    .withStyle(ChatFormatting.GRAY));
        }
        if (!material.fallback().isEmpty()) {
            lines.add(MMScreen.MATERIAL_FALLBACK.text(material.fallback().getHoverName())
                    .withStyle(ChatFormatting.GRAY));
        }
        if (!material.complete()) {
            lines.add(MMScreen.MATERIAL_MISSING.text(material.missing()).withStyle(ChatFormatting.RED));
        }
        graphics.renderTooltip(font, lines, material.stack().getTooltipImage(), mouseX, mouseY);
    }

    private boolean showsPreview(Layout layout) {
        // The wide layout shows both panes. The compact layout shows only the one its tab selects.
        return !layout.compact() || !compactMaterials;
    }

    private boolean showsMaterials(Layout layout) {
        return !layout.compact() || compactMaterials;
    }

    private boolean hasCurrentStatus() {
        // A status counts only when it is for this hand and its hash equals the hash of the tool
        // state now held. Any local change makes it stale until a reply for the new state arrives.
        if (status == null || status.hand() != hand) return false;
        ItemStack stack = stack();
        return stack.getItem() instanceof ManipulatorItem
                && status.stateHash() == ToolState.get(stack).previewHash();
    }

    private void applyLocal(ConfigActionPacket.Action action, int selection) {
        ToolState state = ToolState.get(stack());
        // Selection actions share their handling with the server side.
        if (ConfigActionPacket.applySelection(state, action, selection)) return;
        switch (action) {
            case CYCLE_MODE -> state.setMode(state.mode().next());
            case CYCLE_SHAPE -> state.setShape(state.shape().next());
            case CYCLE_REMOVE -> state.setRemoveMode(state.removeMode().next());
            case CYCLE_CABLE_ROUTE -> state.cycleCableRouteMode();
            case TOGGLE_FLOATING_PLACEMENT -> state.toggleFloatingPlacement();
            case TOGGLE_AUTO_CRAFT_MISSING -> state.toggleAutoCraftMissing();
            case CLEAR_COORDS -> state.clearSelection();
            case CLEAR_BLUEPRINT -> {
                state.clearBlueprintRef();
                state.clearCoord("C");
            }
            case MODE_GEOMETRY -> state.setMode(ManipulatorMode.GEOMETRY);
            case MODE_CABLE -> state.setMode(ManipulatorMode.CABLE);
            case MODE_EXCHANGE -> state.setMode(ManipulatorMode.EXCHANGE);
            case MODE_COPY -> state.setMode(ManipulatorMode.COPY);
            case MODE_MOVE -> state.setMode(ManipulatorMode.MOVE);
            case MODE_BLUEPRINT -> state.setMode(ManipulatorMode.BLUEPRINT);
            case ROTATE_X -> state.rotateTransform(Direction.Axis.X);
            case ROTATE_Y -> state.rotateTransform(Direction.Axis.Y);
            case ROTATE_Z -> state.rotateTransform(Direction.Axis.Z);
            case MIRROR_X -> state.toggleMirrorX();
            case MIRROR_Y -> state.toggleMirrorY();
            case MIRROR_Z -> state.toggleMirrorZ();
            case STACK_PLUS -> state.changeStackCount(1);
            case STACK_MINUS -> state.changeStackCount(-1);
            case STACK_AXIS -> state.cycleStackAxis();
            case SET_PLACEMENT_SPEED -> ToolState.setPlacementSpeed(stack(), selection);
            // Actions without a local effect, such as START and REQUEST_MISSING, change only on
            // the server.
            default -> { }
        }
    }

    private ItemStack stack() {
        LocalPlayer player = Minecraft.getInstance().player;
        // Without a player the stack is empty, so every manipulator check fails and tick closes
        // the screen.
        return player == null ? ItemStack.EMPTY : player.getItemInHand(hand);
    }

    private static Component translatable(String key, Object... args) {
        return Component.translatable("screen.matter_manipulator." + key, args);
    }

    private static Component tooltip(String key) {
        return Component.translatable("screen.matter_manipulator.tooltip." + key);
    }

    private UiButton secondary(String id, Component label, Runnable action) {
        // Unplaced buttons have zero position and width until place sets them. The id doubles as
        // the tooltip key.
        return new UiButton(id, 0, 0, 0, 22, ButtonKind.BUTTON, theme.buttons(), label,
                Component.empty(), tooltip(id), true, false, null, null, action);
    }

    private UiButton pickButton(String key, boolean replace) {
        return secondary(key, translatable(key), () -> ClientEvents.pickLookedBlock(replace));
    }

    private UiButton keyButton(String label, String tooltipKey, ConfigActionPacket.Action action) {
        // The tooltip key is also the id, which keeps the X, Y and Z keys of the rotate and mirror
        // rows distinct.
        return new UiButton(tooltipKey, 0, 0, 0, 22, ButtonKind.BUTTON, theme.buttons(),
                Component.literal(label), Component.empty(), tooltip(tooltipKey), true, false,
                null, null, () -> send(action, false));
    }

    private UiButton dropdownButton(DropdownKind kind, String key, Component value) {
        return new UiButton(key, 0, 0, 0, 22, ButtonKind.DROPDOWN, theme.buttons(), value,
                Component.empty(), tooltip(key), true, false, null, kind,
                () -> openDropdown = openDropdown == kind ? null : kind);
    }

    private static UiButton switchButton(String key, boolean on, Runnable action) {
        // Switches are 15 high, their selected flag is the on state, and they use the secondary
        // variant whatever the theme.
        return new UiButton(key, 0, 0, 0, 15, ButtonKind.SWITCH, OreVariant.SECONDARY,
                translatable(key), Component.empty(), tooltip(key), true, on, null, null, action);
    }

    private static UiButton withLabel(UiButton button, Component label) {
        // The button records are immutable, so changing the label, enabled state or placement
        // makes a copy with one part replaced.
        return new UiButton(button.id(), button.x(), button.y(), button.width(), button.height(), button.kind(),
                button.variant(), label, button.value(), button.tooltip(), button.enabled(), button.selected(),
                button.icon(), button.dropdownKind(), button.activate());
    }

    private static UiButton enabled(UiButton button, boolean enabled) {
        return new UiButton(button.id(), button.x(), button.y(), button.width(), button.height(), button.kind(),
                button.variant(), button.label(), button.value(), button.tooltip(), enabled, button.selected(),
                button.icon(), button.dropdownKind(), button.activate());
    }

    private static UiButton place(UiButton button, int x, int y, int width) {
        return new UiButton(button.id(), x, y, width, button.height(), button.kind(), button.variant(),
                button.label(), button.value(), button.tooltip(), button.enabled(), button.selected(),
                button.icon(), button.dropdownKind(), button.activate());
    }

    /** Splits one row between two buttons, sized by their labels. */
    private void addPair(List<UiButton> entries, int x, int y, int width, UiButton first, UiButton second) {
        // The pair shares the row with a 4-pixel gap, and the second button takes the rest after
        // the first.
        int gap = 4;
        int firstWidth = firstWidth(width, gap, first, second);
        entries.add(place(first, x, y, firstWidth));
        entries.add(place(second, x + firstWidth + gap, y, width - firstWidth - gap));
    }

    private void addSwitchPair(List<UiButton> entries, int x, int y, int width, UiButton first,
            UiButton second) {
        int firstWidth = firstWidth(width, SWITCH_GAP, first, second);
        entries.add(place(first, x, y, firstWidth));
        entries.add(place(second, x + firstWidth + SWITCH_GAP, y, width - firstWidth - SWITCH_GAP));
    }

    /**
     * Balances labels when they fit and shortens them proportionally when they do not. A small
     * minimum is required because a mostly collapsed button cannot be located or clicked.
     */
    private int firstWidth(int width, int gap, UiButton first, UiButton second) {
        // Labels that fit get their preferred widths plus equal halves of the slack. Labels that
        // do not fit shrink in proportion. Example: 196 usable, preferences 80 and 60, gives 108.
        // With 100 usable and preferences 120 and 80 the split is 60, clamped to 58.
        int usable = Math.max(2, width - gap);
        int firstPreferred = preferredWidth(first);
        int secondPreferred = preferredWidth(second);
        int preferred = Math.max(1, firstPreferred + secondPreferred);
        int split = preferred <= usable
                ? firstPreferred + (usable - preferred) / 2
                : usable * firstPreferred / preferred;
        // Each side keeps at least 42 pixels, or half the row when that is smaller.
        int minimum = Math.min(42, usable / 2);
        return Mth.clamp(split, minimum, usable - minimum);
    }

    private int preferredWidth(UiButton button) {
        int labelWidth = font.width(button.label());
        // Dropdowns add room for the chevron and switches for the toggle. Other kinds add only
        // padding.
        return switch (button.kind()) {
            case DROPDOWN -> labelWidth + 26;
            case SWITCH -> labelWidth + 32;
            default -> labelWidth + 14;
        };
    }

    private static int fieldWidth(int width) {
        // Example: width 192 gives 112, width 150 gives 100. The transform area works the same way
        // with 46 pixels left for labels.
        return Math.min(112, width - 50);
    }

    private static int transformAreaWidth(int width) {
        return Math.min(112, width - 46);
    }

    private static int swatchWidth(int width) {
        // Six swatches plus gaps share the pane, capped at 32. Example: width 212 gives 32, width
        // 152 gives 22.
        return Math.min(32, (width - 20) / 6);
    }

    /** Tries progressively tighter layouts until the controls fit above the action row. */
    private ControlFlow controlFlow(Layout layout, ToolState state) {
        ManipulatorMode mode = state.mode();
        // A panel that is not dense always uses the full labelled flow, without checking fit.
        if (!layout.dense()) {
            return flow(layout, state, true, rowSteps(mode, false), true, false, false,
                    false);
        }

        int[] steps = rowSteps(mode, true);
        // The limit is 9 pixels above the action row. Each step drops something in turn: the
        // configuration label, then the section labels, then tagged readouts, then the second
        // switch row.
        int limit = layout.actionY() - 9;
        ControlFlow labelled = flow(layout, state, true, steps, true, false, false, false);
        if (labelled.bottom() <= limit) return labelled;

        ControlFlow unlabelled = flow(layout, state, false, steps, false, false, false, false);
        if (unlabelled.bottom() <= limit) return unlabelled;

        ControlFlow collapsed = flow(layout, state, false, steps, false, false, false, true);
        if (collapsed.bottom() <= limit) return collapsed;

        ControlFlow pairedSwitches =
                flow(layout, state, false, steps, false, false, true, true);
        if (pairedSwitches.bottom() <= limit) return pairedSwitches;

        boolean pairLabels = mode != ManipulatorMode.COPY && mode != ManipulatorMode.MOVE
                && mode != ManipulatorMode.BLUEPRINT;
        // The last resort is used even if it still overflows. It packs rows side by side, with
        // per-control labels outside the transform modes.
        return flow(layout, state, pairLabels, packedSteps(mode), false, true, true, true);
    }

    private static ControlFlow flow(Layout layout, ToolState state, boolean configLabel,
            int[] steps, boolean sectionLabels, boolean packed, boolean pairedSwitches,
            boolean collapsed) {
        boolean dense = layout.dense();
        int bodyY = layout.bodyY();
        // Rows start 11 pixels below the configuration label, or at a fixed offset without one,
        // and each later row is placed by adding that row's step.
        int configLabelY = configLabel ? bodyY + (dense ? 22 : 50) : -1;
        int[] rowYs = new int[steps.length];
        int y = configLabel ? configLabelY + 11 : bodyY + 22;
        for (int row = 0; row < steps.length; row++) {
            rowYs[row] = y;
            y += steps[row];
        }
        int selectionGap = dense ? 6 : 9;
        int placementGap = dense ? 6 : 8;
        // The well fits the anchor rows plus 6 pixels and is at least 26 high. Example: three
        // tagged anchors give 51, three collapsed give 36, two collapsed give 26.
        int wellHeight = Math.max(26, selectionMarkCount(state) * (collapsed ? 10 : 15) + 6);
        // Without section labels the well and placement rows follow their gaps directly. -1 marks
        // a label that is not drawn.
        int selectionLabelY = sectionLabels ? y + selectionGap : -1;
        int wellY = sectionLabels ? selectionLabelY + 11 : y + selectionGap;
        int placementLabelY =
                sectionLabels ? wellY + wellHeight + placementGap : -1;
        int placementY = sectionLabels ? placementLabelY + 11 : wellY + wellHeight + placementGap;
        return new ControlFlow(bodyY + (dense ? 8 : 10), !dense, configLabelY, rowYs,
                selectionLabelY, wellY, wellHeight, placementLabelY, placementY, packed,
                pairedSwitches, collapsed);
    }

    private static int[] rowSteps(ManipulatorMode mode, boolean dense) {
        // Each step is a row's height plus its gap. The last value is only the final row's height,
        // so it does not end with a gap. Cable's switch row is shorter than a full control row.
        int step = dense ? 24 : 25;
        return switch (mode) {
            case GEOMETRY, EXCHANGE -> new int[]{step, step, 22};
            case CABLE -> new int[]{step, step + 1, 20, 22};
            case COPY, BLUEPRINT -> new int[]{step, step, step, 22};
            case MOVE -> new int[]{step, 22};
        };
    }

    private static int[] packedSteps(ManipulatorMode mode) {
        // Packed steps hold fewer rows, since paired controls share one.
        return switch (mode) {
            case GEOMETRY, EXCHANGE, MOVE -> new int[]{24, 22};
            case CABLE -> new int[]{24, 17, 22};
            case COPY, BLUEPRINT -> new int[]{24, 24, 22};
        };
    }

    private SettingsFlow settingsFlow(Layout layout) {
        int bodyY = layout.bodyY();
        Rect[] tabs = slotTabs(layout.innerWidth());
        // Everything below the tabs is placed from the last tab row's top, so extra tab rows push
        // it all down.
        int below = bodyY + tabs[tabs.length - 1].y();
        int customY = layout.dense() ? below + 106 : below + 132;
        int speedY = customY + (layout.dense() ? 36 : 41);
        int opacityY = speedY + (layout.dense() ? 36 : 41);
        // Sliders that would run into the action row are hidden.
        if (opacityY + 15 > layout.actionY() - 9) opacityY = -1;
        if (speedY + 15 > layout.actionY() - 9) speedY = -1;
        if (layout.dense()) {
            return new SettingsFlow(bodyY + 8, false, bodyY + 22, below + 53, below + 64,
                    below + 95, customY, customY + 26, speedY, opacityY - 10, opacityY);
        }
        return new SettingsFlow(bodyY + 10, true, bodyY + 48, below + 79, below + 90,
                below + 121, customY, customY + 30, speedY, opacityY - 11, opacityY);
    }

    private Rect speedRect(Layout layout) {
        int speedY = settingsFlow(layout).speedY();
        // A hidden slider gets an empty rect that contains no point, so presses on it fall
        // through.
        return speedY < 0 ? new Rect(0, 0, 0, 0)
                : new Rect(layout.innerX(), speedY, layout.innerWidth(), 15);
    }

    private Rect opacityRect(Layout layout) {
        int opacityY = settingsFlow(layout).opacityY();
        return opacityY < 0 ? new Rect(0, 0, 0, 0)
                : new Rect(layout.innerX(), opacityY, layout.innerWidth(), 15);
    }

    private Rect nameField(Layout layout, ToolState state) {
        ControlFlow flow = controlFlow(layout, state);
        int width = layout.innerWidth();
        int areaWidth = transformAreaWidth(width);
        int[] rows = flow.rowYs();
        // The name field takes the transform area in the third row when packed, or the fourth
        // otherwise, to the right of its label.
        return new Rect(layout.innerX() + width - areaWidth, flow.packed() ? rows[2] : rows[3], areaWidth, 22);
    }

    private Rect hexField(Layout layout) {
        // The hex field fills the row to the right of the custom swatch, after a 4-pixel gap.
        int swatchWidth = swatchWidth(layout.innerWidth());
        return new Rect(layout.innerX() + swatchWidth + 4, settingsFlow(layout).customY(),
                layout.innerWidth() - swatchWidth - 4, 22);
    }

    private void text(GuiGraphics graphics, String text, int x, int y, int color) {
        OreText.draw(graphics, font, text, x, y, color);
    }

    private void label(GuiGraphics graphics, Component label, int x, int y, int color, int maxWidth) {
        // Labels are fitted silently. Use data when the full text should be available in a hint.
        text(graphics, OreText.fit(font, label.getString(), maxWidth, false), x, y, color);
    }

    private void data(GuiGraphics graphics, String text, int x, int y, int color, int maxWidth) {
        String shown = OreText.shorten(font, text, maxWidth);
        // Shortened data adds a hint over its space, so the full value can be read on hover.
        if (!shown.equals(text)) hints.add(new Hint(new Rect(x, y - 2, maxWidth, 11), text));
        text(graphics, shown, x, y, color);
    }

    /**
     * Panel geometry. Every other position is derived from these fields through the methods below.
     */
    private record Layout(
            int x,
            int y,
            int width,
            int height,
            int sidebarWidth,
            int controlsWidth,
            boolean compact
    ) {
        private int right() { return x + width; }
        private int bottom() { return y + height; }
        private int bodyY() { return y + 24; }
        private int bodyHeight() { return height - 24; }
        /**
         * A body under 330 high is dense and under 260 is short. Dense tightens the controls pane
         * and short tightens the mode list.
         */
        private boolean dense() { return height < 330; }
        private boolean isShort() { return height < 260; }
        private int controlsX() { return x + sidebarWidth + 1; }
        private int innerX() { return controlsX() + 10; }
        private int innerWidth() { return controlsWidth - 20; }
        private int visualX() { return controlsX() + controlsWidth + 1; }
        private int visualWidth() { return right() - visualX(); }
        /**
         * Mode buttons start 21 pixels into the body, 26 apart, or 24 when short.
         */
        private int modeY(int index) { return bodyY() + 21 + index * (isShort() ? 24 : 26); }
        private int settingsY() {
            // The settings button sits below the last mode button after a gap wide enough for the
            // separator drawn 7 pixels above it.
            return modeY(ManipulatorMode.displayOrder().size() - 1) + 22 + (isShort() ? 11 : 15);
        }
        /**
         * The action row's top sits 30 pixels above the panel bottom on every page.
         */
        private int actionY() { return bottom() - 30; }
    }

    /** The control-pane y coordinates that can change independently of readout contents. */
    private record ControlFlow(int headerY, boolean description, int configLabelY, int[] rowYs,
            int selectionLabelY, int wellY, int wellHeight, int placementLabelY, int placementY,
            boolean packed, boolean pairedSwitches, boolean collapsed) {
        /**
         * Paired switches take one 15-pixel row. Stacked ones take 19 + 15 = 34, matching the
         * 19-pixel offset in buttons.
         */
        private int bottom() {
            // Paired switches take one 15-pixel row; stacked switches take two.
            return placementY + (pairedSwitches ? 15 : 34);
        }
    }

    private record SettingsFlow(int headerY, boolean description, int tabsY,
            int presetsLabelY, int swatchY, int customLabelY, int customY, int speedLabelY,
            int speedY, int opacityLabelY, int opacityY) {}

    /**
     * Each dropdown kind carries the action that sends its chosen option.
     */
    private enum DropdownKind {
        SHAPE(ConfigActionPacket.Action.SET_SHAPE),
        REMOVE(ConfigActionPacket.Action.SET_REMOVE);

        private final ConfigActionPacket.Action action;

        DropdownKind(ConfigActionPacket.Action action) {
            this.action = action;
        }
    }
    private record DropdownMenu(DropdownKind kind, UiButton trigger, List<Component> options,
            int selected, Rect rect) {
        /**
         * Options are 18-pixel rows inside a 1-pixel border on every side.
         */
        private Rect optionRect(int index) {
            return new Rect(rect.x() + 1, rect.y() + 1 + index * 18,
                    rect.width() - 2, 18);
        }

        private int optionAt(int mouseX, int mouseY) {
            // Returns -1 outside the menu, on its border, or past the last option.
            if (!rect.contains(mouseX, mouseY)) return -1;
            int index = (mouseY - rect.y() - 1) / 18;
            return index >= 0 && index < options.size()
                    && optionRect(index).contains(mouseX, mouseY) ? index : -1;
        }
    }
    private enum ButtonKind { BUTTON, HERO, MODE, DROPDOWN, SWITCH, TAB, SLOT, ICON }
    /**
     * Each slot has a config key, an example custom colour and its presets. The first preset is
     * the config default that resetColors returns to.
     */
    private enum ThemeColor {
        ACCENT("accent", 3042277, MMConfig.DEFAULT_GUI_ACCENT_RGB, 7554533, 16761899, 11334399, 16753695),
        BUTTONS("buttons", 15911329, MMConfig.DEFAULT_GUI_BUTTON_RGB, 3966247, 7554533, 16761899, 11334399, 16753695),
        INTERFACE("interface", 3095125, MMConfig.DEFAULT_GUI_INTERFACE_RGB, 3883602, 4865845, 3491130, 4864591);

        private final String key;
        private final int customExample;
        private final int[] presets;

        ThemeColor(String key, int customExample, int... presets) {
            this.key = key;
            this.customExample = customExample;
            this.presets = presets;
        }

        private boolean isPreset(int color) {
            // An exact match against any preset. The custom swatch is ticked when this is false
            // for the current colour.
            for (int preset : presets) if (preset == color) return true;
            return false;
        }
    }
    /**
     * Records compare by value, so a row or option made fresh on every frame still equals the one
     * pressed earlier when OreInput matches press and release.
     */
    private record LibraryRow(Path path) {}
    private record OptionId(int index) {}
    /**
     * Contains uses half-open bounds, so adjacent rects never both claim a point on their shared
     * edge.
     */
    private record Rect(int x, int y, int width, int height) {
        private int right() { return x + width; }
        private int bottom() { return y + height; }
        private boolean contains(int mouseX, int mouseY) {
            return mouseX >= x && mouseX < right() && mouseY >= y && mouseY < bottom();
        }
    }
    /**
     * Hover text shown when the cursor is in the area. Several lines are separated by newlines and
     * wrapped at 240 pixels when shown.
     */
    private record Hint(Rect area, String text) {}

    /**
     * One button as drawn and hit-tested for a single frame. id names it to OreInput, value is the
     * secondary text in mode buttons, and activate runs when a press and release both land on it.
     */
    private record UiButton(
            String id,
            int x,
            int y,
            int width,
            int height,
            ButtonKind kind,
            OreVariant variant,
            Component label,
            Component value,
            Component tooltip,
            boolean enabled,
            boolean selected,
            @Nullable OreIcons icon,
            @Nullable DropdownKind dropdownKind,
            Runnable activate
    ) {
        private int right() { return x + width; }
        private int bottom() { return y + height; }
        private boolean contains(int mouseX, int mouseY) {
            return mouseX >= x && mouseX < right() && mouseY >= y && mouseY < bottom();
        }
    }
}
