package com.inet.report.formula;

import java.io.Serializable;

/**
 * A linear list storing value of a formula variable.<br>
 */
class VariableValueNode implements Serializable {

    /**
     * A null name marks the end of the stored values for restoreValuesFrom in VariableMap.
     */
    private String                name;

    private int                   valueType;

    /**
     * setValue stores the reference as given, without copying it.
     */
    private Object                value;

    /**
     * Null ends the list.
     */
    private VariableValueNode     next;

    /**
     * Set the name of the variable.
     *
     * @param string the name
     */
    void setName( String string )
    {
        this.name = string;
    }

    /**
     * Get the name of the variable.
     *
     * @return the name
     */
    String getName()
    {
        return name;
    }

    /**
     * Set the value type of the variable.
     *
     * @param i the new type
     */
    void setValueType( int i )
    {
        this.valueType = i;
    }

    /**
     * Get the value type of the variable.
     *
     * @return the type
     */
    int getValueType()
    {
        return valueType;
    }

    /**
     * Set the variable value. Version without reference update.
     *
     * @param res the value
     */
    void setValue( Object res )
    {
        this.value = res;
    }

    /**
     * Get the variable value.
     *
     * @return the value
     */
    Object getValue()
    {
        return value;
    }

    /**
     * Set the next variable in the linear list.
     *
     * @param valueNode the next node, may be <code>null</code> to end the list
     */
    void setNext( VariableValueNode valueNode )
    {
        this.next = valueNode;
    }

    /**
     * Get the next variable in the linear list.
     *
     * @return may be null
     */
    VariableValueNode getNext()
    {
        return next;
    }

}
