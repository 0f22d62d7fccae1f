package com.inet.report.permissions;

import com.inet.lib.util.StringFunctions;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

/**
 * Instances of this class contains all information about users, roles and corresponding rights for report patterns.
 * 
 * 
 */
public class PermissionUrlObject {
	final static int ENTRY_TYPE_ROLE = 1;

	final static int ENTRY_TYPE_USER = 2;

	public final static String WEB_USER_INFO = "WebUserInfo";

	/**
	 * Hashtable to save the report patterns and the corresponding rights
	 */
	private Hashtable<String, PatternEntry> patterns = new Hashtable<String, PatternEntry>();

	public void addReportPattern( String Pattern )
	{
		if( Pattern == null )
		{
			throw new IllegalArgumentException( "parameter Pattern: Could not be null." );
		}
		if( !patterns.containsKey( Pattern ) )
		{
			PatternEntry newEntry = new PatternEntry();
			patterns.put( Pattern, newEntry );
		}
	}

	/**
	 * Remove a report definition with given name
	 * 
	 * @param Pattern pattern to remove
	 */
	public void removeReportPattern( String Pattern )
	{
		patterns.remove( Pattern );
	}

	/**
	 * Test if a pattern is defined
	 * 
	 * @param Pattern Pattern for test
	 * @return true, if pattern is known
	 */
	public boolean containsPattern( String Pattern )
	{
		return patterns.containsKey( Pattern );
	}

	/**
	 * Add role to the access control
	 * 
	 * @param pattern pattern to apply the permissions to
	 * @param name the role name to add
	 * @param permission the permissions to set
	 */
	public void addRolePermission( String pattern, String name, int permission )
	{
		addPermission( pattern, ENTRY_TYPE_ROLE, name, permission );
	}

	/**
	 * Add a user to the access control
	 * 
	 * @param pattern pattern to apply the permissions to
	 * @param name the user name to add
	 * @param permission the permissions to set
	 */
	public void addUserPermission( String pattern, String name, int permission )
	{
		addPermission( pattern, ENTRY_TYPE_USER, name, permission );
	}

	/**
	 * Add permissions for roles and users
	 * 
	 * @param reportPattern the report pattern to apply the rights to
	 * @param type the {@link #ENTRY_TYPE_USER} or {@link #ENTRY_TYPE_ROLE}
	 * @param name the name of the role or user
	 * @param permission the permission bits
	 */
	void addPermission( String reportPattern, int type, String name, int permission )
	{
		if( reportPattern == null )
		{
			throw new IllegalArgumentException();
		}
		PatternEntry entry;
		entry = patterns.get( reportPattern );
		if( entry == null )
		{
			entry = new PatternEntry();
			patterns.put( reportPattern, entry );
		}
		if( type == ENTRY_TYPE_ROLE )
		{
			entry.addRoleBits( name, permission );
		}
		else if( type == ENTRY_TYPE_USER )
		{
			entry.addUserBits( name, permission );
		}
	}

	/**
	 * Remove a permission for role
	 * 
	 * @param pattern Pattern to define object the permission is set
	 * @param name Name of the role
	 * @param permission Permission to remove
	 */
	public void removeRolePermission( String pattern, String name, int permission )
	{
		removePermission( pattern, ENTRY_TYPE_ROLE, name, permission );
	}

	/**
	 * Remove a permission for user
	 * 
	 * @param pattern Pattern to define object the permission is set
	 * @param name Name of the user
	 * @param permission Permission to remove
	 */
	public void removeUserPermission( String pattern, String name, int permission )
	{
		removePermission( pattern, ENTRY_TYPE_USER, name, permission );
	}

	/**
	 * Remove a permission for a role or user from the pattern.
	 * 
	 * @param Pattern pattern were the permissions are removed from
	 * @param type the {@link #ENTRY_TYPE_USER} or {@link #ENTRY_TYPE_ROLE}
	 * @param name the name of the role or user
	 * @param permission the permissions to remove
	 */
	void removePermission( String Pattern, int type, String name, int permission )
	{
		PatternEntry entry = patterns.get( Pattern );
		if( entry == null )
		{
			return;
		}
		if( type == ENTRY_TYPE_ROLE )
		{
			entry.removeRoleBits( name, permission );
		}
		else if( type == ENTRY_TYPE_USER )
		{
			entry.removeUserBits( name, permission );
		}
		if( entry.getEntryCount() == 0 )
		{
			patterns.remove( Pattern );
		}
	}

