/*
 * Stores one named value with an int kind and a link to the next entry, so entries form a singly
 * linked chain that is walked through getNext until it returns null.
 */
package com.inet.report.formula;

import java.io.Serializable;

/**
 * An entry of a linked list of named values.
 */
class LinkedValue implements Serializable {

    private String name;

    private int kind;

    private Object value;

    private LinkedValue next;

    void setName( String name )
    {
        this.name = name;
    }

    String getName()
    {
        return name;
    }

    void setKind(final int kind )
    {
        this.kind = kind;
    }

    int getKind()
    {
        return kind;
    }

    void setValue(final Object value )
    {
        this.value = value;
    }

    Object getValue()
    {
        return value;
    }

    void setNext( LinkedValue next )
    {
        this.next = next;
    }

    LinkedValue getNext()
    {
        return next;
    }

}
