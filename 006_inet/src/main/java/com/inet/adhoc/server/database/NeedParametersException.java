package com.inet.adhoc.server.database;

import com.inet.adhoc.base.model.Parameter;

import java.util.ArrayList;
import java.util.List;

/**
 * The {@link NeedParametersException} holds a list of parameters that should be set by the user.
 */
public class NeedParametersException extends java.lang.RuntimeException {

	/**
	 * Never null: a null argument leaves this empty list in place.
	 */
	private List<Parameter> parameters = new ArrayList<Parameter>();

	/**
	 * Creates a new instance of {@link NeedParametersException}.
	 * 
	 * @param parameters the parameters that should be set by the user.
	 */
	public NeedParametersException(List<Parameter> parameters) {
		if ( parameters != null ) {
		// The passed list is kept as is, so later changes by the caller show through
		// getParameters.
		this.parameters = parameters;
		}
	}

	/**
	 * @return The parameters that should be set by the user
	 */
	public List<Parameter> getParameters() {
		return this.parameters;
	}

}
