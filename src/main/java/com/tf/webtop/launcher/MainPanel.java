package com.tf.webtop.launcher;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.TextArea;

import javax.swing.JPanel;

/**
 * Displays the main panel within the Updater. This panel swaps between a text
 * screen displaying the list of updates to the progress bar on retrieval.
 */
class MainPanel extends JPanel {

	MessagePanel statusPanel;

	JPanel textPanel;

	JPanel footerPanel;

	ProgressBar progressPanel;

	public MainPanel() {
		setLayout(new BorderLayout());

		statusPanel = new MessagePanel(Updater.dialogTitle,
				Updater.commentMessage, new Dimension(200, 100));

		add(statusPanel, BorderLayout.NORTH);

		// Set up the text panel
		textPanel = new JPanel();
		TextArea textArea = new PreferredSizeTextArea(this);

		String listMessage = Updater.updateListMessage;
		int outputPosition;

		// Splits on the two-character sequence backslash-n, not on a newline. A sequence at index 0
		// gives an empty first line.
		while ((outputPosition = listMessage.indexOf("\\n")) >= 0) // $NON-NLS-1$
		{
			textArea.append(listMessage.substring(0, outputPosition) + '\n');
			// Skips both characters of the sequence.
			listMessage = listMessage.substring(outputPosition + 2);
		}

		textArea.append(listMessage + '\n');
		textArea.setEditable(false);
		textPanel.setLayout(new BorderLayout(10, 10));
		textPanel.add(textArea, BorderLayout.WEST);
		this.footerPanel = new FooterPanel(this);
		progressPanel = new ProgressBar();
		// Starts on the text view. Any non-zero value shows the progress bar instead.
		switchView(0);
	}

	public ProgressBar getProgressPanel() {
		return progressPanel;
	}

	public MessagePanel getStatusPanel() {
		return statusPanel;
	}

	/**
	 * Switch between the progress and text panels (0 shows the text panel)
	 */
	public void switchView(int newView) {
		removeAll();

		if (newView == 0) {
			add(statusPanel, BorderLayout.NORTH);
			add(textPanel, BorderLayout.CENTER);
			add(footerPanel, BorderLayout.SOUTH);
		} else {
			add(statusPanel, BorderLayout.NORTH);
			add(progressPanel, BorderLayout.CENTER);
		}

		revalidate();
	}
}
