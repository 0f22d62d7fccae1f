package com.inet.report.jnlp;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents a jnlp:application-desc task.
 */
public class JnlpApplication {

    private final String mainclass;

    private List<String> arguments = new ArrayList<String>();

    /**
     * Creates a new instance with a main class.
     *
     * @param mainclass the fully qualified name of the class
     */
    public JnlpApplication(String mainclass) {
        this.mainclass = mainclass;
    }

    /**
     * Adds arguments. An argument can be just a value or a key value pair like key=value.
     *
     * @param arguments the arguments
     */
    public void setArguments(List<String> arguments) {
        this.arguments.clear();
        this.arguments.addAll(arguments);
    }

    /**
     * @return the fully qualified name of the main class
     */
    public String getMainclass() {
        return mainclass;
    }

    /**
     * @return collected arguments
     */
    public List<String> getArguments() {
        return arguments;
    }

}
