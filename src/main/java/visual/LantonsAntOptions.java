package visual;

import core.Direction;

/**
 * Contains options for running simulations. An instance of this class is used
 * by LAVisualiser and OptionsDialog to control the simulations.
 */
public class LantonsAntOptions
{
    /**
     * Public fields shared by reference between the dialog and the visualiser. A change made by
     * either side is seen by the other.
     */
    public boolean manualDimensions;
    public int cellSize;
    public int height;
    public int width;
    public Direction origDirection;
    public boolean startPaused;
    public int gameSpeed;
    public int maxIterations;

    public LantonsAntOptions()
    {
        manualDimensions = true;
        cellSize = 12;
        height = 25;
        width = 25;
        origDirection = Direction.NORTH;
        startPaused = false;
        gameSpeed = 15;
        maxIterations = 100;
    }
}
