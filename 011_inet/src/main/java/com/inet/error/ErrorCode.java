package com.inet.error;

import com.inet.annotations.InternalApi;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Represents a custom error.
 */
@InternalApi
public interface ErrorCode {

	/**
	 * @return the errorCode is the enum name
	 */
	String name();

	/**
	 * @return the TechnicalNumber
	 */
	int getErrorCodeNumber();

	/**
	 * Get the translation of the error. Look for the translation in LanguageResources.properties or
	 * LanguageResources_XX.properties in the package of the enum. If no translation is found the errorCode name is
	 * returned.
	 * 
	 * @param params to format the translation with MessageFormat
	 * @return the translation of the errorcode.
	 */
	default String getMsg( Object... params )
	{
		String baseName = this.getClass().getName();
		baseName = baseName.substring( 0, baseName.lastIndexOf( '.' ) ) + ".LanguageResources";

		// The bundle is resolved beside the enum's own package, so each enum module ships its own
		// LanguageResources files.
		ResourceBundle bundle = ErrorCodeHelper.getBundle( baseName, this.getClass() );
		String msg = name();
		// A missing bundle or key leaves the enum name as the message instead of failing.
		try
		{
			msg = bundle.getString( msg );

		}
		catch( Exception ignore )
		{
		}
		// Formatting errors from a malformed pattern or unexpected params are swallowed, returning
		// the unformatted text.
		try
		{
			msg = MessageFormat.format( msg, params );
		}
		catch( Exception ignore )
		{
		}
		return msg;
	}

	/**
	 * Return the ErrorCode that was registered with the error code number. If the errorNumber is not registered null
	 * is returned.
	 * 
	 * @param errorNumber the error code number that was registered with a ErrorCode
	 * @return the ErrorCode or null.
	 */
	static ErrorCode valueOf( int errorNumber )
	{
		// Returns null until the owning enum class has been passed to ErrorCodeHelper.register.
		return ErrorCodeHelper.ERROR_CODES.get( errorNumber );
	}

	/**
	 * Throws the given throwable without the need to declare it.
	 */
	@SuppressWarnings("unchecked")
	static <E extends Throwable> E throwAny( Throwable e ) throws E
	{
		// The unchecked cast lets a checked exception escape a method that does not declare it;
		// the return type only lets callers write "throw throwAny(e)".
		throw (E)e;
	}
}
