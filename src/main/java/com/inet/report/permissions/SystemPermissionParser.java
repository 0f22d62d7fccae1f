package com.inet.report.permissions;

import com.inet.logging.LogManager;
import com.inet.report.BaseUtils;

import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import javax.xml.parsers.SAXParser;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.ParserAdapter;

/**
 * This class helps to parse either the permission settings from an xml to the permission map or the permission map to
 * an xml.
 */
public class SystemPermissionParser extends DefaultHandler {

    static final String KEY_NAME = "name";

    static final String KEY_VALUE = "value";

    static final String KEY_USER = "user";

    static final String KEY_ROLE = "role";

    private static final String KEY_SYSTEMPERMISSIONS = "systempermissions";

    static final String KEY_PERMISSION = "permission";

    /**
     * Temp.
     */
    SystemPermissions sysPermissions;

    /**
     * Set by every user or role element; a permission element before any of them meets a null here
     * and the parse fails.
     */
    private Permissions permissions; // Current Role or User

    /**
     * Will return a SystemPermissions object and never null.
     *
     * @param xmlString us valid xml
     * @return never null
     */
    public static SystemPermissions readPermissions(String xmlString) {
        // read permissions
        try {
            // A fresh parser per call, since the instance keeps parse state in fields.
            SystemPermissionParser tmpParser = new SystemPermissionParser();
            tmpParser.read(new SystemPermissions(), xmlString);

            return tmpParser.sysPermissions;
        } catch (Exception e) {
            // read permissions failed, the XML will be handled as not present.
            LogManager.getConfigLogger().error(e);
            // Any parse failure is logged and treated as if no XML were present, so callers never
            // receive null.
            return new SystemPermissions();
        }
    }

