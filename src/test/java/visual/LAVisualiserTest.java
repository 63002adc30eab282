/*
 * Runs OptionsDialog and LAVisualiser on the real screen, opening each modal dialog from a
 * background thread so the test thread can poll until it shows, fill its fields and click its
 * buttons. Controls are found by their label or button text through a depth-first search of the
 * component tree. Pictures are checked by rendering draw() into an off-screen image the size of
 * the screen and sampling cell centres, so the grid size typed into the dialog must match HEIGHT
 * and WIDTH, which centre() lays out.
 */
package visual;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import core.Direction;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

/**
 * Drives the Options dialog and the visualiser as a user does, under a display.
 */
public class LAVisualiserTest
{
    private static final String SPEED = "Game speed (updates per second):";
    private static final String MAX = "Maximum iterations:";
    /**
     * Typed into the dialog as the grid size and used by centre(); both uses must agree.
     */
    private static final int HEIGHT = 20;
    private static final int WIDTH = 30;
    /**
     * RGB values with the alpha byte removed, as cell() returns them.
     */
    private static final int WHITE = 0xFFFFFF;
    private static final int BLACK = 0;

    /**
     * Each waitFor loops with no limit of its own, so this rule fails a test whose dialog never
     * appears instead of letting it hang.
     */
    @Rule
    public Timeout timeout = Timeout.seconds(30);

    @Test
    public void theDialogStartsFromTheDefaultsAndItsControlsSetTheOptions() throws Exception
    {
        OptionsDialog dialog = new OptionsDialog();
        // showAndSet does not return while the modal dialog is open, so it runs on its own thread
        // and is joined after Play.
        Thread shown = inBackground(dialog::showAndSet);
        waitFor(dialog::isVisible);
        assertEquals("25", field(dialog, "Grid height:").getText());
        assertEquals("100", field(dialog, MAX).getText());
        assertFalse(field(dialog, "Cell size (pixels):").isEnabled());

        // Neither control opens a modal window, so invokeAndWait can wait for both changes before
        // the enabled states are read.
        SwingUtilities.invokeAndWait(() ->
        {
            button(dialog, "Use manual grid size").doClick();
            // Picks the third entry of the only combo box, which the final assertion expects to
            // give EAST.
            find(dialog, JComboBox.class, combo -> true).setSelectedIndex(2);
        });
        assertTrue(field(dialog, "Cell size (pixels):").isEnabled());
        assertFalse(field(dialog, "Grid height:").isEnabled());

        click(dialog, "Play");
        shown.join();
        assertFalse(dialog.getOptions().manualDimensions);
        assertEquals(Direction.EAST, dialog.getOptions().origDirection);
    }

    @Test
    public void playListsEveryInvalidValueInOneMessageAndStoresValidOnes() throws Exception
    {
        OptionsDialog dialog = new OptionsDialog();
        Thread shown = inBackground(dialog::showAndSet);
        waitFor(dialog::isVisible);
        // Two bad values at once, to check that one message lists both, in field order.
        type(dialog, "Grid height:", "tall");
        type(dialog, SPEED, "0");
        click(dialog, "Play");

        // The message is its own modal dialog, found by title once the queued click has run.
        waitFor(() -> showing(Dialog.class, "Invalid value") != null);
        Dialog message = showing(Dialog.class, "Invalid value");
        assertEquals("- Grid height must be an integer value.\n- Game speed must be greater than zero.\n",
                find(message, JOptionPane.class, pane -> true).getMessage());
        // Hiding the message ends its modal loop; the options dialog stays open for the values to
        // be corrected.
        SwingUtilities.invokeAndWait(() -> message.setVisible(false));
        assertTrue(dialog.isVisible());

        type(dialog, "Grid height:", "30");
        type(dialog, SPEED, "20");
        click(dialog, "Play");
        shown.join();
        assertEquals(30, dialog.getOptions().height);
        assertEquals(20, dialog.getOptions().gameSpeed);
    }

    @Test
    public void aClickPlacesTheAntWhichRunsUntilTheMaximumIterations() throws Exception
    {
        LAVisualiser visualiser = new LAVisualiser();
        play(visualiser::initialise, "Grid height:", "" + HEIGHT, "Grid width:", "" + WIDTH, MAX, "4");
        assertEquals(WHITE, cell(visualiser, 10, 15));

        // half a cell above the grid
        press(visualiser, -1, 15);
        // An ant placed off the grid takes no step, so the top row stays white.
        update(visualiser, 1);
        assertEquals(WHITE, cell(visualiser, 0, 15));

        // MAX allows four steps here; the cells asserted next are ones those steps turn black.
        press(visualiser, 10, 15);
        update(visualiser, 4);
        assertEquals(BLACK, cell(visualiser, 11, 15));
        assertEquals(BLACK, cell(visualiser, 11, 16));

        // Once the limit is reached, further updates must leave every pixel of the frame
        // unchanged.
        int[] fourSteps = pixels(visualiser);
        update(visualiser, 20);
        assertArrayEquals(fourSteps, pixels(visualiser));
    }

