package com.inet.report.permissions;

import com.inet.lib.util.StringFunctions;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

/**
 * <p>
 * The PermissionUrlObject object holds the user and role permissions of
 * report patterns.
 */
public class PermissionUrlObject {
	public final static String WEB_USER_INFO = "WebUserInfo"; // key for the web user info object in the servlet context
	/**
	 * Pattern to its user and role rights; Hashtable keeps all access synchronized per call.
	 */
	private Hashtable<String, PatternPermissions> reportPatterns = new Hashtable<String, PatternPermissions>();

	/**
	 * Add a new pattern entry
	 * 
	 * @param reportPattern
	 *            a file pattern like *.rpt or *
	 */
	public void addReportPattern(String reportPattern) {
		if (reportPattern == null)
			throw new IllegalArgumentException("parameter Pattern: Could not be null.");
		// Do nothing if the pattern is already defined
		if (reportPatterns.containsKey(reportPattern))
			return;
		PatternPermissions pp = new PatternPermissions();
		reportPatterns.put(reportPattern, pp);
	}

	/**
	 * Remove the given pattern and its permission information.
	 * 
	 * @param reportPattern
	 *            a file pattern like *.rpt or *
	 */
	public void removeReportPattern(String reportPattern) {
		reportPatterns.remove(reportPattern);
	}

	/**
	 * Checks if a pattern is available in the permission file.
	 * 
	 * @param reportPattern
	 *            a file pattern like *.rpt or *
	 * @return <code>true</code> if the <tt>reportPattern</tt> is contained in
	 *         this file
	 */
	public boolean containsPattern(String reportPattern) {
		return reportPatterns.containsKey(reportPattern);
	}

	/**
	 * Adds a role Permission to a report pattern. If the report pattern does
	 * not exist, a new report pattern entry will be added. If the roleId
	 * already has a permission the given right will be added to the rigt set of
	 * the role.<br>
	 * The method does nothiong if the rights are already set.
	 * 
	 * @param reportPattern
	 *            The pattern to of the report files like ('*.rpt')
	 * @param roleId
	 *            a group or role Id like 'Administrator'
	 * @param typePermission
	 *            the right to add to the entry (TYPE_READ, TYPE_EXECUTE, TYPE_WRITE or one of the combination)
	 */
	public void addRolePermission(String reportPattern, String roleId, int typePermission) {
		// Type 1 selects role access in addPermission and removePermission.
		addPermission(reportPattern, 1, roleId, typePermission);
	}

	/**
	 * Adds a user Permission to a report pattern. If the report pattern does
	 * not exist, a new report pattern entry will be added. If the userId
	 * already has a permission the given right will be added to the rigt set of
	 * the user.<br>
	 * The method does nothiong if the rights are already set.
	 * 
	 * @param reportPattern
	 *            The pattern to of the report files like ('*.rpt')
	 * @param userId
	 *            a user account name like 'helpdesk'
	 * @param typePermission
	 *            the right to add to the entry (TYPE_READ, TYPE_EXECUTE, TYPE_WRITE or one of the combination)
	 */
	public void addUserPermission(String reportPattern, String userId, int typePermission) {
		// Type 2 selects user access; other type values are ignored.
		addPermission(reportPattern, 2, userId, typePermission);
	}

	/**
	 * Adds a permission to a report pattern and user or group Id. If the report
	 * pattern does not exist, a new report pattern entry will be added. If the
	 * type Id already has a permission the given right will be added to the
	 * rigt set of the type Id.<br>
	 * The method does nothiong if the rights are already set.
	 * 
	 * @param reportPattern
	 *            The pattern to of the report files like ('*.rpt')
	 * @param type
	 *            1 = role access; 2 = User Access
	 * @param typeId
	 *            an group/role or user Id like 'Administrator' or 'helpdesk'
	 * @param typePermission
	 *            the right to add to the entry (TYPE_READ, TYPE_EXECUTE, TYPE_WRITE or one of the combination)
	 */
	void addPermission(String reportPattern, int type, String typeId, int typePermission) {
		if (reportPattern == null)
			throw new IllegalArgumentException();
		PatternPermissions pp = (PatternPermissions)reportPatterns.get(reportPattern);

		// Add new reportPattern if it does not exist
		if (pp == null) {
			pp = new PatternPermissions();
			// The pattern is created even when the permission is 0 or the type is unknown, so an
			// empty pattern entry can remain.
			reportPatterns.put(reportPattern, pp);
		}
		if (type == 1) {
			pp.addRoleAccess(typeId, typePermission);
		} else if (type == 2) {
			pp.addUserAccess(typeId, typePermission);
		}
	}

