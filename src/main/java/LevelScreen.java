/*
 * Runs one puzzle level. loadLevel reads Game.levelData into a tray of pieces, an occupancy grid,
 * a solution table and an outline edge list. tick polls keys each frame, moves the dragged piece,
 * toggles the hint panel and notices when no free cell is left. onPointer, dragTo and release
 * handle a press, its moves and its end, by pointer or by fire at the tray cursor: a press lifts a
 * tray or board piece, or starts a stroke on the shared helper. paint draws from the fields all of
 * these share, mainly dragging, dragX/dragY, placed, infoVisible and solved. completeLevel matches
 * the locked pieces against the stored solutions and updates the per-profile progress in Game.
 */
import javax.microedition.lcdui.Graphics;

final class LevelScreen extends Board
{
    /**
     * While true the hint panel replaces the play view: paint draws hints instead of locked pieces
     * and tray, and release returns at once.
     */
    private boolean infoVisible;
    /**
     * Kind of the piece being dragged, used as the index into Piece2's size and colour tables.
     */
    private int dragKind;
    /**
     * Start of the pick-up slide in hundredths of a pixel; paint blends from here toward the drag
     * position by pickProgress percent.
     */
    private int pickX;
    private int pickY;
    /**
     * Set to 40 when a drag starts in the tray and 1 when it starts on the board; paint combines
     * it with pickProgress to choose a draw branch.
     */
    private int focusCell;
    private int pickProgress;
    /**
     * Top-left of the dragged piece in hundredths of a cell, with dragY counted from below the
     * header rows; key moves step by 100, one cell.
     */
    public int dragX;
    public int dragY;
    /**
     * Id that release looks for among tray entries when a drop fails, so that entry becomes
     * available again; -1 when there is none.
     */
    private int dragSourceId;
    private int dragColor;
    /**
     * Solution table built by loadLevel: [0] solution count, [1] pieces per solution, then entries
     * with the kind in the high 16 bits and x + 12*y, in absolute layout cells, in the low bits.
     */
    private int[] layoutData;
    /**
     * Head of a singly linked list of outline segments, newest first; paint walks exactly
     * edgeCount nodes of it.
     */
    private Edge edges;
    private int edgeCount;
    private boolean bonusEarned;
    private int levelIndex;
    /**
     * Number of dragTo calls since the last press; release no longer treats the gesture as a tap
     * once this exceeds 10.
     */
    private int stepCount;
    /**
     * Time since the last press, capped at 1000 by tick; release only places a piece once it has
     * reached 150.
     */
    private int holdTime;
    private short layoutWidth;
    private short layoutHeight;
    /**
     * Grid offset in cells from the level data; computeEdges adds the header rows to layoutY while
     * it runs and takes them off again.
     */
    private short layoutX;
    private short layoutY;
    private short[] perfectLabel;
    private short[] completedLabel;
    private short[] primaryLabel;
    private short[] secondaryLabel;
    private int infoLineCount;
    /**
     * Time spent in the level, capped at 60000; paint shows right softkey 256 once it is above
     * zero.
     */
    private int totalTime;
    /**
     * Set together with solved so that tick saves progress on the following tick.
     */
    private boolean completed;
    /**
     * Set by release after a successful drop; while true, onPointer, dragTo and release do nothing
     * until onCommand or loadLevel clears it.
     */
    private boolean placed;
    private boolean canBuyHint;
    /**
     * Horizontal shift in pixels from level flag bits: bit 0 alone gives -7, bit 1 alone gives +7,
     * and both together give 0.
     */
    private int shiftX;
    private boolean solved;
    private boolean finished;
    /**
     * Results of completeLevel that choose the banner paint shows below the title; worldUnlocked
     * is checked first.
     */
    private boolean worldUnlocked;
    private boolean rewardEarned;

    /**
     * Press position relative to the grid origin, kept from onPointer to release for tap
     * detection; -1 before any press.
     */
    private static int lastTapX = -1;
    private static int lastTapY = -1;
    /**
     * Game's per-world tables: index of each world's first level and its number of levels.
     */
    private static int[] worldStart = Game.worldFirstLevel;
    private static int[] worldSize = Game.worldLevelCount;

    public LevelScreen(final byte level)
    {
        // The level argument is ignored; all level state is set by loadLevel.
        this.placed = false;
        this.canBuyHint = false;
    }

    // Level data: [?, flags, pieceCount, pieceCount pairs, layout size, layout offset, layout cells, solutions...]
    public static int solutionCount(final int level)
    {
        char[] data;
        // The size char at 3 + 2*pieces holds width-1 in its high nibble and height-1 in its low
        // nibble, so the returned char is the first after the layout cells. Example: 3 pieces and
        // size char 0x43 give width 5, height 4 and index 5 + 6 + 20 = 31.
        final char pieces = (data = Game.levelData[level])[2];
        return data[5 + (pieces << 1) + ((data[3 + (pieces << 1)] >> 4) + 1) * ((data[3 + (pieces << 1)] & 0xf) + 1)];
    }

    public static int[] readSolutions(final int level)
    {
        char[] data;
        final char pieces = (data = Game.levelData[level])[2];
        int index = 5 + (pieces << 1) + ((data[3 + (pieces << 1)] >> 4) + 1) * ((data[3 + (pieces << 1)] & 0xf) + 1);
        // Here width is the solution count and height the pieces per solution, the same two chars
        // loadLevel reads; the array is laid out like layoutData.
        final char width = data[index++];
        char height;
        int[] array;
        (array = new int[(height = data[index++]) * width + 2])[0] = width;
        array[1] = height;
        for (int i = 0; i < width; ++i) {
            for (int j = 0; j < height; ++j) {
                array[i * height + j + 2] = 0;
                // Each entry takes three chars: the first becomes the kind in the high half, then
                // the second plus 12 times the third fills the low half, which is read back as x =
                // low % 12 and y = low / 12. Example: chars 3, 4, 2 give kind 3 and low 28, so x 4
                // and y 2.
                array[i * height + j + 2] = data[index++] << 16;
                array[i * height + j + 2] |= data[index++];
                array[i * height + j + 2] += data[index++] * 12;
            }
        }
        return array;
    }

    public final Edge buildEdges(final int level)
    {
        char[] data;
        final char pieces = (data = Game.levelData[level])[2];
        // Sets up the grid for outlining a level without loading its pieces or solutions: no
        // header rows in layoutY and no shiftX in originX.
        this.layoutWidth = (short)((data[3 + (pieces << 1)] >> 4) + 1);
        this.layoutHeight = (short)((data[3 + (pieces << 1)] & 0xf) + 1);
        this.layoutX = (short)(data[4 + (pieces << 1)] >> 4);
        this.layoutY = (short)(data[4 + (pieces << 1)] & 0xf);
        this.originX = (short)(this.layoutX * 15);
        this.originY = (short)(this.layoutY * 15);
        this.gridWidth = this.layoutWidth;
        this.gridHeight = this.layoutHeight;
        int index = 0;
        for (int y = 0; y < this.layoutHeight; ++y) {
            for (int x = 0; x < this.layoutWidth; ++x) {
                // Raw cell values are kept, not scaled by 100 as in loadLevel, and no outside
                // marking is done, so computeEdges sees only the raw differences.
                this.occupancy[x][y] = data[5 + (pieces << 1) + index++];
            }
        }
        this.shiftX = 0;
        // Java integer division truncates toward zero: -(1)*15/2 is -15/2 = -7, and bit 1 gives
        // 15/2 = 7.
        this.shiftX = -(data[1] & 1) * 15 / 2 + ((data[1] & 2) >> 1) * 15 / 2;
        // true leaves layoutY without the header rows, so the returned segments are in layout
        // rows, not screen rows.
        this.computeEdges(true);
        return this.edges;
    }

