/*
 * Scores a grid of byte cells with four penalty rules, and tests eight numbered mask conditions
 * against a cell position. Each scoring method reads the grid through matrix.c(), bounds rows by
 * matrix.a() and cells within a row by matrix.b(), and returns an int that callers can add
 * together. The methods share no state, so they can be called in any order.
 */
package com.google.zxing.f.c;

/* loaded from: classes.dex */
final class d {
    /**
     * Sums the run penalty over rows (true) and over columns (false). Each direction is scored on
     * its own, so a single cell can count in both totals.
     */
    static int a(b matrix) {
        return a(matrix, true) + a(matrix, false);
    }

    // Penalty for every 2x2 block of same-coloured cells
    static int b(b matrix) {
        int penalty = 0;
        byte[][] array = matrix.c();
        int width = matrix.b();
        int height = matrix.a();
        int y = 0;
        // Both loops stop one short of the edge because each block also reads y+1 and x+1. Blocks
        // slide one cell at a time and overlap, so a 3x2 area of equal cells holds two blocks.
        while (y < height - 1) {
            int x = 0;
            while (true) {
                int lastX = width - 1;
                if (x >= lastX) {
                    break;
                }
                byte value = array[y][x];
                if (value == array[y][x + 1] && value == array[y + 1][x] && value == array[y + 1][x + 1]) {
                    penalty++;
                }
                x++;
            }
            y++;
        }
        // Each block weighs 3. A 3x3 area of one value holds four overlapping blocks and scores
        // 12.
        return penalty * 3;
    }

    // Penalty for finder-like 1:1:3:1:1 patterns with four light cells on either side
    static int c(b matrix) {
        byte[][] array = matrix.c();
        int width = matrix.b();
        int height = matrix.a();
        int penalty = 0;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                byte[] row = array[y];
                int rowEnd = x + 6;
                // The check needs cells x..x+6 to read 1,0,1,1,1,0,1, and rowEnd < width keeps x+6
                // inside the row. The match counts only if the four cells before it or the four
                // cells x+7..x+10 hold no 1. The helper skips indexes outside the row, so a
                // pattern at an edge counts as having a light side there.
                if (rowEnd < width && row[x] == 1 && row[x + 1] == 0 && row[x + 2] == 1 && row[x + 3] == 1 && row[x + 4] == 1 && row[x + 5] == 0 && row[rowEnd] == 1 && (a(row, x - 4, x) || a(row, x + 7, x + 11))) {
                    penalty++;
                }
                int columnEnd = y + 6;
                // The same test runs down column x over rows y..y+6, and the light sides are
                // checked with the column helper.
                if (columnEnd < height && array[y][x] == 1 && array[y + 1][x] == 0 && array[y + 2][x] == 1 && array[y + 3][x] == 1 && array[y + 4][x] == 1 && array[y + 5][x] == 0 && array[columnEnd][x] == 1 && (a(array, x, y - 4, y) || a(array, x, y + 7, y + 11))) {
                    penalty++;
                }
            }
        }
        // Each match weighs 40, so one match in a row plus one in a column adds 80.
        return penalty * 40;
    }

    /**
     * Returns true when no cell in [from, to) holds 1. Indexes outside the row are skipped rather
     * than read, and an empty range (from >= to) returns true.
     */
    private static boolean a(byte[] row, int from, int to) {
        while (from < to) {
            if (from >= 0 && from < row.length && row[from] == 1) {
                return false;
            }
            from++;
        }
        return true;
    }

    /**
     * Walks rows from..to-1 of the given column, skipping rows outside the array in the same way
     * as the row helper.
     */
    private static boolean a(byte[][] array, int column, int from, int to) {
        while (from < to) {
            if (from >= 0 && from < array.length && array[from][column] == 1) {
                return false;
            }
            from++;
        }
        return true;
    }

    // Penalty for the deviation of the dark cell ratio from 50%
    static int d(b matrix) {
        byte[][] array = matrix.c();
        int width = matrix.b();
        int height = matrix.a();
        int darkCells = 0;
        for (int y = 0; y < height; y++) {
            byte[] row = array[y];
            for (int x = 0; x < width; x++) {
                if (row[x] == 1) {
                    darkCells++;
                }
            }
        }
        int totalCells = matrix.a() * matrix.b();
        // The expression counts how far the dark share is from half, in whole 5-percent steps cut
        // down by integer division, then multiplies by 10. Example: 100 cells with 62 dark gives
        // |124-100|*10 = 240, 240/100 = 2, so the penalty is 20. totalCells must be non-zero.
        return (Math.abs((darkCells * 2) - totalCells) * 10) / totalCells * 10;
    }

    /**
     * Returns true when the numbered condition selects the cell at (x, y); each case yields zero
     * only for selected cells. Example: pattern 5 with x=2, y=3 gives product 6, then 6%3 + (6&1)
     * = 0, so the cell is selected. Pattern 4 with x=3, y=2 gives (1+1)&1 = 0, also selected. Any
     * value outside 0..7 throws IllegalArgumentException.
     */
    static boolean a(int maskPattern, int x, int y) {
        int intermediate;
        switch (maskPattern) {
            case 0:
                intermediate = (y + x) & 1;
                break;
            case 1:
                intermediate = y & 1;
                break;
            case 2:
                intermediate = x % 3;
                break;
            case 3:
                intermediate = (y + x) % 3;
                break;
            case 4:
                intermediate = ((y / 2) + (x / 3)) & 1;
                break;
            case 5: {
                int product = y * x;
                intermediate = (product % 3) + (product & 1);
                break;
            }
            case 6: {
                int product = y * x;
                intermediate = ((product % 3) + (product & 1)) & 1;
                break;
            }
            case 7:
                intermediate = (((y * x) % 3) + ((y + x) & 1)) & 1;
                break;
            default:
                throw new IllegalArgumentException("Invalid mask pattern: " + maskPattern);
        }
        return intermediate == 0;
    }

    // Penalty for runs of five or more same-coloured cells in rows or columns
    private static int a(b matrix, boolean isHorizontal) {
        int outerLimit;
        int innerLimit;
        byte cell;
        // When horizontal, the outer loop walks rows and the inner loop walks cells along them;
        // otherwise the two limits swap and the walk goes down columns.
        if (isHorizontal) {
            outerLimit = matrix.a();
        } else {
            outerLimit = matrix.b();
        }
        if (isHorizontal) {
            innerLimit = matrix.b();
        } else {
            innerLimit = matrix.a();
        }
        byte[][] array = matrix.c();
        int penalty = 0;
        for (int outer = 0; outer < outerLimit; outer++) {
            // previous starts at -1, so the first cell opens a new run as long as cells never hold
            // -1. runLength resets for each line, so runs never join across lines.
            byte previous = -1;
            int runLength = 0;
            for (int inner = 0; inner < innerLimit; inner++) {
                if (isHorizontal) {
                    cell = array[outer][inner];
                } else {
                    cell = array[inner][outer];
                }
                if (cell == previous) {
                    runLength++;
                } else {
                    // A finished run of length n >= 5 adds 3 + (n - 5): a run of 5 adds 3 and a
                    // run of 7 adds 5. Shorter runs add nothing.
                    if (runLength >= 5) {
                        penalty += (runLength - 5) + 3;
                    }
                    runLength = 1;
                    previous = cell;
                }
            }
            // Scores the run still open at the end of the line, which the else branch above never
            // reaches.
            if (runLength >= 5) {
                penalty += (runLength - 5) + 3;
            }
        }
        return penalty;
    }
}
