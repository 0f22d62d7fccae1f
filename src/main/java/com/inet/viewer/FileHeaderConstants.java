package com.inet.viewer;

/**
 * Constants of the report file header.
 */
public interface FileHeaderConstants {
	// ------------------------------------------------------------
	// constants: report file header
	// ------------------------------------------------------------

	/**
	 * Magic bytes identifying the report file format.
	 */
	public static final byte[] HEADER_MAGIC = { 26, 'X', 'M', 'L' };
}
