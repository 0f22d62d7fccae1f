/*
 * One link in a chain of variable snapshots: LocalVariableTable.exportTo writes each variable's
 * name, type and value into successive nodes, adding nodes as needed, and marks the end with a
 * null name, where importFrom stops reading.
 */
package com.inet.report.formula;

import java.io.Serializable;

/**
 * The variables are saved as a linked List.
 *
 */
class VariableNode implements Serializable {

    private String       name;

    private int          valueType;

    private Object       value;

    private VariableNode next;

    VariableNode() {
    }

    void setName( String name ) {
        this.name = name;
    }

    String getName() {
        return name;
    }

    void setValueType( int type ) {
        valueType = type;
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

    void setNext( VariableNode next ) {
        this.next = next;
    }

    VariableNode getNext() {
        return next;
    }

}
