package com.inet.report.config.checker;

import com.inet.config.Configuration;
import com.inet.config.ConfigurationChangeEvent;
import com.inet.config.ConfigurationChangeListener;
import com.inet.config.ConfigurationManager;
import com.inet.lib.list.StringList;
import com.inet.lib.util.IOFunctions;
import com.inet.report.BaseUtils;
import com.inet.config.ConfigKey;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Helper class to check if a remote system is allowed to connect to this server.
 */
public class IPFilterChecker
{
    /**
     * Identity marker for "no filter configured": isAllowedHost compares by reference, so a parsed
     * filter that yields no allowed hosts gets a different empty array and does not take this
     * shortcut.
     */
    private static final String[] ALL_HOSTS_ARE_ALLOWED = new String[0];

    // list of allowed hosts
    private String[] allowedHosts = ALL_HOSTS_ARE_ALLOWED;

    /**
     * Stays null until a non-empty filter is parsed; isAllowedHost only reads it after the
     * ALL_HOSTS_ARE_ALLOWED shortcut and also guards against null.
     */
    private String[] blockedHosts = null;

    private String[][] allowedHostsRange = null;

    /**
     * Last filter string applied; the change listener compares against it so an unchanged setting
     * does not trigger a reparse.
     */
    private String currentIpFilter = "";

    /**
     * Creates a new instance. This is a singleton structure.
     * <p>
     * This listens to the {@link ConfigurationManager} for configuration changes and refreshes the lists of
     * allowed and blocked hosts if the IP filter setting of the current configuration has changed.
     * </p>
     */
    private IPFilterChecker()
    {
        final ConfigurationManager manager = ConfigurationManager.getInstance();
        manager.addConfigurationChangeListener( new ConfigurationChangeListener()
        {
            @Override
            public void configurationChanged( ConfigurationChangeEvent event )
            {
                // event type 3 is ignored
                if( !event.isCurrentConfiguration() || event.getType() == 3 )
                {
                    return;
                }
                Configuration configuration;
                try
                {
                    // The changed configuration is read directly so the comparison uses the new
                    // value, not whatever getCurrent returns.
                    configuration = manager.get( event.getChangedConfigurationScope(), event.getChangedConfigurationName() );
                    if( configuration != null
                        && !configuration.get( ConfigKey.REMOTE_INTERFACE_IPFILTER.getKey(), ConfigKey.REMOTE_INTERFACE_IPFILTER.getDefault() )
                            .equals( currentIpFilter ) )
                    {
                        refreshIpFilter();
                    }
                }
                catch( IllegalStateException ex )
                {
                    // ignore
                }
            }
        } );

        // Initial load; without it the checker would allow all hosts until the first configuration
        // change.
        refreshIpFilter();
    }

    /**
     * Standalone instance for performTheoreticalCheck: no listener is registered and the
     * configuration is never read.
     */
    private IPFilterChecker( String currentIpFilter )
    {
        this.currentIpFilter = currentIpFilter;
        setAdressFilter( this.currentIpFilter );
    }

    /**
     * Reloads the IP filter from the current configuration.
     */
    private void refreshIpFilter()
    {
        Configuration current = ConfigurationManager.getInstance().getCurrent();
        if( current != null )
        {
            try
            {
                // currentIpFilter is updated before parsing, so a failing parse still counts as
                // applied and is not retried for the same value.
                currentIpFilter =
                                current.get( ConfigKey.REMOTE_INTERFACE_IPFILTER.getKey(), ConfigKey.REMOTE_INTERFACE_IPFILTER.getDefault() );
                setAdressFilter( currentIpFilter );
            }
            catch( IllegalStateException e )
            {
                // do nothing
            }
        }
    }

