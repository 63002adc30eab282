package simulation;

/**
 * Height x width cells, each white or black, indexed [i][j] by row and column. Every cell starts
 * white.
 */
public class Grid
{
    private final boolean[][] black;

    Grid(int height, int width)
    {
        this(new boolean[height][width]);
    }

    private Grid(boolean[][] black)
    {
        this.black = black;
    }

    /**
     * Throws ArrayIndexOutOfBoundsException for a cell outside the grid.
     */
    public boolean isWhite(int i, int j)
    {
        return !black[i][j];
    }

    boolean contains(int i, int j)
    {
        return i >= 0 && i < black.length && j >= 0 && j < black[i].length;
    }

    void flip(int i, int j)
    {
        black[i][j] = !black[i][j];
    }

    Grid copy()
    {
        boolean[][] cells = new boolean[black.length][];
        for (int i = 0; i < black.length; i++)
            cells[i] = black[i].clone();

        return new Grid(cells);
    }
}
