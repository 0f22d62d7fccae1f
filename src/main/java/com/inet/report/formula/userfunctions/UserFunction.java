package com.inet.report.formula.userfunctions;

import com.inet.report.ReportException;
import com.inet.report.Validatable;
import com.inet.report.formula.IFormulaData;

import java.util.List;

/**
 * A user function.
 */
public interface UserFunction extends IFormulaData, com.inet.report.Validatable {

    /**
     * All reference management methods will be called before in one transaction
     * Semantic and Function checks on the formula tree are managed too.
     * 
     * @throws ReportException
     *             if the verification fails
     */
    void verify() throws ReportException;

    /**
     * Get the result type of the function.
     * 
     * @see com.inet.report.Value
     * @return the value type
     */
    int getValueType();

    /**
     * Get the description of the function.
     * 
     * @return the description or <code>null</code> if none is set.
     */
    String getDescription();

    /**
     * Set the description of a user function
     * 
     * @param description
     *            the description
     */
    void setDescription(String description);

    /**
     * Get the formula parameters.
     * 
     * @return the parameter descriptions.
     */
    List<? extends ParameterDescription> getParameterDescriptions();

    /**
     * Duplicate this function with a new name.
     * 
     * @param newName
     *            the name of the new function
     * @return the new function
     * @see #rename(String)
     */
    UserFunction duplicate( String newName );

    /**
     * Remove this function from the store;
     */
    public void remove();

    /**
     * Rename a user function in the store. If an other user function uses this function, the references in this expression will be updated too.
     * 
     * @param newName
     *            the new name
     */
    public void rename( String newName );

    /**
     * Get the formula of this function. May return <code>null</code> when no formula was set.
     * 
     * @return the formula.
     * @see #setFormula(String)
     */
    @Override
    public String getFormula();

    /**
     * Set the formula of this function. Resets the optimized state.
     * 
     * @param formula
     *            the function body as a formula string.
     * @see #getFormula()
     * @see #isOptimized()
     * @see #setOptimized()
     */
    @Override
    public void setFormula( String formula );

    /**
     * Get the name of this function.
     * 
     * @return the name
     */
    @Override
    public String getName();

    /**
     * Get the syntax of this function.
     * 
     * @return the syntax
     */
    @Override
    public int getSyntax();

    /**
     * Set the syntax of this function.
     * 
     * @param syntax
     *            the syntax.
     * @see #getSyntax()
     */
    @Override
    public void setSyntax( int syntax );

    /**
     * Describes a user function parameter.
     */
    public interface ParameterDescription {

        /**
         * Get the name of the parameter.
         * 
         * @return the name.
         */
        public String getName();

        /**
         * Get the value type of the parameter.
         * 
         * @return the type.
         * @see com.inet.report.Value
         */
        public int getValueType();

        /**
         * Check if the parameter is optional. An optional parameter was declared with a default value.
         * 
         * @return <code>true</code> if the parameter is optional.
         */
        public boolean isOptional();
    }
}
