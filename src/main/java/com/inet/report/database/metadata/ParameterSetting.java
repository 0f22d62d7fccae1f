/*
 * Immutable pair of a boolean flag and a database parameter list, both set by the constructor and
 * only read back through getters.
 */
package com.inet.report.database.metadata;

import com.inet.report.Database;

public final class ParameterSetting {
	private boolean flag = false;
	private Database.ParameterList parameters;
	public ParameterSetting(boolean flag,Database.ParameterList parameters){
		this.flag = flag;
	    this.parameters = parameters;
	}
	
	public final boolean getFlag(){
		return this.flag;
	}
	public final Database.ParameterList getParameters(){
		return this.parameters;
	}
}