    public LevelScreen()
    {
        // cycleLength, elapsed and scrollX are Board fields; scrollX shifts every x that paint
        // draws.
        this.cycleLength = 20;
        this.elapsed = 0;
        this.scrollX = 0;
        this.finished = false;
        this.placed = false;
        this.solved = false;
    }

    public final void loadLevel(final int level)
    {
        // Every per-level flag is reset here, including placed, which otherwise only onCommand
        // clears.
        this.placed = false;
        this.shiftX = 0;
        this.infoVisible = false;
        this.bonusEarned = false;
        this.totalTime = 0;
        this.solved = false;
        this.completed = false;
        this.dragging = false;
        this.levelIndex = level;
        final char[] data = Game.levelData[level];
        this.pieceCount = data[2];
        // Each tray entry is two chars: x in the high nibble and y in the low nibble of the first,
        // the kind in the second; the first entry becomes the selection.
        for (short n = 0; n < this.pieceCount; ++n) {
            final short position = (short)data[3 + (n << 1)];
            final short type = (short)data[3 + (n << 1) + 1];
            final Piece2 piece = new Piece2(type, (short)(position >> 4), (short)(position & 0xf), (short)0);
            this.addPlaced(piece);
            if (n == 0) {
                this.selected = piece;
            }
        }
        this.shiftX = -(data[1] & 1) * 15 / 2 + ((data[1] & 2) >> 1) * 15 / 2;
        this.layoutWidth = (short)((data[3 + 2 * this.pieceCount] >> 4) + 1);
        this.layoutHeight = (short)((data[3 + 2 * this.pieceCount] & 0xf) + 1);
        this.layoutX = (short)(data[4 + 2 * this.pieceCount] >> 4);
        this.layoutY = (short)(data[4 + 2 * this.pieceCount] & 0xf);
        // Pixel origin of the grid. Example: layoutX 2 and shiftX -7 give originX 23; originY also
        // adds the header rows, so screen rows start below them.
        this.originX = (short)(this.layoutX * 15 + this.shiftX);
        this.originY = (short)(this.layoutY * 15 + Game.headerRows * 15);
        this.gridWidth = this.layoutWidth;
        this.gridHeight = this.layoutHeight;
        int index = 0;
        for (int y = 0; y < this.layoutHeight; ++y) {
            for (int x = 0; x < this.layoutWidth; ++x) {
                // Free cells stay 0 and every other cell becomes a multiple of 100, so the flood
                // fill below only touches cells whose data value is 1.
                this.occupancy[x][y] = 100 * data[5 + 2 * this.pieceCount + index++];
            }
        }
        // Blocked cells (100) reachable from the border are marked as outside (101)
        boolean changed = true;
        // Passes repeat until one changes nothing, so a chain of blocked cells of any length
        // joined to the border ends up as 101.
        while (changed) {
            changed = false;
            for (int y = 0; y < this.layoutHeight; ++y) {
                for (int x = 0; x < this.layoutWidth; ++x) {
                    if (this.occupancy[x][y] == 100) {
                        if (y != 0 && x != 0 && y != this.layoutHeight - 1 && x != this.layoutWidth - 1) {
                            if (y > 0 && this.occupancy[x][y - 1] == 101) {
                                this.occupancy[x][y] = 101;
                                changed = true;
                            }
                            if (x > 0 && this.occupancy[x - 1][y] == 101) {
                                this.occupancy[x][y] = 101;
                                changed = true;
                            }
                            if (y < this.layoutHeight - 1 && this.occupancy[x][y + 1] == 101) {
                                this.occupancy[x][y] = 101;
                                changed = true;
                            }
                            if (x < this.layoutWidth && this.occupancy[x + 1][y] == 101) {
                                this.occupancy[x][y] = 101;
                                changed = true;
                            }
                        }
                        else {
                            // Border cells are outside by definition; only 100 cells not joined to
                            // the border remain 100, and paint hatches exactly those.
                            this.occupancy[x][y] = 101;
                            changed = true;
                        }
                    }
                }
            }
        }
        // After the cells come the solution count, the pieces per solution and then three chars
        // per entry, decoded as in readSolutions.
        int offset = 5 + 2 * this.pieceCount + this.layoutWidth * this.layoutHeight;
        final char solutions = data[offset++];
        final char piecesPerSolution = data[offset++];
        this.layoutData = new int[piecesPerSolution * solutions + 2];
        this.layoutData[0] = solutions;
        this.layoutData[1] = piecesPerSolution;
        for (int i = 0; i < solutions; ++i) {
            for (int j = 0; j < piecesPerSolution; ++j) {
                this.layoutData[i * piecesPerSolution + j + 2] = 0;
                this.layoutData[i * piecesPerSolution + j + 2] = data[offset++] << 16;
                this.layoutData[i * piecesPerSolution + j + 2] |= data[offset++];
                this.layoutData[i * piecesPerSolution + j + 2] += data[offset++] * 12;
            }
        }
        // false shifts the segments by the header rows so paint can draw them in screen rows
        // directly.
        this.computeEdges(false);
        this.selectNearest();
    }

    private void addEdge(final short x, final short y, final short length, final boolean horizontal)
    {
        Edge edge;
        (edge = new Edge()).x = x;
        edge.y = y;
        edge.length = length;
        edge.horizontal = horizontal;
        edge.next = this.edges;
        this.edges = edge;
        ++this.edgeCount;
    }

