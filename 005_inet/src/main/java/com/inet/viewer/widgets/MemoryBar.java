package com.inet.viewer.widgets;

import com.inet.viewer.i18n.Messages;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Timer;

/**
 The MemoryBar displays the amount of JVM memory used, refreshed
 once per second while the bar is shown.
 
 @see java.lang.Runtime
 */
public class MemoryBar
  extends BarPanel {

  /**
   * Builds the ui for the MemoryBar.
   */
  @Override
  void buildUi() {
    setColors(new Color(255, 255, 230), new Color(200, 200, 0));
    setUnit("M");
    setSeparator(" " + Messages.getMsg("MemoryBar.of") + " ");
    setBorder(BorderFactory.createLoweredBevelBorder());

    // Refresh at a set rate, 1 second is used.
    refreshTimer = new Timer(1000,
                             new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        // javax.swing.Timer calls this on the event dispatch thread, so the bar can be updated
        // directly.
        updateMemory();
      }
    });

    // Force the dimensions, in order to maintain a good gui.
    setMinimumSize(new Dimension(100, 25));
    setPreferredSize(new Dimension(100, 25));
    setMaximumSize(new Dimension(100, 25));

  }

  /**
   * Updates the total and used memory shown by this MemoryBar and the
   * tooltip with the maximum memory. Called by the refresh timer.
   */
  private void updateMemory() {
    Runtime runtime = Runtime.getRuntime();
    // Update max bar size
    int size = (int) (runtime.totalMemory() / 1048576);
    // Sizes are whole megabytes (1048576 = 1024 * 1024), so 268435456 bytes becomes 256. The
    // maximum is set only when it changes.
    if (size != getMaximum()) {
      setMaximum(size);
    }

    // Update memory used
    size = (int) ((runtime.totalMemory() - runtime.freeMemory()) / 1048576);
    if (size != getValue()) {
      setValue( (int) ((runtime.totalMemory() - runtime.freeMemory()) / 1048576));
    }

    setToolTipText(Messages.getMsg("MemoryBar.max_memory") + " " +
                   String.valueOf( (int) (runtime.maxMemory() / 1048576)) + " M");
  }

  @Override
  public void addNotify() {
    // The timer runs only while the bar is attached to a displayable hierarchy. The isRunning
    // check keeps repeated addNotify calls from restarting it.
    if ( !refreshTimer.isRunning()) {
      refreshTimer.start();
    }
    super.addNotify();
  }

  @Override
  public void removeNotify() {
    // Stopping here means a removed bar does not keep polling the Runtime once a second.
    if (refreshTimer.isRunning()) {
      refreshTimer.stop();
    }
    super.removeNotify();
  }
}
