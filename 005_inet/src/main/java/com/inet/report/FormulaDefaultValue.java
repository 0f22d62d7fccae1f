package com.inet.report;

/**
 * A DefaultValue that is based on a formula.
 */
public class FormulaDefaultValue extends DefaultValue {

    private FormulaField formulaField;

    /**
     * Create a new formula default value with a value based on the given formula field.
     *
     * @param formulaField The formula to use for setting the value. The type of the formula
     * is set to the given type.
     * @param name The name of the default value.
     * @param fieldValueType The type of the value.
     */
    protected FormulaDefaultValue(FormulaField formulaField, String name, int fieldValueType) {
        // Sets the formula's object value with the value type so its result type matches this
        // default value.
        super(name, fieldValueType);
        this.formulaField = formulaField;
        ReportSymbols.setObjectValue(formulaField, null, fieldValueType);
    }

    /**
     * Returns whether the formula uses the syntax with the id 1002.
     * @return Returns true if the formula syntax is 1002, else false.
     */
    public boolean isFormulaSyntax() {
        return formulaField.getSyntax() == 1002;
    }

    /**
     * @see com.inet.report.DefaultValue#getValue()
     */
    @Override
    public Object getValue() {
        try {
            // The formula is re-evaluated on every call; an evaluation error is logged and yields
            // null instead of propagating.
            return formulaField.controller.getFormulaEngine().evaluate(getFormulaText(), isFormulaSyntax(), null, null);
        } catch(ReportException e) {
            BaseUtils.printStackTrace(e);
            return null;
        }
    }

    /**
     * Set a value of this DefaultValue.
     * Only FormulaFields can be used as values.
     * @param value the value for the DefaultValue.
     */
    @Override
    public void setValue(Object value) {
        if (value instanceof FormulaField) {
            // Only the formula text is copied; this instance keeps its own FormulaField.
            formulaField.setFormula(((FormulaField)value).getFormula());
        } else {
            throw new IllegalArgumentException("can not set anything but a formula field as a FormulaDefaultValue's value: " + value);
        }
    }

    /**
     * Returns the text of the formula with HTML syntax.
     */
    @Override
    public String toString() {
        try {
            // Whitespace becomes non-breaking spaces so the formula stays on one line when
            // rendered as HTML; on any failure the raw formula text is returned.
            return "<html><b>formula:</b>&nbsp;<i>" + getFormulaText().replaceAll("\\s","&nbsp;") + "</i>";
        } catch (Exception e) {
            return formulaField.getFormula();
        }
    }

    /**
     * Returns the formula text of this DefaultValue.
     * @return The formula text
     */
    public String getFormulaText() {
        return formulaField.getFormula();
    }

    /**
     * Gets the FormulaField of this DefaultValue.
     * @return The Formula field.
     */
    public FormulaField getFormulaField() {
        return formulaField;
    }
}
