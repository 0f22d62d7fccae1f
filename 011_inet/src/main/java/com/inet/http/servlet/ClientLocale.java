package com.inet.http.servlet;

import com.inet.annotations.InternalApi;

import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

@InternalApi
public class ClientLocale {

	/**
	 * Returns the default locale of the JVM.
	 */
	@Nonnull
	public static Locale getThreadLocale()
	{
		return Locale.getDefault();
	}

	/**
	 * Not supported here; always throws an IllegalStateException.
	 */
	public static void setThreadLocale( @Nullable Locale locale )
	{
		// This class only fails when picked up instead of the intended implementation; class path
		// order decides which one loads.
		throw new IllegalStateException( "PLEASE CHECK YOUR CLASSPATH! "
			+ "If you want to use pdfcjunit with the PDFC core jars make sure the pdfc.jar comes first in the class path of your application." );
	}
}
