/*
 * Button whose preferred size is either fixed by the caller or left to JButton's own calculation.
 */
package com.tf.webtop.launcher;

import java.awt.Dimension;

import javax.swing.JButton;

/**
 * JButton which can have its size set independent from its contents
 */
class SizedButton extends JButton {

    Dimension preferredSize;

    public SizedButton(String name) {
        super(name);
    }

    public SizedButton(String name, Dimension preferredSize) {
        super(name);
        this.preferredSize = preferredSize;
    }

    public Dimension getPreferredSize() {
        // Only the two-argument constructor sets a size; otherwise JButton sizes the button from
        // its label.
        if (preferredSize != null) {
            return preferredSize;
        }
        
        return super.getPreferredSize();
    }
}
