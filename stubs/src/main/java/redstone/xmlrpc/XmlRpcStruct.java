// Stand-in for redstone XML-RPC's XmlRpcStruct (redstone.xmlrpc, com.googlecode.redstone-xmlrpc 1.1.1), which no
// registry reached here serves under any coordinates. Only what the callers use.
package redstone.xmlrpc;

import java.util.HashMap;

/**
 * An XML-RPC struct: its members by name.
 */
public class XmlRpcStruct extends HashMap<String, Object> {

    private static final long serialVersionUID = 1L;
}
