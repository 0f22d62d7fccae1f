package com.inet.report.layout;

/**
 * A LayoutElement for a tab which has a width and draws nothing.
 */
public class TabStop extends LayoutElement {

	/**
	 * A tab stop element.
	 */
	public final static LayoutElement TAB = new TabStop( 300 );

	/**
	 * True when this tab is not aligned to the left border.
	 */
	private boolean inline;

	/**
	 * Create a tab row.
	 * 
	 * @param size the width of the tab row.
	 */
	public TabStop( int size ) {
		setSize( size );
		kind = 5;
	}

	/**
	 * Create a tab row.
	 * 
	 * @param size the width of the tab row.
	 * @param inline true when this tab is not aligned to the left border.
	 */
	public TabStop( int size, boolean inline ) {
		this( size );
		this.inline = inline;
	}

	@Override
	public String toString() {
		return "\t";
	}

}
