/*
 * Draws one image at offset (10, 14) in a panel whose preferred size is fixed at 170 wide and as
 * tall as the owning Updater's dialogHeight.
 */
package com.tf.webtop.launcher;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;

import javax.swing.JPanel;

/**
 * Image panel
 */
class ImagePanel extends JPanel
{
    Dimension preferredSize;
    
    final Image image;
    final Updater updater;
    
    ImagePanel(Updater updater, Image image)
    {
        this.updater = updater;
        this.image = image;
        preferredSize = new Dimension(170, updater.dialogHeight);
    }
    
    @Override
    public void paint(Graphics g)
    {
        // Overriding paint itself means only the image is drawn, with no background, border or
        // child components.
        g.drawImage(image, 10, 14, this);
    }
    
    @Override
    public Dimension getPreferredSize()
    {
        return preferredSize;
    }
    
} // end class ImagePanel
