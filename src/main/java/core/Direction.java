package core;

/**
 * The four headings of an ant on the grid. NORTH faces row 0, WEST faces column 0.
 */
public enum Direction
{
    NORTH, SOUTH, EAST, WEST
}
