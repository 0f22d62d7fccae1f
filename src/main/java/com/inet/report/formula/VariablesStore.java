/*
 * One node of a singly linked snapshot chain, carrying a variable's name, value type and value
 * plus the next node. A node whose name is null ends the chain for restoreAll.
 */
package com.inet.report.formula;

import java.io.Serializable;

class VariablesStore implements Serializable {
    private String name;
    private int valueType;
    private Object value;
    /**
     * storeAll keeps an existing next node and only creates one when this is null, so a chain is
     * reused from one save to the next.
     */
    private VariablesStore next;
    
    VariablesStore() {
        next = null;
    }
    
    void setName(String name) {
        this.name = name;
    }
    
    String getName() {
        return name;
    }

    void setValueType(int valueType) {
        this.valueType = valueType;
    }
    
    int getValueType() {
        return valueType;
    }

    void setValue(Object value) {
        this.value = value;
    }
    
    Object getValue() {
        return value;
    }

    void setNext(VariablesStore next) {
        this.next = next;
    }
    
    VariablesStore getNext() {
        return next;
    }
}