    // Collects the outline segments between differing cells, first vertical then horizontal
    private void computeEdges(final boolean raw)
    {
        // Adds the header rows to layoutY so segment rows are screen rows; the matching
        // subtraction at the end restores layoutY.
        if (!raw) {
            this.layoutY += Game.headerRows;
        }
        this.edges = null;
        this.edgeCount = 0;
        short startX = -1;
        short startY = -1;
        short length = -1;
        boolean inRun = false;
        boolean runEnded = false;
        // Vertical pass: n = -1 is the left border, n = gridWidth-1 the right border at x =
        // gridWidth, and any other n the line between columns n and n+1; consecutive rows that
        // meet the test form one segment.
        for (short n = -1; n < this.gridWidth; ++n) {
            for (short m = 0; m < this.gridHeight; ++m) {
                if (n == -1) {
                    // On a border a segment runs beside each free (0) cell; between columns it
                    // runs wherever the two neighbouring values differ, whatever they are.
                    if (!inRun && this.occupancy[0][m] == 0) {
                        inRun = true;
                        startX = 0;
                        startY = m;
                        length = 0;
                    }
                    else if (inRun && this.occupancy[0][m] != 0) {
                        inRun = false;
                        runEnded = true;
                    }
                }
                else if (n == this.gridWidth - 1) {
                    if (!inRun && this.occupancy[this.gridWidth - 1][m] == 0) {
                        inRun = true;
                        startX = this.gridWidth;
                        startY = m;
                        length = 0;
                    }
                    else if (inRun && this.occupancy[this.gridWidth - 1][m] != 0) {
                        inRun = false;
                        runEnded = true;
                    }
                }
                else if (!inRun && this.occupancy[n][m] != this.occupancy[n + 1][m]) {
                    inRun = true;
                    startX = (short)(n + 1);
                    startY = m;
                    length = 0;
                }
                else if (inRun && this.occupancy[n][m] == this.occupancy[n + 1][m]) {
                    inRun = false;
                    runEnded = true;
                }
                if (inRun) {
                    ++length;
                }
                // A run that ended at row m covers rows startY to m-1. Example: left column values
                // 0, 0, 100, 0 give a segment at row 0 of length 2, then the flush after the
                // column gives one at row 3 of length 1.
                if (runEnded) {
                    // shiftX/15 is 0 for shifts of -7, 0 and 7, so segments always sit on whole
                    // cells.
                    this.addEdge((short)(this.layoutX + startX + this.shiftX / 15), (short)(this.layoutY + startY), length, false);
                    runEnded = false;
                }
            }
            // A run still open after the last row is flushed here, so runs never carry from one
            // column to the next.
            if (inRun) {
                inRun = false;
                runEnded = false;
                this.addEdge((short)(this.layoutX + startX + this.shiftX / 15), (short)(this.layoutY + startY), length, false);
            }
        }
        // Horizontal pass, the same along rows: n = -1 is the top edge and n = gridHeight-1 the
        // bottom edge at y = gridHeight.
        for (short n = -1; n < this.gridHeight; ++n) {
            for (short m = 0; m < this.gridWidth; ++m) {
                if (n == -1) {
                    if (!inRun && this.occupancy[m][0] == 0) {
                        inRun = true;
                        startX = m;
                        startY = 0;
                        length = 0;
                    }
                    else if (inRun && this.occupancy[m][0] != 0) {
                        inRun = false;
                        runEnded = true;
                    }
                }
                else if (n == this.gridHeight - 1) {
                    if (!inRun && this.occupancy[m][this.gridHeight - 1] == 0) {
                        inRun = true;
                        startX = m;
                        startY = this.gridHeight;
                        length = 0;
                    }
                    else if (inRun && this.occupancy[m][this.gridHeight - 1] != 0) {
                        inRun = false;
                        runEnded = true;
                    }
                }
                else if (!inRun && this.occupancy[m][n] != this.occupancy[m][n + 1]) {
                    inRun = true;
                    startX = m;
                    startY = (short)(n + 1);
                    length = 0;
                }
                else if (inRun && this.occupancy[m][n] == this.occupancy[m][n + 1]) {
                    inRun = false;
                    runEnded = true;
                }
                if (inRun) {
                    ++length;
                }
                if (runEnded) {
                    this.addEdge((short)(this.layoutX + startX + this.shiftX / 15), (short)(this.layoutY + startY), length, true);
                    runEnded = false;
                }
            }
            if (inRun) {
                inRun = false;
                runEnded = false;
                this.addEdge((short)(this.layoutX + startX + this.shiftX / 15), (short)(this.layoutY + startY), length, true);
            }
        }
        if (!raw) {
            this.layoutY -= Game.headerRows;
        }
    }

    private void buildInfoText()
    {
        // Logs the number of hints left for this level.
        Game.log(String.valueOf(Game.hintCount(this.levelIndex) - Game.hintsUsed[Game.profile][this.levelIndex]));
        String t;
        // Exactly one hint left picks text 128, any other count text 129.
        if (Game.hintCount(this.levelIndex) - Game.hintsUsed[Game.profile][this.levelIndex] == 1) {
            t = Game.text(128);
        }
        else {
            t = Game.text(129);
        }
        // points/20 is how many hints the profile can afford, since each costs 20 points.
        Game.log(String.valueOf(Game.points[Game.profile] / 20));
        String t2;
        if (Game.points[Game.profile] / 20 == 1) {
            t2 = Game.text(130);
        }
        else {
            t2 = Game.text(131);
        }
        // Buying needs at least 20 points, a hint still unused, and a level state of at most 1,
        // meaning no solution bit is set yet.
        if (Game.points[Game.profile] / 20 > 0 && Game.hintsUsed[Game.profile][this.levelIndex] < Game.hintCount(this.levelIndex) && Game.levelState[Game.profile][this.levelIndex] <= 1L) {
            this.canBuyHint = true;
        }
        else {
            this.canBuyHint = false;
        }
        // Once any solution is recorded, text 123 replaces the hints-left message.
        if (Game.levelState[Game.profile][this.levelIndex] > 1L) {
            t = Game.text(123);
        }
        this.primaryLabel = Game.toGlyphs(t);
        this.secondaryLabel = Game.toGlyphs(t2);
        // Number of wrapped lines paint draws for the primary label.
        this.infoLineCount = Game.lineCount(this.primaryLabel, Game.screenWidth);
    }

