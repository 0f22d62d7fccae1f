package com.inet.report.layout;

/**
 * <p>
 * A LayoutItem is a item within a text stream.
 * </p>
 * 
 */
public abstract class LayoutItem {
    /**
     * Set by an implementation once its content exceeds the available height.
     */
    boolean overflowed = false;
	/** This method should add the item to the layout, or return false if the
	 * item doesn't fit. It can also throw an exception.
	 * @param cur item to add
	 * @return <code>true</code> if item was added
	 */
	public abstract boolean addItem(LineLayout cur) throws LayoutException;
}
