/*
 * Runs an interactive Langton's ant display on top of the Program loop. initialise opens the
 * options dialog and sizes the grid to the screen. A left click or drag calls start, which builds
 * a Simulation at that cell, and each unpaused update advances it with step while draw paints the
 * grid, the ant and the iteration counter. step compares the grid and ant copies from consecutive
 * steps to decide when the run has stopped changing. The LantonsAntOptions object from the dialog
 * is shared and read live, so speed changes made in the dialog or with the mouse wheel take effect
 * at once. Exceptions raised while stepping, copying or drawing the simulation are shown in a
 * dialog that ends the process.
 */
package visual;

import core.Direction;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.HashMap;

import javax.imageio.ImageIO;
import javax.swing.JOptionPane;

import simulation.Ant;
import simulation.Grid;
import simulation.Simulation;

import templates.Program;

/**
 * Main class for Lantons Ant Visualiser
 *
 */
public class LAVisualiser extends Program
{
    private static final long serialVersionUID = 3471359105128223917L;

    /**
     * Set in initialise; both the drawing and the click mapping centre the grid inside this area.
     */
    private Dimension screenSize;
    private OptionsDialog optionsDialog;
    /**
     * Grid size in cells (width columns, height rows), passed to Simulation as height then width.
     */
    private int width, height;
    private int cellSize;
    /**
     * The simulation is created only by a click, so a null simulation means nothing is placed yet.
     * Step, draw and update check for this.
     */
    private Simulation simulation;
    private int iterations;
    /**
     * Copies taken after the previous step; step compares them with the next copies to detect a
     * run that no longer changes.
     */
    private Grid currentGrid;
    private Ant currentAnt;
    /**
     * Set once a step at or past the limit leaves everything unchanged; after that, step returns
     * at once until start or initialise clears it.
     */
    private boolean maxReached;

    private boolean paused;

    /**
     * Ant images keyed by direction name; left empty or partly filled if loading fails.
     */
    private HashMap<String, BufferedImage> ants = new HashMap<String, BufferedImage>();

    public LAVisualiser()
    {
        try
        {

            // Images are read from the classpath when the first one is found there, otherwise
            // through Program's getImage with a relative path.
            if (Program.class.getResource("/img/ant_n.png") != null) {
                ants.put("north", ImageIO.read(Program.class.getResource("/img/ant_n.png")));
                ants.put("south", ImageIO.read(Program.class.getResource("/img/ant_s.png")));
                ants.put("east", ImageIO.read(Program.class.getResource("/img/ant_e.png")));
                ants.put("west", ImageIO.read(Program.class.getResource("/img/ant_w.png")));
            }
            else {
                ants.put("north", getImage("img/ant_n.png"));
                ants.put("south", getImage("img/ant_s.png"));
                ants.put("east", getImage("img/ant_e.png"));
                ants.put("west", getImage("img/ant_w.png"));
            }

        }
        catch (IOException e)
        {
            // A loading failure does not stop the program; draw skips the ant image when the map
            // has no entry for it.
            System.err.println("Error reading ant images. No pretty ants for you!");
        }
    }

    /**
     * Starts the program: the options dialog first, then the grid.
     */
    public static void main(String[] args) throws Exception
    {
        new LAVisualiser().run();
    }

    @Override
    public void initialise()
    {
        iterations = 0;
        currentGrid = null;
        currentAnt = null;
        maxReached = false;
        simulation = null;

        // The dialog is modal, so this blocks until it is hidden, and the options read below hold
        // the values the user accepted; on this first display Cancel exits the program instead.
        createAndShowOptions();

        LantonsAntOptions options = optionsDialog.getOptions();

        screenSize = Toolkit.getDefaultToolkit().getScreenSize();

        if (options.manualDimensions)
        {
            height = options.height;
            width = options.width;

            // Manual size picks the largest whole-pixel cell that fits both dimensions, e.g. 25x25
            // on a 1920x1080 screen gives min(1080/25, 1920/25) = min(43, 76) = 43.
            cellSize = Math.min(
                    screenSize.height / height,
                    screenSize.width / width);
        }
        else
        {
            // use cell size to calculate height and width
            height = screenSize.height / options.cellSize;
            // With cell size 12 on a 1920x1080 screen this yields 90 rows and 160 columns;
            // leftover pixels become padding.
            width = screenSize.width / options.cellSize;

            cellSize = options.cellSize;
        }

        paused = options.startPaused;
        setUPS(options.gameSpeed);
        setDrawStats(false);
        setMessageColor(Color.BLUE);
        pushMessage("Click to place Langton's Ant", 10000);
    }

