package com.inet.report;

import java.io.PrintWriter;

/**
* Dummy class that holds a field kind value until the corresponding
* field has a name.
*/
final class FieldKindHolder extends Field
{
	private static final long serialVersionUID = 2684324604360145871L;

	/**
	 * Field kind.
	 */
	byte kind;

	@Override
	Field[] getSubFields( int type )
	{
		return new Field[type];
	}

	@Override
	public void setName( String name )
	{
		this.name = name;
	}

	/**
	 * Not a valid operation.
	 */
	@Override
	protected void writeBody( PrintWriter pr, int ind )
	{
		throw new IllegalArgumentException( "Internal error, please report." );
	}
}
