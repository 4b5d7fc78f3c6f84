package com.tf.webtop.launcher;

import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JPanel;

/**
 * Displays the footer panel within the text view of the Updater. This panel
 * shows the instructions for the next step in the update process.
 */
class FooterPanel extends JPanel {

	Dimension preferredSize = new Dimension(200, 80);

	final MainPanel parent;

	FooterPanel(MainPanel parent) {
		this.parent = parent;
	}

	/**
	 * Draws 20 pixels above the bottom edge, so at the preferred height of 80 the baseline is
	 * y=60.
	 */
	public void paint(Graphics g) {

		// draw the message 'update instructions'
		g.drawString(Updater.updateStartMessage, 0,
				getSize().height - 20);
	}

	public Dimension getPreferredSize() {
		return preferredSize;
	}
}