    /**
     * Builds a fresh simulation with the ant at row antStartI and column antStartJ, discarding any
     * previous run, then, for non-square grids, probes the grid copy to see whether its rows and
     * columns appear swapped.
     */
    public void start(int antStartI, int antStartJ)
    {
        iterations = 0;
        currentGrid = null;
        currentAnt = null;
        maxReached = false;

        this.simulation = new Simulation(
                height,
                width,
                antStartI,
                antStartJ,
                optionsDialog.getOptions().origDirection,
                optionsDialog.getOptions().maxIterations);

        // A square grid reads the same either way round, so there is nothing to probe.
        if (height == width)
            return;

        boolean mightBeWrong = false;

        // Picks a corner that exists only in a height-by-width grid: for 10 rows by 20 columns it
        // reads (0, 19), which is out of range if the grid was built with 20 rows and 10 columns.
        int testI = (width > height) ? 0 : height - 1;
        int testJ = (width > height) ? width - 1 : 0;

        try
        {
            simulation.getCopyOfGrid().isWhite(testI, testJ);
        }
        catch (ArrayIndexOutOfBoundsException e)
        {
            mightBeWrong = true;
        }
        catch (Throwable e) { }

        if (mightBeWrong)
        {
            // try again with the opposite corner

            testI = (width > height) ? height - 1 : 0;
            // The opposite corner, (9, 0) in that example, does exist in a swapped grid; if it
            // also throws, the grid fits neither shape and the swap warning is dropped.
            testJ = (width > height) ? 0 : width - 1;

            try
            {
                simulation.getCopyOfGrid().isWhite(testI, testJ);
            }
            catch (ArrayIndexOutOfBoundsException e)
            {
                mightBeWrong = false; // must be fine ...
            }
            catch (Throwable e) { }
        }

        if (mightBeWrong)
        {
            // The simulation is discarded before the dialog, and errorMessage then exits the
            // process.
            simulation = null;

            errorMessage("Remember: the i index is related to the height of the grid, "
                    + "and the j index is related to the width of the grid.\n"
                    + "Your code might be mixing them up.");
        }
    }

    private void createAndShowOptions()
    {
        optionsDialog = new OptionsDialog();
        optionsDialog.pack();
        optionsDialog.setLocationRelativeTo(null);
        optionsDialog.showAndSet();
    }

    /**
     * Reopens the dialog during a run, where only the game speed field stays editable, so only the
     * speed is re-applied; the run then resumes unpaused whatever its state was before.
     */
    private void showOptions()
    {
        optionsDialog.showAndSet();
        setUPS(optionsDialog.getOptions().gameSpeed);
        paused = false;
    }

    private void error(Throwable e, String message)
    {
        message += "\nPress 'OK' to exit.";
        // Only the top stack frame goes into the dialog; the full trace is printed to standard
        // error before exiting with status 1.
        message += "\n\nDetails:\n" + e.toString() + "\nException at: " + e.getStackTrace()[0].toString();
        message += "\n... See program output for more details ...";

        JOptionPane.showMessageDialog(null, message, "Exception thrown", JOptionPane.ERROR_MESSAGE);

        e.printStackTrace();
        System.exit(1);
    }

    private void errorMessage(String message)
    {
        message += "\nPress 'OK' to exit.";
        JOptionPane.showMessageDialog(null, message, "Error", JOptionPane.ERROR_MESSAGE);
        System.exit(1);
    }

    /**
     * Advances the simulation one step and records the new copies. Completion is judged on the
     * state before this step: iterations at or past maxIterations, or the previous ant outside the
     * grid.
     */
    private void step()
    {
        if (simulation == null || maxReached)
            return;

        boolean doneByIterations = iterations >= optionsDialog.getOptions().maxIterations;
        boolean outOfBounds = currentAnt != null && (
                currentAnt.getIPos() < 0 || currentAnt.getIPos() >= height ||
                currentAnt.getJPos() < 0 || currentAnt.getJPos() >= width);
        boolean shouldBeComplete = doneByIterations || outOfBounds;

        try
        {
            simulation.executeStep();
        }
        catch (Throwable e)
        {
            error(e, "An error has occured while trying to execute a simulation step.");
        }

        Grid newGrid = null;
        try
        {
            newGrid = simulation.getCopyOfGrid();
        }
        catch (Throwable e)
        {
            error(e, "A fatal exception occured while trying to get a copy of the grid.");
        }

        Ant newAnt = null;
        try
        {
            newAnt = simulation.getCopyOfAnt();
        }
        catch (Throwable e)
        {
            error(e, "A fatal exception occured while trying to copy the ant. ARRRG!! Science!");
        }

        // The step still runs after the limit; the counter grows only while steps keep changing
        // something. With maxIterations 100, a 101st step that changes nothing sets maxReached and
        // leaves the count at 100, while one that moves the ant makes it 101.
        if (shouldBeComplete && allSame(currentGrid, newGrid, currentAnt, newAnt)) // no change this iteration
        {
            maxReached = true;
        }
        else
        {
            iterations++;
        }

        currentGrid = newGrid;
        currentAnt = newAnt;
    }

