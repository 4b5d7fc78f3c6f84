/*
 * An AWT TextArea that always reports a 330 by 200 preferred size, whatever its text, and holds a
 * MainPanel reference.
 */
package com.tf.webtop.launcher;

import java.awt.Dimension;
import java.awt.TextArea;

class PreferredSizeTextArea extends TextArea
{
	Dimension preferredSize ;
	final MainPanel mainPanel;

	PreferredSizeTextArea(MainPanel mainPanel)
	{
		preferredSize = new Dimension(330, 200);
		this.mainPanel = mainPanel;
	}

	@Override
	public Dimension getPreferredSize()
	{
		return preferredSize;
	}
}
