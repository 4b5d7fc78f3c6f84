/*
 * Button action that ends the updater by calling exit on the Updater passed to its constructor.
 */
package com.tf.webtop.launcher;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Asks the updater to exit
 */
class UpdateAction extends AbstractAction {
    
    final Updater owner;

    UpdateAction(Updater owner) {
        this.owner = owner;
    }

    public void actionPerformed(ActionEvent e) {
        owner.exit();
    }
}
