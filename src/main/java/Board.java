/*
 * Keeps the state of a grid of 15-pixel cells whose size depends on screen orientation. Pieces
 * live in two newest-first linked lists: placed pieces, and locked pieces that also mark their
 * cells in the occupancy array. recordPiece sends a piece to one list according to the flag bits
 * and updates a most-recently-used list of piece kinds, and each of these steps appends a
 * code/data record to a first-in-first-out command queue. fits and isFree test shapes against
 * occupancy, pieceIdAt and findPiece look pieces up, and the selection methods move the selected
 * placed piece and find the locked piece whose tag points at it.
 */
import javax.microedition.lcdui.Graphics;

class Board {

    public boolean ready;
    public int moveCount;
    /**
     * Bit 2 makes recordPiece add to the placed list and bit 4 to the locked list; when both are
     * set, bit 2 wins.
     */
    public int flags;
    public short scrollX;
    public short originY;
    public short gridWidth;
    public short gridHeight;
    /**
     * Pixel offsets added to cell coordinates times 15 when drawing; scrollX is added on top of
     * originX horizontally.
     */
    public short originX;
    /**
     * Number of pieces in the locked list, kept in step by addLocked and removePiece.
     */
    public int pieceCount;
    /**
     * Number of pieces added to the placed list; nothing shown lowers it.
     */
    public int placedCount;
    public boolean visible;
    public boolean hasSelection;
    public boolean dirty;
    /**
     * Piece kinds ordered most recent first; -1 marks an empty slot, and every empty slot lies
     * after all filled ones because new kinds are pushed in at the front.
     */
    private int[] recentKinds;
    public long elapsed;
    /**
     * Upper bound on how many list steps selectNext takes before it gives up.
     */
    public int cycleLength;
    /**
     * Indexed [x][y]; 1 marks a cell covered by a locked piece, 0 a free one.
     */
    public int[][] occupancy;
    public Tool helper;
    public boolean dragging;
    /**
     * Both lists are singly linked with the newest piece at the head, because additions are
     * prepended.
     */
    protected MoveNode placedHead;
    protected MoveNode lockedHead;
    /**
     * Queue of (code, data) records; codes 32, 64 and 128 come from addPlaced, addLocked and
     * recordPiece.
     */
    PointLink commandHead;
    private PointLink commandTail;
    /**
     * The placed piece the selection methods move between; linked is the locked piece whose tag
     * equals its pieceId, or null.
     */
    public Piece2 selected;
    public Piece2 linked;

    public Board() {
        this.recentKinds = new int[28];
        // Portrait screens get a 14 by 17 grid and landscape screens 17 by 14, so the longer side
        // of the grid follows the longer side of the screen.
        if (Game.screenWidth < Game.screenHeight) {
            this.gridWidth = (short) 14;
            this.gridHeight = (short) 17;
        } else {
            this.gridWidth = (short) 17;
            this.gridHeight = (short) 14;
        }
        this.occupancy = new int[this.gridWidth][];
        for (int i = 0; i < this.gridWidth; i++) {
            this.occupancy[i] = new int[this.gridHeight];
        }
        this.ready = false;
        this.placedHead = null;
        this.lockedHead = null;
        for (int i2 = 0; i2 < this.gridWidth; i2++) {
            for (int j2 = 0; j2 < this.gridHeight; j2++) {
                this.occupancy[i2][j2] = 0;
            }
        }
        this.elapsed = 0L;
        this.commandHead = null;
        this.commandTail = null;
        this.pieceCount = 0;
        clearRecent();
        this.originX = 30;
    }

    /**
     * Resets every entry of the recent-kinds list; -1 marks an empty slot.
     */
    private void clearRecent() {
        for (int i2 = 0; i2 < this.recentKinds.length; i2++) {
            this.recentKinds[i2] = -1;
        }
    }

    public void onCommand(Point point) {
    }

    public void paint(Graphics g) {
    }

    public void tick(long elapsedMillis) {
    }

    /**
     * Returns true for every kind.
     */
    public boolean isEnabled(int kind) {
        return true;
    }

