package com.inet.report;

import java.io.PrintWriter;

/**
 * A placeholder field that stores a name; writing it throws an internal error.
 */
final class InternalErrorField extends Field {

	byte kind;

	/**
	 * Create an empty array of fields with the given length.
	 */
	@Override
	Field[] getSubFields(int fcc) {
		Field[] f = new Field[fcc];
		return f;
	}

	@Override
	public void setName(String n) {
		name = n;
	}

	/**
	 * Not supported for this field.
	 */
	@Override
	protected void writeChildren(PrintWriter p, int i) {
		throw new IllegalArgumentException("Internal error, please report.");
	}

	/**
	 * Not supported for this field.
	 */
	@Override
	protected void writeContent(PrintWriter p, int i) {
		throw new IllegalArgumentException("Internal error, please report.");
	}
}