    public final void tick(final long n)
    {
        // Both counters are capped; only holdTime >= 150 in release and totalTime > 0 in paint are
        // read.
        if (this.holdTime < 1000) {
            this.holdTime += n;
        }
        if (this.totalTime < 60000) {
            this.totalTime += n;
        }
        // pickProgress rises by 20 per tick up to 100. Paint uses it as the percentage weight for
        // blending from the pickup position (pickX, pickY) to the drag position.
        if (this.pickProgress < 100) {
            this.pickProgress += 20;
            if (this.pickProgress > 100) {
                this.pickProgress = 100;
            }
        }
        // completeLevel runs at the end of a tick, so the save happens at the start of the next
        // one.
        if (this.completed) {
            Game.saveProgress();
            this.completed = false;
        }
        // Key 8192 toggles the hint panel and does nothing once the level is solved.
        if (Game.keyPressed(8192L, 8192L)) {
            if (!this.solved) {
                if (this.infoVisible) {
                    this.infoVisible = false;
                }
                else {
                    // A drag is cancelled before the panel opens because release returns early
                    // while infoVisible is set; dragReset makes the drop fail, so release puts the
                    // tray entry back.
                    if (this.dragging) {
                        this.dragReset();
                        this.release(-1, -1);
                        this.dragY = 0;
                        this.dragX = 0;
                    }
                    if (!this.infoVisible) {
                        this.infoVisible = true;
                        this.buildInfoText();
                    }
                }
            }
        }
        else if (Game.keyPressed(4096L, 4096L)) {
            // Key 4096 leaves a solved level; with the panel hidden it cancels any drag and
            // switches Game to state 16; with the panel shown it buys a hint.
            if (this.solved) {
                Game.leaveLevel();
                return;
            }
            if (!this.infoVisible) {
                if (this.dragging) {
                    this.dragReset();
                    this.release(-1, -1);
                    this.dragY = 0;
                    this.dragX = 0;
                }
                Game.changeState(16, false);
                return;
            }
            if (this.canBuyHint) {
                // Each hint costs 20 points; buildInfoText then recomputes canBuyHint, so repeated
                // presses stop once buying is no longer allowed.
                Game.points[Game.profile] -= 20;
                Game.hintsUsed[Game.profile][this.levelIndex]++;
                Game.saveProgress();
                this.buildInfoText();
            }
        }
        else if (Game.keyPressed(20512L, 20512L) && this.solved) {
            Game.leaveLevel();
            return;
        }
        Game.playTime[Game.profile] += n;
        // filled is true only when no cell holds 0; blocked and outside cells count as filled.
        boolean filled = true;
        for (int i = 0; i < this.gridWidth && filled; ++i) {
            for (int j = 0; j < this.gridHeight; ++j) {
                if (this.occupancy[i][j] == 0) {
                    filled = false;
                    break;
                }
            }
        }
        boolean debugSolve = false;
        if (this.dragging) {
            if (Game.keyPressed(32784L, 32772L) || Game.keyRepeated(32784L, 32772L)) {
                // Stops stepping left once dragX reaches -200. Example: at -100, (100)/100 = 1 >
                // 0, so dragX becomes -200; there (0)/100 = 0 and stepping stops.
                if ((this.dragX + 200) / 100 > 0) {
                    this.dragX -= 100;
                }
            }
            else if (Game.keyPressed(65600L, 65792L) || Game.keyRepeated(65600L, 65792L)) {
                // The same shifted column is compared with the board columns minus the piece
                // width, bounding the right side.
                if ((this.dragX + 200) / 100 < Game.boardCols - Piece2.widths[this.selected.kind]) {
                    this.dragX += 100;
                }
            }
            else if (Game.keyPressed(131076L, 131136L) || Game.keyRepeated(131076L, 131136L)) {
                if (this.dragY / 100 > 0) {
                    this.dragY -= 100;
                }
            }
            else if (Game.keyPressed(262400L, 262160L) || Game.keyRepeated(262400L, 262160L)) {
                // The lower bound leaves one row more than the piece height, so the piece never
                // reaches the last board row.
                if (this.dragY / 100 < Game.boardRows - Piece2.heights[this.selected.kind] - 1) {
                    this.dragY += 100;
                }
            }
            else if (Game.keyPressed(20512L, 20512L)) {
                // Fire drops the piece; release works out the cell from dragX and dragY.
                this.release((this.dragX * 15 + Piece2.widthPixels[this.dragKind] / 2) / 100, this.dragY / 100 * 15 + Piece2.heightPixels[this.dragKind] + (3 + Game.headerRows) * 15);
            }
        }
        else if (!this.solved) {
            if (Game.keyPressed(65600L, 65792L)) {
                // Arrows move the tray selection: 4 right, 3 left, 1 up, 2 down, the same keys
                // that step a dragged piece.
                this.moveSelection(4);
            }
            else if (Game.keyPressed(32784L, 32772L)) {
                this.moveSelection(3);
            }
            else if (Game.keyPressed(131076L, 131136L)) {
                this.moveSelection(1);
            }
            else if (Game.keyPressed(262400L, 262160L)) {
                this.moveSelection(2);
            }
            else if (Game.keyPressed(20512L, 20512L) && !this.infoVisible) {
                // Fire without a drag builds a press point and routes it through onPointer, so key
                // and pointer share one path.
                int pointerX = 0;
                int pointerY = 0;
                if (this.linked != null) {
                    // With a linked piece the point is the centre (+7) of the first cell set in
                    // the top row of its mask.
                    for (int k = 0; k < Piece2.widths[this.linked.kind]; ++k) {
                        if (Piece2.hasBit(this.linked.mask, k, 0)) {
                            pointerX = this.originX + (this.linked.x + k) * 15 + 7;
                            pointerY = this.originY + this.linked.y * 15 + 7;
                            break;
                        }
                    }
                }
                else if (this.selected != null) {
                    // This point lies strictly inside the tray hit box. Example: selected.x 3
                    // gives pointerX 60, between 45 and 90, so onPointer picks that entry.
                    pointerX = (this.selected.x + 1) * 15;
                    pointerY = (this.selected.y + 1 + Game.headerRows) * 15;
                }
                this.onPointer(pointerX, pointerY);
            }
        }
        if (Game.debugMode && !this.infoVisible && Game.keyPressed(1L, 1L)) {
            debugSolve = true;
        }
        if (debugSolve && !this.solved) {
            this.lockedHead = null;
            int n11 = 1;
            // Picks the first solution whose bit is unset; bit n12 belongs to solution n12-1, and
            // the first solution is used when all are found.
            for (int n12 = 1; n12 <= solutionCount(this.levelIndex); ++n12) {
                if ((Game.levelState[Game.profile][this.levelIndex] >> n12 & 1L) == 0L) {
                    n11 = n12;
                    break;
                }
            }
            --n11;
            for (short k = 0; k < this.layoutData[1]; ++k) {
                final short index = (short)(k + 2 + n11 * this.layoutData[1]);
                final int type = this.layoutData[index] >> 16;
                // Entries hold absolute layout cells, so the layout offset is subtracted to get
                // grid cells.
                final short x = (short)((this.layoutData[index] & 0xffff) % 12 - this.layoutX);
                final short y = (short)((this.layoutData[index] & 0xffff) / 12 - this.layoutY);
                this.addLocked(new Piece2((short)type, x, y, (short)0));
            }
            this.solved = true;
        }
        // Fires whenever filled and solved differ; on the usual path the grid fills while
        // unsolved, solved becomes true, and the two then agree.
        if (filled != this.solved) {
            this.solved = true;
            this.completeLevel();
            this.completed = true;
        }
    }

    /**
     * A press at this point of the screen, by the pointer or by fire at the tray cursor: picks a
     * tray piece, lifts a placed piece, or on free cells starts the drawing tool.
     */
    public final void onPointer(int tapX, int tapY)
    {
        // Ignored while a drop waits for onCommand, while a piece is dragged, or while the hint
        // panel is shown; holdTime restarts for release's check.
        if (!this.placed && !this.dragging && !this.infoVisible) {
            this.holdTime = 0;
            if (!this.solved) {
                int pickedId = -1;
                // The tray walk is a do-while, so placedHead must not be null here.
                MoveNode node = this.placedHead;
                do {
                    final short type = node.item.kind;
                    final int width = Piece2.widthPixels[type];
                    final int height = Piece2.heightPixels[type];
                    // Half of 40 percent of the sprite size, the same offsets paint uses for tray
                    // sprites, so pickX/pickY is where the tray sprite is drawn. Example: width 45
                    // gives 45*200/1000 = 9.
                    final int offsetX = width * 40 * 5 / 1000;
                    final int offsetY = height * 40 * 5 / 1000 - 2;
                    this.pickX = ((node.item.x + 1) * 15 - offsetX) * 100;
                    this.pickY = ((node.item.y + 1) * 15 - offsetY) * 100;
                    // These are rewritten for each node, so after the loop they hold the last node
                    // examined, which is the picked one on a hit.
                    this.focusCell = 40;
                    this.pickProgress = 0;
                    // The hit box is two cells wide and tall from the entry's tray cell; rotation
                    // -1 marks an entry already taken out.
                    if (tapX > node.item.x * 15 && tapX < (node.item.x + 2) * 15 && tapY > Game.headerRows * 15 + node.item.y * 15
                            && tapY < Game.headerRows * 15 + (node.item.y + 2) * 15 && node.item.rotation != -1) {
                        node.item.rotation = -1;
                        pickedId = node.item.pieceId;
                        this.dragSourceId = pickedId;
                        break;
                    }
                } while ((node = node.next) != null);
                if (pickedId != -1) {
                    this.dragKind = this.findPiece(pickedId).kind;
                    // Puts the piece centre under the pointer in hundredths of a cell. Example:
                    // tapX 100 and width 30 give (10000-1500)/15 = 566, snapped below to 500.
                    this.dragX = (tapX * 100 - Piece2.widthPixels[this.dragKind] * 100 / 2) / 15;
                    this.dragY = (tapY * 100 - Piece2.heightPixels[this.dragKind] * 100 / 2 - Game.headerRows * 15 * 100) / 15;
                    this.dragging = true;
                    this.dragColor = -1;
                    // Snapping truncates toward zero, so the piece starts on a whole cell.
                    this.dragX = this.dragX / 100 * 100;
                    this.dragY = this.dragY / 100 * 100;
                }
                int cellX;
                // Subtracting 14 from negative offsets makes the division by 15 round toward
                // minus infinity, so -1 to -15 become cell -1 instead of 0.
                if ((cellX = tapX - this.originX) < 0) {
                    cellX -= 14;
                }
                int cellY;
                if ((cellY = tapY - this.originY) < 0) {
                    cellY -= 14;
                }
                if (!this.dragging) {
                    int pieceIdAt;
                    // A press on a board piece lifts it; the slide then starts from its board
                    // position, and focusCell 1 selects paint's first branch.
                    if ((pieceIdAt = this.pieceIdAt(cellX / 15, cellY / 15)) != -1) {
                        final Piece2 piece2 = this.findPiece(pieceIdAt);
                        this.pickProgress = 0;
                        this.dragKind = piece2.kind;
                        this.dragX = (tapX * 100 - Piece2.widthPixels[this.dragKind] * 100 / 2) / 15;
                        this.dragY = (tapY * 100 - Piece2.heightPixels[this.dragKind] * 100 / 2 - Game.headerRows * 15 * 100) / 15;
                        this.pickX = (this.originX + piece2.x * 15) * 100;
                        this.pickY = (this.originY + piece2.y * 15) * 100;
                        this.focusCell = 1;
                        this.dragging = true;
                        this.dragColor = piece2.color;
                        this.dragSourceId = piece2.tag;
                        // Picking up a placed piece takes it off the board; its colour
                        // and source id are kept so a drop can put them back.
                        this.removePiece(pieceIdAt);
                        this.dragX = this.dragX / 100 * 100;
                        this.dragY = this.dragY / 100 * 100;
                    }
                    else {
                        // On a free cell the press goes to the drawing helper, only in input mode
                        // 0, and starts a possible tap.
                        if (pickedId == -1 && Game.inputMode == 0) {
                            this.helper.press(tapX - this.originX, tapY - this.originY);
                        }
                        this.stepCount = 0;
                        // Negative offsets get the same -15 shift release applies, so the two
                        // positions are compared on equal terms.
                        if (tapX - this.originX < 0) {
                            tapX -= 15;
                        }
                        lastTapX = tapX - this.originX;
                        if (tapY - this.originY < 0) {
                            tapY -= 15;
                        }
                        lastTapY = tapY - this.originY;
                    }
                }
            }
        }
    }

