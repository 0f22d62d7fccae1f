/*
 * Runs one report on a worker thread and lets the caller step through it with wait/notify on this
 * instance. getEngine starts the worker and blocks until checkProperties hands over the engine.
 * The worker then blocks again until execute, getResponseData or dispose wakes it. It writes the
 * page into an in-memory buffer, and getResponseData waits for it to finish before returning those
 * bytes.
 */
package com.inet.report;

import com.inet.report.util.MemoryStream;
import com.inet.report.util.WebUtils;

import java.util.Properties;

class ReportBridgeContext extends ReportBridgeBase implements PropertiesChecker, Runnable {

	private Properties props;

	private Engine engine;

	private MemoryStream outputBuffer;

	private String context;

	private ReportSocket reportSocket;

	private boolean finished;
    
    private boolean engineStarted;



	/**
	 * This instance is stored in the properties under this key so that checkProperties can find
	 * its owning context.
	 */
	private final static Object contextKey = "ReportBridgeLocalContext";

	ReportBridgeContext(Properties props) {
		super();
		if( BaseUtils.isDebug() )
			BaseUtils.debug("ReportBridge: creating context");  
        this.props = props;
	}

	/**
	 * Runs the report socket for the context in a separate thread.
	 */
	public void run(){
		// Holding the monitor means the worker can only start writing once getEngine's wait has
		// released it.
		synchronized (this) {
	        try {
				reportSocket.writePage(Boolean.TRUE, context);
	        } catch (Exception e) {
	        	// On failure an error page goes into the same buffer, and getEngine then returns
	        	// null.
	        	WebUtils.sendEngineErrorPage( null, null, e, outputBuffer, props );
	        	engine=null;
	        }finally{
	        	// Completion is always marked here, which wakes a waiting getEngine or
	        	// getResponseData.
	        	finished = true;
	        	notify();
			 }
		}
	}
	
	
	@Override
	public Engine getEngine() {
        
        // Only the first call starts the worker; later calls return whatever engine has been set.
        if( engineStarted )        
            return engine;
        
        engineStarted = true;
        
        if( BaseUtils.isDebug() )
            BaseUtils.debug("ReportBridge: getEngine starts");
        
        props.put(contextKey, this);
    
        reportSocket = new ReportSocket(props);
    
        outputBuffer = new MemoryStream();
        reportSocket.setOutputStream( outputBuffer );
        context = props.getProperty("context");
        reportSocket.setPropertiesChecker(this);
        
        synchronized (this) {
        	try {
	        	new Thread(this).start();
	       
				// Released either by checkProperties delivering the engine or by run finishing.
				wait();
        	} catch (InterruptedException e) {
        		BaseUtils.printStackTrace(e);            
        	}
        }
    
		if( BaseUtils.isDebug() ) 
		    BaseUtils.debug("ReportBridge: getEngine ends");
		return engine;    
    }

	
	@Override
	public void execute() {
	    
		synchronized (this) {
			notify();
		}    
	}

    
	@Override
	public synchronized byte[] getResponseData() {
	    
		if( BaseUtils.isDebug() ) 
			BaseUtils.debug("ReportBridge: getResponseData starts");
        
		getEngine();
		
		// If the worker is still paused, wake it and wait for the notify in run's finally block.
		if(!finished){
			notify();
            
			try { 
				wait();
			}   
			catch( InterruptedException e ){
				BaseUtils.printStackTrace(e);
			}
		}
		
		if( BaseUtils.isDebug() ) 
			BaseUtils.debug("ReportBridge: getResponseData ends");
        
		return outputBuffer.toByteArray();
    
	}

    
	@Override
	public void dispose() {
	    
		if( BaseUtils.isDebug() ) 
			BaseUtils.debug("ReportBridge: dispose called");
	    
		engine = null;
		outputBuffer = null;
		synchronized (this) {     
			notify();
		}
	}



	public void checkProperties(Properties props, Object response) throws ReportException {} 

	
	public void checkProperties(Engine engine, Properties props, Object response) throws ReportException {
        
		try {
	        ReportBridgeContext c = getContext(props);
	        c.engine = engine;
			if( BaseUtils.isDebug() ) 
			    BaseUtils.debug("ReportBridge: finished sending engine to client (reportBridge.getEngine())");
	        
		    synchronized (c) {        	
			   // Wakes the waiting getEngine, then parks the worker until execute, getResponseData
			   // or dispose notifies it.
			   c.notify();
			   c.wait();
		    }
	        
			if( BaseUtils.isDebug() ) 
		 	    BaseUtils.debug("ReportBridge: finished receiving engine from client(reportBridge.execute())");
		} catch (Throwable e) {
			BaseUtils.printStackTrace(e);
		}
        
	}

    
	public void checkHtmlPageProperties(Properties props) {} 

    
	private ReportBridgeContext getContext(Properties props) {
		return (ReportBridgeContext) props.get(contextKey);
	}
}
