package lu.zendarix.oreui;

import net.minecraft.client.gui.GuiGraphics;

/**
 * The small icons Ore draws on buttons, tabs and rows. Each is a pixel bitmap, one string per
 * row, where {@code #} is an inked pixel; every icon is drawn in the single colour it is given.
 */
public enum OreIcons {
    CROSS(
            "#.....#",
            ".#...#.",
            "..#.#..",
            "...#...",
            "..#.#..",
            ".#...#.",
            "#.....#"),
    EJECT(
            "...#...",
            "..###..",
            ".#####.",
            "#######",
            ".......",
            "#######",
            "#######"),
    LOCK(
            "..###..",
            ".#...#.",
            ".#...#.",
            "#######",
            "###.###",
            "###.###",
            "#######"),
    SETTINGS(
            "...#...",
            ".#####.",
            ".##.##.",
            "###.###",
            ".##.##.",
            ".#####.",
            "...#..."),
    TICK(
            "......#",
            ".....#.",
            "#...#..",
            ".#.#...",
            "..#...."),
    CHEVRON(
            "#.....#",
            ".#...#.",
            "..#.#..",
            "...#..."),
    GEOMETRY(
            "#######",
            "#.....#",
            "#.....#",
            "#.....#",
            "#.....#",
            "#.....#",
            "#######"),
    CABLE(
            "##.....",
            "##.....",
            ".#.....",
            ".#####.",
            ".....#.",
            ".....##",
            ".....##"),
    EXCHANGE(
            ".#.....",
            "#######",
            ".#.....",
            ".......",
            ".....#.",
            "#######",
            ".....#."),
    COPY(
            "#####..",
            "#...#..",
            "#.#####",
            "#.#...#",
            "###...#",
            "..#...#",
            "..#####"),
    MOVE(
            "...#...",
            "..###..",
            ".#.#.#.",
            "#######",
            ".#.#.#.",
            "..###..",
            "...#..."),
    BLUEPRINT(
            "#######",
            "#.#.#.#",
            "#######",
            "#.#.#.#",
            "#######",
            "#.#.#.#",
            "#######");

    /** Rows top to bottom; all rows of one icon have the same length. */
    private final String[] rows;

    OreIcons(String... rows) {
        this.rows = rows;
    }

    public int width() {
        return rows[0].length();
    }

    public int height() {
        return rows.length;
    }

    /** Draws the icon with its top-left corner at (x, y), each run of inked pixels as one fill. */
    public void draw(GuiGraphics graphics, int x, int y, int argb) {
        for (int row = 0; row < rows.length; row++) {
            String line = rows[row];
            int column = 0;
            while (column < line.length()) {
                if (line.charAt(column) != '#') {
                    column++;
                    continue;
                }
                int start = column;
                while (column < line.length() && line.charAt(column) == '#') column++;
                graphics.fill(x + start, y + row, x + column, y + row + 1, argb);
            }
        }
    }
}