    public final boolean isEnabled(final int n)
    {
        // True when any tray entry of kind n is still available; the do-while needs a non-null
        // placedHead.
        MoveNode c = this.placedHead;
        do {
            if (c.item.kind == n && c.item.rotation != -1) {
                return true;
            }
        } while ((c = c.next) != null);
        return false;
    }

    public final void paint(final Graphics graphics)
    {
        int dragCellY = 0;
        int dragCellX = 0;
        Game.sprites[16].imageIndex = Game.animTime;
        Game.sprites[17].imageIndex = Game.animTime;
        // Highlights the column strip, piece width by grid height, and the row strip, grid width
        // by piece height, under the dragged piece by clipping sprites 17 and 16; the saved clip
        // is then restored.
        if (this.dragging) {
            dragCellX = Board.toCell((this.dragX * 15 - this.originX * 100) / 100);
            dragCellY = Board.toCellOffset((this.dragY * 15 - this.originY * 100 + Game.headerRows * 15 * 100) / 100);
            final int clipX = graphics.getClipX();
            final int clipY = graphics.getClipY();
            final int clipWidth = graphics.getClipWidth();
            final int clipHeight = graphics.getClipHeight();
            graphics.setClip(this.scrollX + this.originX + dragCellX * 15, this.originY, Piece2.widthPixels[this.dragKind], this.gridHeight * 15);
            Game.sprites[17].draw(graphics, 0, this.scrollX + this.originX + dragCellX * 15, this.originY, 0);
            graphics.setClip(this.scrollX + this.originX, this.originY + dragCellY * 15, this.gridWidth * 15, Piece2.heightPixels[this.dragKind]);
            Game.sprites[16].draw(graphics, 0, this.scrollX + this.originX, this.originY + dragCellY * 15, 0);
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        }
        // Background is redrawn in four rectangles around the grid: the left side at full height,
        // above, the right side and below.
        Board.drawClipped(graphics, 0, 0, this.scrollX + this.originX, Game.screenHeight);
        Board.drawClipped(graphics, this.scrollX + this.originX, 0, this.gridWidth * 15, this.originY);
        Board.drawClipped(graphics, this.scrollX + this.originX + this.gridWidth * 15, 0, Game.screenWidth - (this.scrollX + this.originX + this.gridWidth * 15), Game.screenHeight);
        Board.drawClipped(graphics, this.scrollX + this.originX, this.originY + this.gridHeight * 15, this.gridWidth * 15, Game.screenHeight - this.originY - this.gridHeight * 15);
        for (int n3 = 0; n3 < this.gridWidth; ++n3) {
            for (int i = 0; i < this.gridHeight; ++i) {
                // Cells of 100 and more get background; enclosed blocked cells (100) are also
                // hatched with three vertical and three horizontal lines.
                if (this.occupancy[n3][i] >= 100) {
                    Board.drawClipped(graphics, this.scrollX + this.originX + n3 * 15, this.originY + i * 15, 15, 15);
                }
                if (this.occupancy[n3][i] == 100) {
                    // (layoutY + headerRows + i)*15 equals originY + i*15 as loadLevel set it.
                    Game.drawVLine(graphics, this.scrollX + this.originX + n3 * 15 + 1 * ((this.shiftX > 0) ? this.shiftX : (-this.shiftX)), (this.layoutY + Game.headerRows + i) * 15, 15);
                    Game.drawVLine(graphics, this.scrollX + this.originX + n3 * 15 + 4 + ((this.shiftX > 0) ? this.shiftX : (-this.shiftX)), (this.layoutY + Game.headerRows + i) * 15, 15);
                    Game.drawVLine(graphics, this.scrollX + this.originX + n3 * 15 + 9 + ((this.shiftX > 0) ? this.shiftX : (-this.shiftX)), (this.layoutY + Game.headerRows + i) * 15, 15);
                    Game.drawHLine(graphics, this.scrollX + this.originX + n3 * 15 + 1 * ((this.shiftX > 0) ? this.shiftX : (-this.shiftX)), (this.layoutY + Game.headerRows + i) * 15, 15);
                    Game.drawHLine(graphics, this.scrollX + this.originX + n3 * 15 + 1 * ((this.shiftX > 0) ? this.shiftX : (-this.shiftX)), (this.layoutY + Game.headerRows + i) * 15 + 4, 15);
                    Game.drawHLine(graphics, this.scrollX + this.originX + n3 * 15 + 1 * ((this.shiftX > 0) ? this.shiftX : (-this.shiftX)), (this.layoutY + Game.headerRows + i) * 15 + 9, 15);
                }
            }
        }
        if (!this.infoVisible) {
            this.drawLocked(graphics);
        }
        if (this.infoVisible) {
            // Each hint used is drawn at its cell, its colour index cycling through k % 6 + 2.
            for (int k = 0; k < Game.hintsUsed[Game.profile][this.levelIndex]; ++k) {
                final int pieceType = Game.hintPiece(this.levelIndex, k);
                Game.drawSprite(graphics, pieceType + 19, this.scrollX + Game.hintX(this.levelIndex, k) * 15 + this.shiftX, Game.hintY(this.levelIndex, k) * 15 + Game.headerRows * 15, Piece2.colors[pieceType][k % 6 + 2]);
            }
            Game.drawText(graphics, this.secondaryLabel, Game.screenWidth >> 1, Game.headerRows * 15 + 172 - 10, 1);
            for (int l = 0; l < this.infoLineCount; ++l) {
                // Line positions are in hundredths of a cell: line l sits 12.5 + l cells below the
                // header, 11 pixels higher.
                Game.drawTextLine(graphics, this.primaryLabel, 0, Game.headerRows * 15 + (1250 + l * 100) * 15 / 100 - 1 - 10, Game.screenWidth, Game.lineHeight, l, 3);
            }
            Game.drawString(graphics, 124, Game.screenWidth >> 1, Game.headerRows / 2 * 15 + 7, 1);
        }
        // With an empty tray nothing more is drawn: no edges, drag sprite, result panel, title or
        // softkeys.
        if (this.placedHead == null) {
            return;
        }
        MoveNode c = this.placedHead;
        if (!this.infoVisible && !this.solved) {
            do {
                final short type = c.item.kind;
                final int width = Piece2.widthPixels[type];
                final int height = Piece2.heightPixels[type];
                final int n6 = width * 40 * 5 / 1000;
                final int n7 = height * 40 * 5 / 1000 - 2;
                // Available entries use colour 0 and taken entries colour 1.
                if (c.item.rotation != -1) {
                    Game.drawSprite(graphics, type + 47, this.scrollX + (c.item.x + 1) * 15 - n6, (c.item.y + 1 + Game.headerRows) * 15 - n7, Piece2.colors[type][0]);
                }
                else {
                    Game.drawSprite(graphics, type + 47, this.scrollX + (c.item.x + 1) * 15 - n6, (c.item.y + 1 + Game.headerRows) * 15 - n7, Piece2.colors[type][1]);
                }
            } while ((c = c.next) != null);
            // Bracket under the selected entry, 40 percent of the piece width plus 4. Example:
            // width 45 gives (1800+400)/100 = 22.
            final int n8 = (Piece2.widthPixels[this.selected.kind] * 40 + 400) / 100;
            final int markX = this.scrollX + (this.selected.x + 1) * 15 - n8 / 2;
            final int markY = (Game.headerRows + this.selected.y + 1) * 15 + (Piece2.heightPixels[this.selected.kind] * 40 / 100 >> 1) + 3;
            Game.drawVLine(graphics, markX, markY, 3);
            Game.drawVLine(graphics, markX + n8, markY, 3);
            Game.drawHLine(graphics, markX, markY + 3, n8);
        }
        Edge edge = this.edges;
        // Segment coordinates are cells, already in screen rows, so only scrollX is added.
        for (int n10 = 0; n10 < this.edgeCount; ++n10) {
            if (!edge.horizontal) {
                Game.drawVLine(graphics, this.scrollX + edge.x * 15, edge.y * 15, edge.length * 15);
            }
            else {
                Game.drawHLine(graphics, this.scrollX + edge.x * 15, edge.y * 15, edge.length * 15);
            }
            edge = edge.next;
        }
        if (this.dragging) {
            // When focusCell is 1 this is always 100, and when focusCell is 40 it equals 100 only
            // with pickProgress at 100. Both branches draw the same sprite either way.
            if ((100 - this.pickProgress) * this.focusCell + this.pickProgress == 100) {
                if (this.fits(this.dragKind, dragCellX, dragCellY)) {
                    // The sprite slides from pickX, pickY to the drag position, weighted by
                    // pickProgress percent. The result is divided by 10000 to undo the percent and
                    // the hundredths.
                    Game.drawSprite(graphics, 19 + this.dragKind, this.scrollX + (this.pickProgress * this.dragX * 15 + (100 - this.pickProgress) * this.pickX) / 10000, ((this.pickProgress * this.dragY + Game.headerRows * 100 * 100) * 15 + (100 - this.pickProgress) * this.pickY) / 10000, Piece2.colors[this.dragKind][0]);
                }
                else {
                    Game.drawSprite(graphics, 19 + this.dragKind, this.scrollX + (this.pickProgress * this.dragX * 15 + (100 - this.pickProgress) * this.pickX) / 10000, ((this.pickProgress * this.dragY + Game.headerRows * 100 * 100) * 15 + (100 - this.pickProgress) * this.pickY) / 10000, Piece2.colors[this.dragKind][1]);
                }
            }
            else if (this.fits(this.dragKind, dragCellX, dragCellY)) {
                Game.drawSprite(graphics, 19 + this.dragKind, this.scrollX + (this.pickProgress * this.dragX * 15 + (100 - this.pickProgress) * this.pickX) / 10000, ((this.pickProgress * this.dragY + Game.headerRows * 100 * 100) * 15 + (100 - this.pickProgress) * this.pickY) / 10000, Piece2.colors[this.dragKind][0]);
            }
            else {
                Game.drawSprite(graphics, 19 + this.dragKind, this.scrollX + (this.pickProgress * this.dragX * 15 + (100 - this.pickProgress) * this.pickX) / 10000, ((this.pickProgress * this.dragY + Game.headerRows * 100 * 100) * 15 + (100 - this.pickProgress) * this.pickY) / 10000, Piece2.colors[this.dragKind][1]);
            }
        }
        if (this.solved) {
            // Counts the world's open levels (state above 0) and those with a solution (above 1)
            // for the two bars.
            final int length = worldSize[Game.world];
            int n11 = 0;
            int n12 = 0;
            for (int n13 = 0; n13 < length; ++n13) {
                if (Game.levelState[Game.profile][worldStart[Game.world] + n13] > 0L) {
                    ++n11;
                }
                if (Game.levelState[Game.profile][worldStart[Game.world] + n13] > 1L) {
                    ++n12;
                }
            }
            int n14;
            // Side margin is 5 on 240-pixel-wide screens and 20 otherwise.
            if (Game.screenWidth == 240) {
                n14 = 5;
            }
            else {
                n14 = 20;
            }
            final int n15 = Game.screenWidth - n14;
            final int n16 = n14;
            // Panel top in hundredths of a cell; a line height above 15 raises it a cell and
            // widens gaps through n20. Example: 2 header rows and line height 12 give 1050, so y
            // 157.
            final int n17 = 850 + Game.headerRows * 100;
            // The bar is 150 pixels, ten cells; fill is proportional. Example: 3 of 12 levels give
            // 37 pixels.
            final int n18 = n12 * 150 / length;
            int n20 = 100;
            int n19 = 0;
            if (15 < Game.lineHeight) {
                n20 = Game.lineHeight * 100 / 15;
                n19 = 100;
            }
            int panelTop;
            final int n21 = (panelTop = n17 - n19) * 15 / 100;
            final int n22 = Game.screenHeight - n21 - 15;
            Board.drawClipped(graphics, 0, n21, Game.screenWidth, n22);
            final int panelStart = n21;
            Game.drawHLine(graphics, 0, n21, Game.screenWidth);
            final int base = panelTop + (0 + (n19 >> 1));
            Game.drawText(graphics, this.perfectLabel, n16, 15 * (base + 50) / 100, 2);
            final int clipX2 = graphics.getClipX();
            final int clipY2 = graphics.getClipY();
            final int clipWidth2 = graphics.getClipWidth();
            final int clipHeight2 = graphics.getClipHeight();
            graphics.setClip(this.scrollX + 15, (base + n20) * 15 / 100, n18, 15);
            Game.sprites[16].draw(graphics, 0, this.scrollX + 15, (base + 400 + n20) * 15 / 100, 2);
            graphics.setClip(clipX2, clipY2, clipWidth2, clipHeight2);
            Game.drawText(graphics, this.completedLabel, n15, 15 * (base + 160 + n20) / 100, 10);
            graphics.setClip(this.scrollX + 15, (base + n20) * 15 / 100, n11 * 150 / length, 15);
            Game.sprites[16].draw(graphics, 0, this.scrollX + 15, (base + n20) * 15 / 100, 0);
            graphics.setClip(clipX2, clipY2, clipWidth2, clipHeight2);
            final int n23 = (base + 100 + n20) * 15 / 100;
            Game.drawVLine(graphics, this.scrollX + 15 + n12 * 10 * 15 / length, (base + n20) * 15 / 100, 15);
            Game.drawVLine(graphics, this.scrollX + 15 + n11 * 10 * 15 / length, (base + n20) * 15 / 100, 15);
            Game.drawHLine(graphics, this.scrollX + 15, (base + n20) * 15 / 100, 150);
            Game.drawHLine(graphics, this.scrollX + 15, (base + 100 + n20) * 15 / 100, 150);
            Game.drawVLine(graphics, this.scrollX + 15, (base + n20) * 15 / 100, 15);
            Game.drawVLine(graphics, this.scrollX + 165, (base + n20) * 15 / 100, 15);
            if (this.bonusEarned) {
                // Centre x is at least half the text width plus 2, so the centred string stays on
                // screen.
                Game.drawString(graphics, 125, (Game.screenWidth >> 2 >= Game.textWidth(125) / 2 + 2) ? (Game.screenWidth >> 2) : (Game.textWidth(125) / 2 + 2), 15 * (base + 200 + n20) / 100, 1);
            }
            if (this.worldUnlocked) {
                // The 82-pixel banner goes below the title, moved up to end at the bar bottom n23
                // when it would cover the panel and there is room.
                int n24 = this.originY + 45;
                n24 -= 22;
                int max = (n24 >= (Game.headerRows * 100 / 2 + 50) * 15 / 100 + 22) ? n24 : ((Game.headerRows * 100 / 2 + 50) * 15 / 100 + 22);
                if (panelStart < max + 82 && n23 - max > (Game.headerRows * 100 / 2 + 50) * 15 / 100 + 22) {
                    max = n23 - 82;
                }
                Board.drawClipped(graphics, 0, max, Game.screenWidth, 82);
                Game.drawSeparator(graphics, 0, max, Game.screenWidth);
                Game.drawSeparator(graphics, 0, max + 82, Game.screenWidth);
                Game.drawString(graphics, 105, Game.screenWidth >> 1, max + 7, 1);
                Game.drawString(graphics, 106, Game.screenWidth >> 1, max + 7 + 22, 1);
                Game.setFont(1);
                // Names the next world after an unlock; the reward banner below names the current
                // world.
                Game.drawString(graphics, 48 + Game.world + 1, Game.screenWidth >> 1, max + 7 + 44, 1);
                Game.setFont(0);
            }
            else if (this.rewardEarned) {
                int n25 = this.originY + 45;
                n25 -= 22;
                int max2 = (n25 >= (Game.headerRows * 100 / 2 + 50) * 15 / 100 + 22) ? n25 : ((Game.headerRows * 100 / 2 + 50) * 15 / 100 + 22);
                if (panelStart < max2 + 82 && n23 - max2 > (Game.headerRows * 100 / 2 + 50) * 15 / 100 + 22) {
                    max2 = n23 - 82;
                }
                Board.drawClipped(graphics, 0, max2, Game.screenWidth, 82);
                Game.drawSeparator(graphics, 0, max2, Game.screenWidth);
                Game.drawSeparator(graphics, 0, max2 + 82, Game.screenWidth);
                Game.drawString(graphics, 105, Game.screenWidth >> 1, max2 + 7, 1);
                Game.drawString(graphics, 107, Game.screenWidth >> 1, max2 + 7 + 22, 1);
                Game.setFont(1);
                Game.drawString(graphics, 48 + Game.world, Game.screenWidth >> 1, max2 + 7 + 44, 1);
                Game.setFont(0);
            }
        }
        if (!this.infoVisible) {
            Game.drawString(graphics, 134 + Game.titleOffset, Game.screenWidth >> 1, (Game.headerRows * 100 / 2 + 50) * 15 / 100, 3);
        }
        if (this.solved) {
            // Softkeys: solved shows 46 only; the hint panel shows 56 when a hint can be bought
            // and 32; play shows 122 and, after the first tick, 256.
            Game.drawSoftkey(graphics, 0, 46);
            return;
        }
        if (this.infoVisible) {
            if (this.canBuyHint) {
                Game.drawSoftkey(graphics, 0, 56);
            }
            Game.drawSoftkey(graphics, 2, 32);
            return;
        }
        Game.drawSoftkey(graphics, 0, 122);
        if (this.totalTime > 0) {
            Game.drawSoftkey(graphics, 2, 256);
        }
    }

