/*
 * Loader that reads token 120's flag, throws if the cached report is gone, and still passes every
 * token on to Loader.
 */
package com.inet.viewer;

public class CachedReportLoader extends Loader {
	@Override
	protected boolean load( int type ) {
		if( type == 120 ) { // cached report available
			boolean available = readBoolean();
			if( !available ) {
				throw new ViewerException( "The report has been removed from the server cache. This message should not be visible." );
			}
		}
		return super.load( type );
	}
}
