/*
 * Confirm button handler that records acceptance through Updater.setConfirmed(true), then disposes
 * the owner's confirm dialog and clears its reference.
 */
package com.tf.webtop.launcher;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listener of confirm button
 */
class ConfirmListener implements ActionListener {

  final Updater owner;

  ConfirmListener(Updater owner) {
    this.owner = owner;
  }

  public void actionPerformed(ActionEvent event) {
    Updater.setConfirmed(true);
    owner.confirmDialog.dispose();
    owner.confirmDialog = null;
  }
}
