package com.inet.config.structure.provider;

import com.inet.config.ConfigKey;
import com.inet.config.structure.model.ConfigCondition;
import com.inet.config.structure.model.ConfigCondition.Operation;
import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.config.structure.model.ConfigConditionAction.Action;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Class for generating the different kind of condition and actions.
 *
 */
public class ConditionGenerator {

    /**
     * Builder empty
     */
    public static class ConditionBuilderEmpty {

        /**
         * Create a condition based of a property state.
         * 
         * @param key the key of the property
         * @return the builder that need a comparator
         */
        @Nonnull
        public ConditionBuilderLeft property( String key ) {
            // Rejects a null key at build time so a bad condition never reaches evaluation, where
            // the key is cast and resolved by name.
            if( key == null ) {
                throw new IllegalArgumentException( "null not allowed" );
            }
            return new ConditionBuilderLeft( key );
        }

        /**
         * Create a condition based of a property state.
         * 
         * @param key the key of the property
         * @return the builder that need a comparator
         */
        @Nonnull
        public ConditionBuilderLeft property( ConfigKey key ) {
            if( key == null ) {
                throw new IllegalArgumentException( "null not allowed" );
            }
            // Delegates with the string form, so both overloads produce identical conditions for
            // the same property.
            return property( key.getKey() );
        }

        /**
         * Create a condition where all conditions must be true.
         * 
         * @param args all conditions must be true.
         * @return the new condition
         */
        @Nonnull
        public ConfigCondition and( @Nonnull ConfigCondition... args ) {
            // An empty And or Or has no operand to evaluate, so both a null array and zero
            // arguments are rejected.
            if( args == null || args.length == 0 ) {
                throw new IllegalArgumentException( "must contain at least one element" );
            }
            // A single operand is returned unwrapped; and(c) and or(c) evaluate the same as c and
            // avoid a needless nesting level.
            if( args.length == 1 ) {
                return args[0];
            }
            // The cast passes the conditions as the varargs elements rather than as one nested
            // array parameter.
            return new ConfigCondition( Operation.And, (Object[])args );
        }

        /**
         * Create a condition where the child condition must be false.
         * 
         * @param c the child condition
         * @return the new condition
         */
        @Nonnull
        public ConfigCondition not( @Nonnull ConfigCondition c ) {
            if( c == null ) {
                throw new IllegalArgumentException( "null not allowed" );
            }
            // The cast makes the child the single parameter instead of letting it be taken as a
            // varargs array.
            return new ConfigCondition( Operation.Not, (Object)c );
        }

        /**
         * Create a condition where one of conditions must be true.
         * 
         * @param args one of conditions must be true.
         * @return the new condition
         */
        @Nonnull
        public ConfigCondition or( @Nonnull ConfigCondition... args ) {
            if( args == null || args.length == 0 ) {
                throw new IllegalArgumentException( "must contain at least one element" );
            }
            if( args.length == 1 ) {
                return args[0];
            }
            // Or evaluates every operand without short circuit, so each child is still resolved
            // even after one is true.
            return new ConfigCondition( Operation.Or, (Object[])args );
        }
    }

    /**
     * Builder to create a condition with the left side.
     */
    public static class ConditionBuilderLeft {
        private String propertyKey;

        /**
         * Only reachable through property(), which has already rejected a null key.
         */
        private ConditionBuilderLeft( String key ) {
            this.propertyKey = key;
        }

        /**
         * Set the operator to "equals".
         * 
         * @return  the builder to setup the right value
         */
        @Nonnull
        public ConditionBuilderNeedsRight equals() {
            // Equals is compared as strings, so the right value must match the resolved property
            // text exactly.
            return new ConditionBuilderNeedsRight( propertyKey, Operation.Equals );
        }

        /**
         * Set the operator to "contains".
         * 
         * @return  the builder to setup the right value
         */
        @Nonnull
        public ConditionBuilderNeedsRight contains() {
            return new ConditionBuilderNeedsRight( propertyKey, Operation.Contains );
        }

        /**
         * Set the operator to "isIn".
         * 
         * @return  the builder to setup the right value
         */
        @Nonnull
        public ConditionBuilderNeedsRight isIn() {
            // For IsIn the right value is expected to be a JSON array of strings, for example
            // ["a","b"], which evaluation parses.
            return new ConditionBuilderNeedsRight( propertyKey, Operation.IsIn );
        }

        /**
         * Set the operator to "greater than".
         * 
         * @return  the builder to setup the right value
         */
        @Nonnull
        public ConditionBuilderNeedsRight gt() {
            // GT and LT compare as floats; an empty property or right value counts as 0 and
            // unparsable text makes the condition false.
            return new ConditionBuilderNeedsRight( propertyKey, Operation.GT );
        }

        /**
         * Set the operator to "less than".
         * 
         * @return  the builder to setup the right value
         */
        @Nonnull
        public ConditionBuilderNeedsRight lt() {
            return new ConditionBuilderNeedsRight( propertyKey, Operation.LT );
        }

    }

