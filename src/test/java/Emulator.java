import org.microemu.app.Headless;

/**
 * Starts the real MainMIDlet inside MicroEmulator without a window and drives it with key codes
 * through GameCanvas.keyPressed/keyReleased, as the host does. One MIDlet per test JVM.
 */
public final class Emulator {

	static GameCanvas canvas;

	/** Starts the MIDlet with the given application properties (name=value) on a 240x320 device. */
	static GameCanvas start(String jad) throws Exception {
		System.setProperty("java.awt.headless", "true");
		String[] args = jad == null
				? new String[] { "--rms", "memory", "--appclassloader", "system", "--resizableDevice", "240", "320", "MainMIDlet" }
				: new String[] { "--rms", "memory", "--appclassloader", "system", "--resizableDevice", "240", "320", "MainMIDlet", "--propertiesjad", jad };
		Headless.main(args);
		waitFor("the canvas", new Condition() {
			public boolean holds() {
				return GameCanvas.game != null && GameCanvas.game.game != null;
			}
		}, 20000);
		canvas = GameCanvas.game.game;
		GameCanvas.frameDelay = 5;
		return canvas;
	}

	interface Condition {
		boolean holds();
	}

	static void waitFor(String what, Condition c, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (!c.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what + " (screen " + GameCanvas.state
						+ ", game state " + (GameCanvas.game == null ? -1 : GameCanvas.game.state) + ")");
			}
			Thread.sleep(5);
		}
	}

	static void waitForScreen(final int screen) throws InterruptedException {
		waitFor("screen " + screen, new Condition() {
			public boolean holds() {
				return GameCanvas.lastState == screen;
			}
		}, 30000);
	}

	/** Lets n frames of the game loop pass. */
	static void frames(int n) throws InterruptedException {
		for (int i = 0; i < n; i++) {
			final int start = GameCanvas.frameCounter;
			waitFor("a frame", new Condition() {
				public boolean holds() {
					return GameCanvas.frameCounter != start;
				}
			}, 10000);
		}
	}

	/** Presses a key until the given screen shows, as a user does while a panel is still opening. */
	static void pressUntilScreen(int key, int screen) throws InterruptedException {
		for (int i = 0; i < 40 && GameCanvas.lastState != screen; i++) {
			press(key);
			frames(4);
		}
		waitForScreen(screen);
	}

	/** Presses and releases a key, one frame apart. */
	static void press(int key) throws InterruptedException {
		canvas.keyPressed(key);
		frames(2);
		canvas.keyReleased(key);
		frames(2);
	}
}
