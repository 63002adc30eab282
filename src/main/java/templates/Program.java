package templates;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferStrategy;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * An undecorated window over the whole screen with a loop that handles input, updates at a set
 * rate and draws each frame, with timed messages and optional statistics over the picture.
 */
public abstract class Program extends JFrame
{
    private static final long serialVersionUID = -4211870306183527318L;
    private static final long SECOND = 1000000000L;
    private static final int FRAME_MILLIS = 1000 / 60;

    private int ups = 60;
    private boolean drawStats = true;
    private Color messageColor = Color.WHITE;
    private List<String> messages = new ArrayList<String>();
    private List<Long> messageEnds = new ArrayList<Long>();

    private boolean ticking;
    private long nextUpdate;
    private long statsStart;
    private int updates, frames;
    private int measuredUps, measuredFps;

    /**
     * Sets up the window and hands its mouse, wheel and key events to the on... methods.
     */
    public Program()
    {
        setUndecorated(true);
        setIgnoreRepaint(true);
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

        MouseAdapter mouse = new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e)
            {
                onMousePress(e);
            }

            @Override
            public void mouseDragged(MouseEvent e)
            {
                onMouseDrag(e);
            }

            @Override
            public void mouseWheelMoved(MouseWheelEvent e)
            {
                onMouseScroll(e);
            }
        };
        addMouseListener(mouse);
        addMouseMotionListener(mouse);
        addMouseWheelListener(mouse);

        addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e)
            {
                onKeyPress(e);
            }
        });
    }

    public abstract void initialise();

    public abstract void draw(Graphics2D g2);

    public abstract double update();

    public abstract void processInput();

    protected void onMousePress(MouseEvent e)
    {
    }

    protected void onMouseDrag(MouseEvent e)
    {
    }

    protected void onMouseScroll(MouseWheelEvent e)
    {
    }

    public void onKeyPress(KeyEvent e)
    {
    }

    /**
     * Calls initialise(), then shows the window over the whole screen and runs the loop until the
     * program ends. All of it runs on the event dispatch thread, between the listeners' calls.
     */
    public void run() throws InterruptedException, InvocationTargetException
    {
        SwingUtilities.invokeAndWait(() ->
        {
            initialise();
            setBounds(new Rectangle(Toolkit.getDefaultToolkit().getScreenSize()));
            setVisible(true);
            createBufferStrategy(2);
        });

        while (true)
        {
            SwingUtilities.invokeAndWait(this::tick);
            Thread.sleep(FRAME_MILLIS);
        }
    }

    /**
     * Handles input, takes the updates that are due and draws one frame. A tick reached again
     * from within one, while a dialog of the program waits, is skipped.
     */
    private void tick()
    {
        if (ticking)
            return;

        ticking = true;
        long now = System.nanoTime();

        processInput();

        // A backlog of over a second, such as the time before the first tick, is dropped.
        if (now - nextUpdate > SECOND)
            nextUpdate = now;

        while (nextUpdate <= now)
        {
            update();
            updates++;
            nextUpdate += SECOND / ups;
        }

        BufferStrategy strategy = getBufferStrategy();
        Graphics2D g2 = (Graphics2D) strategy.getDrawGraphics();
        draw(g2);
        drawOverlay(g2);
        g2.dispose();
        strategy.show();
        frames++;

        if (now - statsStart >= SECOND)
        {
            measuredUps = updates;
            measuredFps = frames;
            updates = 0;
            frames = 0;
            statsStart = now;
        }

        ticking = false;
    }

    /**
     * Draws the messages still showing, centred one under another, and the statistics top right.
     */
    private void drawOverlay(Graphics2D g2)
    {
        g2.setColor(messageColor);
        g2.setFont(new Font("Verdana", Font.BOLD, 24));
        FontMetrics fm = g2.getFontMetrics();

        int y = (getHeight() - getCurrentMessageCount() * fm.getHeight()) / 2 + fm.getAscent();
        for (String message : messages)
        {
            g2.drawString(message, (getWidth() - fm.stringWidth(message)) / 2, y);
            y += fm.getHeight();
        }

        if (drawStats)
        {
            String stats = "UPS: " + measuredUps + "  FPS: " + measuredFps;
            g2.drawString(stats, getWidth() - fm.stringWidth(stats) - 10, 10 + fm.getAscent());
        }
    }

    /**
     * How many times a second the loop calls update().
     */
    protected void setUPS(int ups)
    {
        this.ups = ups;
    }

    protected void setDrawStats(boolean drawStats)
    {
        this.drawStats = drawStats;
    }

    protected void setMessageColor(Color messageColor)
    {
        this.messageColor = messageColor;
    }

    /**
     * Shows the text over the picture for the given milliseconds.
     */
    protected void pushMessage(String text, int millis)
    {
        messages.add(text);
        messageEnds.add(System.currentTimeMillis() + millis);
    }

    /**
     * Drops the messages whose time has passed and counts the rest.
     */
    protected int getCurrentMessageCount()
    {
        long now = System.currentTimeMillis();
        for (int n = messages.size() - 1; n >= 0; n--)
        {
            if (messageEnds.get(n) <= now)
            {
                messages.remove(n);
                messageEnds.remove(n);
            }
        }

        return messages.size();
    }

    /**
     * Reads an image from a path relative to the working folder.
     */
    protected BufferedImage getImage(String path) throws IOException
    {
        BufferedImage image = ImageIO.read(new File(path));
        if (image == null)
            throw new IOException("Not a readable image: " + path);

        return image;
    }
}