    /**
     * Builder to create a condition that need the right value.
     */
    public static class ConditionBuilderNeedsRight {
        private String propertyKey;
        private Operation operation;

        private ConditionBuilderNeedsRight( String key, Operation op ) {
            this.propertyKey = key;
            this.operation = op;
        }

        /**
         * Create a condition with the defined value.
         * 
         * @param value the reference value
         * @return the new condition
         */
        @Nonnull
        public ConfigCondition value( @Nullable Object value ) {
            // Every right value is stored as a string because evaluation casts it to String; a
            // null value becomes the text "null".
            if( !(value instanceof String) ) {
                value = String.valueOf( value );
            }
            return new ConfigCondition( operation, propertyKey, value );
        }
    }

    /**
     * Create a set of conditions for conditional setting of properties.
     * 
     * @return a new condition builder
     */
    @Nonnull
    public ConditionBuilderEmpty createCondition() {
        return new ConditionBuilderEmpty();
    }

    /**
     * A condition that is always "false".
     * 
     * @return a new condition that is always "false"
     */
    public ConfigCondition alwaysFalse() {
        // Returns a shared constant rather than a new instance, despite the javadoc.
        return ConfigCondition.FALSE;
    }

    /**
     * A condition that is always "true".
     * 
     * @return a new condition that is always "true"
     */
    public ConfigCondition alwaysTrue() {
        return ConfigCondition.TRUE;
    }

    /**
     * Create a new condition action.
     * 
     * @param condition the needed condition for the action 
     * @param propKey the key of the property
     * @param action the action to execute for the property
     * @param value the value for SetValue, null for all other actions
     * @return the new condition action
     */
    public ConfigConditionAction conditionActionFor( @Nonnull ConfigCondition condition, @Nonnull ConfigKey propKey, @Nonnull Action action, String value ) {
        // A null ConfigKey fails here with a NullPointerException before the argument check below
        // is reached.
        return conditionActionFor( condition, propKey.getKey(), action, value );
    }

    /**
     * Create a new condition action.
     * 
     * @param condition the needed condition for the action 
     * @param propKey the key of the property
     * @param action the action to execute for the property
     * @param value the value for SetValue, null for all other actions
     * @return the new condition action
     */
    public ConfigConditionAction conditionActionFor( @Nonnull ConfigCondition condition, @Nonnull String propKey, @Nonnull Action action, String value ) {
        // Rejects nulls here so both key overloads and all shortcut methods share one check; value
        // stays optional.
        if( condition == null || propKey == null || action == null ) {
            throw new IllegalArgumentException( "null not allowed" );
        }
        return new ConfigConditionAction( action, propKey, condition, value );
    }

    /**
     * Create a new "Enable" condition action.
     * 
     * @param condition the needed condition for the action 
     * @param propKey the key of the property
     * @return the new condition action
     */
    public ConfigConditionAction enableActionFor( @Nonnull ConfigCondition condition, @Nonnull ConfigKey propKey ) {
        return conditionActionFor( condition, propKey, Action.Enable, null );
    }

    /**
     * Create a new "Enable" condition action.
     * 
     * @param condition the needed condition for the action 
     * @param propKey the key of the property
     * @return the new condition action
     */
    public ConfigConditionAction enableActionFor( @Nonnull ConfigCondition condition, @Nonnull String propKey ) {
        return conditionActionFor( condition, propKey, Action.Enable, null );
    }

    /**
     * Create a new "Visible" condition action.
     * 
     * @param condition the needed condition for the action 
     * @param propKey the key of the property
     * @return the new condition action
     */
    public ConfigConditionAction visibleActionFor( @Nonnull ConfigCondition condition, @Nonnull ConfigKey propKey ) {
        return conditionActionFor( condition, propKey, Action.Visible, null );
    }

    /**
     * Create a new "Visible" condition action.
     * 
     * @param condition the needed condition for the action 
     * @param propKey the key of the property
     * @return the new condition action
     */
    public ConfigConditionAction visibleActionFor( @Nonnull ConfigCondition condition, @Nonnull String propKey ) {
        return conditionActionFor( condition, propKey, Action.Visible, null );
    }

    /**
     * Create a new "SetValue" condition action.
     * 
     * @param condition the needed condition for the action 
     * @param propKey the key of the property
     * @param value the new value for the property
     * @return the new condition action
     */
    public ConfigConditionAction setValueActionFor( @Nonnull ConfigCondition condition, @Nonnull ConfigKey propKey, String value ) {
        return conditionActionFor( condition, propKey, Action.SetValue, value );
    }

    /**
     * Create a new "SetValue" condition action.
     * 
     * @param condition the needed condition for the action 
     * @param propKey the key of the property
     * @param value the new value for the property
     * @return the new condition action
     */
    public ConfigConditionAction setValueActionFor( @Nonnull ConfigCondition condition, @Nonnull String propKey, String value ) {
        return conditionActionFor( condition, propKey, Action.SetValue, value );
    }
}
