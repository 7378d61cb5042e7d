import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A first start runs from the logo, shown for its 45 frames, and the splash through the language choice, the sound question and the title to the main menu. */
public class FirstRunTest {

	@Test
	public void firstStartReachesTheMainMenu() throws Exception {
		Emulator.start(null);
		Emulator.waitForScreen(-9);
		assertTrue("the logo gave way after " + GameCanvas.frameCounter + " frames", GameCanvas.frameCounter > 45);
		Emulator.waitForScreen(-14);
		Emulator.pressUntilScreen(-6, -11);
		assertEquals("YES", TextStrings.yesLabel);
		Emulator.pressUntilScreen(-6, 0);
		Emulator.pressUntilScreen(-6, -4);
		assertTrue(TextStrings.mainMenuItems[1].length() > 0);
	}
}
