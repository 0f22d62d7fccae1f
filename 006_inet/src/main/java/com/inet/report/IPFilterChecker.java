package com.inet.report;

import com.inet.lib.list.StringList;
import com.inet.lib.util.IOFunctions;
import com.inet.report.config.Configuration;
import com.inet.report.config.ConfigurationChangeEvent;
import com.inet.report.config.ConfigurationChangeListener;
import com.inet.report.config.ConfigurationManager;
import com.inet.report.config.structure.model.ConfigKey;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 * This class holds the filters for report engine to decide which IP's to serve
 * or not.
 * <p>
 * Example filter are
 * <ul>
 * <li>100.100.100.100, </li>
 * <li>100.100.100.100-100.200.200.200,</li>
 * <li>-100.100.100.100</li>
 * </ul>
 * </p>
 */
public class IPFilterChecker
{

	/**
	 * Fixes the allowed IP adresses to be plain Strings.
	 */
	private String[] filters = EMPTY;

	/**
	 * Fixes the not allowed IP adresses to be plain String.
	 */
	private String[] excludedAddresses = null;

	/**
	 * Fixes the ranges of allowed IP adresses, all filters are composed by two
	 * Strings: the start and the end.
	 */
	private String[][] rangeFilters = null;

	private String filterSpec = "";

	private static final String[] EMPTY = new String[0];

	private static IPFilterChecker instance;

	private IPFilterChecker()
	{
		final ConfigurationManager configManager = ConfigurationManager.getInstance();
		ConfigurationChangeListener configChangeListener = new ConfigurationChangeListener()
		{
			@Override
			public void configurationChanged( ConfigurationChangeEvent ce )
			{
				if( ce.isCurrentConfiguration() && ce.getType() != 3)
				{
					try
					{
						Configuration changedConfig = configManager.get( ce.getChangedConfigurationScope(), ce.getChangedConfigurationName() );
						if( changedConfig != null )
						{
							String newFilterSpec = changedConfig.get( ConfigKey.REMOTE_INTERFACE_IPFILTER.getKey(),
									ConfigKey.REMOTE_INTERFACE_IPFILTER.getDefault());
							if( !newFilterSpec.equals( filterSpec ) )
							{
								reloadFromConfiguration();
							}
						}
					}
					catch( IllegalStateException e )
					{
						// ignore invalid configurated properties
					}
				}
			}
		};
		configManager.addConfigurationChangeListener( configChangeListener );
		reloadFromConfiguration();
	}
	
	private IPFilterChecker( String filterSpecification )
	{
		filterSpec = filterSpecification;
		parseFilters( filterSpec );
	}
	
	private void reloadFromConfiguration()
	{
		Configuration configuration = ConfigurationManager.getInstance().getCurrent();
		if( configuration != null )
		{
			try
			{
				filterSpec = configuration.get( ConfigKey.REMOTE_INTERFACE_IPFILTER.getKey(),
						ConfigKey.REMOTE_INTERFACE_IPFILTER.getDefault());
				parseFilters( filterSpec );
			}
			catch( IllegalStateException e )
			{
				// ignore invalid configurated properties
			}
		}
	}
	
	/**
	 * parses the filter specification and fixes all the filters found into the
	 * arrays.
	 * 
	 * @param filterSpecification
	 *            the filter to parse.
	 */
	private void parseFilters( String filterSpecification )
	{
		if( filterSpecification.length() == 0 )
		{
			filters = EMPTY;
			return;
		}
		filterSpecification = filterSpecification.replaceAll("\\s", "");  // remove all whitespaces
		StringList adrs = new StringList();
		StringList excludedAdrs = new StringList();
		Vector<String[]> ranges = new Vector<String[]>();
		StringTokenizer st = new StringTokenizer( filterSpecification, ",", true );
		while( st.hasMoreElements() )
		{
			String token = st.nextToken().trim();
			if( token.length() > 1 )
			{
				if( token.charAt( 0 ) == '-' )
				{
					if( token.length() > 1 )
					{
						excludedAdrs.addElement( token.substring( 1, token.length() ) );
					}
				}
				else if( token.indexOf( '-' ) != -1 )
				{
					String start = token.substring( 0, token.indexOf( '-' ) );
					String end = token.substring( token.indexOf( '-' ) + 1, token.length() );
					// support only one end
					if( end.indexOf( '-' ) == -1 )
					{
						ranges.add( new String[] { start, end } );
					}
					else
					{
						if( BaseUtils.isWarning() )
						{
							BaseUtils.warning( "The ip address filter '" + token + "' is not valid and will not be used for filtering." );
						}
					}
				}
				else
				{
					adrs.addElement( token );
				}
			}
		}
		filters = adrs.toArray();
		excludedAddresses = excludedAdrs.toArray();
		rangeFilters = new String[ranges.size()][2];
		for( int i = 0; i < rangeFilters.length; i++ ) 
		{
			rangeFilters[i] = ranges.elementAt( i );
		}
	}

