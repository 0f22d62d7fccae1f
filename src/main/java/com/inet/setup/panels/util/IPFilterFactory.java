package com.inet.setup.panels.util;

/**
 * Factory which shows ip adress addresses by java version
 * 
 */
public class IPFilterFactory
{

	/**
	 * Finds class names for java version 1.6 and 1.7 (IPFilterValues6) and java
	 * version 1.4 and 1.5 (IPFilterValues5)
	 * 
	 * @param javaVersion
	 *            the current registered java version
	 * @return returns registered ip addresses
	 */
	public static String getIPFilter(String javaVersion)
	{
		String values5ClassName = "com.inet.setup.panels.util.IPFilterValues5";
		String values6ClassName = "com.inet.setup.panels.util.IPFilterValues6";
		
		String className = "";
		String value     = "";
		
		// Versions 1.4 and 1.5 use the Values5 class; every other value, null included, uses
		// Values6.
		if ("1.4".equals(javaVersion))
		{
			className = values5ClassName;
		}
		else if ("1.5".equals(javaVersion))
		{
			className = values5ClassName;
		}
		else if ("1.6".equals(javaVersion))
		{
			className = values6ClassName;
		}
		else if ("1.7".equals(javaVersion))
		{
			className = values6ClassName;
		}
		else
		{
			className = values6ClassName; // take the highest java level available
		}

		try
		{
			// Loaded by name so that only the chosen class must be linkable on the running JVM.
			Class<?> clazz = Class.forName(className);
			IPFilterValueInterface iPFilterValues = (IPFilterValueInterface) clazz.newInstance();

			value = (String) clazz.getMethod("getAvailableIPAddresses").invoke(iPFilterValues);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		// On any failure an empty string is returned rather than null.
		return value; 
	}
}
