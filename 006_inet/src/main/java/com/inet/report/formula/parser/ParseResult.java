package com.inet.report.formula.parser;

import com.inet.report.formula.Evaluable;

/**
 * Class which contains a parsing result, a node (an instance of {@link Evaluable})
 * and a type.
 */
public class ParseResult {
    private Evaluable value;
    private int type;

    /**
     * Holds a node together with a type. set() lets one instance be reused for a later result.
     */
    public ParseResult(int type, Evaluable value) {
        this.type = type;
        this.value = value;
    }

    public Evaluable getValue() {
        return value;
    }

    public int getType() {
        return type;
    }

    public void set(int type, Evaluable value) {
        this.type = type;
        this.value = value;
    }

    @Override
    public String toString() {
        // An empty string when there is no node.
        return value != null ? value.toString() : "";
    }
}