    /**
     * Main Parse Method which starts the whole Reading and Parsing Process.
     *
     * @param permissions the permissions to fill
     * @param strPermissions the xml to parse, may be null or empty
     * @throws Exception
     */
    private void read(SystemPermissions permissions, String strPermissions) throws Exception {
        sysPermissions = permissions;
        // For null or empty input sysPermissions stays the passed, unfilled object.
        if ((strPermissions != null) && !strPermissions.isEmpty()) {

            // parse the xml into the permissions
            StringReader stream = new StringReader(strPermissions);
            InputSource input = new InputSource(stream);
            SAXParser parser = BaseUtils.newSaxParserFactory().newSAXParser();
            // The element name is the local name passed as sName, so the switch in startElement
            // depends on this adapter delivering it.
            ParserAdapter tmpParser = new ParserAdapter(parser.getParser());
            tmpParser.setContentHandler(this);
            tmpParser.parse(input);

            stream.close();
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void startElement(String namespaceURI, String sName, String qName, Attributes attrs) throws SAXException {
        String eName = sName; // element name is the name without name space prefix.

        String value = attrs.getValue(KEY_NAME);

        switch (eName) {
            case KEY_USER:
                // A repeated user or role name replaces the earlier entry, so only the last block
                // for that holder is kept.
                permissions = new Permissions();
                sysPermissions.setPermissions(new PermissionHolder(value, PermissionHolder.TYPE.USER), permissions);
                break;
            case KEY_ROLE:
                permissions = new Permissions();
                sysPermissions.setPermissions(new PermissionHolder(value, PermissionHolder.TYPE.ROLE), permissions);
                break;
            case KEY_PERMISSION:
                try {
                    // Permission keys that valueOf rejects are dropped here; the merge subclass
                    // keeps them instead.
                    Permission p = Permission.valueOf(value);
                    // A missing or non-"true" value attribute gives false, since Boolean.valueOf
                    // only accepts "true", ignoring case.
                    permissions.setPermission(p, Boolean.valueOf(attrs.getValue(KEY_VALUE)));
                } catch (IllegalArgumentException e) {
                    // unknown permission
                }
                break;
            default:
                break;
        }

    }

    /**
     * Main Method which Creates the xml via a {@link TransformerHandler}.
     *
     * @param permissions the new permissions
     * @param oldPermissions the old permissions
     * @return the new xml
     */
    public static String writePermissions(SystemPermissions permissions, String oldPermissions) {
        StringWriter writer = new StringWriter();

        // read old permissions
        try {
            // Merges the old XML into the new permissions, so holders and unknown permission keys
            // found only in the old XML are written again.
            SystemPermissionParser tmpParser = new SystemPermissionMergeParser();
            // Failures here are ignored and the new permissions are written without merging.
            tmpParser.read(permissions, oldPermissions);
        } catch (Exception e) {
            // read permissions failed, the XML will be handled as not present.
        }

        // write permissions xml
        try {
            // On a write failure only the trace is printed, and whatever was written so far is
            // returned.
            write(writer, permissions);
        } catch (Exception e) {
            BaseUtils.printStackTrace(e);
        }

        writer.flush();

        return writer.toString();
    }

    private static void write(Writer writer, SystemPermissions permissions) throws Exception {
        SAXTransformerFactory tf;

        tf = (SAXTransformerFactory)SAXTransformerFactory.newInstance();

        StreamResult streamResult = new StreamResult(writer);
        TransformerHandler tff = tf.newTransformerHandler();

        Transformer serializer = tff.getTransformer();
        // The declared ISO-8859-1 encoding must match how the XML string is later stored;
        // readPermissions reads the string as characters.
        serializer.setOutputProperty(OutputKeys.ENCODING, "ISO-8859-1");
        serializer.setOutputProperty(OutputKeys.INDENT, "yes");

        tff.setResult(streamResult);
        AttributesImpl attr = new AttributesImpl();

        tff.startDocument();

        HashMap<PermissionHolder, Permissions> p = permissions.getPermissions();
        Set<PermissionHolder> keySet = p.keySet();

        ArrayList<PermissionHolder> user = new ArrayList<>();
        ArrayList<PermissionHolder> role = new ArrayList<>();
        for (PermissionHolder permissionHolder : keySet) {
            if (permissionHolder.getType() == PermissionHolder.TYPE.USER) {
                user.add(permissionHolder);
            } else {
                role.add(permissionHolder);
            }
        }

        tff.startElement("", "", KEY_SYSTEMPERMISSIONS, (Attributes)attr);

        // Users are written before roles; within each group the order follows HashMap iteration
        // and is not stable.
        writeUserRoleEntries(tff, user, true, permissions);
        writeUserRoleEntries(tff, role, false, permissions);

        tff.endElement("", "", KEY_SYSTEMPERMISSIONS);

        tff.endDocument();
    }

    /**
     * Write user/role entries
     *
     * @param tff the handler
     * @param userRole list of users or roles
     * @param user if true write users, otherwise roles
     * @param permissions the permissions to write
     * @throws SAXException
     */
    private static void writeUserRoleEntries(ContentHandler tff,
                                             ArrayList<PermissionHolder> userRole,
                                             boolean user,
                                             SystemPermissions permissions) throws SAXException {
        AttributesImpl attr = new AttributesImpl();
        String tagType = user ? KEY_USER : KEY_ROLE;
        for (int i = 0; i < userRole.size(); i++) {
            Permissions currentPermission = permissions.getPermissions(userRole.get(i));
            // A holder whose Permissions are empty gets no element at all.
            if (!currentPermission.isEmpty()) {
                attr.clear();
                attr.addAttribute("", "", KEY_NAME, "CDATA", userRole.get(i).getName());

                tff.startElement("", "", tagType, attr);

                // Write the user/role permissions which differ from their default
                Set<Permission> permissionKeySet = currentPermission.getPermissions();
                for (Permission permission : permissionKeySet) {
                    // Only values that differ from the default are stored, so a holder whose
                    // values are all defaults is written as an empty element.
                    if (currentPermission.getPermission(permission) != permission.getDefaultValue()) {
                        AttributesImpl attrP = new AttributesImpl();
                        attrP.clear();
                        attrP.addAttribute("", "", KEY_NAME, "CDATA", permission.getKey());
                        attrP.addAttribute("", "", KEY_VALUE, "CDATA",
                                           currentPermission.getPermission(permission).toString());

                        tff.startElement("", "", KEY_PERMISSION, attrP);
                        tff.endElement("", "", KEY_PERMISSION);
                    }
                }

                tff.endElement("", "", tagType);
            }
        }
    }

}
