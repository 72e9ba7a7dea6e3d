/**
 * Describes one piece whose shape is a bit mask on a 4 by 4 cell grid, with size, mask and palette
 * looked up by kind from static tables. initTables must run before any piece is built or the
 * tables are read, because until then every entry is zero. Each constructed piece takes the next
 * id from a shared counter and picks its color from its kind's palette by that id, and Board uses
 * hasBit, masks, widths and heights to place pieces and test shapes on its grid.
 */
final class Piece2 {
    public short x;
    public short y;
    public short rotation;
    public short kind;
    public short width;
    public short height;
    public int mask;
    public int pieceId;
    public int color;
    /**
     * Board links a locked piece to a placed one when this equals the placed piece's pieceId.
     */
    int tag;
    /**
     * Pixel size of a span of 1 to 4 cells; each value is 15 more than the last, matching Board's
     * 15-pixel cell step.
     */
    private static int[] pixelOffsets = new int[4];
    /**
     * Per-kind pixel width and height, filled from pixelOffsets using the kind's cell span.
     */
    public static int[] widthPixels = new int[28];
    public static int[] heightPixels = new int[28];
    public static int[] widths = new int[28];
    public static int[] heights = new int[28];
    // Shape bitmasks on a 4x4 grid, bit (x + y * 4)
    public static int[] masks = new int[28];
    /**
     * Per kind: entries 0 and 1 hold the base value and the base plus one, and entries 2..7 hold
     * the six palette choices used by the constructor.
     */
    public static int[][] colors = new int[28][8];
    /**
     * Incremented for each piece built with the four-argument constructor; nothing shown resets
     * it.
     */
    private static int nextId = 0;

    /**
     * Leaves every field zero, with no id taken from the counter.
     */
    public Piece2() {
    }

    /**
     * kind must be 0..27. The palette slot is pieceId % 6 + 2, so id 7 uses colors[kind][3], and
     * six consecutive ids cycle through all six palette entries.
     */
    public Piece2(short kind, short x, short y, short rotation) {
        this.kind = kind;
        this.x = x;
        this.y = y;
        this.rotation = rotation;
        this.width = (short) widths[kind];
        this.height = (short) heights[kind];
        this.mask = masks[kind];
        this.pieceId = nextId++;
        this.color = colors[kind][pieceId % 6 + 2];
    }

    /**
     * Linear search returning the first kind whose mask equals the argument, or -1 if none does.
     */
    public static int indexOfMask(int mask) {
        int i = 0;
        while (i < 28) {
            if (masks[i] != mask) {
                i++;
            } else {
                return i;
            }
        }
        return -1;
    }

    public static boolean hasBit(int mask, int cx, int cy) {
        // Offsets outside the 4 by 4 grid are reported as empty, which lets callers pass any
        // relative coordinate.
        if (cx < 0 || cy < 0 || cx > 3 || cy > 3) {
            return false;
        }
        if ((mask & (1 << (cx + (cy << 2)))) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Fills the size, pixel, mask and color tables; widths and heights must stay within 1..4
     * because they index pixelOffsets.
     */
    public static void initTables() {
        pixelOffsets[0] = 16;
        pixelOffsets[1] = 31;
        pixelOffsets[2] = 46;
        pixelOffsets[3] = 61;
        widths[0] = 2;
        widths[1] = 1;
        widths[2] = 4;
        widths[3] = 2;
        widths[4] = 3;
        widths[5] = 2;
        widths[6] = 3;
        widths[7] = 2;
        widths[8] = 3;
        widths[9] = 2;
        widths[10] = 3;
        widths[11] = 3;
        widths[12] = 2;
        widths[13] = 3;
        widths[14] = 2;
        widths[15] = 3;
        widths[16] = 2;
        widths[17] = 3;
        widths[18] = 2;
        widths[19] = 1;
        widths[20] = 3;
        widths[21] = 2;
        widths[22] = 2;
        widths[23] = 2;
        widths[24] = 2;
        widths[25] = 1;
        widths[26] = 2;
        widths[27] = 1;
        heights[0] = 2;
        heights[1] = 4;
        heights[2] = 1;
        heights[3] = 3;
        heights[4] = 2;
        heights[5] = 3;
        heights[6] = 2;
        heights[7] = 3;
        heights[8] = 2;
        heights[9] = 3;
        heights[10] = 2;
        heights[11] = 2;
        heights[12] = 3;
        heights[13] = 2;
        heights[14] = 3;
        heights[15] = 2;
        heights[16] = 3;
        heights[17] = 2;
        heights[18] = 3;
        heights[19] = 3;
        heights[20] = 1;
        heights[21] = 2;
        heights[22] = 2;
        heights[23] = 2;
        heights[24] = 2;
        heights[25] = 2;
        heights[26] = 1;
        heights[27] = 1;
        // For example, a width of 3 gives widthPixels = pixelOffsets[2] = 46.
        for (int i = 0; i < 28; i++) {
            widthPixels[i] = pixelOffsets[widths[i] - 1];
            heightPixels[i] = pixelOffsets[heights[i] - 1];
        }
        masks[0] = 51;
        masks[1] = 4369;
        masks[2] = 15;
        masks[3] = 785;
        masks[4] = 23;
        masks[5] = 547;
        masks[6] = 116;
        masks[7] = 802;
        masks[8] = 113;
        masks[9] = 275;
        masks[10] = 71;
        masks[11] = 99;
        masks[12] = 306;
        masks[13] = 54;
        masks[14] = 561;
        masks[15] = 114;
        masks[16] = 305;
        masks[17] = 39;
        masks[18] = 562;
        masks[19] = 273;
        masks[20] = 7;
        masks[21] = 49;
        masks[22] = 19;
        masks[23] = 35;
        masks[24] = 50;
        masks[25] = 17;
        masks[26] = 3;
        masks[27] = 1;
        // n rises by six per kind, so n % 6 equals j at each step and entries 2..7 become base + 2
        // through base + 7; with Game.baseIndex 1 the base is 8, giving 10..15.
        int n = 0;
        for (int i = 0; i < 28; i++) {
            int base = Game.baseIndex << 3;
            colors[i][0] = base;
            colors[i][1] = base + 1;
            for (int j = 0; j < 6; j++) {
                int baseIdx = (Game.baseIndex << 3) + 2;
                colors[i][j + 2] = baseIdx + (n++ % 6);

            }
        }
    }
}
