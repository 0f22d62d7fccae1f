package com.inet.report.jnlp;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents an "application-desc" element in a jnlp file.
 */
public class ApplicationDescriptor
{
    private final String mainClass;
    private List<String> arguments = new ArrayList<String>();

    /**
     * Creates a new instance using "mainClass" as the main class of the java application.
     *
     * @param mainClass the main class.
     */
    public ApplicationDescriptor( String mainClass )
    {
        this.mainClass = mainClass;
    }

    /**
     * Sets a list of command line arguments to pass to the main class.
     * @param arguments a list of arguments or an empty list for no arguments.
     */
    public void setArguments( List<String> arguments )
    {
        this.arguments.clear();
        this.arguments.addAll( arguments );
    }

    /**
     * @return main class of the application.
     */
    public String getMainClass()
    {
        return mainClass;
    }

    /**
     * @return list of arguments to pass to the main class.
     */
    public List<String> getArguments()
    {
        return arguments;
    }
}
