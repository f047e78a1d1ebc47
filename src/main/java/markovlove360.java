import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import processing.core.PApplet;

public class markovlove360 extends PApplet {

	// it's a very small markov chain generator
	//
	// click a slice of the wheel to add the next word to the poem
	//

	float CENTERX = 250;
	float CENTERY = 250;
	float CIRCLESIZE = 350;
	/**
	 * Maps the two preceding words, joined by a tab, to the pile of words seen after them; each
	 * input line makes one entry.
	 */
	HashMap bigmap = new HashMap();
	String buffer = "";
	String a;
	String b;
	float lineHeight = 24;
	String currentLine;
	String currentLineDisplay; // for display

	ArrayList oldLines; // of Strings
	ArrayList oldLinesDisplay;

	HashSet movers;

	/**
	 * Setup order matters: size() runs first because pile uses height to lay out its bands, and a
	 * and b must be chosen before startAgain builds the first line from them.
	 */
	public void setup() {
		size(500, 500);

		frameRate(60);
		textFont(loadFont("ARBERKLEY-24.vlw"));
		String[] lines = loadStrings("words2004.txt");
		for (int i = 0; i < lines.length; i++) {
			// Each line is tab separated: two words, the count of distinct followers, one field
			// that is skipped, then follower and count pairs starting at index 4.
			String[] t = lines[i].split("\t");
			bigmap.put(t[0] + "\t" + t[1], new pile(t));
		}
		// pick random start
		String[] t = lines[parseInt(random(lines.length))].split("\t");
		a = t[0];
		b = t[1];

		startAgain();
		doFirst();
	}

	pile p;

	public void doFirst() {
		// The pile shown on the wheel is always the one keyed by the current last two words.
		p = (pile) bigmap.get(a + "\t" + b);
		mouseMoved();
		this.p.drawChart();
	}

	/**
	 * Slides the two-word window forward; if the new pair has no pile, the old pile stays on the
	 * wheel even though a and b have already moved on.
	 */
	public void doNext(String nextFromMouse) {
		a = b;
		b = nextFromMouse;
		pile ppEx = this.p;
		this.p = (pile) bigmap.get(a + "\t" + b);
		if (this.p == null) {
			println("!!!!! nothing for " + a + " " + b);
			this.p = ppEx;
		}
		mouseMoved();
		this.p.drawChart();
	}

	float PAPERWIDTH = 225;

	boolean robot = false;

	public void savePoem() {
		String filename = "poem" + new Date().getTime() + ".txt";
		// The saved text is every finished line plus the line still being built.
		String[] lines = new String[oldLines.size() + 1];
		for (int i = 0; i < lines.length - 1; i++) {
			lines[i] = (String) oldLines.get(i);
		}
		lines[lines.length - 1] = currentLine;
		saveStrings(filename, lines);
		saveMsgBright = 255;
		saveMsg = "SAVED " + filename;
	}

	int saveMsgBright = 0;
	String saveMsg = "";
	float currentAngle;

	public void startAgain() {
		// restart
		currentLine = a + " " + b;
		currentLineDisplay = currentLine;
		oldLines = new ArrayList(); // of strings
		oldLinesDisplay = new ArrayList();
		movers = new HashSet();
	}

	public void keyPressed() {
		if (key == 's' || key == 'S') {
			savePoem();
			startAgain();
		}
		if (key == 'c' || key == 'C') {
			// clear
			startAgain();
		}

		if (key == 'r' || key == 'R') {
			// robot!
			robot = !robot;

			// Restarting a full page here keeps draw from switching the robot off again on its
			// next frame.
			if ((oldLines.size() + 2) * lineHeight >= height) {
				startAgain();
			}
		}
	}