    /**
     * Adds the piece to one list, then moves its kind to the front of recentKinds and logs code
     * 128 records; always returns true.
     */
    public final boolean recordPiece(Piece2 piece) {
        if ((this.flags & 2) != 0) {
            addPlaced(piece);
        } else if ((this.flags & 4) != 0) {
            addLocked(piece);
        }
        short kind = (short) piece.kind;
        boolean multiByte = false;
        // The flag is set when the new kind and any of the three most recent kinds are both 19 or
        // above; empty slots hold -1, so they never set it.
        for (int i2 = 0; i2 < 3; i2++) {
            if (this.recentKinds[i2] >= 19 && kind >= 19) {
                multiByte = true;
            }
        }
        int i3;
        // When the flag is set, one record with data 0 is queued here, and the per-slot record
        // below is suppressed.
        if (multiByte) {
            addCommand(128, 0);
        }
        // Move the kind to the front of the recently used list
        for (i3 = 0; i3 < 27; i3++) {
            // Stops at the first slot that already holds this kind or is empty. For example, with
            // [5,3,-1,...] and kind 3, slot 1 matches, record (128,1) is queued and the list
            // becomes [3,5,-1,...]. Kind 7 would stop at empty slot 2 with no record and give
            // [7,5,3,...]. If the kind is absent and no empty slot lies within the first 27, the
            // list is left unchanged.
            if (this.recentKinds[i3] == kind || this.recentKinds[i3] == -1) {
                if (this.recentKinds[i3] != -1 && !multiByte) {
                    addCommand(128, i3);
                }
                // Shifting slots 0..i3-1 down one place overwrites the matched or empty slot, so a
                // kind is never stored twice.
                for (int t = i3; t > 0; t--) {
                    this.recentKinds[t] = this.recentKinds[t - 1];
                }
                this.recentKinds[0] = kind;
                break;

            }
        }
        
        return true;
    }

    public void onReset() {
    }

    public void onPointer(int x, int y) {
    }

    /**
     * Prepends the piece, queues (32, pieceId) and counts it; the grid is not touched.
     */
    public final boolean addPlaced(Piece2 piece) {
        MoveNode node = new MoveNode();
        node.next = this.placedHead;
        node.item = piece;
        this.placedHead = node;
        addCommand(32, piece.pieceId);
        this.placedCount++;
        return true;
    }

    public final boolean addLocked(Piece2 piece) {
        MoveNode node = new MoveNode();
        node.next = this.lockedHead;
        node.item = piece;
        this.lockedHead = node;
        // Marks each cell whose mask bit is set, offset by the piece's grid position; every marked
        // cell must lie inside the grid or the array index throws.
        for (int i2 = 0; i2 < node.item.width; i2++) {
            for (int j2 = 0; j2 < node.item.height; j2++) {
                if (Piece2.hasBit(node.item.mask, i2, j2)) {
                    this.occupancy[node.item.x + i2][node.item.y + j2] = 1;
                }
            }
        }
        this.pieceCount++;
        addCommand(64, piece.pieceId);
        return true;
    }

