package com.inet.viewer;

import java.beans.PropertyChangeListener;

/**
 *
 * The interface for the statusBar
 * 
 */
public interface StatusBar extends ViewerComponent {

	/**
	 * Set a new permanent status message
	 *
	 * @param message
	 *            the message to set
	 * @param error
	 *            true if the message is an error message (otherwise normal).
	 */
	public abstract void setStatusMessage(String message, boolean error);

	/**
	 * Clear the last set status message
	 */
	public abstract void clearStatusMessage();

	/**
	 * Get the current status message if there is one.
	 *
	 * @return the current status message or null
	 */
	public abstract String getStatusMessage();

	/**
	 * Set a new info message
	 *
	 * @param message
	 *            the message to set
	 */
	public abstract void setInfoMessage(String message);

	/**
	 * Get the current info message if there is one.
	 *
	 * @return the current info message or null
	 */
	public abstract String getInfoMessage();

	/**
	 * Clear the last set info message
	 */
	public abstract void clearInfoMessage();

	/**
	 * Shows or hides the status bar.
	 *
	 * @param show
	 *            Show or hide the bar.
	 */
	public abstract void setVisible(boolean show);

	/**
	 * Is the bar visible
	 *
	 * @return true for visible statusbars, false if it is not visible.
	 */
	public abstract boolean isVisible();

	/**
	 * Adds a {@link PropertyChangeListener} to the statusbar. This listener is
	 * notified for property changes of this statusbar.
	 *
	 * @param listener
	 *            the {@link PropertyChangeListener} to add
	 */
	public abstract void addStateChangeListener(
			final PropertyChangeListener listener);

	/**
	 * Removes a {@link PropertyChangeListener} from the statusbar.
	 *
	 * @param listener
	 *            the {@link PropertyChangeListener} to remove
	 * @see #addStateChangeListener(PropertyChangeListener)
	 */
	public abstract void removeStateChangeListener(
			final PropertyChangeListener listener);
}