	/**
	 * Dumps the patterns with their user and role permissions
	 */
	@Override
	public String toString()
	{
		String result = new String();
		for( String path : patterns.keySet() )
		{
			result += "<reports pattern=" + path + ">\n";
			PatternEntry entry = patterns.get( path );
			Iterator<String> iterator = entry.getUserNames2().iterator();
			while( iterator.hasNext() )
			{
				result += "   <type=user ";
				String name = iterator.next();
				result += "name=" + name + " ";
				result += "permission=" + entry.getUserBits( name ) + ">\n";
			}
			iterator = entry.getRoleNames2().iterator();
			while( iterator.hasNext() )
			{
				result += "   <type=role ";
				String name = iterator.next();
				result += "name=" + name + " ";
				result += "permission=" + entry.getRoleBits( name ) + ">\n";
			}
		}
		return result;
	}

	/**
	 * get a String-Array with patterns, which are available
	 * 
	 * @return String-array of patterns
	 */
	public String[] getPatterns()
	{
		String[] Array = new String[patterns.size()];
		patterns.keySet().toArray( Array );
		return Array;
	}

	public int getUserPermission( String pattern, String name )
	{
		PatternEntry entry = patterns.get( pattern );
		if( entry == null )
		{
			return 0;
		}
		return entry.getUserBits( name );

	}

	public int getRolePermission( String sPath, String sName )
	{
		PatternEntry rightObj = patterns.get( sPath );
		if( rightObj == null )
		{
			return 0;
		}
		return rightObj.getRoleBits( sName );
	}

	public String[] getRoleNames( String pattern )
	{
		PatternEntry rightObj = patterns.get( pattern );
		if( rightObj == null )
		{
			rightObj = new PatternEntry();
		}
		Set<String> hshName = rightObj.getRoleNames2();
		return hshName.toArray( new String[hshName.size()] );
	}

	public String[] getUserNames( String sPath )
	{
		PatternEntry rightObj = patterns.get( sPath );
		if( rightObj == null )
		{
			rightObj = new PatternEntry();
		}
		Set<String> hshName = rightObj.getUserNames2();
		return hshName.toArray( new String[hshName.size()] );
	}

	/**
	 * The permissions of users and roles for one pattern.
	 */
	class PatternEntry
	{
		private Hashtable<String, Integer> userPermissions = new Hashtable<String, Integer>();

		private Hashtable<String, Integer> rolePermissions = new Hashtable<String, Integer>();

		public PatternEntry()
		{
		}

		public void clearRolePermissions()
		{
			rolePermissions.clear();
		}

		public void addUserBits( String name, int bits )
		{
			if( bits == 0 )
			{
				return;
			}

			int value = 0;
			if( userPermissions.containsKey( name ) )
			{
				value = userPermissions.get( name ).intValue();
			}

			Integer result = new Integer( bits | value );
			userPermissions.put( name, result );
		}

		public void addRoleBits( String name, int bits )
		{
			if( bits == 0 )
			{
				return;
			}
			int value = 0;
			if( rolePermissions.containsKey( name ) )
			{
				value = rolePermissions.get( name ).intValue();
			}
			rolePermissions.put( name, new Integer( bits | value ) );
		}

		public int getRoleBits( String name )
		{
			if( rolePermissions.get( name ) == null )
			{
				return 0;
			}
			return rolePermissions.get( name ).intValue();
		}

		public int getUserBits( String name )
		{
			if( userPermissions.get( name ) == null )
			{
				return 0;
			}
			return userPermissions.get( name ).intValue();
		}

		public void removeRoleBits( String name, int bits )
		{
			if( bits == 0 || !rolePermissions.containsKey( name ) )
			{
				return;
			}

			int value = rolePermissions.get( name ).intValue();
			value = value & ( ~bits );

			if( value == 0 )
			{
				rolePermissions.remove( name );
			}
			else
			{
				rolePermissions.put( name, new Integer( value ) );
			}
		}

		public Set<String> getUserNames2()
		{
			return userPermissions.keySet();
		}

		public Set<String> getRoleNames2()
		{
			return rolePermissions.keySet();
		}

		public int getEntryCount()
		{
			return userPermissions.size() + rolePermissions.size();
		}

		public void removeUserBits( String name, int bits )
		{
			if( bits == 0 || !userPermissions.containsKey( name ) )
			{
				return;
			}
			int value = userPermissions.get( name ).intValue();
			value = value & ( ~bits );
			if( value == 0 )
			{
				userPermissions.remove( name );
			}
			else
			{
				userPermissions.put( name, new Integer( value ) );
			}
		}
	}