	/**
	 * Removes a role Permission from a report pattern. If the last role was removed,
	 * the report pattern and its settings will also be removed.<br>
	 * The method does nothiong if the rights are already not set.
	 * 
	 * @param reportPattern
	 *            The pattern to of the report files like ('*.rpt')
	 * @param roleId
	 *            a group or role Id like 'Administrator'
	 * @param typePermission
	 *            the right to remove from the entry (TYPE_READ, TYPE_EXECUTE, TYPE_WRITE or one of the combination)
	 */
	public void removeRolePermission(String reportPattern, String roleId, int typePermission) {
		removePermission(reportPattern, 1, roleId, typePermission);
	}

	/**
	 * Removes a user Permission from a report pattern. If the last user was removed,
	 * the report pattern and its settings will also be removed.<br>
	 * The method does nothiong if the rights are already not set.
	 * 
	 * @param reportPattern
	 *            The pattern to of the report files like ('*.rpt')
	 * @param userId
	 *            a user account name
	 * @param typePermission
	 *            the right to remove from the entry (TYPE_READ, TYPE_EXECUTE, TYPE_WRITE or one of the combination)
	 */
	public void removeUserPermission(String reportPattern, String userId, int typePermission) {
		removePermission(reportPattern, 2, userId, typePermission);
	}

	/**
	 * Remove a permission from a report pattern and user or group Id. If there are
	 * lef not role/user entrys, the report pattern is removed itself.<br>
	 * The method does nothiong if the pattern is unknown or the rights
	 * are already not set.
	 * 
	 * @param reportPattern
	 *            The pattern to of the report files like ('*.rpt')
	 * @param type
	 *            1 = role access; 2 = User Access
	 * @param typeId
	 *            an group/role or user Id like 'Administrator' or 'helpdesk'
	 * @param typePermission
	 *            a right that should be removed from the entry (TYPE_READ, TYPE_EXECUTE, TYPE_WRITE or one of the combination)
	 */
	void removePermission(String reportPattern, int type, String typeId, int typePermission) {
		PatternPermissions pp = (PatternPermissions)reportPatterns.get(reportPattern);

		if (pp == null) {
			return;
		}

		if (type == 1) {
			pp.removeRoleAccess(typeId, typePermission);
		} else if (type == 2) {
			pp.removeUserAccess(typeId, typePermission);
		}

		// remove reportPattern if there are no permissions for any role left:
		if (pp.getEntryCount() == 0) {
			reportPatterns.remove(reportPattern);
		}
	}

	/*
	 * <reports pattern=*.rpt> <type=user name=helpdesk permission=1><br>
	 * <type=role name=Administrator permission=5></reports><br>
	 * <reports pattern=*><br>
	 * <type=user name=helpdesk permission=1><br>
	 * <type=user name=Administrator permission=5><br>
	 * </reports><br>
	 */
	/**
	 * Creates a string representation with all patterns and their user and role permissions
	 * for the current state of the PermissionUrlObject.
	 * @return the current state of the PermissionUrlObject as string.
	 */
	@Override
    public String toString() {
		String temp = new String();

		// Hashtable order is unspecified, so the text order of patterns and names can vary between
		// equal objects.
		for (String entry : reportPatterns.keySet()) {

			temp += "<reports pattern=" + entry + ">\n";

			PatternPermissions permissions = (PatternPermissions)reportPatterns.get(entry);

			for (Iterator<String> it = permissions.getUserNameSet().iterator(); it.hasNext();) {
				temp += "   <type=user ";
				String element = it.next();
				temp += "name=" + element + " ";
				temp += "permission=" + permissions.getUserAccess(element) + ">\n";
			}

			for (Iterator<String> it = permissions.getRoleNameSet().iterator(); it.hasNext();) {
				temp += "   <type=role ";
				String element = it.next();
				temp += "name=" + element + " ";
				temp += "permission=" + permissions.getRoleAccess(element) + ">\n";
			}
		}
		return temp;
	}

	/**
	 * Returns a String array of all known patterns in this objects like defined
	 * in the <code>reportPattern</code> attribute in the <tt>reportPermissions.xml</tt> file. 
	 * 
	 * @return a String array of all known patterns in this object
	 */
	public String[] getPatterns() {
		String[] sd = new String[reportPatterns.size()];
		reportPatterns.keySet().toArray(sd);
		return sd;
	}

