package simulation;

import core.Direction;

/**
 * Langton's ant on a grid of white cells. Each step the ant turns right on a white cell and left
 * on a black one, flips the cell it stood on and moves one cell forward. The ant may leave the
 * grid, or start outside it.
 */
public class Simulation
{
    private final Grid grid;
    private final int maxIterations;
    private Ant ant;
    private int iterations;

    public Simulation(int height, int width, int antStartI, int antStartJ, Direction direction,
            int maxIterations)
    {
        grid = new Grid(height, width);
        ant = new Ant(antStartI, antStartJ, direction);
        this.maxIterations = maxIterations;
    }

    /**
     * Takes one step. Once maxIterations steps have been taken, or while the ant stands outside
     * the grid, it changes nothing.
     */
    public void executeStep()
    {
        int i = ant.getIPos();
        int j = ant.getJPos();

        if (iterations >= maxIterations || !grid.contains(i, j))
            return;

        Direction direction = turn(ant.getDirection(), grid.isWhite(i, j));
        grid.flip(i, j);

        switch (direction)
        {
            case NORTH: i--; break;
            case SOUTH: i++; break;
            case EAST: j++; break;
            default: j--; break;
        }

        ant = new Ant(i, j, direction);
        iterations++;
    }

    /**
     * Right is clockwise: NORTH, EAST, SOUTH, WEST.
     */
    private static Direction turn(Direction direction, boolean right)
    {
        switch (direction)
        {
            case NORTH: return right ? Direction.EAST : Direction.WEST;
            case EAST: return right ? Direction.SOUTH : Direction.NORTH;
            case SOUTH: return right ? Direction.WEST : Direction.EAST;
            default: return right ? Direction.NORTH : Direction.SOUTH;
        }
    }

    /**
     * A copy that later steps leave as it is.
     */
    public Grid getCopyOfGrid()
    {
        return grid.copy();
    }

    /**
     * An Ant never changes, so the current one serves as the copy.
     */
    public Ant getCopyOfAnt()
    {
        return ant;
    }
}