	/**
	 * Test if this object with the access rights has the same content than another one.
	 * 
	 * @param obj the other access rights object
	 * @return true, if rights and all patterns are completely equal
	 */
	@Override
	public boolean equals( Object obj )
	{
		if( obj instanceof PermissionUrlObject )
		{
			PermissionUrlObject templateObj = (PermissionUrlObject)obj;
			String[] patterns2 = templateObj.getPatterns();
			String[] patterns1 = getPatterns();
			if( patterns2.length != patterns1.length )
			{
				return false;
			}
			String usernames[];
			String rolenames[];
			PatternEntry patEntry;
			for( int i = 0; i < patterns2.length; i++ )
			{
				if( !containsPattern( patterns2[i] ) )
				{
					return false;
				}
				usernames = templateObj.getUserNames( patterns2[i] );
				rolenames = getUserNames( patterns2[i] );
				if( usernames.length != rolenames.length )
				{
					return false;
				}
				patEntry = patterns.get( patterns2[i] );
				for( int i2 = 0; i2 < rolenames.length; i2++ )
				{
					if( !patEntry.userPermissions.containsKey( rolenames[i2] ) )
					{
						return false;
					}
					if( getUserPermission( patterns2[i], rolenames[i2] ) != templateObj.getUserPermission( patterns2[i], rolenames[i2] ) )
					{
						return false;
					}
				}

				usernames = templateObj.getRoleNames( patterns2[i] );
				rolenames = getRoleNames( patterns2[i] );
				if( usernames.length != rolenames.length )
				{
					return false;
				}
				for( int i2 = 0; i2 < rolenames.length; i2++ )
				{
					if( !patEntry.rolePermissions.containsKey( rolenames[i2] ) )
					{
						return false;
					}
					if( getRolePermission( patterns2[i], rolenames[i2] ) != templateObj.getRolePermission( patterns2[i], rolenames[i2] ) )
					{
						return false;
					}
				}
			}

			return true;
		}
		return false;
	}

	/**
	 * Check if a user has all the given permissions
	 * 
	 * @param userInfo user to be checked
	 * @param filename filename name only
	 * @param location full location including filename of the report
	 * @param permission the permissions to check
	 * @return true, if the user has the given permissions
	 */
	public boolean checkAccess( WebUserInfo userInfo, String filename, String location, int permission )
	{
		return ( getAccess( userInfo, filename, location ) & permission ) == permission;
	}

	/**
	 * Check the access to a file by its name only.
	 * 
	 * @param userInfo the user info
	 * @param fileName the name of the file
	 * @return 0, or the permissions as bit combination
	 */
	public int getAccess( WebUserInfo userInfo, String fileName )
	{
		return getAccess( userInfo, fileName, "" );
	}

	/**
	 * Check the access to a file with name and complete path. Patterns containing a '/' are matched against the location, all others
	 * against the file name.
	 * 
	 * @param userInfo the user to check
	 * @param fileName the name of the file (without path)
	 * @param fileLocation the full location of the file, an empty string if not available
	 * @return 0, or the permissions as bit combination
	 */
	public int getAccess( WebUserInfo userInfo, String fileName, String fileLocation )
	{
		if( userInfo == null || fileName == null )
		{
			return 0;// don't give me any rights without a name
		}
		fileName = fileName.toLowerCase();
		fileLocation = fileLocation.toLowerCase();
		String[] patterns = getPatterns();
		int result = 0; // we have no permissions yet
		boolean likeMatch;
		// check for users and roles with "*"
		for( int i = 0; i < patterns.length; i++ )
		{
			String pattern = patterns[i];
			likeMatch = pattern.indexOf( '/' ) >= 0;
			if( likeMatch ? StringFunctions.likeCaseSensitive( fileLocation, pattern.toLowerCase() )
					: StringFunctions.likeCaseSensitive( fileName, pattern.toLowerCase() ) )
			{
				result |= getUserPermission( pattern, "*" );
				if( getRoleNames( pattern ) != null )
				{
					result |= getRolePermission( pattern, "*" );
				}
			}
			// else the report is not relevant
		}

		// now check for the single user and its roles
		for( int i = 0; i < patterns.length; i++ )
		{
			String pattern = patterns[i];
			likeMatch = pattern.indexOf( '/' ) >= 0;
			if( likeMatch ? StringFunctions.likeCaseSensitive( fileLocation, pattern.toLowerCase() )
					: StringFunctions.likeCaseSensitive( fileName, pattern.toLowerCase() ) )
			{
				String user = userInfo.getWebUserName();
				if( user != null )
				{
					result |= getUserPermission( pattern, user );
					String[] names = getUserNames( pattern );
					for( int i2 = 0; i2 < names.length; i2++ )
					{
						if( names[i2].equalsIgnoreCase( user ) )
						{
							result |= getUserPermission( pattern, names[i2] );
						}
					}
				}

				String[] rnames = getRoleNames( pattern );
				if( rnames != null )
				{
					for( int i2 = 0; i2 < rnames.length; i2++ )
					{
						String role = rnames[i2];
						if( userInfo.isWebUserInRole( role ) )
						{
							result |= getRolePermission( pattern, role );
						}
					}
				}
			}
			// else the report is not relevant
		}
		return result;
	}
}
