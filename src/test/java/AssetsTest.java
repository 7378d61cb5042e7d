/*
 * Checks that ImageLoader decodes a shipped image and returns null for an unknown name, and that
 * ClipUtil, once its load steps have run, finds a sprite type's action, frames and hit box. Each
 * test reads assets from the running emulator host, which the class starts once beforehand.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The image and animation loaders read the shipped .rsp and .anj placeholders. */
public class AssetsTest {

	@BeforeClass
	public static void startHost() throws Exception {
		// A null JAD starts the MIDlet without extra application properties.
		Emulator.start(null);
	}

	@Test
	public void imageLoaderDecodesAnRspAndReportsAMissingOne() {
		Image image = new ImageLoader().loadImage("ui.png");
		assertNotNull(image);
		assertEquals(16, image.getWidth());
		assertNull(new ImageLoader().loadImage("no_such_image"));
	}

	@Test
	public void clipUtilLoadsAnAnimationSetAndItsHitBox() {
		ClipUtil clips = new ClipUtil();
		short[] types = { 0, 3 };
		// Load is called once per step, 3 through 16 in order, before any lookup is made.
		for (int step = 3; step <= 16; step++) {
			clips.load(types.length, types, step);
		}
		// Type 3 is the second entry of types, so its sprite index is 1.
		int sprite = clips.indexOfSprite((short) 3);
		assertEquals(1, sprite);
		int action = clips.indexOfAction(sprite, 21);
		assertEquals(2, clips.getFrameCount(sprite, action));
		assertEquals(0, clips.getFrameAt(sprite, action, 0));
		int box = clips.getBoxIndex(sprite, action, 0, 50);
		assertEquals(0, box);
		assertEquals(-12, clips.getBoxX(sprite, action, 0, box));
		assertEquals(24, clips.getBoxWidth(sprite, action, 0, box));
	}
}