    @Test
    public void keysStepPauseResumeAndShowTheOptionsAgain() throws Exception
    {
        LAVisualiser visualiser = new LAVisualiser();
        OptionsDialog dialog = play(visualiser::initialise, "Grid height:", "" + HEIGHT, "Grid width:",
                "" + WIDTH);
        press(visualiser, 10, 15);

        // Space is expected to take a single step and pause, which blackens the start cell.
        key(visualiser, KeyEvent.VK_SPACE);
        assertEquals(BLACK, cell(visualiser, 10, 15));
        int[] paused = pixels(visualiser);
        update(visualiser, 3);
        assertArrayEquals(paused, pixels(visualiser));

        key(visualiser, KeyEvent.VK_ENTER);
        update(visualiser, 1);
        assertFalse(Arrays.equals(paused, pixels(visualiser)));

        // O is expected to reopen the same dialog, with the maximum locked while the ant runs, and
        // to keep running after Play.
        assertSame(dialog, play(() -> key(visualiser, KeyEvent.VK_O), SPEED, "40"));
        assertFalse(field(dialog, MAX).isEnabled());
        assertEquals(40, dialog.getOptions().gameSpeed);
        int[] resumed = pixels(visualiser);
        update(visualiser, 1);
        assertFalse(Arrays.equals(resumed, pixels(visualiser)));

        // a speed that fails the check is not kept, and Cancel hides the dialog each time
        Thread opened = inBackground(() -> key(visualiser, KeyEvent.VK_O));
        waitFor(dialog::isVisible);
        type(dialog, SPEED, "0");
        click(dialog, "Play");
        waitFor(() -> showing(Dialog.class, "Invalid value") != null);
        SwingUtilities.invokeAndWait(() -> showing(Dialog.class, "Invalid value").setVisible(false));
        click(dialog, "Cancel");
        opened.join();
        assertEquals(40, dialog.getOptions().gameSpeed);
        opened = inBackground(() -> key(visualiser, KeyEvent.VK_O));
        waitFor(dialog::isVisible);
        click(dialog, "Cancel");
        opened.join();

        // R is expected to open a new dialog whose speed is back at the default of 15.
        OptionsDialog fresh = play(() -> key(visualiser, KeyEvent.VK_R));
        assertNotSame(dialog, fresh);
        assertEquals(15, fresh.getOptions().gameSpeed);
    }

    @Test
    public void theWheelRaisesAndLowersTheSpeedButNeverBelowOne() throws Exception
    {
        LAVisualiser visualiser = new LAVisualiser();
        OptionsDialog dialog = play(visualiser::initialise);

        // The last argument is the wheel rotation; -2 raises the speed from 15 to 17, while 100
        // would go below zero and is expected to stop at 1.
        visualiser.onMouseScroll(new MouseWheelEvent(visualiser, MouseEvent.MOUSE_WHEEL, 0, 0, 0, 0, 0,
                false, MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, -2));
        assertEquals(17, dialog.getOptions().gameSpeed);
        visualiser.onMouseScroll(new MouseWheelEvent(visualiser, MouseEvent.MOUSE_WHEEL, 0, 0, 0, 0, 0,
                false, MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, 100));
        assertEquals(1, dialog.getOptions().gameSpeed);
    }

    /**
     * Runs the opener in the background, fills the Options dialog that it shows with label and
     * value pairs, clicks Play and waits for the opener to return.
     */
    private static OptionsDialog play(Runnable opener, String... labelsAndValues) throws Exception
    {
        Thread opened = inBackground(opener);
        // The opener may be initialise() or a key press, so the dialog is found by its title
        // rather than passed in.
        waitFor(() -> showing(OptionsDialog.class, "Options") != null);
        OptionsDialog dialog = showing(OptionsDialog.class, "Options");

        // Even entries are labels and odd ones values; an odd-length list throws when the last
        // label has no value.
        for (int n = 0; n < labelsAndValues.length; n += 2)
            type(dialog, labelsAndValues[n], labelsAndValues[n + 1]);

        click(dialog, "Play");
        opened.join();
        return dialog;
    }