    /**
     * True only when both ants share direction and position and every cell has the same colour,
     * reading cells as (row, column).
     */
    private boolean allSame(Grid g1, Grid g2, Ant a1, Ant a2)
    {
        // nothing to compare against before the first step
        if (a1 == null || a2 == null || g1 == null || g2 == null)
            return false;

        if (a1.getDirection() != a2.getDirection() ||
                a1.getIPos() != a2.getIPos() || a1.getJPos() != a2.getJPos())
            return false;

        for (int y = 0; y < height; y++)
        {
            for (int x = 0; x < width; x++)
            {
                if (g1.isWhite(y, x) != g2.isWhite(y, x))
                    return false;
            }
        }

        return true;
    }

    @Override
    public void draw(Graphics2D g2)
    {
        g2.setBackground(Color.BLACK);
        g2.clearRect(0, 0, screenSize.width, screenSize.height);

        // Integer padding centres the grid; with 25 cells of 43 px on a 1080 px height, yPadding
        // is (1080 - 1075) / 2 = 2.
        int xPadding = (screenSize.width - (width * cellSize)) / 2;
        int yPadding = (screenSize.height - (height * cellSize)) / 2;

        // rectangular border
        g2.setColor(Color.DARK_GRAY);
        // Filled dark grey so the one-pixel gaps left by the cellSize - 1 squares below show as
        // grid lines.
        g2.fillRect(xPadding, yPadding, screenSize.width - (2*xPadding), screenSize.height - (2*yPadding));

        Grid grid = null;
        boolean gotGrid = false;

        if (simulation != null)
        {
            try
            {
                grid = simulation.getCopyOfGrid();
                gotGrid = true;
            }
            catch (Throwable e)
            {
                error(e, "A fatal exception occured while trying to get a copy of the grid.");
            }
        }

        for (int x = 0; x < width; x++)
        {
            for (int y = 0; y < height; y++)
            {
                // Before any click, every cell is drawn white.
                if (gotGrid && simulation != null)
                {
                    try
                    {
                        // x walks columns and y walks rows, so the grid is read as isWhite(row,
                        // column).
                        g2.setColor(grid.isWhite(y, x) ? Color.WHITE : Color.BLACK);
                    }
                    catch (Throwable e)
                    {
                        error(e, "A fatal exception occured while reading contents of grid.");
                    }
                }
                else
                {
                    g2.setColor(Color.WHITE);
                }

                g2.fillRect(xPadding + (x * cellSize), yPadding + (y * cellSize), cellSize - 1, cellSize - 1);
            }
        }

        if (simulation == null)
            return;

        Ant ant = null;
        try
        {
            ant = simulation.getCopyOfAnt();
        }
        catch (Throwable e)
        {
            error(e, "A fatal exception occured while trying to copy the ant. ARRRG!! Science!");
        }

        if (ant != null)
        {
            // draw ant

            BufferedImage img = null;

            // Any direction other than north, south or east uses the west image.
            if (ant.getDirection().equals(Direction.NORTH))
                img = ants.get("north");
            else if (ant.getDirection().equals(Direction.SOUTH))
                img = ants.get("south");
            else if (ant.getDirection().equals(Direction.EAST))
                img = ants.get("east");
            else
                img = ants.get("west");

            // The column maps to x and the row to y, matching the cell drawing; the image is
            // scaled to fill one cell.
            int x = xPadding + (ant.getJPos() * cellSize);
            int y = yPadding + (ant.getIPos() * cellSize);

            // images may be missing if they could not be loaded
            if (img != null)
                g2.drawImage(img, x, y, x + cellSize, y + cellSize, 0, 0, img.getWidth(), img.getHeight(), null);
        }

        String itStr = "Iterations: " + iterations;
        String errorLine1 = "";
        String errorLine2 = "";

        // Shown once the counter passes the limit, which step allows only when a step past the
        // limit still changes the grid or ant; a negative limit is treated as zero here.
        if (iterations > Math.max(0, optionsDialog.getOptions().maxIterations))
        {
            errorLine1 = "Calling executeStep() after the maximum number of";
            errorLine2 = "iterations have passed should not do anything.";
        }

        g2.setFont(new Font("Verdana", Font.PLAIN, 18));
        FontMetrics fm = g2.getFontMetrics();

        int boxWidth = Math.max(fm.stringWidth(itStr), fm.stringWidth(errorLine1));
        // One text line, or three when the warning adds two more.
        int boxHeight = fm.getHeight() * (errorLine1.isEmpty() ? 1 : 3);
        int arcSize = 8;

        g2.setColor(new Color(255, 255, 255, 200));
        // Semi-transparent white panel in the top-left corner, padded on every side by arcSize.
        g2.fillRoundRect(10, 10, boxWidth + (2*arcSize), boxHeight + (2*arcSize), arcSize, arcSize);

        g2.setColor(Color.BLACK);
        g2.drawString(itStr, 10+arcSize, 10+arcSize+fm.getAscent());

        if (!errorLine1.isEmpty())
        {
            g2.setColor(Color.RED);
            g2.drawString(errorLine1, 10 + arcSize, 10 + arcSize + fm.getAscent() + fm.getHeight());
            g2.drawString(errorLine2, 10 + arcSize, 10 + arcSize + fm.getAscent() + (2*fm.getHeight()));
        }
    }