    /**
     * Checks the shape of a kind placed with its top-left cell at (x, y); bit j + 4i is cell
     * column j, row i, so column 1, row 2 is bit 9. A set bit on a cell outside the grid or
     * already occupied fails.
     */
    public final boolean fits(int kind, int x, int y) {
        for (int i = 0; i < Piece2.heights[kind]; i++) {
            for (int j = 0; j < Piece2.widths[kind]; j++) {
                if (((Piece2.masks[kind] >> (j + (i << 2))) & 1) != 0
                        && !isFree(x + j, y + i)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Only locked pieces are searched, newest first, so on overlap the most recently locked piece
     * wins; hasBit returns false for offsets outside 0..3, so far-away pieces are skipped. Returns
     * -1 when no piece covers the cell.
     */
    public final int pieceIdAt(int x, int y) {
        if (this.lockedHead != null) {
            MoveNode node = this.lockedHead;
            do {
                if (Piece2.hasBit(node.item.mask,
                        x - node.item.x, 
                        y - node.item.y)) {
                    return node.item.pieceId;
                }
                node = node.next;
                
            } while (node != null);
        }
        return -1;
    }

    /**
     * The argument is ignored; scrollX is always reset to 30.
     */
    public void resetScroll(int i) {
        this.scrollX = 30;
    }

    /**
     * Appends at the tail so records are read from commandHead in the order they were made; an
     * empty queue sets both ends to the new link.
     */
    private void addCommand(int code, int data) {
        Point cmd = new Point();
        cmd.offsetX = code;
        cmd.offsetY = data;
        PointLink link = new PointLink();
        link.point = cmd;
        if (this.commandHead == null) {
            this.commandHead = link;
            this.commandTail = link;
            return;
        }
        this.commandTail.next = link;
        this.commandTail = link;
    }

    /**
     * Searches placed pieces before locked ones, so a placed piece wins if both lists hold the id;
     * returns null when neither does.
     */
    public final Piece2 findPiece(int pieceId) {
        if (this.placedHead != null) {
            MoveNode node = this.placedHead;
            do {
                if (node.item.pieceId == pieceId) {
                    return node.item;
                }
                node = node.next;
            } while (node != null);
        }
        if (this.lockedHead != null) {
            MoveNode node = this.lockedHead;
            do {
                if (node.item.pieceId == pieceId) {
                    return node.item;
                }
                node = node.next;
            } while (node != null);
        }
        return null;
    }

    // Converts a pixel coordinate to a 15-pixel cell, rounding to the nearest cell
    public static int toCell(int px) {
        // Cell n covers pixels 15n-7 through 15n+7: px=7 gives 0, px=8 gives 1. Subtracting 14 on
        // negatives makes truncating division round down: px=-8 gives -15/15 = -1.
        int i = px + 7;
        if (i < 0) {
            i -= 14;
        }
        return i / 15;
    }

    /**
     * Same rounding as toCell after shifting left by scrollOffset cells; with scrollOffset 2, px =
     * 30 gives (30 + 7 - 30) / 15 = 0, and px = 45 gives 22 / 15 = 1.
     */
    public static int toCellOffset(int px) {
        int px2;
        int i = px + (7 - (Game.scrollOffset * 15));
        if (i < 0) {
            px2 = i - 14;
        } else {
            px2 = i;
        }
        return px2 / 15;
    }

    /**
     * Saves the current clip, lets Game.render draw only inside the given rectangle, then restores
     * the clip so later drawing is not cut off.
     */
    public static void drawClipped(Graphics g, int x, int y, int w, int h) {
        int oldX = g.getClipX();
        int oldY = g.getClipY();
        int oldW = g.getClipWidth();
        int oldH = g.getClipHeight();
        g.setClip(x, y, w, h);
        Game.render(g, false, false);
        g.setClip(oldX, oldY, oldW, oldH);
    }

    public final boolean isFree(int x, int y) {
        // Coordinates outside the grid count as not free and are tested before the array is
        // indexed, so any x and y can be passed.
        return x >= 0 && x < this.gridWidth
                && y >= 0 && y < this.gridHeight
                && this.occupancy[x][y] == 0;
    }

    /**
     * The id must belong to an existing piece and the locked list must be non-empty, or a null
     * dereference throws. Cells are cleared using the piece that findPiece returns, which searches
     * the placed list first.
     */
    public final void removePiece(int pieceId) {
        MoveNode node = this.lockedHead;
        MoveNode prev = this.lockedHead;
        Piece2 piece = findPiece(pieceId);
        for (int x = 0; x < piece.width; x++) {
            for (int y = 0; y < piece.height; y++) {
                if (Piece2.hasBit(piece.mask, x, y)) {
                    this.occupancy[x + piece.x][y + piece.y] = 0;
                }
            }
        }
        // prev trails node by one link; the head is unlinked by moving lockedHead, any other node
        // by bypassing it from prev. pieceCount drops only when a match is unlinked.
        do {
            if (node.item.pieceId == pieceId) {
                if (node == this.lockedHead) {
                    this.lockedHead = this.lockedHead.next;
                } else {
                    prev.next = node.next;
                }
                this.pieceCount--;
                break;
            }
            prev = node;
            node = node.next;
        } while (node != null);
        
    }

    public final void drawLocked(Graphics g) {
        MoveNode node;
        if ((node = this.lockedHead) != null) {
            Graphics g2 = g;
            MoveNode node2 = node;
            do {
                int color = node2.item.color;
                // The sprite index is the kind offset by 19, and the position is the grid cell
                // times 15 plus the board origin and horizontal scroll.
                Game.drawSprite(g2, 19 + node2.item.kind, this.originX
                        + this.scrollX + (node2.item.x * 15),
                        this.originY + (node2.item.y * 15), color);
                
            } while ((node2 = node2.next) != null);
        }
    }

    /**
     * Adds dx to the color value of every placed and locked piece.
     */
    public final void shiftPieces(int dx) {
        MoveNode node;
        if ((node = this.placedHead) != null) {
            do {
                int i = node.item.color;
                node.item.color = i + dx;
            } while ((node = node.next) != null);
        }
        MoveNode node2;
        if ((node2 = this.lockedHead) != null) {
            do {
                int i2 = node2.item.color;
                node2.item.color = i2 + dx;
            } while ((node2 = node2.next) != null);
            
        }
    }

    /**
     * Direction 0 keeps the current selection; 1 and 2 look for pieces with smaller or larger y, 3
     * and 4 for smaller or larger x. The placed list and selected must both be non-null here,
     * since both are dereferenced unchecked.
     */
    public final void moveSelection(int direction) {
        Piece2 best = null;
        if (direction == 0) {
            best = this.selected;
        } else {
            MoveNode node = this.placedHead;
            do {
                Piece2 cand = node.item;
                if (cand != this.selected) {
                    // A candidate replaces best when it is no farther than best and lies on the
                    // requested side; because the test is <=, a later node (an older piece) wins
                    // ties. If nothing qualifies, selected and linked stay as they were.
                    if (best == null
                            || distance(cand, this.selected) <= distance(best,
                                    this.selected)) {
                        switch (direction) {
                            case 1:
                                if (cand.y < this.selected.y) {
                                    best = cand;
                                    
                                }
                                break;
                            case 2:
                                if (cand.y > this.selected.y) {
                                    best = cand;
                                    
                                }
                                break;
                            case 3:
                                if (cand.x < this.selected.x) {
                                    best = cand;
                                    
                                }
                                break;
                            case 4:
                                if (cand.x > this.selected.x) {
                                    best = cand;
                                    
                                }
                                break;
                        }
                    }
                }
                node = node.next;
            } while (node != null);
            
        }
        if (best != null) {
            this.linked = null;
            this.selected = best;

            // Links the first locked piece, newest first, whose tag equals the new selection's
            // pieceId; linked stays null if there is none.
            if (this.lockedHead != null) {
                MoveNode node2 = this.lockedHead;
                do {
                    if (node2.item.tag == this.selected.pieceId) {
                        this.linked = node2.item;
                        break;
                    }
                    node2 = node2.next;
                } while (node2 != null);
            }
        }
    }

    // Squared distance, doubled for diagonal offsets
    private static int distance(Piece2 p1, Piece2 p2) {
        int dx = p1.x - p2.x;
        int dy = p1.y - p2.y;
        int d = (dx * dx) + (dy * dy);
        // For example, offset (1,1) gives 2 doubled to 4, the same as (2,0), so straight-line
        // neighbours tie with diagonal ones one step closer.
        if (dx * dy != 0) {
            d <<= 1;
        }
        return d;
    }

    /**
     * Starts from the head but advances before testing, so head.next is checked first and the head
     * only after wrapping: with A, B, C and cycleLength 3 it tries B, C, then A. The first placed
     * piece that no locked piece's tag names becomes selected. Both lists must be non-empty.
     */
    public final void selectNext() {
        this.linked = null;
        MoveNode node = this.placedHead;
        for (int index = 0; index < this.cycleLength; index++) {
            if ((node = node.next) == null) {
                node = this.placedHead;
            }
            boolean free = true;
            MoveNode node2 = this.lockedHead;
            do {
                if (node2.item.tag == node.item.pieceId) {
                    free = false;
                    break;
                }
                node2 = node2.next;

            } while (node2 != null);
            if (free) {
                this.selected = node.item;
                return;
            }
        }
    }

    /**
     * Keeps the placed piece with the lowest score x*x + 2*y, so (1,2) scores 5. Because the test
     * is strict, the first-met (newest) piece wins ties. The placed list must be non-empty.
     */
    public final void selectNearest() {
        MoveNode node = this.placedHead;
        Piece2 best = null;

        int bestDist = 0;
        do {
            Piece2 cand = node.item;
            int d = (node.item.x * node.item.x) + node.item.y + node.item.y;
            if (best == null) {
                best = cand;
                 bestDist = d;
            } else if (d < bestDist) {
                best = cand;
                 bestDist = d;
            }
            
        } while ((node = node.next) != null);
        this.selected = best;
        this.linked = null;
    }
}
