// Stand-in for Minecraft's net.minecraft.world.level.material.MapColor: the game's map colour table (id -> RGB) and its brightness shades.
package net.minecraft.world.level.material;

public final class MapColor {
    /** RGB of each map colour, indexed by its id (game data). */
    private static final int[] RGB = {
            0x000000, 0x7FB238, 0xF7E9A3, 0xC7C7C7, 0xFF0000, 0xA0A0FF, 0xA7A7A7, 0x007C00,
            0xFFFFFF, 0xA4A8B8, 0x976D4D, 0x707070, 0x4040FF, 0x8F7748, 0xFFFCF5, 0xD87F33,
            0xB24CD8, 0x6699D8, 0xE5E533, 0x7FCC19, 0xF27FA5, 0x4C4C4C, 0x999999, 0x4C7F99,
            0x7F3FB2, 0x334CB2, 0x664C33, 0x667F33, 0x993333, 0x191919, 0xFAEE4D, 0x5CDBD5,
            0x4A80FF, 0x00D93A, 0x815631, 0x700200, 0xD1B1A1, 0x9F5224, 0x95576C, 0x706C8A,
            0xBA8524, 0x677535, 0xA04D4E, 0x392923, 0x876B62, 0x575C5C, 0x7A4958, 0x4C3E5C,
            0x4C3223, 0x4C522A, 0x8E3C2E, 0x251610, 0xBD3031, 0x943F61, 0x5C191D, 0x167E86,
            0x3A8E8C, 0x562C3E, 0x14B485, 0x646464, 0xD8AF93, 0x7FA796,
    };
    private static final MapColor[] BY_ID = new MapColor[64];

    static {
        for (int i = 0; i < BY_ID.length; i++) BY_ID[i] = new MapColor(i, i < RGB.length ? RGB[i] : 0);
    }

    /**
     * Only the colours these blocks use are named here; the game names a constant for every id in
     * its table.
     */
    public static final MapColor NONE = BY_ID[0];
    public static final MapColor GRASS = BY_ID[1];
    public static final MapColor SAND = BY_ID[2];
    public static final MapColor FIRE = BY_ID[4];
    public static final MapColor METAL = BY_ID[6];
    public static final MapColor PLANT = BY_ID[7];
    public static final MapColor DIRT = BY_ID[10];
    public static final MapColor STONE = BY_ID[11];
    public static final MapColor WATER = BY_ID[12];
    public static final MapColor COLOR_ORANGE = BY_ID[15];
    public static final MapColor TERRACOTTA_LIGHT_GRAY = BY_ID[44];
    public static final MapColor WARPED_NYLIUM = BY_ID[55];
    public static final MapColor WARPED_STEM = BY_ID[56];

    public final int id;
    public final int col;

    private MapColor(int id, int col) {
        this.id = id;
        this.col = col;
    }

    /** Byte the map stores: id in the upper six bits, shade in the lower two. */
    public byte getPackedId(Brightness b) {
        return (byte) (id << 2 | b.id & 3);
    }

    /** ARGB colour of a stored map byte; 0 for colour id 0. */
    public static int getColorFromPackedId(int packed) {
        MapColor c = BY_ID[(packed >>> 2) & 63];
        if (c.id == 0) return 0;
        int m = Brightness.byId(packed & 3).modifier;
        int r = (c.col >> 16 & 0xFF) * m / 255;
        int g = (c.col >> 8 & 0xFF) * m / 255;
        int b = (c.col & 0xFF) * m / 255;
        return 0xFF000000 | r << 16 | g << 8 | b;
    }

    public enum Brightness {
        LOW(0, 180),
        NORMAL(1, 220),
        HIGH(2, 255),
        LOWEST(3, 135);

        public final int id;
        public final int modifier;

        Brightness(int id, int modifier) {
            this.id = id;
            this.modifier = modifier;
        }

        static Brightness byId(int id) {
            for (Brightness b : values()) if (b.id == id) return b;
            return NORMAL;
        }
    }
}
