package com.tf.webtop.launcher;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JPanel;

/**
 * Displays a block-based ProgressBar with an additional a secondary ProgressBar
 * for secondary tasks.
 */
class ProgressBar extends JPanel {

	/**
	 * totalSteps and doneSteps drive the lower bar; secondTotal and secondDone drive the upper
	 * one.
	 */
	int totalSteps;

	int doneSteps;

	int secondTotal;

	int secondDone;

	Dimension preferredSize;

	int barWidth = 330; // width of the progress bars

	int barHeight = 20; // height of the progress bars

	String label;

	int barTop = 20;

	String percentSuffix = "%";

	int secondOffset = 70;

	Color barColor = new Color(49, 106, 197);

	/**
	 * Default constructor.
	 */
	public ProgressBar() {
	}

	/**
	 * Resets all progress information.
	 */
	public void reset() {
		totalSteps = 0;
		doneSteps = 0;
		secondTotal = 0;
		secondDone = 0;
		label = null;
	}

	/**
	 * Sets the total number of steps required to complete.
	 */
	public void setTotalSteps(int newTotal) {
		totalSteps = newTotal;

		repaint();
	}

	/**
	 * Advances the number of completed steps.
	 */
	public void advance(int amount) {
		doneSteps += amount;

		repaint();
	}

	/**
	 * Sets the total number of steps required to complete.
	 */
	public void setSecondTotal(int newTotal) {
		// Starting a new secondary total also clears its done count.
		secondTotal = newTotal;
		secondDone = 0;

		repaint();
	}

	/**
	 * Advances the number of completed steps.
	 */
	public void advanceSecond(int amount) {
		secondDone += amount;

		repaint();
	}

	/**
	 * Displays the current location as a label
	 */
	public void setLabel(String newLabel) {
		label = newLabel;

		repaint();
	}

	/**
	 * Default update() calls paint().
	 */
	public void update(Graphics g) {
		// Calls paint() without clearing the background itself.
		paint(g);
	}

	/**
	 * Recalculates the progress and paints the progress updater.
	 */
	public void paint(Graphics g) {
		super.paint(g);

		Color oldColor = g.getColor();
		Color darkGrey = getBackground().darker();
		Color lightGrey = getBackground().brighter();

		// Draw the upper progress bar first
		g.drawString(Updater.progressTitle, 0, barTop - 10);

		if (label != null) {
			g.setColor(getBackground());

			// clear the section or the text leaves trailers
			g.fillRect(60, 0, barWidth - 60, barTop);
			g.fillRect(0, barTop + 1, barWidth, barHeight - 1);
			g.setColor(oldColor);
			g.drawString(label, 60, barTop - 10);
		}

		// 3D Progress Bar
		g.setColor(darkGrey);
		g.drawLine(0, barTop, barWidth, barTop);
		g.drawLine(0, barTop, 0, barTop + barHeight);

		g.setColor(lightGrey);
		g.drawLine(0, barTop + barHeight, barWidth, barTop + barHeight);
		g.drawLine(barWidth, barTop + barHeight, barWidth, barTop);

		g.setColor(oldColor);
		g.drawString(0 + percentSuffix, 0, barTop + barHeight + 15);
		// The 50% label sits 10 pixels left of the middle, at x=155.
		g.drawString(50 + percentSuffix, (barWidth / 2) - 10, barTop
				+ barHeight + 15);
		g.drawString(100 + percentSuffix, barWidth - 30, barTop + barHeight
				+ 15);

		// Draw progress bar
		g.setColor(barColor);
		// Width is barWidth times the done fraction; for example, 3 of 4 gives 247 pixels. With
		// both counts 0 the fraction is NaN and the cast gives 0, so a reset bar draws empty.
		// Nothing clamps a count above its total.
		g.fillRect(0, barTop + 1, (int) (barWidth * ((float) secondDone / secondTotal)),
				barHeight - 1);

		// Now draw the total progress bar below the upper one
		g.setColor(oldColor);
		// Everything after this is drawn 70 pixels lower, so the lower bar reuses the upper bar's
		// coordinates.
		g.translate(0, secondOffset);
		g.drawString(Updater.progressTotalLabel, 0, barTop - 10);

		// 3D Progress Bar
		g.setColor(darkGrey);
		g.drawLine(0, barTop, barWidth, barTop);
		g.drawLine(0, barTop, 0, barTop + barHeight);

		g.setColor(lightGrey);
		g.drawLine(0, barTop + barHeight, barWidth, barTop + barHeight);
		g.drawLine(barWidth, barTop + barHeight, barWidth, barTop);

		g.setColor(oldColor);
		g.drawString(0 + percentSuffix, 0, barTop + barHeight + 15);
		g.drawString(50 + percentSuffix, (barWidth / 2) - 10, barTop
				+ barHeight + 15);
		g.drawString(100 + percentSuffix, barWidth - 30, barTop + barHeight
				+ 15);

		// Draw progress bar
		g.setColor(barColor);
		g.fillRect(0, barTop + 1, (int) (barWidth * ((float) doneSteps / totalSteps)), barHeight - 1);

	}

	public Dimension getPreferredSize() {
		return preferredSize;
	}
}
