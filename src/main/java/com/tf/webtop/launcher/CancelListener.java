/*
 * Cancel button handler that records a refusal through Updater.setConfirmed(false), then disposes
 * the owner's confirm dialog and clears its reference.
 */
package com.tf.webtop.launcher;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listener of cancel button
 */
class CancelListener implements ActionListener {

  final Updater owner;

  CancelListener(Updater owner) {
    this.owner = owner;
  }

  public void actionPerformed(ActionEvent event) {
    Updater.setConfirmed(false);
    owner.confirmDialog.dispose();
    owner.confirmDialog = null;
  }
}
