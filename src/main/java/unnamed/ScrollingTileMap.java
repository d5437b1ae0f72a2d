/*
 * Draws a grid of byte tile ids through a viewport and tests rectangles against the tiles'
 * collision data. update steps tile animations and, in buffered mode, builds and refreshes an
 * off-screen image used as a ring of tile cells. paint then copies that ring to the screen in up
 * to four pieces, or in unbuffered mode draws every visible tile straight to the given Graphics.
 * scrollCells shifts the ring offsets and marks newly exposed cells dirty so that renderCache
 * redraws only those. Each axis is either clamped to the world edges or wraps around.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScrollingTileMap {

    /**
     * Images addressed through tileImageIndex; per-tile tables below are all indexed by the
     * unsigned tile id read from tileMap.
     */
    public Image[] tileImages;
    /**
     * Drawing kind per tile: 0 draws nothing, 2 fills tileColors, 5 fills then draws the image, 1
     * draws the image only, 3 draws an animation frame.
     */
    public byte[] tileKinds;
    public int tileWidth, tileHeight, tileSpare;
    public short[] tileImageIndex;
    public byte[] tileTransform;
    public Image[] rotatedImages;
    /**
     * Collision kind per tile: 1 or 3 test collisionMasks pixel by pixel, 2 is solid over the
     * whole tile, any other value never reports a hit.
     */
    public byte[] tileCollision;
    /**
     * Index 0 is the mask for upright tiles, index 1 for quarter-turned ones; masks are indexed
     * [x][y].
     */
    public boolean[][][] collisionMasks;
    /**
     * Doubles as the animation index for kind 3 tiles; for kinds 2 and 5 it is the fill colour.
     */
    public int[] tileColors;
    /**
     * Filled by overlapsTiles with getBounds set: up to five hit tiles and the object pixel where
     * each hit was found, -1 where unused.
     */
    public int[] hitTileX = new int[5], hitTileY = new int[5];
    public byte[] hitOffsetX = new byte[5], hitOffsetY = new byte[5];
    public byte animCount;
    public byte[] animDelay;
    public byte[][] animSequences;
    /**
     * Per animation: ticks left before the next frame and the current position in its sequence.
     */
    public byte[] animCountdown, animFrame;
    public short mapRows;
    public int worldHeight;
    public short mapCols;
    public int worldWidth;
    public int scrollX, scrollY;
    public byte[][] tileMap;
    /**
     * smoothX/smoothY are eased toward targetX/targetY by follow and subtracted from the focus
     * point in recalcView, so they act as a camera lag offset.
     */
    public int focusX, focusY, smoothX, smoothY, targetX, targetY;
    /**
     * follow moves only on every stepInterval-th call, by at most maxStep, and not at all while
     * within deadZone of the target.
     */
    public int stepInterval = 1, maxStep = 1, stepCounter, deadZone = 4;
    private DirectGraphics dg;
    /**
     * colOffset and rowOffset are the ring-buffer cell that holds the top-left visible map cell;
     * prev* keep the values from before the last scroll.
     */
    private int prevColOffset, prevRowOffset, colOffset, rowOffset;
    /**
     * Map row and column of the top-left visible tile.
     */
    public int rowIndex, colIndex;
    public Image buffer;
    /**
     * subTileX/subTileY are the pixel position in the buffer where the viewport starts: the offset
     * inside the first tile plus the ring offset in pixels.
     */
    public int viewportHeight = 53, viewportWidth = 96, viewportX, viewportY, subTileX, subTileY;
    /**
     * Ring size in tiles: enough to cover the viewport plus one spare tile on each axis.
     */
    public byte cacheCols, cacheRows;
    /**
     * Set false by recalcView on a bounded axis whenever the scroll position had to be pinned at a
     * world edge.
     */
    public boolean inBoundsX, inBoundsY;
    private short bufferHeight,
            bufferWidth;
    /**
     * plainDraw makes kind 1 and 5 tiles draw from rotatedImages with only the transform passed to
     * drawTile.
     */
    public boolean buffered = true,
            plainDraw = false;
    public boolean boundedY = true, boundedX = true;
    /**
     * Indexed by transform code: 0-3 are rotations, 4-7 add a vertical flip, 8-11 a horizontal
     * flip, in the form DirectGraphics.drawImage takes.
     */
    public static int[] transformAngles = new int[]{0, 270, 180, 90,
                                                    DirectGraphics.FLIP_VERTICAL, DirectGraphics.FLIP_VERTICAL | 270,
                                                    DirectGraphics.FLIP_VERTICAL | 180, DirectGraphics.FLIP_VERTICAL | 90,
                                                    DirectGraphics.FLIP_HORIZONTAL, DirectGraphics.FLIP_HORIZONTAL | 270,
                                                    DirectGraphics.FLIP_HORIZONTAL | 180, DirectGraphics.FLIP_HORIZONTAL | 90};
    /**
     * One flag per ring cell; true means renderCache must redraw that cell.
     */
    private boolean[][] dirtyCells;
    /**
     * Largest subTileX/subTileY at which the viewport still fits inside the buffer; beyond it
     * paint draws wrapped copies.
     */
    private short maxOffsetX, maxOffsetY;

    public ScrollingTileMap() {
        tileWidth = tileHeight = 12;
    }

    /**
     * Clamps the focus to 0..size-1 on bounded axes and wraps it into 0..size-1 on wrapping ones;
     * e.g. clamp(300, 240) gives 239.
     */
    public void setFocus(int x, int y) {
        if (this.boundedX) {
            this.focusX = clamp(x, worldWidth);
        } else {
            this.focusX = wrap(x, worldWidth);
        }
        if (this.boundedY) {
            this.focusY = clamp(y, worldHeight);
        } else {
            this.focusY = wrap(y, worldHeight);
        }
    }

    public void follow(int scrollToX, int scrollToY) {
        /* center scrolling position */
        targetX = scrollToX;
        targetY = scrollToY;
        if (++stepCounter == stepInterval) {
            stepCounter = 0;
            int dist;
            // dist is target minus current; e.g. targetX 10, smoothX 0, deadZone 4, maxStep 1
            // moves smoothX to 1 on this step.
            if (((dist = targetX - smoothX)
                    < 0 ? -dist : dist) > deadZone) {
                int step = (maxStep < (dist < 0 ? -dist : dist)) ? maxStep : (dist < 0 ? -dist : dist);
                // True only for negative dist, so the offset then steps down toward the target.
                if ((dist) != (dist < 0 ? -dist : dist)) {
                    smoothX -= step;
                } else {
                    smoothX += step;
                }
            }
            if (((dist = targetY - smoothY)
                    < 0 ? -dist : dist) > deadZone) {
                int step = (maxStep < (dist < 0 ? -dist : dist)) ? maxStep : (dist < 0 ? -dist : dist);
                if ((dist) != (dist < 0 ? -dist : dist)) {
                    smoothY -= step;
                } else {
                    smoothY += step;
                }
            }
        }
    }

    public void update() {
        // Each animation counts down its delay; on reaching zero it reloads the delay and advances
        // one frame, wrapping to the first.
        if (animCount != 0) {
            for (int i = 0; i < animCount; i++) {
                if (--animCountdown[i] == 0) {
                    animCountdown[i] = animDelay[i];
                    if (++animFrame[i] == animSequences[i].length) {
                        animFrame[i] = 0;
                    }
                }
            }
        }
        // The buffer is rebuilt lazily here, including after release dropped it.
        if (buffer ==
                null) {
            createBuffer();
        }
        if (!this.buffered) {
            recalcView();
        } else {
            // scrollCells returns true after a jump larger than the ring, which forces every cell
            // to be redrawn.
            render(scrollCells());
        }
    }

    /**
     * Returns true on the first colliding tile unless getBounds is set, in which case it keeps
     * scanning and records each hit in the hit arrays.
     */
    public boolean overlapsTiles(int x, int y, int width, int height,
            int rotation, boolean[][] shape,
            boolean getBounds) {
        boolean hit = false;
        int index = 0;
        // Clears results from the previous call so unused slots read -1.
        for (int i = 0; i < hitTileX.length; i++) {
            hitTileX[i] = -1;
            hitTileY[i] = -1;
            hitOffsetX[i] = -1;
            hitOffsetY[i] = -1;
        }
        // The range ends at the tile holding x+width, one pixel past the rectangle, so a tile
        // touching its right or bottom edge is tested too.
        int startCol = x / tileWidth;
        int endCol = (x + width) / tileWidth;
        int startRow = y / tileHeight;
        int endRow = (y + height) / tileHeight;
        // Any index error in the loops, such as a rectangle reaching past the map or a sixth
        // recorded hit, is caught below and reported as a collision.
        try {
            for (int col = startCol; col <= endCol; col++) {
                for (int row = startRow; row <= endRow; row++) {
                    if (tileCollision[0xFF & tileMap[row][col]] != 0) {
                        if (collideTile(row, col, x, y, width, height, rotation,
                                shape,
                                index)) {
                            if (!getBounds) {
                                return true;
                            } else {
                                hit = true;
                                hitTileX[index] = col;
                                hitTileY[index] = row;
                                index++;
                            }
                        }
                    }
                }
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            return true;
        }
        return hit;
    }

    /**
     * Tests one tile against an object rectangle in pixel space, and on a hit stores the
     * object-relative pixel in hitOffsetX/Y at index unless index is -1.
     */
    public boolean collideTile(int row, int col, int x, int y, int w, int h, int rotation, boolean[][] objShape, int index) {
        int width, height, tileX = col * tileWidth, tileY = row * tileHeight, tileBottom = tileHeight - 1, tileRight = tileWidth - 1;
        boolean flip = false;
        int tile = tileMap[row][col] & 0xFF;
        byte collision = tileCollision[tile];
        byte transform = tileTransform[tile];
        width = tileWidth;
        height = tileHeight;
        // quarter-turned tiles swap their extent and use the turned mask
        if (transform == 1 || transform == 3) {
            width = tileHeight;
            height = tileWidth;
            flip = true;
        }
        boolean[][] tileShape = null;
        // Only mask-based kinds need a shape; kind 2 needs none and other kinds never hit.
        if (collision == 1 || collision == 3) {
            tileShape = collisionMasks[flip
                                       ? 1
                                       : 0];
        }
        // objOff is where the tile starts inside the object, tileOff where the object starts
        // inside the tile; e.g. tileX 24, x 20, w 10, width 12 gives objOffX 4 and overlapWidth 6.
        int tileOffX = 0,
                tileOffY = 0,
                objOffX = 0,
                objOffY = 0,
                overlapWidth = 0,
                overlapHeight;
        if (x < tileX) {
            objOffX = tileX - x;
            overlapWidth = w - objOffX;
            if (overlapWidth > width) {
                overlapWidth = width;
            }
        } else if (x > tileX) {
            tileOffX = x - tileX;
            overlapWidth = width - tileOffX;
            if (overlapWidth > w) {
                overlapWidth = w;
            }
        } else if (x == tileX) {
            overlapWidth = width;
            if (width > w) {
                overlapWidth = w;
            }
        }
        if (y <
                tileY) {
            objOffY = tileY - y;
            overlapHeight = h - objOffY;
            if (overlapHeight > height) {
                overlapHeight = height;
            }
        } else if (y > tileY) {
            tileOffY = y - tileY;
            overlapHeight = height - tileOffY;
            if (overlapHeight > h) {
                overlapHeight = h;
            }
        } else {
            overlapHeight = height;
            if (height > h) {
                overlapHeight = h;
            }
        }
        // Scans the overlap from bottom-right to top-left; a zero or negative overlap skips the
        // loops and returns false.
        for (int py = overlapHeight - 1; py >=
                0; py--) {
            for (int px = overlapWidth - 1; px >= 0; px--) {
                int objX = px + objOffX;
                int objY = py + objOffY;
                boolean solid;
                // A null shape treats the whole object rectangle as solid.
                if (objShape == null) {
                    solid = true;
                } else {
                    // map the overlapping pixel into the object's shape for its transform
                    if (rotation == 1) {
                        // Rotation codes match transformAngles: 1 and 3 are quarter turns, 2 a
                        // half turn, 8 and 4 flips; e.g. with rotation 1 and w 4, pixel (0,1)
                        // reads shape[1][3].
                        int tmpX = objX;
                        objX = objY;
                        objY = w - tmpX - 1;
                    } else if (rotation == 3) {
                        int tmpY = objY;
                        objY = objX;
                        objX = h - tmpY - 1;
                    } else if (rotation == 2) {
                        objX = w - objX - 1;
                        objY = h - objY - 1;
                    } else if (rotation == 8) {
                        objX = w - objX - 1;
                    } else if (rotation == 4) {
                        objY = h - objY - 1;
                    }
                    solid = objShape[objX][objY];
                }
                if (solid) {
                    if (collision != 3 && collision != 1) {
                        if (collision == 2) {
                            if (index != -1) {
                                hitOffsetX[index] = (byte) (px + objOffX);
                                hitOffsetY[index] = (byte) (py + objOffY);
                            }
                            return true;
                        }
                    } else if (tileShape[px + tileOffX][py + tileOffY]) {
                        // The stored offset is the unrotated object pixel, not the shape index.
                        if (index != -1) {
                            hitOffsetX[index] = (byte) (px + objOffX);
                            hitOffsetY[index] = (byte) (py + objOffY);
                        }
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Translates g to the viewport origin, so the caller's Graphics stays translated after the
     * call.
     */
    public void paint(Graphics g) {
        g.setClip(viewportX, viewportY,
                viewportWidth, viewportHeight);
        g.translate(viewportX, viewportY);
        // Nothing is drawn in buffered mode until update has created the buffer.
        if (buffered) {
            if (buffer == null) {
                return;
            }
            // Example with 12-pixel tiles and a 96x53 viewport: the buffer is 108x72, so once
            // subTileX passes 12 the right strip comes from the buffer's left side.
            g.drawImage(buffer, -subTileX, -subTileY, Graphics.TOP |
                    Graphics.LEFT);
            if (subTileX > maxOffsetX) {
                g.drawImage(buffer, bufferWidth - subTileX, -subTileY, Graphics.TOP |
                        Graphics.LEFT);
            }
            if (subTileY > maxOffsetY) {
                g.drawImage(buffer, -subTileX,
                        bufferHeight - subTileY, Graphics.TOP |
                        Graphics.LEFT);
                if (subTileX >
                        maxOffsetX) {
                    g.drawImage(buffer, bufferWidth - subTileX,
                            bufferHeight - subTileY, Graphics.TOP |
                            Graphics.LEFT);
                }
            }
        } else {
            // Unbuffered drawing goes to the screen Graphics, so its DirectGraphics wrapper is
            // refreshed whenever a different g arrives.
            if (graphics != g) {
                graphics = g;
                dg =
                        DirectUtils.getDirectGraphics(g);
            }
            render(true);
        }
    }

    /**
     * Takes a 16.16 fixed-point world x; the ring offset cancels against subTileX, so normally
     * this is the integer part plus viewportX minus the first visible world pixel.
     */
    public int toScreenX(int x) {
        return ((x >> 16) +
                (viewportX - ((colIndex - colOffset) * tileWidth)) - subTileX);
    }

    public int toScreenY(int y) {
        return ((y >> 16) +
                (viewportY - ((rowIndex - rowOffset) * tileHeight)) - subTileY);
    }

    /**
     * Sizes are computed even when unbuffered; the image, dirty flags and ring reset happen only
     * in buffered mode.
     */
    public void createBuffer() {
        if (buffer == null) {
            // Viewport width 96 with 12-pixel tiles gives 95/12+2 = 9 columns.
            cacheCols = (byte) ((viewportWidth -
                                 1) / tileWidth + 2);
            cacheRows = (byte) ((viewportHeight -
                                 1) / tileHeight + 2);
            bufferWidth = (short) (cacheCols * tileWidth);
            bufferHeight = (short) (cacheRows * tileHeight);
            maxOffsetX = (short) (bufferWidth - viewportWidth);
            maxOffsetY = (short) (bufferHeight - viewportHeight);
            if (buffered) {
                buffer = Image.createImage(bufferWidth,
                        bufferHeight);
                graphics = buffer.getGraphics();
                dg =
                        DirectUtils.getDirectGraphics(graphics);
                rowOffset = 0;
                colOffset = 0;
                recalcView();
                // Every cell starts dirty so the first render fills the whole buffer.
                dirtyCells = new boolean[cacheRows][cacheCols];
                for (int i = 0; i < cacheRows; i++) {
                    for (int j = 0; j < cacheCols; j++) {
                        dirtyCells[i][j] = true;
                    }
                }
            }
        }
    }

    /**
     * Must see the old row and column indices, so it saves them before recalcView moves the view.
     */
    private boolean scrollCells() {
        boolean scrolling = false;
        int rowsDown;
        int colsDown;
        int startY, startX, tmp;
        prevRowOffset =
                rowOffset;
        prevColOffset =
                colOffset;
        int prevRowIx = this.rowIndex,
                prevColIx = this.colIndex;
        recalcView();
        rowsDown = rowIndex -
                prevRowIx;
        colsDown = colIndex -
                prevColIx;
        // On a wrapping axis a jump of more than half the map is taken as a short move across the
        // seam: with 20 rows, 19 to 0 gives -19, corrected to +1.
        if (!boundedY) {
            if ((tmp = mapRows >> 1) < rowsDown) {
                rowsDown -= mapRows;
            } else if (rowsDown <= -tmp) {
                rowsDown += mapRows;
            }
        }
        if (!boundedX) {
            if ((tmp = mapCols >> 1) < colsDown) {
                colsDown -= mapCols;
            } else if (colsDown <= -tmp) {
                colsDown += mapCols;
            }
        }
        if (rowsDown == 0 && colsDown == 0) {
            return false;
        }
        // A move of a full ring or more leaves nothing reusable, so the caller redraws every cell.
        if (Math.abs(rowsDown) >= cacheRows || Math.abs(colsDown) >= cacheCols) {
            if (boundedY) {
                rowOffset = 0;
            }
            if (boundedX) {
                colOffset = 0;
            }
            scrolling = true;
        } else {
            this.rowOffset = wrap(this.rowOffset +
                    rowsDown, cacheRows);
            this.colOffset = wrap(this.colOffset +
                    colsDown, cacheCols);
            // Rows leaving one side are reused for rows entering the other; e.g. rowsDown -1 with
            // prevRowOffset 0 and 6 rows marks ring row 5 and sets rowOffset to 5.
            startY = prevRowOffset;
            if (rowsDown < 0) {
                --startY;
            }
            startY = wrap(startY, cacheRows);
            for (int endY = wrap(startY + rowsDown,
                    cacheRows), y = startY,
                    yi = rowsDown < 0 ? -1 : 1; y != endY; y = wrap(y +
                    yi, cacheRows)) {
                for (int x = 0; x < cacheCols; x++) {
                    dirtyCells[y][x] = true;
                }
            }
            startX = prevColOffset;
            if (colsDown < 0) {
                --startX;
            }
            startX = wrap(startX, cacheCols);
            for (int endX = wrap(startX + colsDown, cacheCols), x = startX,
                    xi = colsDown < 0 ? -1 : 1; x != endX; x = wrap(x
                    + xi, cacheCols)) {
                for (int y = 0; y < cacheRows; y++) {
                    dirtyCells[y][x] = true;
                }
            }
        }
        // Recomputed so subTileX/subTileY include the new ring offsets.
        recalcView();

        return scrolling;
    }

    private void render(boolean redrawAll) {
        if (buffered) {
            renderCache(redrawAll);
        } else {
            renderDirect();
        }
    }

    /**
     * Walks every ring cell but draws only dirty ones unless redrawAll is set.
     */
    private void renderCache(boolean redrawAll) {
        for (int y = cacheRows - 1; y >= 0; y--) {
            for (int x = cacheCols - 1; x >= 0; x--) {
                if (!redrawAll && !dirtyCells[y][x]) {
                    continue;
                }
                int cellY;
                // Ring rows before rowOffset hold the far rows; e.g. rowIndex 10, rowOffset 2, 6
                // rows: ring row 0 shows map row 14 and ring row 2 shows row 10.
                if ((cellY = (rowIndex + y) - rowOffset) < rowIndex) {
                    cellY += cacheRows;
                }
                cellY = wrap(cellY, mapRows);
                int cellX;
                if ((cellX = (colIndex + x) - colOffset) < colIndex) {
                    cellX += cacheCols;
                }
                cellX = wrap(cellX, mapCols);
                drawTile(0xFF & tileMap[cellY][cellX], x * tileWidth, y * tileHeight,
                         true, 0);
                // After a full redraw the dirty flags are left as they were.
                if (!redrawAll) {
                    dirtyCells[y][x] = false;
                }
            }
        }
    }

    /**
     * Draws from the partial first tile until the viewport is covered, wrapping map indices on
     * wrapping axes.
     */
    private void renderDirect() {
        int tile, yMapIndex, xMapIndex, tileY = -subTileY, tileX;
        yMapIndex = rowIndex;
        while (tileY < viewportHeight) {
            if (!boundedY) {
                yMapIndex = wrap(yMapIndex, mapRows);
            }
            xMapIndex = colIndex;
            tileX = -subTileX;
            while (tileX < viewportWidth) {
                if (!boundedX) {
                    xMapIndex = wrap(xMapIndex, mapCols);
                }
                if (tileKinds[tile = (0xFF & tileMap[yMapIndex][xMapIndex])] != 0) {
                    drawTile(tile, tileX, tileY, false, 0);
                }
                tileX += tileWidth;
                xMapIndex++;
            }
            tileY += tileHeight;
            yMapIndex++;
        }
    }

    /**
     * Draws to whichever Graphics is current; a non-zero transform argument overrides the tile's
     * own.
     */
    private void drawTile(int tile, int tileX, int tileY, boolean buffered, int transform) {
        int kind,
                index;
        if ((kind = tileKinds[tile]) == 0) {
            return;
        }
        // Fill-backed kinds paint their colour first so the image, if any, lands on top.
        if (kind == 5 || kind == 2) {
            graphics.setColor(tileColors[tile]);
            graphics.fillRect(tileX, tileY, tileWidth,
                    tileHeight);
        }
        switch (kind) {
        case 1:
        case 5:
            // This path draws rotatedImages and ignores tileTransform.
            if (plainDraw) {
                if (transform == 0) {
                    graphics.drawImage(rotatedImages[tile], tileX, tileY,
                            Graphics.TOP | Graphics.LEFT);
                } else {
                    dg.drawImage(rotatedImages[tile], tileX, tileY,
                            Graphics.TOP | Graphics.LEFT,
                            transformAngles[transform]);
                }
                break;
            }
            // Transform 0 uses a plain drawImage; any other code goes through DirectGraphics.
            if (
            (index = ((transform == 0) ? tileTransform[tile] : transform)) == 0) {
                graphics.drawImage(tileImages[tileImageIndex[tile]], tileX, tileY,
                        Graphics.TOP | Graphics.LEFT);
            } else {
                dg.drawImage(tileImages[tileImageIndex[tile]], tileX, tileY,
                             Graphics.TOP | Graphics.LEFT, transformAngles[index]);
            }
            break;
        case 3:
            // Draws the tile id of the current frame, passing this tile's transform down so it
            // overrides the frame tile's own unless it is 0.
            index = tileColors[tile];
            drawTile(animSequences[index][animFrame[index]],
                     tileX, tileY, buffered, tileTransform[tile]);
            break;
        }
    }

    /**
     * Derives scroll position, first visible tile and sub-tile offsets from focus and smoothing,
     * then pins or wraps each axis.
     */
    private void recalcView() {
        inBoundsX = inBoundsY = true;
        scrollX = focusX - smoothX -
                (viewportWidth >> 1);
        if (!boundedX) {
            scrollX = wrap(scrollX, this.worldWidth);
        }
        scrollY =
                focusY - smoothY - (viewportHeight >> 1);
        if (!boundedY) {
            scrollY = wrap(scrollY, this.worldHeight);
        }
        rowIndex = scrollY / tileHeight;
        colIndex = scrollX / tileWidth;
        // Pixels into the first tile plus the ring offset in pixels, giving the buffer position
        // paint starts from.
        subTileX = (scrollX - (colIndex * tileWidth)) +
                (colOffset * tileWidth);
        subTileY = (scrollY - (rowIndex * tileHeight)) +
                (rowOffset * tileHeight);

        if (boundedX) {
            if (scrollX < 0) {
                colIndex = 0;
                scrollX = 0;
                subTileX = (0 + (colOffset * tileWidth));
                inBoundsX = false;
            } else if (scrollX >= (worldWidth -
                                   viewportWidth)) {
                // Pins the view to the right edge: with 20 columns, 9 ring columns and worldWidth
                // 240, colIndex becomes 11 and subTileX becomes 12 plus the ring offset.
                colIndex = (mapCols - cacheCols);
                scrollX = (colIndex * tileWidth);
                subTileX = ((worldWidth -
                             viewportWidth) -
                            (colIndex * tileWidth) +
                            (colOffset * tileWidth));
                inBoundsX = false;
            }
        } else {
            // A negative position is moved up by one buffer width so it stays within the ring.
            if (subTileX < 0) {
                subTileX += bufferWidth;
            }
            if (colIndex < 0) {
                colIndex += mapCols;
            } else if (colIndex > mapCols) {
                colIndex -= mapCols;
            }
        }
        if (boundedY) {
            if (scrollY < 0) {
                rowIndex = 0;
                scrollY = 0;
                subTileY = (0 + (rowOffset * tileHeight));
                inBoundsY = false;
            } else if (scrollY >= (worldHeight -
                                   viewportHeight)) {
                rowIndex = (mapRows - cacheRows);
                scrollY = (rowIndex * tileHeight);
                subTileY = ((worldHeight -
                             viewportHeight) -
                            (rowIndex * tileHeight) +
                            (rowOffset * tileHeight));
                inBoundsY = false;
            }
        } else {
            if (subTileY < 0) {
                subTileY += bufferHeight;
            }
            if (rowIndex < 0) {
                rowIndex += mapRows;
            } else if (rowIndex > mapRows) {
                rowIndex -= mapRows;
            }
        }
    }

    /**
     * Brings value into 0..period-1 by repeated steps; e.g. wrap(-1, 6) is 5 and wrap(13, 6) is 1;
     * period must be positive or the loops never end.
     */
    public static int wrap(int value, int period) {
        while (value >= period) {
            value -= period;
        }
        while (value < 0) {
            value += period;
        }
        return value;
    }

    /**
     * Clamps to 0..max-1, so a max of 0 yields -1 for non-negative input.
     */
    public static int clamp(int value, int max) {
        if (value < 0) {
            return 0;
        } else {
            return value >= max ? max - 1 : value;
        }
    }

    /**
     * Drops the buffer and drawing targets; the next update rebuilds the buffer and marks every
     * cell dirty.
     */
    public void release() {
        dg = null;
        graphics = null;
        buffer = null;
    }

    /**
     * Inverse of the renderCache mapping; e.g. rowIndex 10, rowOffset 2, 6 rows maps world row 14
     * to ring row 0. Needs the dirty flags that createBuffer makes in buffered mode; a cell
     * outside the cached window still maps onto some ring cell.
     */
    public void markDirty(int worldRow, int worldCol) {
        int screenCol = wrap(worldCol - colIndex + colOffset, cacheCols);
        int screenRow = wrap(worldRow - rowIndex + rowOffset, cacheRows);
        dirtyCells[screenRow][screenCol] = true;
    }

    /**
     * The buffer's Graphics in buffered mode, otherwise the last Graphics given to paint.
     */
    private Graphics graphics;
}
