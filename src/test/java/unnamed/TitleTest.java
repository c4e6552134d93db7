package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** A1, A2: the sound prompt at launch and the title menu it leads to. */
public class TitleTest extends GameHarness {
    @BeforeClass
    public static void launch() throws Exception {
        start();
    }

    @Test
    public void soundPromptLeadsToTitleMenu() {
        assertTrue(canvas.current instanceof MainMenu);
        assertEquals(0, GameScreen.screenState);
        press(-6);
        assertTrue(until(21, 200));
        assertEquals(40, GameScreen.gameMode);
    }
}
