package com.tf.webtop.launcher;

import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.event.ActionListener;

import javax.swing.JPanel;

/**
 * Displays either the first two buttons or the third button at a fixed
 * location.
 */
class ButtonPanel extends JPanel {

	SizedButton firstButton;

	SizedButton secondButton;

	SizedButton thirdButton;

	public ButtonPanel() {
		setLayout(new FlowLayout(FlowLayout.RIGHT, 15, 10));

		firstButton = new SizedButton(Updater.startButtonLabel);
		secondButton = new SizedButton(Updater.stopButtonLabel);
		thirdButton = new SizedButton(Updater.cancelButtonLabel);

		// Starts with the first two buttons shown.
		setView(0);
	}

	/**
	 * Shows the first two buttons for view 0, otherwise only the third button.
	 */
	public void setView(int newView) {
		// remove the existing components
		removeAll();

		// Any non-zero view shows only the third button.
		if (newView == 0) {
			add(firstButton);
			add(secondButton);
		} else {
			add(thirdButton);
		}

		revalidate();
	}

	/**
	 * Attaches a listener to all of the buttons.
	 */
	public void attachListener(ActionListener listener) {
		// One listener serves all three buttons, so it has to tell them apart by event source or
		// command.
		firstButton.addActionListener(listener);
		secondButton.addActionListener(listener);
		thirdButton.addActionListener(listener);
	}

	/**
	 * Removes a listener from all buttons
	 */
	public void detachListener(ActionListener listener) {
		firstButton.removeActionListener(listener);
		secondButton.removeActionListener(listener);
		thirdButton.removeActionListener(listener);
	}

	public void paint(Graphics g) {
		super.paint(g);

		g.setColor(getBackground().darker());
		// A two-pixel etched rule, dark over light, runs from x=10 to a fixed x=500 whatever the
		// panel width.
		g.drawLine(10, 0, 500, 0);
		g.setColor(getBackground().brighter());
		g.drawLine(10, 1, 500, 1);
	}
}
