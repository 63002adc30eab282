package templates;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import visual.LAVisualiser;

/**
 * The message expiry that the visualiser's prompt and speed messages rest on.
 */
public class ProgramTest
{
    @Test
    public void aMessageCountsOnlyUntilItsTimeHasPassed() throws Exception
    {
        Program program = new LAVisualiser();
        program.pushMessage("short", 50);
        program.pushMessage("long", 10000);
        assertEquals(2, program.getCurrentMessageCount());

        Thread.sleep(200);
        assertEquals(1, program.getCurrentMessageCount());
    }
}
