/*
 * Builds IllegalArgumentException objects whose messages come from engine.getMsg, which gets a
 * message key and an array of values to insert. The methods only create and return the exception,
 * so the caller still has to throw it.
 */
package com.inet.report;

/**
 * Creates java.lang.IllegalArgumentException instances with localized error messages.
 *
 */
public class ArgumentExceptions {

    /**
     * Numbers go into the message arguments as text, so a value of -3 is passed as the string
     * "-3".
     */
    static IllegalArgumentException negativeParamException(Engine engine, String argument, int value) {
        return new IllegalArgumentException(engine.getMsg("negativeParam", new Object[]{argument, String.valueOf(value)}));
    }

    static IllegalArgumentException invalidPropertyException(Engine engine, String property, int value) {
        return new IllegalArgumentException(engine.getMsg("InvalidPropertyArgument", new Object[]{property, String.valueOf(value)}));
    }

    /**
     * Converts the int to text and hands it to the String overload. Here the value comes before
     * the name, but the message arguments put the name first.
     */
    static IllegalArgumentException invalidArgumentException(Engine engine, int argValue, String argName) {
        return invalidArgumentException( engine, String.valueOf(argValue), argName );
    }

    static IllegalArgumentException invalidArgumentException(Engine engine, String argValue, String argName) {
        return new IllegalArgumentException( engine.getMsg( "InvalidArgument", new Object[] { argName, String.valueOf( argValue ) }));
    }

    static IllegalArgumentException joinAlreadyExistsException(Engine engine, String table1, String table2) {
        return new IllegalArgumentException(engine.getMsg("JoinAlreadyExists", new Object[]{table1, table2}));
    }

    static IllegalArgumentException argumentEmptyException(Engine engine, String argumentName) {
        return new IllegalArgumentException(engine.getMsg("ArgumentIsEmpty", new Object[]{argumentName}));
    }


    public static IllegalArgumentException nameAlreadyExistsException(Engine engine, String argumentName, String existingName) {
        return new IllegalArgumentException(engine.getMsg("NameAlreadyExists", new Object[]{argumentName, existingName}));
    }


    static IllegalArgumentException nameNotFoundException(Engine engine, String argumentName) {
        // The second message argument is always null, so the message still gets a two-element
        // array.
        return new IllegalArgumentException(engine.getMsg("NameNotFound", new Object[]{argumentName, null}));
    }


}
