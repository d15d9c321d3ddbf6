// Stand-in for Minecraft's EditBox: a one-line text field that really holds and edits its text (drawing does nothing).
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private boolean bordered = true;
    private int cursorPos;
    private int highlightPos;
    private int textColor = 0xE0E0E0;
    private int textColorUneditable = 0x707070;
    @Nullable
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    public void setValue(String text) {
        // No text filter is tested here, unlike Minecraft, which leaves the value unchanged when
        // its filter rejects the text.
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        moveCursorToEnd(false);
        setHighlightPos(cursorPos);
        onValueChange(value);
    }

    public String getValue() {
        return value;
    }

    public String getHighlighted() {
        return value.substring(Math.min(cursorPos, highlightPos), Math.max(cursorPos, highlightPos));
    }

    /** Replaces the selection with the text, dropping characters chat does not allow and what passes the max length. */
    public void insertText(String text) {
        int start = Math.min(cursorPos, highlightPos);
        int end = Math.max(cursorPos, highlightPos);
        int room = maxLength - value.length() + (end - start);
        StringBuilder allowed = new StringBuilder();
        for (char c : text.toCharArray()) if (isAllowedChatCharacter(c)) allowed.append(c);
        String inserted = allowed.length() > room ? allowed.substring(0, Math.max(0, room)) : allowed.toString();
        value = new StringBuilder(value).replace(start, end, inserted).toString();
        setCursorPosition(start + inserted.length());
        setHighlightPos(cursorPos);
        onValueChange(value);
    }

    private static boolean isAllowedChatCharacter(char c) {
        return c != '§' && c >= ' ' && c != 127;
    }

    private void onValueChange(String newValue) {
        if (responder != null) responder.accept(newValue);
    }

    /** Deletes from the cursor: negative counts go left, positive right; a selection is deleted as a whole. */
    public void deleteChars(int count) {
        // Holding control never deletes whole words here, as it does in Minecraft.
        if (value.isEmpty()) return;
        if (highlightPos != cursorPos) {
            insertText("");
            return;
        }
        int target = Math.max(0, Math.min(value.length(), cursorPos + count));
        int start = Math.min(target, cursorPos);
        int end = Math.max(target, cursorPos);
        if (start == end) return;
        value = new StringBuilder(value).delete(start, end).toString();
        moveCursorTo(start, false);
        onValueChange(value);
    }

    public void moveCursor(int delta, boolean select) {
        moveCursorTo(cursorPos + delta, select);
    }

    public void moveCursorTo(int position, boolean select) {
        setCursorPosition(position);
        if (!select) setHighlightPos(cursorPos);
    }

    public void setCursorPosition(int position) {
        cursorPos = Math.max(0, Math.min(value.length(), position));
    }

    public int getCursorPosition() {
        return cursorPos;
    }

    public void setHighlightPos(int position) {
        highlightPos = Math.max(0, Math.min(value.length(), position));
    }

    public void moveCursorToStart(boolean select) {
        moveCursorTo(0, select);
    }

    public void moveCursorToEnd(boolean select) {
        moveCursorTo(value.length(), select);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!canConsumeInput()) return false;
        boolean control = Screen.hasControlDown() && !Screen.hasShiftDown() && !Screen.hasAltDown();
        if (control && keyCode == GLFW.GLFW_KEY_A) {
            moveCursorToEnd(false);
            setHighlightPos(0);
            return true;
        }
        if (control && keyCode == GLFW.GLFW_KEY_C) {
            Minecraft.getInstance().keyboardHandler.setClipboard(getHighlighted());
            return true;
        }
        if (control && keyCode == GLFW.GLFW_KEY_V) {
            insertText(Minecraft.getInstance().keyboardHandler.getClipboard());
            return true;
        }
        if (control && keyCode == GLFW.GLFW_KEY_X) {
            Minecraft.getInstance().keyboardHandler.setClipboard(getHighlighted());
            insertText("");
            return true;
        }
        switch (keyCode) {
            case GLFW.GLFW_KEY_BACKSPACE -> {
                deleteChars(-1);
                return true;
            }
            case GLFW.GLFW_KEY_DELETE -> {
                deleteChars(1);
                return true;
            }
            // Control never jumps by words here, unlike Minecraft; the cursor moves one character.
            case GLFW.GLFW_KEY_LEFT -> {
                moveCursor(-1, Screen.hasShiftDown());
                return true;
            }
            case GLFW.GLFW_KEY_RIGHT -> {
                moveCursor(1, Screen.hasShiftDown());
                return true;
            }
            case GLFW.GLFW_KEY_HOME -> {
                moveCursorToStart(Screen.hasShiftDown());
                return true;
            }
            case GLFW.GLFW_KEY_END -> {
                moveCursorToEnd(Screen.hasShiftDown());
                return true;
            }
            default -> {
                return false;
            }
        }
    }

    public boolean canConsumeInput() {
        // Minecraft also requires the box to be editable; this stub has no editable state.
        return isVisible() && isFocused();
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (!canConsumeInput() || !isAllowedChatCharacter(codePoint)) return false;
        insertText(Character.toString(codePoint));
        return true;
    }

    /** Puts the cursor under the pointer (the text starts 4 px in when bordered). */
    @Override
    public void onClick(double mouseX, double mouseY) {
        int textX = bordered ? getX() + 4 : getX();
        // Measured from the value's first character, as this stub keeps no scroll offset;
        // Minecraft adds the offset of the first shown character.
        moveCursorTo(font.plainSubstrByWidth(value, (int) Math.floor(mouseX) - textX).length(), Screen.hasShiftDown());
    }

    /**
     * Draws nothing here; Minecraft draws the border, text and cursor.
     */
    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }

    public void setMaxLength(int length) {
        maxLength = length;
        if (value.length() > length) {
            value = value.substring(0, length);
            onValueChange(value);
        }
    }

    public void setBordered(boolean bordered) {
        this.bordered = bordered;
    }

    public void setTextColor(int color) {
        textColor = color;
    }

    public void setTextColorUneditable(int color) {
        textColorUneditable = color;
    }

    public boolean isVisible() {
        return visible;
    }
}