	/**
	 * Checks if the filter allows or disallows the given IP url.
	 * 
	 * @param address
	 *            the IP address to check.
	 * @return true if allowed false if denied.
	 */
	public boolean isAddressAllowed(String address)
	{
		if (filters == EMPTY)
		{
			return true;
		}
		try
		{
			if (excludedAddresses != null && excludedAddresses.length > 0)
			{
				for (String excludedAdress : excludedAddresses)
				{
					if (IOFunctions.compareIPAdress(excludedAdress, address) == 0)
					{
						return false;
					}
					if (matchesAddressPrefix(address, excludedAdress))
					{
						return false;
					}
				}
			}
			if (filters != null && filters.length > 0)
			{
				for (String filter : filters)
				{
					if (IOFunctions.compareIPAdress(filter, address) == 0)
					{
						return true;
					}
					if (matchesAddressPrefix(address, filter))
					{
						return true;
					}
				}
			}
			for (String[] rangeFilter : rangeFilters)
			{
				int s = IOFunctions.compareIPAdress(rangeFilter[0], address);
				if (s == 0)
				{
					return true;
				}
				int e = IOFunctions.compareIPAdress(rangeFilter[1], address);
				if (e == 0)
				{
					return true;
				}
				if(s == -1 && e == 1) 
				{
					return true;
				}
			}
		}
		catch( Throwable th )
		{
			BaseUtils.warning(th);
			return false;
		}
		return !(filters.length != 0 || rangeFilters.length != 0);
	}

	/**
	 * Checks whether one of the comma separated addresses is the given filter address or starts with it
	 * up to a complete address part.
	 * @param addresses the addresses to check
	 * @param filter the filter address or address prefix
	 * @return true if one of the addresses matches
	 */
	private static boolean matchesAddressPrefix(String addresses, String filter)
	{
		for (String part : addresses.split(","))
		{
			part = part.trim();
			if (!part.startsWith(filter))
			{
				continue;
			}
			if (part.length() == filter.length() || filter.endsWith(".") || filter.endsWith(":"))
			{
				return true;
			}
			char next = part.charAt(filter.length());
			if (next == '.' || next == ':')
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * check if the request is allowed based on the remote address and the X-Forwarded-For header field.
	 * @param remoteAddress the remote adress of the requesting client
	 * @param xForwardedForHeaderField the value of the X-Forwarded-For header field
	 * @return <code>true</code>, if the request should be processed.
	 */
	public boolean isAllowed(String remoteAddress, String xForwardedForHeaderField) {
		boolean result = isAddressAllowed(remoteAddress);
		if (result && xForwardedForHeaderField != null && xForwardedForHeaderField.trim().length() > 0) {
			result = isAddressAllowed(xForwardedForHeaderField.substring(xForwardedForHeaderField.lastIndexOf(',') + 1).trim());
		}
		return result;
	}

	/**
	 * return a static filter checker. The filter is read from the current configuration.
	 * @return the static instsance
	 */
	public static IPFilterChecker getInstance()
	{
		if (instance == null)
		{
			instance = new IPFilterChecker();
		}
		return instance;
	}
	
	public static boolean performTheoreticalCheck(String remoteAddress, String xForwardedForHeaderField, String filterSpecification )
	{
		IPFilterChecker checker = new IPFilterChecker(filterSpecification);
		return checker.isAllowed( remoteAddress, xForwardedForHeaderField );
	}

}
