package com.inet.report.formula.userfunctions;

import com.inet.report.ReportException;

import java.util.List;

/**
 * User defined function within a report.
 */
public interface UserFunction {

    /**
     * Verify that the user function can be evaluated.
     *
     * @throws ReportException when the function is not valid
     */
    void verify() throws ReportException;

    /**
     * Returns the user defined function value type
     *
     * @return the value type
     */
    int getValueType();

    /**
     * Get the user defined function description
     *
     * @return the function description
     */
    String getDescription();

    /**
     * Set the user defined description
     *
     * @param description the user defined description
     */
    void setDescription(String description);

    /**
     * Returns a list with all parameters of the function. This list only contains parameter with name
     * and value type.
     *
     * @return the parameter descriptions of the function
     * @see UserFunction#verify() to update the parameter desciptions.
     */
    List<? extends ParameterDescription> getParameterDescriptions();

    /**
     * Duplicated the user function to a new instance named <code>newName</code>.
     *
     * @param newName the new function name
     * @return the new user function instance.
     */
    UserFunction duplicate(String newName);

    /**
     * Remove this user function from its report.
     */
    void remove();

    /**
     * Rename the user function. All references are updated to the new name.
     *
     * @param newName the new function name
     */
    void rename(String newName);

    /**
     * Get the formula text of the user defined function.
     *
     * @return the formula text
     */
    public String getFormula();

    /**
     * Set the formula for this user function.
     *
     * @param formula the new formula
     */
    public void setFormula(String formula);

    /**
     * Get the function name
     *
     * @return the function name
     */
    public String getName();

    /**
     * Get the syntax for this user defined function. Possible syntax may be Crystal or BasicSyntax
     *
     * @return the syntax
     */
    public int getSyntax();

    /**
     * Set the syntax for the formula.
     *
     * @param syntax new syntax (Crystal or BasicSyntax)
     */
    public void setSyntax(int syntax);

    /**
     * Describes a parameter of the user user function.
     */
    public interface ParameterDescription {

        /**
         * Get the parameter name.
         *
         * @return the parameter name
         */
        String getName();

        /**
         * Gets the parameter user function value type.
         *
         * @return the parameter value type
         */
        int getValueType();

        /**
         * Get the condition whether the parameter is optional
         *
         * @return true if the user defined parameter is optional. The default expression should be evaluated to get
         *         the parameter value.
         */
        boolean isOptional();
    }
}
