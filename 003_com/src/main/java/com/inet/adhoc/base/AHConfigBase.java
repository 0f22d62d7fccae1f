package com.inet.adhoc.base;

import com.inet.adhoc.io.IRequestFactory;
import com.inet.adhoc.io.IRequestHandler;

import java.io.Serializable;

/**
 * The AHConfigBase holds the request handler, request factory and help provider of a configuration
 */
public class AHConfigBase implements Serializable{
	/**
	 * IRequestHandler that is used by the configuration.
	 */
	private IRequestHandler reqHandler;

	/**
	 * IRequestFactory used in the configuration.
	 */
	private IRequestFactory reqFactory;
	
	/**
	 * The HelpProvider of the configuration
	 */
	private AHHelpProvider helpProvider;	
	
	/**
	 * Constructs a new default-configuration with the given data
	 * 
	 * @param reqHandler - IRequestHandler that is used by the configuration
	 * @param reqFactory - IRequestFactory used in the configuration
	 */
	public AHConfigBase(IRequestHandler reqHandler, IRequestFactory reqFactory) {
		// The help provider is not set here and stays null until setHelpProvider is called.
		this.reqHandler = reqHandler;
		this.reqFactory = reqFactory;
	}
	
	/**
	 * Returns the IRequestFactory of the configuration
	 * 
	 * @return the RequestFactory of the configuration
	 */
	public IRequestFactory getReqFactory() {
		return reqFactory;
	}
	
	/**
	 * Returns the IRequestHandler
	 * 
	 * @return the IRequestHandler of the configuration
	 */
	 public IRequestHandler getReqHandler() {
		return this.reqHandler;
	}
	
	/**
	 * @return the HelpProvider that is used to display the HelpPopups
	 */
	public AHHelpProvider getHelpProvider() {
		// May be null when setHelpProvider has not been called.
		return this.helpProvider;
	}
	
	/**
	 * @param provider the HelpProvider that is used to display the HelpPopups
	 */
	public void setHelpProvider(AHHelpProvider provider) {
		this.helpProvider = provider;
	}
}
