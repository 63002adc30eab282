package simulation;

import core.Direction;

/**
 * An ant's row i, column j and heading. An Ant never changes once made, so one handed out stays
 * as it was while the simulation goes on.
 */
public class Ant
{
    private final int i;
    private final int j;
    private final Direction direction;

    Ant(int i, int j, Direction direction)
    {
        this.i = i;
        this.j = j;
        this.direction = direction;
    }

    public int getIPos()
    {
        return i;
    }

    public int getJPos()
    {
        return j;
    }

    public Direction getDirection()
    {
        return direction;
    }
}
