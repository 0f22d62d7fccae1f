// Stand-in for redstone XML-RPC's XmlRpcArray (redstone.xmlrpc, com.googlecode.redstone-xmlrpc 1.1.1), which no
// registry reached here serves under any coordinates. Only what the callers use.
package redstone.xmlrpc;

import java.util.ArrayList;

/**
 * An XML-RPC array: its values in order.
 */
public class XmlRpcArray extends ArrayList<Object> {

    private static final long serialVersionUID = 1L;
}
