/*
 * Closing the update dialog window calls Updater.exit, which disposes the dialog and ends the
 * whole process with status 0.
 */
package com.tf.webtop.launcher;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class WindowCloseListener extends WindowAdapter
{
    final Updater updater;
    
    WindowCloseListener(Updater updater)
    {
        this.updater = updater;
    }
    
    @Override
    public void windowClosing(WindowEvent e)
    {
        updater.exit();
    }
} // end class WindowCloseListener
