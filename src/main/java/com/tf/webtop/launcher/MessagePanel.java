/*
 * Paints a title and a message whose lines are split on the two-character sequence backslash-n,
 * and reports a fixed preferred size rather than one measured from the text. setMessage repaints
 * at once, but setTitle does not, so a new title appears on the next repaint.
 */
package com.tf.webtop.launcher;

import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JPanel;

/**
 * Displays a message panel for a title and possibly multiple lines
 * beneath it.
 */
class MessagePanel extends JPanel {

	Dimension preferredSize;

	String title;

	String message;

	public MessagePanel(String title, String message, Dimension preferredSize) {
		this.title = title;
		this.message = message;
		this.preferredSize = preferredSize;
	}

	public MessagePanel(Dimension preferredSize) {
		this.preferredSize = preferredSize;
	}

	public void setTitle(String newTitle) {
		title = newTitle;
	}

	public void setMessage(String newMessage) {
		message = newMessage;

		repaint();
	}

	public void paint(Graphics g) {
		super.paint(g);

		int nextLinePosition = 30;

		g.drawString(title, 0, nextLinePosition);
		nextLinePosition += 20;

		int outputPosition;
		String outputMessage = message;

		while ((outputPosition = outputMessage.indexOf("\\n")) >= 0) { // $NON-NLS-1$
			nextLinePosition += 20;
			g.drawString(outputMessage.substring(0, outputPosition), 0, nextLinePosition);
			outputMessage = outputMessage.substring(outputPosition + 2);
		}

		nextLinePosition += 20;
		g.drawString(outputMessage, 0, nextLinePosition);
	}

	public Dimension getPreferredSize() {
		return preferredSize;
	}
}
