package com.tf.webtop.launcher;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Closes the confirmation dialog of the updater given in the constructor
 */
class CloseAction extends AbstractAction {
    
    final Updater owner;

    CloseAction(Updater owner) {
        this.owner = owner;
    }

    public void actionPerformed(ActionEvent e) {
        // confirmDialog is read at click time, so it must be set by then.
        Updater.setConfirmed(false);
        owner.confirmDialog.dispose();
        owner.confirmDialog = null;
    }
}