    public final void resetScroll(final int n)
    {
    }

    public final void onCommand(final Point point)
    {
        MoveNode c = this.placedHead;
        // Command 64 carries a piece id in offsetY; a matching available tray entry is marked
        // taken unless a drag is active.
        switch (point.offsetX) {
            case 64: {
                final Piece2 piece = this.findPiece(point.offsetY);
                do {
                    if (piece != null && c.item.kind == piece.kind && c.item.rotation != -1) {
                        if (!this.dragging) {
                            c.item.rotation = -1;
                        }
                        // Clearing placed here is what re-enables input after a drop.
                        this.dragging = false;
                        this.placed = false;
                        return;
                    }
                } while ((c = c.next) != null);
                this.dragging = false;
                this.placed = false;
                break;
            }
            default:
                break;
        }
    }

    public final void dragReset()
    {
        // This parks the dragged piece just off the top-left, one pixel outside the board, so
        // the next release finds no valid cell.
        this.dragTo(-1, -1);
    }

    // The pointer moved to x, y: a picked piece follows it, else the drawn shape grows.
    public final void dragTo(final int x, final int y)
    {
        if (this.placed) {
            return;
        }
        // The drag position is not snapped here; paint and release turn it into a cell with
        // toCell.
        if (this.dragging) {
            this.dragX = (x * 100 - Piece2.widthPixels[this.dragKind] * 100 / 2) / 15;
            this.dragY = (y * 100 - Piece2.heightPixels[this.dragKind] * 100 / 2 - Game.headerRows * 15 * 100) / 15;
        }
        // The helper gets every move, drags included.
        this.helper.drag(x - this.originX, y - this.originY);
        ++this.stepCount;
    }