    @Override
    public double update()
    {
        // Keeps the placement hint on screen until the first click by pushing it again whenever no
        // message is showing.
        if (simulation == null && getCurrentMessageCount() == 0)
            pushMessage("Click to place Langton's ant", 10000);

        if (!paused && simulation != null)
            step();

        return 0;
    }

    @Override
    public void processInput()
    {
    }

    @Override
    protected void onMouseScroll(MouseWheelEvent e)
    {
        int current = optionsDialog.getOptions().gameSpeed;
        // Scrolling away from the user gives a negative rotation and raises the speed; the result
        // never drops below 1, e.g. speed 2 with a rotation of 3 becomes 1. Writing into the
        // shared options keeps the dialog's speed field in step.
        optionsDialog.getOptions().gameSpeed = Math.max(1, optionsDialog.getOptions().gameSpeed - e.getWheelRotation());
        setUPS(optionsDialog.getOptions().gameSpeed);

        // No message when the speed was already 1 and could not drop.
        if (optionsDialog.getOptions().gameSpeed != current)
            pushMessage("Game speed: " + optionsDialog.getOptions().gameSpeed, 500);
    }

    @Override
    protected void onMousePress(MouseEvent e)
    {
        mouseEvent(e);
    }

    @Override
    protected void onMouseDrag(MouseEvent e)
    {
        mouseEvent(e);
    }

    /**
     * Maps the pointer to a cell and restarts the simulation there, so a drag restarts it at every
     * cell crossed.
     */
    private void mouseEvent(MouseEvent e)
    {
        int xPadding = (screenSize.width - (width * cellSize)) / 2;
        int yPadding = (screenSize.height - (height * cellSize)) / 2;

        // A click outside the grid, in the border or on the leftover edge pixels, places no ant.
        if (e.getX() < xPadding || e.getY() < yPadding)
            return;

        // Integer division floors each offset to a cell index; negative offsets are rejected above
        // because division would truncate, e.g., -5 / 43 to cell 0.
        int x = (e.getX() - xPadding) / cellSize;
        int y = (e.getY() - yPadding) / cellSize;

        // Catches clicks in the right or bottom padding.
        if (x >= width || y >= height)
            return;

        try
        {
            // Presses report the button directly; drags carry the left-button mask instead, so the
            // second test covers dragging.
            if (e.getButton() == MouseEvent.BUTTON1 || e.getModifiers() == MouseEvent.BUTTON1_MASK)
            {
                start(y, x);
            }
        }
        catch (Throwable ex)
        {
            error(ex, "A fatal exception occured while starting the simulation.");
        }
    }

    @Override
    public void onKeyPress(KeyEvent e)
    {
        // space - step forward one iteration
        // enter - pause / unpause
        // o - show options
        // r - restart (i.e. go back to initial screen)

        if (e.getKeyCode() == KeyEvent.VK_SPACE)
        {
            // Space leaves the run paused and advances exactly one step.
            paused = true;
            step();
        }
        else if (e.getKeyCode() == KeyEvent.VK_ENTER)
        {
            paused = !paused;
        }
        else if (e.getKeyCode() == KeyEvent.VK_O)
        {
            paused = true;
            showOptions();
        }
        else if (e.getKeyCode() == KeyEvent.VK_R)
        {
            paused = true;
            // Starts over with a new options dialog, in which every field is editable again and
            // Cancel exits.
            initialise();
        }
    }
}
