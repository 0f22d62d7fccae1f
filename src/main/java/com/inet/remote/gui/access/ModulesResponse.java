package com.inet.remote.gui.access;

import java.util.ArrayList;

/**
 * A response of the modules service.
 * 
 */
public class ModulesResponse {
	/**
	 * the available modules
	 */
	private ArrayList<Module> modules = new ArrayList<Module>();
	
	/**
	 * the user which is logged in
	 */
	private String user;

	/**
	 * @param modules the modules to set
	 */
	public void setModules(ArrayList<Module> modules) {
		this.modules = modules;
	}

	/**
	 * @param user the user to set
	 */
	public void setUser(String user) {
		this.user = user;
	}
    
	

}