    public final void release(int x, int y)
    {
        if (this.placed) {
            return;
        }
        if (this.infoVisible) {
            return;
        }
        if (this.dragging) {
            final short cellX = (short)Board.toCell((this.dragX * 15 - this.originX * 100) / 100);
            final short cellY = (short)Board.toCellOffset((this.dragY * 15 - this.originY * 100 + Game.headerRows * 15 * 100) / 100);
            // A drop needs a fitting cell and a press held at least 150; anything else returns the
            // piece to the tray.
            if (this.fits(this.dragKind, cellX, cellY) && this.holdTime >= 150) {
                this.placed = true;
                final Piece2 piece = new Piece2((short)this.dragKind, cellX, cellY, (short)0);
                this.addLocked(piece);
                // tag takes the selected entry's id; onPointer uses it as dragSourceId when this
                // piece is lifted later.
                piece.tag = this.selected.pieceId;
                // dragColor is -1 for pieces from the tray. Only pieces lifted off the board carry
                // their old colour.
                if (this.dragColor != -1) {
                    this.lockedHead.item.color = this.dragColor;
                }
                // placed stays true after this, so input waits for onCommand.
                this.selectNext();
                return;
            }
            boolean restored = false;
            // Every tray entry matching the source id and kind becomes available again, since the
            // loop does not stop at the first.
            MoveNode c = this.placedHead;
            do {
                if (c.item.pieceId == this.dragSourceId && c.item.kind == this.dragKind) {
                    c.item.rotation = 0;
                    restored = true;
                    this.dragSourceId = -1;
                }
            } while ((c = c.next) != null);
            MoveNode other = this.placedHead;
            // Otherwise the first entry of the same kind that is not at 0 is freed.
            if (!restored) {
                do {
                    if (other.item.kind == this.dragKind && other.item.rotation != 0) {
                        other.item.rotation = 0;
                        break;
                    }
                } while ((other = other.next) != null);
            }
            this.dragging = false;
            this.dragSourceId = -1;
            this.moveSelection(0);
            return;
        }
        // Same -15 shift for negative offsets as onPointer uses for lastTapX and lastTapY.
        if (x - this.originX < 0) {
            x -= 15;
        }
        if (y - this.originY < 0) {
            y -= 15;
        }
        final int cellX = x - this.originX;
        final int cellY = y - this.originY;
        // A release close to the press position counts as a tap
        boolean tap = true;
        // A tap means the release is at most 7 pixels from the press on each axis and took at most
        // 10 moves. Example: press 40, release 46 is still a tap.
        if ((lastTapX - cellX > 0 ? lastTapX - cellX : -(lastTapX - cellX)) > 7) {
            tap = false;
        }
        if ((lastTapY - cellY > 0 ? lastTapY - cellY : -(lastTapY - cellY)) > 7) {
            tap = false;
        }
        if (this.stepCount > 10) {
            tap = false;
        }
        // A tap on a board piece frees the first taken tray entry of its kind and removes the
        // piece from the board.
        if (tap && this.pieceIdAt(lastTapX / 15, lastTapY / 15) != -1) {
            final Piece2 piece = this.findPiece(this.pieceIdAt(lastTapX / 15, lastTapY / 15));
            MoveNode c = this.placedHead;
            do {
                if (c.item.kind == piece.kind && c.item.rotation == -1) {
                    c.item.rotation = 0;
                    this.removePiece(piece.pieceId);
                    return;
                }
            } while ((c = c.next) != null);
        }
        // Otherwise the stroke on the drawing helper is ended.
        this.helper.release();
        System.gc();
    }

