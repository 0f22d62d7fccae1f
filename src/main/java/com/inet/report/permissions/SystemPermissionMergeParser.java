package com.inet.report.permissions;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Parser which will not fail if a Permission is unknown. Unknown permissions are added to the current holder
 * instead of being dropped.
 */
public class SystemPermissionMergeParser extends SystemPermissionParser {

    /**
     * The user or role most recently opened; it stays null for permission elements that come
     * before any user or role element.
     */
    private PermissionHolder holder;

    @Override
    public void startElement(String namespaceURI, String sName, String qName, Attributes attrs) throws SAXException {
        String eName = sName; // element name is the name without name space prefix.
        String value = attrs.getValue(KEY_NAME);
        switch (eName) {
            case KEY_PERMISSION: // we are not sure that our current permission is known
                try {
                    // Known permissions are skipped here because the caller already filled them
                    // in; only unknown keys are merged into the holder.
                    Permission.valueOf(value);
                } catch (IllegalArgumentException e) {
                    Permissions permissions = sysPermissions.getPermissions(holder);
                    if (permissions == null) { // if there is no Holder yet, create one.
                        permissions = new Permissions();
                        sysPermissions.setPermissions(holder, permissions);
                    }
                    // A missing or non-"true" value attribute gives false, since Boolean.valueOf
                    // only accepts "true", ignoring case.
                    permissions.setPermission(new Permission(value), Boolean.valueOf(attrs.getValue(KEY_VALUE)));
                }
                break;
            case KEY_ROLE:
                holder = new PermissionHolder(value, PermissionHolder.TYPE.ROLE);

                break;
            case KEY_USER:
                holder = new PermissionHolder(value, PermissionHolder.TYPE.USER);

                break;
            default:
                break;
        }
    }
}
