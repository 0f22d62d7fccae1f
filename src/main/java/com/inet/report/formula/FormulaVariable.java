/*
 * Holds a variable's name, integer value type, current value and a link to a parent variable, all
 * set and read through plain accessors that do no checking.
 */
package com.inet.report.formula;

import java.io.Serializable;

/**
 * Stores the name, type and value of a variable.
 */
class FormulaVariable implements Serializable {

    private String name;
    private int valueType;
    private Object value;
    /**
     * This class only stores and returns the parent; it never walks the parent chain itself.
     */
    private FormulaVariable parent;

    void setName(String name) {
        this.name = name;
    }

    String getName() {
        return name;
    }

    void setValueType(int type) {
        valueType = type;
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

    void setParent(FormulaVariable parent) {
        this.parent = parent;
    }

    FormulaVariable getParent() {
        return parent;
    }
}
