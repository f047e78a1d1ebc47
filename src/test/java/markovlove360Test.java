/*
 * Runs the markovlove360 sketch for real through runSketch in a temporary sketch folder, then
 * drives it from the test thread by calling draw, drawChart and the event handlers directly. Each
 * test gets a fresh sketch whose setup stops the draw loop and releases a latch, so no other
 * thread draws while the test reads or changes state. Helpers set mouseX, mouseY or key before
 * calling the handler, as Processing does before it delivers an event. The tests read and write
 * the sketch's shared state: the current pile p, the pair a and b, currentLine,
 * currentLineDisplay, oldLines and movers.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

import processing.core.PApplet;

// Starts the real sketch as main does, under a display (Xvfb), then drives it as its events do.
public class markovlove360Test {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	// runSketch waits for ever when setup() throws
	@Rule
	public Timeout timeout = Timeout.seconds(60);

	markovlove360 sketch;

	@Before
	public void start() throws Exception {
		CountDownLatch ready = new CountDownLatch(1);
		sketch = new markovlove360() {
			public void setup() {
				super.setup();
				// Without noLoop the animation thread would keep calling draw while the test
				// changes the same fields.
				noLoop();
				// Counting down only after super.setup means the test never sees fields that setup
				// has not yet filled.
				ready.countDown();
			}

			// a resize of the window asks for a redraw, which would draw beside the test's thread
			public void redraw() {
			}
		};
		PApplet.runSketch(new String[] { "--sketch-path=" + folder.getRoot(), "markovlove360" }, sketch);
		ready.await();
		// Waits until frameCount leaves zero, which shows the first frame has finished before the
		// test touches the sketch.
		while (sketch.frameCount == 0) {
			Thread.sleep(10);
		}
	}

	// points the mouse at the middle of slice i of the wheel and draws it
	markovlove360.valAndWord point(int i) {
		markovlove360.valAndWord vw = (markovlove360.valAndWord) sketch.p.valWords.get(i);
		float mid = (vw.startArc + vw.endArc) / 2;
		// The mouse goes 100 pixels out from the centre along the slice's middle angle; a middle
		// of 3π/4 puts it about 71 pixels left of and 71 below CENTERX and CENTERY.
		sketch.mouseX = (int) Math.round(sketch.CENTERX + 100 * Math.cos(mid));
		sketch.mouseY = (int) Math.round(sketch.CENTERY + 100 * Math.sin(mid));
		sketch.mouseMoved();
		sketch.p.drawChart();
		return vw;
	}

	void clickUntilLines(int n) {
		// Each click adds one word, and a wrap moves the finished line into oldLines, so the loop
		// ends once n lines have wrapped.
		while (sketch.oldLines.size() < n) {
			point(0);
			sketch.mouseReleased();
		}
	}

	void press(char key) {
		sketch.key = key;
		sketch.keyPressed();
	}

	void assertNewPoem() {
		assertEquals(sketch.a + " " + sketch.b, sketch.currentLine);
		assertEquals(sketch.currentLine, sketch.currentLineDisplay);
		assertTrue(sketch.oldLines.isEmpty());
		assertTrue(sketch.movers.isEmpty());
	}

	@Test
	public void startShowsARandomPairOfTheTableAndItsWheel() {
		assertNewPoem();
		// bigmap keys each pile by its two words joined with a tab.
		assertSame(sketch.bigmap.get(sketch.a + "\t" + sketch.b), sketch.p);
		assertEquals(sketch.a, sketch.p.a);
		assertEquals(sketch.b, sketch.p.b);
		assertTrue(sketch.bright > 0);
	}

	@Test
	public void wheelPicksTheSliceUnderTheMouseAngleThenFades() {
		sketch.p = (markovlove360.pile) sketch.bigmap.get("the\tsea");
		int last = sketch.p.valWords.size() - 1;
		// the last slice ends at 2 pi, so atan2 gives it a negative angle
		point(last);
		for (int i = 0; i <= last; i++) {
			assertEquals(i == last, ((markovlove360.valAndWord) sketch.p.valWords.get(i)).picked);
		}
		// about two seconds at 60 frames a second
		for (int frame = 1; frame <= 130; frame++) {
			sketch.p.drawChart();
			// bright has to stay above zero for the first 100 frames and reach exactly zero by
			// frame 130.
			assertTrue(frame > 100 || sketch.bright > 0);
		}
		assertEquals(0, sketch.bright, 0);
	}

	@Test
	public void clickAddsThePickedWordAndMovesTheChainOn() {
		String display = sketch.currentLineDisplay;
		String word = point(0).word;
		sketch.mouseReleased();
		assertEquals(display + " " + word, sketch.currentLine);
		// The shown line lags behind currentLine until draw has moved the new word into place,
		// which the 20 frames allow.
		assertEquals(display, sketch.currentLineDisplay);
		assertEquals(word, sketch.b);
		assertSame(sketch.bigmap.get(sketch.a + "\t" + word), sketch.p);
		for (int i = 0; i < 20; i++) {
			sketch.draw();
		}
		assertEquals(sketch.currentLine, sketch.currentLineDisplay);
		assertTrue(sketch.movers.isEmpty());
	}

	@Test
	public void keySSavesThePoemAndStartsANewOne() throws Exception {
		clickUntilLines(2);
		List<String> poem = new ArrayList<String>(sketch.oldLines);
		poem.add(sketch.currentLine);
		press('s');
		File[] saved = folder.getRoot().listFiles((dir, name) -> name.matches("poem\\d+\\.txt"));
		assertEquals(1, saved.length);
		assertEquals(poem, Files.readAllLines(saved[0].toPath()));
		assertEquals("SAVED " + saved[0].getName(), sketch.saveMsg);
		assertNewPoem();
	}

	@Test
	public void keyCClearsToANewPoemFromTheCurrentPair() {
		clickUntilLines(1);
		press('c');
		assertNewPoem();
	}

	@Test
	public void keyRRobotFillsThePageThenStopsAndRStartsAgain() {
		press('r');
		// frameCount is set by hand because noLoop stops it from advancing, and the 20000 cap ends
		// the loop if robot never turns off.
		for (int frame = 1; sketch.robot && frame < 20000; frame++) {
			sketch.frameCount = frame;
			sketch.draw();
		}
		assertFalse(sketch.robot);
		// With the robot filling the page, the run is expected to stop with exactly 19 finished
		// lines.
		assertEquals(19, sketch.oldLines.size());
		press('r');
		assertTrue(sketch.robot);
		assertNewPoem();
	}

	@Test
	public void pileReadsFollowersFromField4AndTilesTheCircleByCount() {
		// Followers are read from field 4 on as word and count pairs, so "is" gets 3 and "was"
		// gets 1. Values add up to 3 and then 4, giving upto 4, and "is" takes 3/4 of the circle,
		// ending at 3π/2.
		markovlove360.pile pp = sketch.new pile("my love 2 99 is 3 was 1".split(" "));
		assertEquals(4, pp.upto);
		markovlove360.valAndWord is = (markovlove360.valAndWord) pp.valWords.get(0);
		markovlove360.valAndWord was = (markovlove360.valAndWord) pp.valWords.get(1);
		assertEquals("is", is.word);
		assertEquals("was", was.word);
		assertEquals(3, is.val);
		assertEquals(4, was.val);
		assertEquals(0, is.startArc, 1e-6);
		assertEquals(3 * PApplet.PI / 2, is.endArc, 1e-6);
		assertEquals(is.endArc, was.startArc, 0);
		assertEquals(PApplet.TWO_PI, was.endArc, 1e-6);
	}

	@Test
	public void aWordThatWouldPassPaperWidthWrapsToANewLine() {
		markovlove360.Pos pos = null;
		while (sketch.oldLines.isEmpty()) {
			String line = sketch.currentLine;
			// Before a wrap, the returned Pos is just past the line plus a space on the first row.
			// On a wrap, the word starts a new currentLine at x 0 on the second row.
			pos = sketch.addInWord("love", line, sketch.oldLines, false);
			if (sketch.oldLines.isEmpty()) {
				assertEquals(sketch.textWidth(line + " "), pos.x, 0);
				assertEquals(sketch.lineHeight, pos.y, 0);
			}
		}
		String finished = (String) sketch.oldLines.get(0);
		assertTrue(sketch.textWidth(finished) <= sketch.PAPERWIDTH);
		assertTrue(sketch.textWidth(finished + " love") > sketch.PAPERWIDTH);
		assertEquals("love", sketch.currentLine);
		assertEquals(0, pos.x, 0);
		assertEquals(2 * sketch.lineHeight, pos.y, 0);
	}

	@Test
	public void doNextKeepsThePreviousPileWhenTheTableHasNoLineForThePair() {
		markovlove360.pile before = sketch.p;
		// A pair with no entry in the table still moves b on, but p keeps the previous pile.
		sketch.doNext("nowhere");
		assertSame(before, sketch.p);
		assertEquals("nowhere", sketch.b);
	}
}
