package com.inet.config.structure.model;

import com.inet.annotations.JsonData;

import java.util.List;

/**
 * The condition can contain or operation, and operation or tests if a value contains, equal to, bigger and smaller than or a value
 * is in a comma seperated list.
 * 
 */
@JsonData
public class ConfigCondition
{
    /**
     * List of possible operations
     */
    public static enum Operation
        {
            /**
             * Or, And and Not combine nested conditions. True and False take no parameters.
             */
            Equals, Contains, GT, LT, Or, And, Not, True, False, IsIn
        }


    /**
     * Static true condition
     */
    public static ConfigCondition TRUE = new ConfigCondition( Operation.True );

    /**
     * Static false condition
     */
    public static ConfigCondition FALSE = new ConfigCondition( Operation.False );

    private Operation op;

    private Object[] params;

    /**
     * Create a new instance
     * 
     * @param op the operation
     * @param params the parameters
     */
    public ConfigCondition( Operation op, Object... params )
    {
        this.op = op;
        // The varargs array is kept as it is, with no copy.
        this.params = params;
    }

    /**
     * Create a new instance
     * 
     * @param op the operation
     * @param params the parameters as list
     */
    public ConfigCondition( Operation op, List<?> params )
    {
        this.op = op;
        // The list is copied into an array, so later changes to the list do not affect the
        // condition. A null list throws NullPointerException.
        this.params = params.toArray();
    }

    /**
     * Get the operation
     * 
     * @return an operation
     */
    public Operation getOp()
    {
        return op;
    }

    /**
     * Get the parameters
     * 
     * @return array of parameters
     */
    public Object[] getParams()
    {
        return params;
    }
}
