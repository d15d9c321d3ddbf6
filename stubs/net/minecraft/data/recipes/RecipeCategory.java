// Stand-in for Minecraft's RecipeCategory: the recipe book tab a recipe shows under.
package net.minecraft.data.recipes;

public enum RecipeCategory {
    BUILDING_BLOCKS("building"),
    DECORATIONS("decorations"),
    REDSTONE("redstone"),
    TRANSPORTATION("transportation"),
    TOOLS("equipment"),
    COMBAT("equipment"),
    FOOD("food"),
    BREWING("brewing"),
    MISC("misc");

    private final String recipeFolderName;

    RecipeCategory(String recipeFolderName) {
        this.recipeFolderName = recipeFolderName;
    }

    public String getFolderName() {
        return recipeFolderName;
    }
}