	/**
	 * Return the access of a user for the given pattern as bit field.
	 * 
	 * @param reportPattern
	 *            the pattern defined in the <code>reportPattern</code> attribute in the <tt>reportPermissions.xml</tt> file
	 * @param userName
	 *            the user account name
	 * @return a bit filed with the permission for this userAccountName. The bit
	 *         setting are: EXECUTE=1, WRITE=2, READ=4
	 */
	public int getUserPermission(String reportPattern, String userName) {
		PatternPermissions pp = (PatternPermissions)reportPatterns.get(reportPattern);
		if (pp == null)
			return 0;
		return pp.getUserAccess(userName);
	}

	/**
	 * Return the access of a role for the given pattern as bit field.
	 * 
	 * @param reportPattern
	 *            the patten like defined in the <code>reportPattern</code> attribute in the <tt>reportPermissions.xml</tt> file
	 * @param roleId
	 *            the user role name
	 * @return a bit filed with the permission for this userRoleName. The bit
	 *         setting are: EXECUTE=1, WRITE=2, READ=4
	 */
	public int getRolePermission(String reportPattern, String roleId) {
		PatternPermissions pp = (PatternPermissions)reportPatterns.get(reportPattern);
		if (pp == null)
			return 0;
		return pp.getRoleAccess(roleId);
	}

	/**
	 * Get all role names a pattern defines.
	 * 
	 * @param reportPattern
	 *            the patten like defined in the <code>reportPattern</code> attribute in the <tt>reportPermissions.xml</tt> file
	 * @return an array with all role names for this pattern. An empty array is
	 *         possible
	 */
	public String[] getRoleNames(String reportPattern) {
		PatternPermissions pp = (PatternPermissions)reportPatterns.get(reportPattern);

		if (pp == null) {
			pp = new PatternPermissions();
		}
		Set<String> roleSet = pp.getRoleNameSet();
		// An unknown pattern yields an empty array, never null.
		return (String[])roleSet.toArray(new String[roleSet.size()]);
	}

	/**
	 * Get all user names a pattern defines.
	 * 
	 * @param reportPattern
	 *            the patten like defined in the <code>reportPattern</code> attribute in the <tt>reportPermissions.xml</tt> file
	 * @return an array with all user names for this pattern. An empty array is
	 *         possible
	 */
	public String[] getUserNames(String reportPattern) {
		PatternPermissions pp = (PatternPermissions)reportPatterns.get(reportPattern);

		if (pp == null) {
			pp = new PatternPermissions();
		}
		Set<String> userSet = pp.getUserNameSet();
		return (String[])userSet.toArray(new String[userSet.size()]);
	}

	/**
	 * Code sharing class for Role and User permission.
	 * 
	 */
	class PatternPermissions {
		private Hashtable<String, Integer> userAccess = new Hashtable<String, Integer>();
		private Hashtable<String, Integer> roleAccess = new Hashtable<String, Integer>();

		/**
		 * Add a user to the list.
		 * 
		 * @param userId
		 *            the account name or user id
		 * @param permission
		 *            the permission in the coded as bit field.
		 */
		public void addUserAccess(String userId, int permission) {
			// A zero permission neither adds nor creates an entry, so stored values are never 0
			// via this path.
			if (permission == 0)
				return;
			int startPermission = 0;
			if (userAccess.containsKey(userId)) {
				Integer perm = userAccess.get(userId);
				startPermission = perm.intValue();
			}
			// Rights are merged by OR; adding 5 to an existing 2 stores 7.
			Integer newPerm = new Integer(permission | startPermission);
			userAccess.put(userId, newPerm);
		}

		/**
		 * Add a role to the list.
		 * 
		 * @param roleId
		 *            the role name
		 * @param permission
		 *            the permission in the coded as bit field.
		 */
		public void addRoleAccess(String roleId, int permission) {
			if (permission == 0)
				return;
			int startPermission = 0;
			if (roleAccess.containsKey(roleId)) {
				Integer perm = roleAccess.get(roleId);
				startPermission = perm.intValue();
			}
			roleAccess.put(roleId, new Integer(permission | startPermission));
		}

		/**
		 * Returns the permission for a role
		 * 
		 * @param roleId
		 *            the role name
		 * @return the permission in a coded as bit field.
		 */
		public int getRoleAccess(String roleId) {
			if (roleAccess.get(roleId) == null)
				return 0;
			return roleAccess.get(roleId).intValue();
		}