    private void completeLevel()
    {
        // Before flags are taken now and after flags later, so rewards fire only on a change.
        boolean allPerfectBefore = true;
        boolean allPerfectAfter = true;
        boolean allFoundBefore = true;
        boolean allFoundAfter = true;
        for (int k = 0; k < worldSize[Game.world]; ++k) {
            if (Game.levelState[Game.profile][worldStart[Game.world] + k] <= 1L) {
                allPerfectBefore = false;
            }
            if (Game.levelState[Game.profile][worldStart[Game.world] + k] == 0L) {
                allFoundBefore = false;
            }
        }
        this.finished = true;
        // Find which stored solution matches the placed pieces
        int n = -1;
        // For each solution, counts locked pieces matching an entry's kind and absolute cell; a
        // count equal to the pieces per solution selects it. With no match n stays -1, so n5 is 0
        // and only bit 0 is affected.
        for (int i = 0; i < this.layoutData[0]; ++i) {
            int n2 = 0;
            for (int j = 0; j < this.layoutData[1]; ++j) {
                MoveNode c = this.lockedHead;
                do {
                    final int n3 = j + i * this.layoutData[1] + 2;
                    final int kind = this.layoutData[n3] >> 16;
                    final int x = (this.layoutData[n3] & 0xFFFF) % 12;
                    final int y = (this.layoutData[n3] & 0xFFFF) / 12;
                    if (c.item.kind == kind && x == c.item.x + this.layoutX && y == c.item.y + this.layoutY) {
                        ++n2;
                    }
                } while ((c = c.next) != null);
            }
            if (n2 == this.layoutData[1]) {
                n = i;
                break;
            }
        }
        final int n5 = n + 1;
        // A state below 2 has no solution bit yet, so this is the level's first solve.
        if (Game.levelState[Game.profile][this.levelIndex] < 2L) {
            Game.solvedCount[Game.profile]++;
        }
        if ((Game.levelState[Game.profile][this.levelIndex] & 1L << n5) == 0L) {
            // Bonus when the 10 points cross a multiple of 20, making one more hint affordable.
            // Example: 15 to 25 gives 0 versus 1.
            if (Game.points[Game.profile] / 20 != (Game.points[Game.profile] + 10) / 20) {
                this.bonusEarned = true;
            }
            Game.points[Game.profile] += 10;
            Game.solutionsFound[Game.profile]++;
            Game.levelState[Game.profile][this.levelIndex] |= 1L << n5;
            // A new solution also opens the first level of the world still at 0.
            for (int l = 0; l < worldSize[Game.world]; ++l) {
                if (Game.levelState[Game.profile][worldStart[Game.world] + l] == 0L) {
                    Game.levelState[Game.profile][worldStart[Game.world] + l] = 1L;
                    break;
                }
            }
        }
        for (int l = 0; l < worldSize[Game.world]; ++l) {
            if (Game.levelState[Game.profile][worldStart[Game.world] + l] <= 1L) {
                allPerfectAfter = false;
            }
            if (Game.levelState[Game.profile][worldStart[Game.world] + l] == 0L) {
                allFoundAfter = false;
            }
        }
        final int length = worldSize[Game.world];
        int n9 = 0;
        int n10 = 0;
        for (int n11 = 0; n11 < length; ++n11) {
            if (Game.levelState[Game.profile][worldStart[Game.world] + n11] > 0L) {
                ++n9;
            }
            if (Game.levelState[Game.profile][worldStart[Game.world] + n11] > 1L) {
                ++n10;
            }
        }
        final StringBuffer c2 = new StringBuffer();
        // Labels show open levels and levels with a solution out of the world's level count.
        c2.append(Game.text(127)).append(" ").append(n9).append("/").append(length);
        this.completedLabel = Game.toGlyphs(c2.toString());
        c2.delete(0, c2.length());
        c2.append(Game.text(88)).append(" ").append(n10).append("/").append(length);
        this.perfectLabel = Game.toGlyphs(c2.toString());
        // Reward only when the world becomes fully solved by this call; rewardIndex cycles 0 to 3.
        if (!allPerfectBefore && allPerfectAfter) {
            this.rewardEarned = true;
            Game.rewardIndex = (Game.rewardIndex + 1) % 4;
        }
        else {
            this.rewardEarned = false;
        }
        // Unlock only when every level of the world becomes open by this call, world is below 3,
        // and Game says the next world exists and may unlock.
        if (!allFoundBefore && allFoundAfter && Game.world < 3 && Game.hasWorld(Game.world + 1) && Game.canUnlockWorld(Game.world + 1)) {
            this.worldUnlocked = true;
        }
        else {
            this.worldUnlocked = false;
        }
        if (this.worldUnlocked) {
            final int first = worldStart[Game.world + 1];
            // Opens the first four levels of the next world, which therefore must have at least
            // four.
            Game.levelState[Game.profile][first] = 1L;
            Game.levelState[Game.profile][first + 1] = 1L;
            Game.levelState[Game.profile][first + 2] = 1L;
            Game.levelState[Game.profile][first + 3] = 1L;
        }
        this.linked = null;
    }
}
