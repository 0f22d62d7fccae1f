package com.inet.report;

import com.inet.report.util.HtmlPageWriter;
import com.inet.report.util.MemoryStream;

import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

public class ReportBridge
{
	private BridgeEngineDelegate engineDelegate = null;

	/**
	 * creates a ReportBridge with empty properties
	 */
	public ReportBridge()
	{
		engineDelegate = new ReportBridgeImpl(new Properties());
	}
	
	public ReportBridge(Properties properties)
	{
		engineDelegate = new ReportBridgeImpl(properties);
	}
	
	/**
	 * creates a Container for Properties
	 * @return The Properties object for parameters.
	 */
	public static Properties ParameterContainer()
	{
		return new Properties();
	}

	/**
	 * creates a new Vector for Parameters, all Elements have to be type Properties.
	 * @return a new Vector
	 */
	public static Vector ParameterList()
	{
		return new Vector();
	}
	
	/**
	 * processes the request in the context and returns the response data.<br><br>  
	 * Predefined Properties are<br>
	 * "context" : The Type of Context.
	 *  
	 * @param context	the request context.
	 * @return response
	 */
	public static byte[] RequestContext(Properties context)
	{
		try
		{
			try
			{
				ReportKeyFactory.verifyKey(context,true);
			}
			catch( Exception e )
			{
				BaseUtils.printStackTrace(e);
			}
			if(BaseUtils.isDebug())
			{
				ReportEnvironment.logProperties(context, "in RequestContext");
			}
			// keys with a leading '&' are stored again without this prefix
			for( Enumeration en = context.keys(); en.hasMoreElements(); )
			{
				String key = (String)en.nextElement();
				if(key.startsWith("&") && key.length() > 1)
				{
					Object value = context.get(key);
					context.remove(key);
					context.put(key.substring(1), value);
				}
			}
			ReportSocket rs = new ReportSocket(context);
			MemoryStream out = new MemoryStream();
			rs.setOutputStream(out);
			rs.writePage(context.getProperty("context"));
			return out.toByteArray();
		}
		catch(Throwable e)
		{
			BaseUtils.printStackTrace(e);
			MemoryStream out = new MemoryStream();
			HtmlPageWriter.sendEngineErrorPage(null, null, e, out, context);
			return out.toByteArray();
		}
	}

	/**
	 * Returns the Engine of this Bridge.
	 * @return the engine.
	 */
	public Engine getEngine()
	{
		return engineDelegate.getEngine();
	}

	/**
	 * Execute the created EngineImplementation
	 */
	public void execute()
	{
		engineDelegate.execute();
	}

	/**
	 * @return the response data from execute()
	 */
	public byte[] getResponseData()
	{
		return engineDelegate.getResponseData();
	}
	
	/**
	 * Release all resources.
	 */
	public void dispose()
	{
		engineDelegate.dispose();
	}

	public static void logDebug(String msg)
	{
		if(BaseUtils.isDebug())
		{
			BaseUtils.debug(msg);
		}
	}
	public static void logError(String msg)
	{
		BaseUtils.error(msg);
	}
	public static void logMessage(String msg)
	{
		BaseUtils.info(msg);
	}
}
