/*
 * Base for bridges that run a report on a web server: subclasses supply the engine, run the report
 * and return the response bytes, while encodeProperties turns a Properties table into a
 * query-style string.
 */
package com.inet.report;

import java.util.Enumeration;
import java.util.Properties;

/**
 * The ReportBridge simplifies the use of the engine on a webserver.
 */

public abstract class ReportBridgeBase {
	
	static String encodeProperties(Properties props) {
        
        StringBuffer sb = new StringBuffer();
        
		Object param[] = new Object[props.size()];

		int length = 0;

		Enumeration e = props.keys();

		while (e.hasMoreElements()) {
			Object val = e.nextElement();
			param[length++] = val;
		}

		// Pairs follow the table's key order and are joined by '&' with no escaping, so keys a=1
		// and b=2 give either a=1&b=2 or b=2&a=1.
		for (int i = 0; i < length; i++) {
			if (i != 0)
				sb.append("&");
			sb.append(param[i]);
			sb.append("=");
			sb.append(props.getProperty((String) param[i], ""));
		}
		return sb.toString();
	}
    
    
 	public abstract Engine getEngine();

    public abstract void execute();
    
    public abstract byte[] getResponseData();
    
    public abstract void dispose();
}