		/**
		 * Returns the permission for a user
		 * 
		 * @param userId
		 *            the user name
		 * @return the permission in a coded as bit field.
		 */
		public int getUserAccess(String userId) {
			if (userAccess.get(userId) == null)
				return 0;
			return userAccess.get(userId).intValue();
		}

		/**
		 * Removes the given access from the role. NONE access can not be
		 * removed. If the result of permission is zero, the role would be
		 * removed.
		 * 
		 * @param roleId
		 *            a role name
		 * @param permission
		 *            a permission to remove from this role
		 */
		public void removeRoleAccess(String roleId, int permission) {
			if (permission == 0)
				return; // none is a undeletable permission
			if (!roleAccess.containsKey(roleId))
				return;
			// Clears only the given bits; removing 1 from 5 leaves 4, removing 5 from 5 deletes
			// the role.
			int newPermission = roleAccess.get(roleId).intValue() & (~permission);
			if (newPermission == 0) {
				roleAccess.remove(roleId);
			} else {
				roleAccess.put(roleId, new Integer(newPermission));
			}
		}

		/**
		 * Return a set with all user names.
		 * 
		 * @return a set with all user names
		 */
		public Set<String> getUserNameSet() {
			// Live key view of the table; changes to the set affect the stored permissions.
			return userAccess.keySet();
		}

		/**
		 * Return a set with all role names.
		 * 
		 * @return a set with all role names
		 */
		public Set<String> getRoleNameSet() {
			return roleAccess.keySet();
		}

		/**
		 * Returns the number of all entry. This is the sum of all user and role
		 * entries.
		 * 
		 * @return the number of all role and user entrys.
		 */
		public int getEntryCount() {
			return userAccess.size() + roleAccess.size();
		}

		/**
		 * Removes the given access from the user role. NONE access can not be
		 * removed. If the result of permission is zero, the user would be
		 * removed.
		 * 
		 * @param userId
		 *            a user name
		 * @param permission
		 *            a permission to remove from this role
		 */
		public void removeUserAccess(String userId, int permission) {
			if (permission == 0)
				return; // none is a undeletable permission
			if (!userAccess.containsKey(userId))
				return;
			int newPermission = userAccess.get(userId).intValue() & (~permission);
			if (newPermission == 0) {
				userAccess.remove(userId);
			} else {
				userAccess.put(userId, new Integer(newPermission));
			}
		}
	}

