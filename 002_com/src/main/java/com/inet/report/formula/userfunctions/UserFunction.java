package com.inet.report.formula.userfunctions;

import com.inet.report.ReportException;
import com.inet.report.Validatable;

import java.util.List;

/**
 * defines an user function used in the formula module
 */
public interface UserFunction extends Validatable {

    /**
     * Validate the user function definition. The function parses the formula.
     * After this method all references of the user function are known.
     * 
     * @throws ReportException a ReportException if the formula is not valid
     */
    public void verify() throws ReportException;

    /**
     * Returns the value type of the user function. This method can only be called after a successful verify() call. Otherwise the return
     * value is undefined.
     * 
     * @return the value type of the function
     */
    public int getValueType();

    /**
     * Returns the user description of the user function.
     * 
     * @return the user description of the user function
     */
    public String getDescription();

    /**
     * Sets the user description of the user function
     * 
     * @param description the user description of the user function
     */
    public void setDescription( String description );

    /**
     * Returns a List with ParameterDescription objects.
     * 
     * @return a List with ParameterDescription objects
     */
    public List<? extends ParameterDescription> getParameterDescriptions();

    /**
     * Copies the function into a new user function with another name
     * 
     * @param newName The new name of the copied function.
     * @return The new UserFunction
     */
    public UserFunction duplicate( String newName );

    /**
     * removes the function
     */
    public void remove();

    /**
     * renames the function
     * 
     * @param newName the new name of the function
     */
    public void rename( String newName );

    /**
     * Returns the formula definition of the user function
     * 
     * @return the formula definition of the user function
     */
    public String getFormula();

    /**
     * Sets the formula definition of the user function
     * 
     * @param formula the formula definition of the user function
     */
    public void setFormula( String formula );

    /**
     * Returns the function name. The registry looks functions up by this name without regard to
     * case.
     */
    public String getName();

    /**
     * Returns the syntax of the user function
     * 
     * @return the syntax of the user function
     */
    public int getSyntax();

    /**
     * Sets the syntax of the user function
     * 
     * @param syntax the syntax of the user function
     */
    public void setSyntax( int syntax );

    /**
     * Describes one declared parameter. The list from getParameterDescriptions is in the order the
     * parameters are declared in the formula.
     */
    public interface ParameterDescription {
        /**
         * Returns the parameter name as declared in the formula.
         */
        public String getName();

        /**
         * Returns the parameter value type
         */
        public int getValueType();

        /**
         * Returns true if the paramenter is optional
         */
        public boolean isOptional();
    }
}
