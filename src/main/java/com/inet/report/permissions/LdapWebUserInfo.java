/*
 * Authenticates users against an LDAP server with a simple bind. The username and password come
 * from the Basic Authorization header that the superclass parses and passes to checkCredentials. A
 * successful bind stores the user name and the open context. isWebUserInRole later uses that
 * context to search the user's memberOf entries once, and caches the group names in lower case.
 * When no URI is given, the constructor picks a server in this order: a DNS SRV lookup for the
 * host's domain, the LOGONSERVER environment variable, and finally localhost on port 389.
 */
package com.inet.report.permissions;

import com.inet.report.BaseUtils;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URI;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;

import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.InvalidNameException;
import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapName;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A WebUserInfo that uses a LDAP database for user management.
 */
public class LdapWebUserInfo extends BasicAuthWebUserInfo
{

    /**
     * Provider URL for every bind; its path part, if any, also serves as the base DN for group
     * searches.
     */
    private final String uri;

    /**
     * Stays null until checkCredentials binds successfully.
     */
    private String userName;

    private final static String[] NAMING_CONTEXTS_ATTR = new String[]{ "namingContexts" };

    /**
     * Opened by checkCredentials and reused by isWebUserInRole, so group lookups need a prior
     * successful login.
     */
    private InitialLdapContext ldapContext;

    /**
     * Filled on the first isWebUserInRole call and then reused; lower-case group names, empty if
     * the lookup failed.
     */
    private HashSet<String> userGroups;

    /**
     * Creates a new instance of this class.
     * 
     * @param uri the LDAP uri
     */
    LdapWebUserInfo( String uri )
    {
        if( uri == null || uri.isEmpty() )
        {
            // Returns "host:port" from a DNS SRV record, or null when discovery fails.
            String ldapServerUri = findLdapServerUri();
            if( ldapServerUri != null )
            {
                uri = "ldap://" + ldapServerUri;
            }
            else
            {
                String logonServer = System.getenv( "LOGONSERVER" );
                if( logonServer != null )
                {
                    uri = "ldap:" + logonServer.replace( '\\', '/' );
                }
                else
                {
                    uri = "ldap://localhost:389/";
                }
            }
        }
        this.uri = uri;
    }

