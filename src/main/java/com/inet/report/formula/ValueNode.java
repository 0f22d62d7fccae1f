/*
 * One link in a chain of saved variables: VariableMap.saveValues fills name, type and value node
 * by node, and restoreValues reads them back until it meets a node whose name is null.
 */
package com.inet.report.formula;

import java.io.Serializable;

class ValueNode implements Serializable {

    private String name;

    private int valueType;

    private Object value;

    private ValueNode next;

    void setName( String name ) {
        this.name = name;
    }

    String getName() {
        return name;
    }

    void setValueType( int valueType ) {
        this.valueType = valueType;
    }

    int getValueType() {
        return valueType;
    }

    void setValue( Object value ) {
        this.value = value;
    }

    Object getValue() {
        return value;
    }

    void setNext( ValueNode next ) {
        this.next = next;
    }

    ValueNode getNext() {
        return next;
    }

}