    /**
     * Sets the list of allowed IP addresses and blocked IP addresses.
     *
     * @param ipFilter list of IP addresses or IP ranges where a leading '-' means the IP address is blocked. The full
     *            list looks like this: 203.0.113.10, 203.0.113.1-203.0.113.5, -203.0.113.7. Whitespaces will be
     *            ignored.
     */
    private void setAdressFilter( String ipFilter )
    {
        // An empty filter restores the allow-all marker but leaves the old blocked list and ranges
        // in place; they are not consulted while the marker is set.
        if( ipFilter.length() == 0 )
        {
            this.allowedHosts = ALL_HOSTS_ARE_ALLOWED;
            return;
        }

        // strip off all whitespaces
        String filter = ipFilter.replaceAll( "\\s", "" );
        StringList newList = new StringList();
        StringList blockedHosts_ = new StringList();
        Vector<String[]> newIPRangeList = new Vector<>();
        // Commas are returned as tokens; the length check below drops them, along with any other
        // one-character token.
        StringTokenizer tokenizer = new StringTokenizer( filter, ",", true );
        while( tokenizer.hasMoreElements() )
        {
            String str = tokenizer.nextToken().trim();
            // This also drops a lone "-" and any single-character address.
            if( str.length() <= 1 )
            {
                continue;
            }
            if( str.charAt( 0 ) == '-' )
            {
                if( str.length() > 1 )
                {
                    blockedHosts_.addElement( str.substring( 1, str.length() ) );
                }
            }
            else
            {
                // Only the first '-' splits the range; a second '-' makes the token invalid and it
                // is ignored, with a warning if warnings are enabled.
                if( str.indexOf( '-' ) != -1 )
                {
                    String from = str.substring( 0, str.indexOf( '-' ) );
                    String to = str.substring( str.indexOf( '-' ) + 1, str.length() );
                    if( to.indexOf( '-' ) == -1 )
                    {
                        newIPRangeList.add( new String[] { from, to } );
                    }
                    else if( BaseUtils.isWarning() )
                    {
                        BaseUtils.warning( "The ip address filter '" + str + "' is not valid and will not be used for filtering." );
                    }
                }
                else
                {
                    newList.addElement( str );
                }
            }
        }
        // Replaces all three lists together. A filter holding only blocked entries yields empty
        // allow lists, which isAllowedHost treats as allow-all except for the blocked hosts.
        this.allowedHosts = newList.toArray();
        this.blockedHosts = blockedHosts_.toArray();
        this.allowedHostsRange = new String[newIPRangeList.size()][2];
        for( int i = 0; i < this.allowedHostsRange.length; i++ )
        {
            this.allowedHostsRange[i] = newIPRangeList.elementAt( i );
        }
    }

    /**
     * Checks if an IP address is in the list of allowed or blocked addresses.
     *
     * @param host the IP address to check. It is assumed that the string is syntactically right.
     * @return true if the host is allowed
     */
    public boolean isAllowedHost( final String host )
    {
        // Reference comparison is intended; see ALL_HOSTS_ARE_ALLOWED.
        if( this.allowedHosts == ALL_HOSTS_ARE_ALLOWED )
        {
            return true;
        }
        try
        {
            // Blocked entries are checked first, so a block always wins over an allow entry or
            // range.
            if( blockedHosts != null && blockedHosts.length > 0 )
            {
                for( String curHost : blockedHosts )
                {
                    if( IOFunctions.compareIPAdress( curHost, host ) == 0 )
                    {
                        return false;
                    }
                    // A blocked entry also blocks the addresses it is a leading part of, e.g.
                    // 192.168.1 blocks 192.168.1.5 but not 192.168.10.5.
                    if( containsAddress( host, curHost ) || containsAddress( host, curHost + '.' ) )
                    {
                        return false;
                    }
                }
            }

            if( this.allowedHosts != null && this.allowedHosts.length > 0 )
            {
                for( String curHost : this.allowedHosts )
                {
                    // return true if the current host in the user list
                    if( IOFunctions.compareIPAdress( curHost, host ) == 0 )
                    {
                        return true;
                    }
                    if( containsAddress( host, curHost ) )
                    {
                        return true;
                    }
                }
            }
            // check if the remote host is inside an IP range
            for( String[] range : this.allowedHostsRange )
            {
                int compareFrom = IOFunctions.compareIPAdress( range[0], host );
                if( compareFrom == 0 )
                {
                    return true;
                }
                int compareTo = IOFunctions.compareIPAdress( range[1], host );
                if( compareTo == 0 )
                {
                    return true;
                }
                // The host is strictly inside the range when from is below it and to is above it,
                // judging by compareIPAdress returning -1 or 1.
                if( compareFrom == -1 && compareTo == 1 )
                {
                    return true;
                }
            }
        }
        catch( Throwable e )
        {
            BaseUtils.warning( e );
            return false;
        }
        // Reached only when nothing matched. If the filter had blocked entries only, every host
        // that was not blocked is allowed.
        if( this.allowedHosts.length == 0 && this.allowedHostsRange.length == 0 )
        {
            return true;
        }
        return false;
    }