    private static Thread inBackground(Runnable runnable)
    {
        Thread thread = new Thread(runnable);
        thread.start();
        return thread;
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException
    {
        // Polls every 20 ms until the condition holds; the Timeout rule is the only limit.
        while (!condition.getAsBoolean())
            Thread.sleep(20);
    }

    private static <T extends Dialog> T showing(Class<T> type, String title)
    {
        // Window.getWindows also returns hidden windows, so only a visible one of the given type
        // and title counts; the first such window is returned.
        for (Window window : Window.getWindows())
        {
            if (window.isVisible() && type.isInstance(window) && title.equals(type.cast(window).getTitle()))
                return type.cast(window);
        }

        return null;
    }

    private static <T extends Component> T find(Container root, Class<T> type, Predicate<T> test)
    {
        // Searches depth first in component order, so the first match wins; null means none was
        // found, and the callers here then fail with a NullPointerException.
        for (Component component : root.getComponents())
        {
            if (type.isInstance(component) && test.test(type.cast(component)))
                return type.cast(component);

            if (component instanceof Container)
            {
                T found = find((Container) component, type, test);
                if (found != null)
                    return found;
            }
        }

        return null;
    }

    private static AbstractButton button(Container root, String text)
    {
        return find(root, AbstractButton.class, button -> text.equals(button.getText()));
    }

    /**
     * The text field that follows the label in its panel.
     */
    private static JTextField field(Container root, String label)
    {
        JLabel found = find(root, JLabel.class, each -> label.equals(each.getText()));
        Container panel = found.getParent();
        // Rests on the field being the component just after its label in the same panel; anything
        // else there gives a ClassCastException.
        return (JTextField) panel.getComponent(Arrays.asList(panel.getComponents()).indexOf(found) + 1);
    }

    private static void type(Container root, String label, String text) throws Exception
    {
        SwingUtilities.invokeAndWait(() -> field(root, label).setText(text));
    }

    /**
     * Clicks later on the event thread, as the click may open a modal message.
     */
    private static void click(Container root, String text)
    {
        // Returns before the click has run; callers wait for its effect with waitFor or join.
        SwingUtilities.invokeLater(() -> button(root, text).doClick());
    }

    private static void key(LAVisualiser visualiser, int code)
    {
        // Calls the handler directly on the test thread, bypassing the event queue.
        visualiser.onKeyPress(new KeyEvent(visualiser, KeyEvent.KEY_PRESSED, 0, 0, code,
                KeyEvent.CHAR_UNDEFINED));
    }

    private static void press(LAVisualiser visualiser, int i, int j)
    {
        Point centre = centre(i, j);
        // A left-button press at the cell's centre, handed straight to the handler.
        visualiser.onMousePress(new MouseEvent(visualiser, MouseEvent.MOUSE_PRESSED, 0, 0, centre.x,
                centre.y, 1, false, MouseEvent.BUTTON1));
    }

    private static void update(LAVisualiser visualiser, int times)
    {
        // Calls update() directly, apart from the loop's timing, so the number of calls is exact.
        for (int n = 0; n < times; n++)
            visualiser.update();
    }

    /**
     * The screen position of a cell's centre, laid out as LAVisualiser lays out a height x width
     * grid.
     */
    private static Point centre(int i, int j)
    {
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        // The cell size is the largest square that fits both ways. On a 1920 x 1080 screen, 1080 /
        // 20 = 54 and 1920 / 30 = 64 give 54, the grid spans 1620 x 1080 with a left margin of
        // 150, and centre(10, 15) is (987, 567); centre(-1, 15) has y = -27, half a cell above the
        // screen.
        int size = Math.min(screen.height / HEIGHT, screen.width / WIDTH);
        return new Point((screen.width - WIDTH * size) / 2 + j * size + size / 2,
                (screen.height - HEIGHT * size) / 2 + i * size + size / 2);
    }

    private static BufferedImage frame(LAVisualiser visualiser)
    {
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        BufferedImage image = new BufferedImage(screen.width, screen.height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g2 = image.createGraphics();
        // Only draw() is called, so the messages and statistics that tick() adds on top are left
        // out.
        visualiser.draw(g2);
        g2.dispose();
        return image;
    }

    private static int cell(LAVisualiser visualiser, int i, int j)
    {
        Point centre = centre(i, j);
        // Masks off the alpha byte so the value compares with WHITE and BLACK.
        return frame(visualiser).getRGB(centre.x, centre.y) & 0xFFFFFF;
    }

    private static int[] pixels(LAVisualiser visualiser)
    {
        // The image's own int array, one entry per pixel, new for each call, so two frames compare
        // with assertArrayEquals.
        return ((DataBufferInt) frame(visualiser).getRaster().getDataBuffer()).getData();
    }
}
