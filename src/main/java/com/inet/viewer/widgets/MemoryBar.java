/*
 * Shows the JVM's heap use as a bar that refreshes once a second while the component is displayed.
 * A Swing timer created in initTimer calls updateMemory, which copies Runtime figures in whole
 * megabytes into the bar's maximum and value and puts the maximum heap into the tooltip. addNotify
 * and removeNotify start and stop that timer, so initTimer must have run before the bar is added
 * to a container.
 */
package com.inet.viewer.widgets;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Timer;

import com.inet.viewer.i18n.MessageBundle;

/**
 * This class describes a memory status bar
 *
 */
public class MemoryBar extends ProgressBar {

	/**
	 * @see com.inet.viewer.widgets.ProgressBar#initTimer()
	 */
	@Override
	void initTimer() {
		setColors(new Color( 0xFFFFE6 ), new Color( 0xC8C800 ));
		setPrefix("M"); 
		setSeparator(" "+MessageBundle.getMsg("MemoryBar.of")+" ");
		setBorder(BorderFactory.createLoweredBevelBorder());
		// A Swing Timer fires on the event dispatch thread, so updateMemory may change the
		// component directly; the delay is 1000 ms.
		animationTimer = new Timer(1000, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				updateMemory();
			}
		});
		setMinimumSize(new Dimension(100, 25));
		setPreferredSize(new Dimension(100, 25));
		setMaximumSize(new Dimension(100, 25));
	}

	private void updateMemory() {
		Runtime rt = Runtime.getRuntime();
		// Integer division truncates to whole megabytes, e.g. 268435456 bytes / 1048576 = 256. The
		// comparisons skip setter calls when nothing changed.
		int total = (int) (rt.totalMemory() / (1024 * 1024));
		if (total != getMaximum())
			setMaximum(total);
		// Used memory is total minus free, again truncated to megabytes.
		total = (int) ((rt.totalMemory() - rt.freeMemory()) / (1024 * 1024));
		if (total != getValue())
			setValue(total);
		setToolTipText(MessageBundle.getMsg("MemoryBar.max_memory") + " "
				+ String.valueOf((int) (rt.maxMemory() / (1024 * 1024))) + " M");
	}

	@Override
	public void addNotify() {
		// Polling runs only while the bar is part of a displayable hierarchy; the guard avoids
		// restarting a running timer.
		if (!animationTimer.isRunning())
			animationTimer.start();
		super.addNotify();
	}

	@Override
	public void removeNotify() {
		if (animationTimer.isRunning())
			animationTimer.stop();
		super.removeNotify();
	}
}
