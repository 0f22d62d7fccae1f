/*
 * Signals that a ReportCacheKey has no cache entry, with a localized KeyNotFound message built
 * from the key and that error's code number.
 */
package com.inet.report.cache;

import com.inet.report.ReportException;
import com.inet.report.i18n.ErrorCode;
import com.inet.report.i18n.LocalizedMessages;

public class KeyNotFoundException extends ReportException {

	public KeyNotFoundException( ReportCacheKey key ) {
		super( LocalizedMessages.getMsg( ErrorCode.KeyNotFound.name(), key ),
				ErrorCode.KeyNotFound.getErrorCodeNumber() );
	}
}
