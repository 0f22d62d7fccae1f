/*
 * A placeholder Field for parser links that stores a name and a typ byte. Its value is always
 * null, and saving it as XML always throws IllegalArgumentException.
 */
package com.inet.report;

import java.io.PrintWriter;

/**
 * special field for parserlinks
 */
final class ParserFieldRefLink extends Field {

	private static final long serialVersionUID = 2684324604360145871L;

	byte typ;

	/**
	 * {@inheritDoc}
	 */
	@Override
	Field[] newFields( int len ) {
		return new Field[len];
	}

	@Override
	public void setName( String name ) {
		this.name = name;
	}

	@Override
	protected void saveFieldXML2( PrintWriter pwriter, int inset ) {
		throw new IllegalArgumentException( "Internal error, please report." );
	}

	@Override
	Object getValue() throws ReportException {
		return null;
	}

}
