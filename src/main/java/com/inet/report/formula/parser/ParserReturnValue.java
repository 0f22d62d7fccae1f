package com.inet.report.formula.parser;

import com.inet.report.formula.Evaluable;

/**
 * Class for return values of Parser<br>
 * Holds the read position and the value of a parsed expression<br>
 * 
 *
 */
public class ParserReturnValue {
    /**
     * Return Value
     */
    private Evaluable value;
    /**
     * index of token list to the end of parsed expression
     */
    private int matchLength;
    
    /**
     * Construct Value for Parser
     * @param newLength index of token list to the end of parsed expression
     * @param value return value
     */
    public ParserReturnValue(int newLength, Evaluable value){
        // matchLength is a token-list index marking the end of the match, not a count.
        this.matchLength = newLength;
        this.value = value;
    }
    /**
     * Returns the Return value
     * @return the value 
     */
    public Evaluable getEvaluable(){
        return value;
    }
    
    /**
     * @return index of token list to the end of parsed expression
     */
    public int getMatchLength(){
        return matchLength;
    }
    
    public void modify(int newMatchLength, Evaluable value)
    {
        this.matchLength = newMatchLength;
        this.value = value;
    }
    /**
     * toString method of Evaluable value
     */
    @Override
    public String toString(){
        // A null value prints as an empty string.
        return value != null ? value.toString(): "";
    }
}