    @Override
    protected boolean checkCredentials( String username, String password, HttpServletRequest req, HttpServletResponse resp )
        throws Exception
    {
        // A simple bind with an empty password can succeed as an unauthenticated bind, so such
        // input is rejected before any bind and the browser is asked again.
        if( password == null || password.isEmpty() )
        {
            requestLoginData( req, resp, null, null );
            return false;
        }
        Hashtable<String, String> env = new Hashtable<String, String>();
        env.put( Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory" );
        env.put( Context.PROVIDER_URL, uri );
        env.put( Context.SECURITY_AUTHENTICATION, "simple" );

        env.put( Context.SECURITY_PRINCIPAL, username );
        env.put( Context.SECURITY_CREDENTIALS, password );

        // Tells the service provider how it can process LDAP V3 referrals
        env.put( Context.REFERRAL, "follow" );
        try
        {
            try
            {
                // The bind happens while the context is constructed; constructing it without an
                // exception means the server accepted the credentials.
                ldapContext = new InitialLdapContext( env, null );
            }
            catch( InvalidNameException ex )
            { // Retry with uid=
                // A principal such as "CORP\jdoe" is retried as "uid=jdoe,dc=CORP"; one without a
                // backslash becomes "uid=jdoe".
                String[] domainAndUser = username.split( "\\\\", 2 );
                if( domainAndUser.length == 2 )
                {
                    env.put( Context.SECURITY_PRINCIPAL, "uid=" + domainAndUser[1] + ",dc=" + domainAndUser[0] );
                }
                else
                {
                    env.put( Context.SECURITY_PRINCIPAL, "uid=" + username );
                }
                ldapContext = new InitialLdapContext( env, null );
            }
        }
        catch( AuthenticationException ex )
        {
            if( BaseUtils.isDebug() )
            {
                BaseUtils.debug( ex );
            }
            requestLoginData( req, resp, null, null );
            return false;
        }
        // no exception, so accept the user
        userName = username;
        return true;
    }

    @Override
    public String getWebUserName()
    {
        return userName;
    }

    @Override
    public boolean isWebUserInRole( String role )
    {
        if( userGroups == null )
        {
            userGroups = new HashSet<String>();
            try
            {
                SearchControls searchControls = new SearchControls();
                searchControls.setReturningAttributes( new String[]{ "memberOf" } );
                searchControls.setSearchScope( SearchControls.SUBTREE_SCOPE );
                // Strips a domain prefix, so "CORP\jdoe" is searched as CN "jdoe".
                int domain = userName.indexOf( '\\' );
                String commonName = domain >= 0 ? userName.substring( domain + 1 ) : userName;
                // the user name is passed as filter argument, so that it is escaped
                String filter = "(&(objectCategory=person)(CN={0}))";
                Object[] filterArgs = { commonName };

                URI base = new URI( uri );
                String baseDN = base.getPath();
                List<String> searchDNs = new ArrayList<String>();
                if( baseDN == null || baseDN.isEmpty() )
                {
                    // Without a base DN in the URI, the namingContexts attribute of the root entry
                    // supplies the subtrees to search.
                    Attributes sysattrs = ldapContext.getAttributes( "", NAMING_CONTEXTS_ATTR );
                    Attribute namingContextsAttr = sysattrs.get( NAMING_CONTEXTS_ATTR[0] );
                    for( int i = 0, size = namingContextsAttr.size(); i < size; i++ )
                    {
                        Object nc = namingContextsAttr.get( i );
                        if( nc != null )
                        {
                            searchDNs.add( nc.toString() );
                        }
                    }
                }
                else
                {
                    // The empty name searches relative to the provider URL, which already includes
                    // the base DN.
                    searchDNs.add( "" );
                }
                for( int i = 0; i < searchDNs.size(); i++ )
                {
                    NamingEnumeration<SearchResult> found = ldapContext.search( searchDNs.get( i ), filter, filterArgs, searchControls );
                    if( found.hasMoreElements() )
                    {
                        Attributes attrs = found.nextElement().getAttributes();
                        Attribute memberof = attrs.get( "memberOf" );
                        if( memberof != null )
                        {
                            for( NamingEnumeration<?> allGroups = memberof.getAll(); allGroups.hasMoreElements(); )
                            {
                                Object o = allGroups.nextElement();
                                // "CN=C_Marketing,OU=groups,o=firma,c=de"
                                LdapName name = new LdapName( o.toString() );
                                // LdapName indexes RDNs from the right, so counting down finds the
                                // leftmost CN first. "CN=Sales,OU=groups,DC=example" yields
                                // "sales".
                                for( int j = name.size() - 1; j >= 0; j-- )
                                {
                                    String part = name.get( j );
                                    // The prefix test is case-sensitive, so an RDN written as
                                    // "cn=" is not taken.
                                    if( part.startsWith( "CN=" ) )
                                    {
                                        userGroups.add( part.substring( 3 ).toLowerCase() );
                                        break;
                                    }
                                }
                            }
                        }
                        // The first search base that returns an entry ends the loop, and only that
                        // entry's groups are used.
                        break;
                    }
                    // Reached only when this search base returned no entry, since a hit breaks out
                    // before this line.
                    BaseUtils.debug( "User data not found for: '" + filter + "' in '" + searchDNs.get( i ) + '\'' );
                }
            }
            catch( Exception ex )
            {
                // Any failure leaves userGroups holding whatever was added so far. Because it is
                // no longer null, later calls do not retry the lookup.
                BaseUtils.debug( ex );
            }
            if( BaseUtils.isDebug() )
            {
                BaseUtils.debug( "Groups: " + userGroups );
            }
        }
        // Both sides are lower-cased, so role matching ignores case.
        return userGroups.contains( role.toLowerCase() );
    }

    @Override
    public boolean isSystemAdministrator()
    {
        return false;
    }

    String findLdapServerUri()
    {
        try
        {
            Hashtable<String, String> dnsEnv = new Hashtable<String, String>();
            dnsEnv.put( Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.dns.DnsContextFactory" );
            DirContext dns = new InitialDirContext( dnsEnv );
            InetAddress address = InetAddress.getLocalHost();
            String localhost = address.getCanonicalHostName();
            // A canonical name equal to the numeric address means reverse lookup failed, so the
            // name is resolved through the network interfaces instead.
            if( localhost.equals( address.getHostAddress() ) )
            {
                localhost = resolveLocalHostName( dns );
            }
            // localhost should now be DNS name like: xyz.domain.example
            int posOfDot = localhost.indexOf( '.' );
            if( posOfDot < 0 )
            {
                localhost = resolveLocalHostName( dns );
                posOfDot = localhost.indexOf( '.' );
                if( posOfDot < 0 )
                {
                    return null;
                }
            }
            // For "host.corp.example" the zone is "corp.example", and the SRV query goes to
            // "_ldap._tcp.corp.example".
            String zone = localhost.substring( posOfDot + 1 );
            Attributes attrs = dns.getAttributes( "_ldap._tcp." + zone, new String[]{ "SRV" } );
            // 0 100 389 ldap.domain.example.
            String server = ( (Attribute)attrs.getAll().nextElement() ).get().toString();
            String[] parts = server.split( " " );
            // Only the first SRV record is used; its fields are priority, weight, port and target,
            // so "0 100 389 ldap.corp.example." gives "ldap.corp.example.:389".
            return parts[3] + ":" + parts[2];
        }
        catch( Exception ex )
        {
            // Any failure, including a missing SRV record, returns null so the constructor falls
            // back to LOGONSERVER or localhost.
            BaseUtils.printStackTrace( ex );
            return null;
        }
    }

    /**
     * Get the OS hostname.domain, by search a non loopback adresses and do a reverse lookup.
     * 
     * @param dns the DNS context to resolve the name.
     * @return the matching hostname.domain
     * @throws Exception any error that occurred.
     */
    private String resolveLocalHostName( DirContext dns ) throws Exception
    {
        Exception lastEx = null;
        for( Enumeration<NetworkInterface> nics = NetworkInterface.getNetworkInterfaces(); nics.hasMoreElements(); )
        {
            NetworkInterface nic = nics.nextElement();
            if( !nic.isLoopback() )
            {
                for( Enumeration<InetAddress> addresses = nic.getInetAddresses(); addresses.hasMoreElements(); )
                {
                    InetAddress address = addresses.nextElement();
                    // Only non-loopback IPv4 addresses are tried, because the reverse name built
                    // below expects four dotted parts.
                    if( address.isLoopbackAddress() || address instanceof Inet6Address )
                    {
                        continue;
                    }
                    String localhost = address.getCanonicalHostName();
                    // A name containing a dot is taken as host plus domain; a bare host name falls
                    // through to the PTR query.
                    if( !localhost.equals( address.getHostAddress() ) && localhost.indexOf( '.' ) > 0 )
                    {
                        return localhost;
                    }
                    // a.b.c.d => d.c.b.a.in-addr.arpa.
                    String[] parts = address.getHostAddress().split( "\\." );
                    StringBuilder hassAddress = new StringBuilder();
                    hassAddress.append( parts[3] ).append( '.' );
                    hassAddress.append( parts[2] ).append( '.' );
                    hassAddress.append( parts[1] ).append( '.' );
                    hassAddress.append( parts[0] ).append( ".in-addr.arpa." );
                    try
                    {
                        Attributes attrs = dns.getAttributes( hassAddress.toString(), new String[]{ "PTR" } );
                        Object p = attrs.get( "PTR" ).get();
                        // Returns the first address whose PTR lookup succeeds; the value may end
                        // with a trailing dot.
                        return p.toString();
                    }
                    catch( Exception ex )
                    {
                        lastEx = ex;
                    }
                }
            }
        }
        // Throws the last PTR failure, or "No network" when no usable address was found.
        if( lastEx == null )
        {
            lastEx = new IllegalStateException( "No network" );
        }
        throw lastEx;
    }
}
