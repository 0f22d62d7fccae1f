package com.inet.html.views;

import java.awt.Rectangle;

/**
 * This class extends a rectangle by a reference to the view. This will be used to store a reference
 * to a view while using TreeMap.subSet(..) to find a View via the beginning and the ending of this
 * View.
 */
public class ViewPositionInfo extends Rectangle {

	private static final long serialVersionUID = 1L;

	private BoxView view;

	/**
	 * A null rectangle leaves the bounds at zero. The fields are copied, so later changes to pi do
	 * not affect this object.
	 */
	public ViewPositionInfo( Rectangle pi, BoxView view ){
		if( pi != null ) {
			this.height = pi.height;
			this.width = pi.width;
			this.x = pi.x;
			this.y = pi.y;
		}
		this.view = view;
	}

	/**
	 * @return the view
	 */
	public BoxView getView(){
		return view;
	}
}
