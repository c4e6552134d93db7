package unnamed;

/*
 * Finds a shortest route of tiles between two tiles of the current map (breadth first, four
 * directions), avoiding the outer ring and the tiles that block (tileFlags not 0 on any layer but
 * the last).
 */
public final class PathFinder {
    private final TileMap map;

    PathFinder(GameScreen game, Unit unit) {
        this.map = game.tileMap;
    }

    // The tiles from start to goal, both included, as int[]{col, row}; null when there is no route.
    final int[][] findPath(int x0, int y0, int x1, int y1) {
        int cols = map.cols, rows = map.rows;
        if (x0 < 0 || y0 < 0 || x1 < 0 || y1 < 0 || x0 >= cols || y0 >= rows || x1 >= cols || y1 >= rows)
            return null;
        int[] from = new int[cols * rows];
        for (int i = 0; i < from.length; i++)
            from[i] = -1;
        int[] queue = new int[cols * rows];
        int head = 0, tail = 0, start = y0 * cols + x0, goal = y1 * cols + x1;
        from[start] = start;
        queue[tail++] = start;
        int[] dx = {1, -1, 0, 0}, dy = {0, 0, 1, -1};
        while (head < tail && from[goal] < 0) {
            int cell = queue[head++];
            for (int d = 0; d < 4; d++) {
                int c = cell % cols + dx[d], r = cell / cols + dy[d], next = r * cols + c;
                if (c < 0 || r < 0 || c >= cols || r >= rows || from[next] >= 0)
                    continue;
                if (next != goal && blocked(c, r))
                    continue;
                from[next] = cell;
                queue[tail++] = next;
            }
        }
        if (from[goal] < 0)
            return null;
        int n = 1;
        for (int cell = goal; cell != start; cell = from[cell])
            n++;
        int[][] path = new int[n][];
        for (int cell = goal; n > 0; cell = from[cell])
            path[--n] = new int[]{cell % cols, cell / cols};
        return path;
    }

    private boolean blocked(int c, int r) {
        if (c <= 0 || r <= 0 || c >= map.cols - 1 || r >= map.rows - 1)
            return true;
        for (int l = 0; l < map.layers.length - 1; l++)
            if (map.tileFlags(map.layers[l][c][r]) != 0)
                return true;
        return false;
    }
}
