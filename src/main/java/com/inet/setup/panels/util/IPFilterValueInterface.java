package com.inet.setup.panels.util;

/**
 * Interface for IP Address Formats
 * 
 */
public interface IPFilterValueInterface
{	
	/**
	 * Returns ip address formats
	 * 
	 * @return the registered ip address formats
	 */
	String getAvailableIPAddresses();
}
