/*
 * Checks Simulation's stepping through its package-private Grid and Ant: a five-step trace of
 * Langton's rules, the iteration limit, and the halt once the ant stands off the grid. Each test
 * builds its own Simulation and reads results only through the copies it hands out.
 */
package simulation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import core.Direction;

import org.junit.Test;

/**
 * Langton's rules and the two stops that LAVisualiser's finished check rests on.
 */
public class SimulationTest
{
    @Test
    public void turnsRightOnWhiteAndLeftOnBlackFlippingEachCell()
    {
        Simulation simulation = new Simulation(5, 6, 2, 2, Direction.NORTH, 100);
        Grid before = simulation.getCopyOfGrid();

        // four right turns round a square, then a left turn on the first, now black, cell
        for (int n = 0; n < 5; n++)
            simulation.executeStep();

        Grid grid = simulation.getCopyOfGrid();
        assertTrue(grid.isWhite(2, 2));
        assertFalse(grid.isWhite(2, 3));
        assertFalse(grid.isWhite(3, 3));
        assertFalse(grid.isWhite(3, 2));
        assertAnt(simulation.getCopyOfAnt(), 2, 1, Direction.WEST);
        // The copy taken before stepping still shows (2, 3) white, though the live grid has since
        // flipped it.
        assertTrue(before.isWhite(2, 3));
    }

    @Test
    public void stopsAtTheMaximumIterations()
    {
        // With a limit of 1, the first step turns EAST, blackens (2, 2) and moves to (2, 3), and
        // the second returns early, so (2, 3) stays white.
        Simulation simulation = new Simulation(5, 5, 2, 2, Direction.NORTH, 1);
        simulation.executeStep();
        simulation.executeStep();

        assertAnt(simulation.getCopyOfAnt(), 2, 3, Direction.EAST);
        assertTrue(simulation.getCopyOfGrid().isWhite(2, 3));
    }

    @Test
    public void stopsOnceTheAntHasLeftTheGrid()
    {
        // Width 4 makes column 3 the last one, so the first right turn from NORTH moves the ant
        // EAST to column 4, off the grid, and the second step changes nothing.
        Simulation simulation = new Simulation(3, 4, 0, 3, Direction.NORTH, 100);
        simulation.executeStep();
        simulation.executeStep();

        assertAnt(simulation.getCopyOfAnt(), 0, 4, Direction.EAST);
        assertThrows(ArrayIndexOutOfBoundsException.class,
                () -> simulation.getCopyOfGrid().isWhite(0, 4));
    }

    private static void assertAnt(Ant ant, int i, int j, Direction direction)
    {
        assertEquals(i, ant.getIPos());
        assertEquals(j, ant.getJPos());
        assertEquals(direction, ant.getDirection());
    }
}