	/**
	 * Check if two objects are equal
	 * 
	 * @param object
	 *            another object
	 * @return true if the objects are equal
	 */
	@Override
    public boolean equals(Object object) {
		if (object instanceof PermissionUrlObject) {
			PermissionUrlObject obj = (PermissionUrlObject)object;
			String[] patterns1 = obj.getPatterns();
			String[] patterns2 = getPatterns();
			// Equal counts plus every pattern of obj being present here make the pattern sets
			// identical.
			if (patterns1.length != patterns2.length) {
				return false;
			}
			for (int i = 0; i < patterns1.length; i++) {
				if (!containsPattern(patterns1[i])) {
					return false;
				}
				String[] userNames1 = obj.getUserNames(patterns1[i]);
				String[] userNames2 = getUserNames(patterns1[i]);
				if (userNames1.length != userNames2.length) {
					return false;
				}
				PatternPermissions pp2 = reportPatterns.get(patterns1[i]);
				for (int j = 0; j < userNames2.length; j++) {
					// Same lengths and every name of this object present with the same bits in obj
					// makes the user maps equal.
					if (!pp2.userAccess.containsKey(userNames2[j])) {
						return false;
					}
					if (getUserPermission(patterns1[i], userNames2[j]) != obj.getUserPermission(patterns1[i], userNames2[j])) {
						return false;
					}
				}

				String[] roleNames1 = obj.getRoleNames(patterns1[i]);
				String[] roleNames2 = getRoleNames(patterns1[i]);
				if (roleNames1.length != roleNames2.length) {
					return false;
				}
				for (int j = 0; j < roleNames2.length; j++) {
					if (!pp2.roleAccess.containsKey(roleNames2[j])) {
						return false;
					}
					if (getRolePermission(patterns1[i], roleNames2[j]) != obj.getRolePermission(patterns1[i], roleNames2[j])) {
						return false;
					}
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Checks if the rights match to access the resources managed by this object.
	 * 
	 * @param webUserInfo
	 *            the actual user ID to validate
	 * @param id
	 *            the id to check - normaly this is a filename
	 * @param source
	 *            a second id attribute - normaly this is a external URL
	 * @param permission
	 *            the needed permission as bit field. 1 = execute, 2 = write, 4 =
	 *            read or combinations as bit field.
	 * @return <code>true</code> if the rights are granted
	 */
	public boolean checkAccess(WebUserInfo webUserInfo, String id, String source, int permission) {
		int availdePermission = getAccess(webUserInfo, id, source);
		// All requested bits must be present; asking for 5 (execute and read) with only 1
		// available fails.
		return (availdePermission & permission) == permission;
	}

	/**
	 * Get all permission right for the given user
	 * 
	 * @param webUserInfo
	 *            the actual user ID to validate
	 * @param id
	 *            the id to check - normaly this is a filename
	 * @return the permission as bit field (execute = 1, write = 2, read = 4)
	 */
	public int getAccess(WebUserInfo webUserInfo, String id) {
		return getAccess(webUserInfo, id, "");
	}

	/**
	 * Get all permission right for the given user
	 * 
	 * @param webUserInfo
	 *            the actual user ID to validate
	 * @param id
	 *            the id to check - normaly this is a filename
	 * @param source
	 *            a second id attribute - normaly this is a external URL
	 * @return the permission as bit field (execute = 1, write = 2, read = 4)
	 */
	public int getAccess(WebUserInfo webUserInfo, String id, String source) {
		// A null user or id grants nothing; source must not be null, since it is lowered without a
		// check.
		if (webUserInfo == null || id == null) {
			return 0;
		}
		int reqPermission = 0;

		// Both sides are lowered before the match, so matching ignores case despite the
		// case-sensitive like call.
		final String lowerFirstId = id.toLowerCase();
		final String lowerSecondId = source.toLowerCase();

		String[] sd = getPatterns();
		// collect the permissions which apply to all users
		for (int i = 0; i < sd.length; i++) {
			String refPattern = sd[i];
			// handle differently whether the ReportPattern contains a
			// path/subpath ( / ) or just a file name
			boolean isPathPattern = (refPattern.indexOf('/') >= 0);

			if (isPathPattern
					? StringFunctions.likeCaseSensitive(lowerSecondId, refPattern.toLowerCase()).booleanValue()
					: StringFunctions.likeCaseSensitive(lowerFirstId, refPattern.toLowerCase()).booleanValue()) {

				// check global ( common ) permissions.
				reqPermission |= getUserPermission(refPattern, "*");

				if (getRoleNames(refPattern) != null) {
					reqPermission |= getRolePermission(refPattern, "*");
				}
			}
		}

		// Rights from all matching patterns are combined by OR; nothing removes bits, so a broader
		// pattern can only add rights.
		for (int i = 0; i < sd.length; i++) {
			String refPattern = sd[i];
			// handle differently whether the ReportPattern contains a
			// path/subpath ( / ) or just a file name
			boolean isPathPattern = (refPattern.indexOf('/') >= 0);

			if (isPathPattern
					? StringFunctions.likeCaseSensitive(lowerSecondId, refPattern.toLowerCase()).booleanValue()
					: StringFunctions.likeCaseSensitive(lowerFirstId, refPattern.toLowerCase()).booleanValue()) {

				String userID = webUserInfo.getWebUserName();

				if (userID != null) {
					// Normalize slashes
					userID = WebUserInfoFactory.normalizeSlashes(userID);
					// Check User Permissions
					reqPermission |= getUserPermission(refPattern, userID);
					String[] names = getUserNames(refPattern);
					for (int j = 0; j < names.length; j++) {
						if (WebUserInfoFactory.normalizeSlashes(names[j]).equalsIgnoreCase(userID)) {
							reqPermission |= getUserPermission(refPattern, names[j]);
						}
					}
				}

				// Check Role Permissions
				String[] roleIDList = getRoleNames(refPattern);
				if (roleIDList != null) {
					for (int index = 0; index < roleIDList.length; index++) {
						String id2 = roleIDList[index];
						// Role membership comes from the user info object, so role rights depend
						// on its role lookup.
						if (webUserInfo.isWebUserInRole(id2)) {
							reqPermission |= getRolePermission(refPattern, id2);
						}
					}
				}
			}
		}
		return reqPermission;
	}
}
