package com.inet.viewer;

/**
 * Load information about page limit exceeded.
 */
public class PageLimitLoader extends Loader {

	private boolean pageLimitExceeded;

	@Override
	protected boolean load( int type ) {
		switch( type ) {
			// Token 121 carries a single boolean; other tokens go to Loader.
			case 121: // page limit exceeded
				pageLimitExceeded = readBoolean();
				return true;
			default:
				return super.load( type );
		}
	}

	boolean isPageLimitExceeded() {
		return pageLimitExceeded;
	}
}