	public void draw() {
		background(200);

		// draw the lines of text
		fill(0);
		// The display list sets how many finished lines appear, so a wrapped line only shows once
		// its flying word has landed.
		for (int i = 0; i < oldLinesDisplay.size(); i++) {
			text((String) oldLines.get(i), 0, (i + 1) * lineHeight);
		}

		// draw the current line
		float offsetY = (oldLinesDisplay.size() + 1) * lineHeight;
		text(currentLineDisplay, 0, offsetY);
		p.draw();
		// draw the movers
		Iterator iter = movers.iterator();
		while (iter.hasNext()) {
			PosMover pm = (PosMover) iter.next();
			// Once a mover has finished its steps, its word is added to the display text and it is
			// removed through the iterator, which is safe during iteration.
			if (pm.move()) {
				addInWord(pm.word, currentLineDisplay,
						oldLinesDisplay, true);
				iter.remove();
			} else {
				pm.draw();
			}
		}

		if (robot) {
			if ((oldLines.size() + 2) * lineHeight >= height) {
				robot = false;
			}
			// Every ten frames the robot first moves the pointer to a random spot and then, five
			// frames later, clicks, so at 60 frames per second it adds six words a second.
			if (frameCount % 10 == 5) {
				mouseX = parseInt(random(width));
				mouseY = parseInt(random(height));
				mouseMoved();
			}
			if (frameCount % 10 == 0) {
				mousePressed();
				mouseReleased();
			}
		}
		this.p.drawChart();

		if (saveMsgBright > 0) {
			// The message fades by 2 a frame, so from 255 it is gone after about 128 frames.
			saveMsgBright -= 2;
			fill(255, 128, 0, saveMsgBright);
			text(saveMsg, 100, 200);
		}
	}

	class Pos {

		float x;
		float y;

		Pos(float x, float y) {
			this.x = x;
			this.y = y;
		}
	}

	class PosMover {

		Pos startPos;
		Pos endPos;
		/**
		 * A word takes 20 frames to fly from the click to its place in the poem.
		 */
		int TOTALSTEPS = 20;
		int currentStep = 0;
		String word;

		PosMover(String word, Pos startPos, Pos endPos) {
			this.startPos = startPos;
			this.endPos = endPos;
			this.word = word;
		}

		// returns true when done
		public boolean move() {
			currentStep++;
			if (currentStep >= TOTALSTEPS) {
				return true;
			} else {
				return false;
			}
		}

		public void draw() {
			// Linear blend of start and end; at step 5, x is a quarter of the way from start to
			// end.
			text(word, (endPos.x * currentStep / TOTALSTEPS + startPos.x
					* (TOTALSTEPS - currentStep) / TOTALSTEPS), (endPos.y
					* currentStep / TOTALSTEPS + startPos.y
					* (TOTALSTEPS - currentStep) / TOTALSTEPS));
		}
	}

	// appends word to the current line, wrapping to a new line if it doesn't fit
	// returns position where it will end up
	public Pos addInWord(String nextWord, String lineIn,
			ArrayList oldLinesHere, boolean isdisplay) {
		float startX = 0;
		float startY = 0;
		// Wraps once the line plus the new word is wider than PAPERWIDTH; the line so far is filed
		// as finished and the word starts a fresh line.
		if (textWidth(lineIn + " " + nextWord) > PAPERWIDTH) {
			startX = 0;
			// The size is read before the add, so with n finished lines the new line sits at row n
			// + 2, below the current line at row n + 1.
			startY = (oldLines.size() + 2) * lineHeight;
			oldLinesHere.add(lineIn);
			if (isdisplay) {
				currentLineDisplay = nextWord;
			} else {
				currentLine = nextWord;
			}
		} else {
			startX = textWidth(lineIn + " ");
			startY = (oldLinesHere.size() + 1) * lineHeight;
			if (isdisplay) {
				currentLineDisplay = currentLineDisplay + " " + nextWord;
			} else {
				currentLine = currentLine + " " + nextWord;
			}
		}
		return new Pos(startX, startY);
	}

	public void mouseMoved() {
		// atan2 gives an angle from -PI to PI; negative values are moved into 0 to 2PI to match
		// the slice arcs, so -PI/2 becomes 3PI/2.
		currentAngle = atan2(mouseY - CENTERY, mouseX - CENTERX);
		if (currentAngle < 0) {
			currentAngle = TWO_PI + currentAngle;
		}
		// Resetting the brightness makes the faded wheel show again.
		bright = 128;
	}

	public void mouseReleased() {
		// The chosen word is the slice under the pointer angle, as last marked by drawChart.
		String nextWord = p.click();
		Pos startPos = addInWord(nextWord, currentLine, oldLines, false);

		movers.add(new PosMover(nextWord, new Pos(mouseX, mouseY), startPos));
		doNext(nextWord);
	}

	float bright; // changes all the time

	class valAndWord {

		/**
		 * Running total of counts up to and including this word, used by pickWord.
		 */
		int val;
		String word;
		float amount;
		// 0-500
		float boxtop;
		float boxheight;

		// 0-2pi
		float startArc;
		float endArc;

		float wordWidth;

		boolean picked = false;

		valAndWord(int val, String word, float amount) {
			this.val = val;
			this.word = word;
			this.amount = amount;
			this.wordWidth = textWidth(word);
		}
	}