    /**
     * Checks if the given address occurs in the host string as a complete address and not only as part of a longer
     * address. An address ending with '.' or ':' is treated as a prefix.
     *
     * @param host the host string
     * @param address the address to search for
     * @return true if the address occurs as a complete address
     */
    private static boolean containsAddress( String host, String address )
    {
        boolean ipv6 = address.indexOf( ':' ) != -1;
        char last = address.charAt( address.length() - 1 );
        boolean prefix = last == '.' || last == ':';
        // Checks every occurrence, so a partial match early in the string does not hide a complete
        // one later.
        for( int idx = host.indexOf( address ); idx != -1; idx = host.indexOf( address, idx + 1 ) )
        {
            int end = idx + address.length();
            // The address must start at the beginning of the host or after a non-address
            // character. The end needs the same check unless the address is a prefix.
            if( (idx == 0 || isAddressBoundary( host.charAt( idx - 1 ), ipv6 ))
                && (prefix || end == host.length() || isAddressBoundary( host.charAt( end ), ipv6 )) )
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks if a character can stand next to a complete address.
     *
     * @param c the character
     * @param ipv6 true if the address is an IPv6 address
     * @return true if the character is not part of the address
     */
    private static boolean isAddressBoundary( char c, boolean ipv6 )
    {
        // ':' counts as part of the address only for IPv6, so an IPv4 address followed by ":port"
        // still matches as a whole.
        return !Character.isLetterOrDigit( c ) && c != '.' && (!ipv6 || c != ':');
    }

    /**
     * Checks if two IP address are in the list of allowed IP addresses.
     *
     * @param host the IP address to check if can be allowed. It is assumed that the string is syntactically right.
     * @param secondHost the second IP address to check if can be allowed. It is assumed that the string is
     *            syntactically right.
     * @return true if the hosts are allowed.
     */
    public boolean isAllowedHost( final String host, final String secondHost )
    {
        final boolean allowed = isAllowedHost( host );
        // The second host is checked only if the first passed, and only when it is non-blank; both
        // must be allowed.
        if( allowed && secondHost != null && secondHost.trim().length() > 0 )
        {
            return isAllowedHost( secondHost.substring( secondHost.lastIndexOf( ',' ) + 1 ).trim() );
        }
        else
        {
            return allowed;
        }
    }

    /**
     * It loads the IP Address Filter from the configuration and initializes the white list and the black list.
     *
     * @return an instance of the {@link IPFilterChecker}
     */
    public static IPFilterChecker getInstance()
    {
        // Lazy creation is not synchronized. Concurrent first calls can each construct an instance
        // and register its own listener.
        if( INSTANCE == null )
        {
            INSTANCE = new IPFilterChecker();
        }

        return INSTANCE;
    }

    /**
     * Checks if two IP address are in the list of an IP address filter.
     *
     * @param host the IP address to check if can be allowed. It is assumed that the string is syntactically right.
     * @param secondaryHost the second IP address to check if can be allowed. It is assumed that the string is
     *            syntactically right.
     * @param ipAddressFilter The IP address filter used for the check.
     * @return true if the hosts are allowed.
     */
    public static boolean performTheoreticalCheck( final String host, final String secondaryHost, final String ipAddressFilter )
    {
        // Evaluates a filter string that has not been applied; the shared instance and its
        // listener are not touched.
        return new IPFilterChecker( ipAddressFilter ).isAllowedHost( host, secondaryHost );
    }

    private static IPFilterChecker INSTANCE;
}
