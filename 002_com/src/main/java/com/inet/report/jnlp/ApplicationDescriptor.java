/*
 * Holds a main class name and an argument list that JnlpDescriptor writes as the application-desc
 * element; setArguments replaces the list's contents, not the list object.
 */
package com.inet.report.jnlp;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents a 'application-desc' jnlp tag.
 *
 */
public class ApplicationDescriptor {
	private final String mainClass;
	private List<String> arguments = new ArrayList<String>();

	public ApplicationDescriptor( String mainClass )
	{
		this.mainClass = mainClass;
	}

	public void setArguments( List<String> arguments )
	{
		this.arguments.clear();
		this.arguments.addAll( arguments );
	}

	public String getMainClass()
	{
		return mainClass;
	}

	public List<String> getArguments()
	{
		return arguments;
	}
}