	class pile {

		String a;
		String b;

		/**
		 * upto ends as the sum of all follower counts.
		 */
		int uniqs;
		int upto;

		ArrayList valWords = new ArrayList(); // of valAndWord

		pile(String[] data) {
			this.a = data[0];
			this.b = data[1];
			this.uniqs = Integer.parseInt(data[2]);
			this.upto = 0;
			for (int i = 0; i < uniqs; i++) {
				String w = data[4 + (i * 2)];
				int cnt = Integer.parseInt(data[5 + (i * 2)]);
				upto += cnt;
				valWords.add(new valAndWord(upto, w, cnt));
			}

			// do the places for the words
			float currTop = 0;
			float currStartAngle = 0;
			for (int i = 0; i < valWords.size(); i++) {
				valAndWord vw = (valAndWord) valWords.get(i);

				// Slices are sized by share of the total; counts 3 and 1 give arcs 0 to 3PI/2 and
				// 3PI/2 to 2PI.
				float arcsize = TWO_PI * vw.amount / upto;
				float boxheight = height * vw.amount / upto;

				vw.boxtop = currTop;
				vw.boxheight = boxheight;

				vw.startArc = currStartAngle;
				currStartAngle += arcsize;
				vw.endArc = currStartAngle;

				currTop += boxheight;
			}
		}

		public void drawChart() {
			noStroke();

			// The wheel fades by one step each time this runs; at zero it draws nothing and leaves
			// the picked flags as they were.
			bright = bright - 1;
			if (bright < 0) {
				bright = 0;
				return;
			}

			// draw in the pile in a circle
			for (int i = 0; i < valWords.size(); i++) {
				valAndWord vw = (valAndWord) valWords.get(i);
				noStroke();
				if (currentAngle >= vw.startArc && currentAngle < vw.endArc) {
					vw.picked = true;
				} else {
					vw.picked = false;
				}
				if (vw.picked) {
					fill(255, 128, 0, bright);
				} else {
					fill(255, bright);
				}

				arc(CENTERX, CENTERY, CIRCLESIZE, CIRCLESIZE, vw.startArc,
						vw.endArc);
				stroke(0, bright);
				// Divider lines are drawn only when there is more than one slice.
				if (valWords.size() > 1) {
					line(CENTERX, CENTERY, CENTERX + CIRCLESIZE / 2
							* cos(vw.startArc), CENTERY + CIRCLESIZE / 2
							* sin(vw.startArc));
				}
			}

			// label each slice, kept inside the window
			for (int i = 0; i < valWords.size(); i++) {
				valAndWord vw = (valAndWord) valWords.get(i);

				if (vw.picked) {
					fill(255);
				} else {
					fill(0, bright);
				}

				float midAngle = (vw.startArc + vw.endArc) / 2;
				// Labels are centred on the middle of the slice on its rim, then pushed back
				// inside the window edges.
				float textX = CENTERX + CIRCLESIZE / 2 * cos(midAngle)
						- (vw.wordWidth / 2);
				if (textX < 0) {
					textX = 0;
				}
				if (textX + vw.wordWidth > width) {
					textX = width - vw.wordWidth;
				}
				float textY = CENTERY + 12 + CIRCLESIZE / 2 * sin(midAngle);
				text(vw.word, textX, textY);
			}

			fill(255, bright);
			text("markovlove360 by jules", 290, 20);
			text("(s)ave,(c)lear,(r)obot", 300, 480);
		}

		public void draw() {
		}

		/**
		 * Returns the first picked word, or the marker "!!!!" if no slice is picked.
		 */
		public String click() {
			for (int i = 0; i < valWords.size(); i++) {
				valAndWord vw = (valAndWord) valWords.get(i);
				if (vw.picked) {
					return vw.word;
				}
			}
			return "!!!!";
		}

		public String pickWord() {
			// Weighted random choice: rand runs from 1 to upto, and the first word whose running
			// total reaches it wins; with counts 3 and 1, rand 1 to 3 gives the first word and 4
			// the second.
			int rand = parseInt(random(upto)) + 1;
			for (int i = 0; i < valWords.size(); i++) {
				valAndWord vw = (valAndWord) valWords.get(i);
				if (vw.val >= rand) {
					return vw.word;
				}
			}
			return "!!!!";
		}

	}


	public static void main(String args[]) {
		// Starts the sketch by class name.
		PApplet.main(new String[] { "--bgcolor=#D4D0C8", "markovlove360" });
	}
}
