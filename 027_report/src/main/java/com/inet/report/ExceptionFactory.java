package com.inet.report;

/**
 * Simple factory class to create commonly used exception instances.
 */
public final class ExceptionFactory {
    /**
     * @param e     the Engine
     * @param cpara name parameter
     * @param para  the parameter
     * @return InvalidArgException
     */
    static IllegalArgumentException invalidPropertyException(Engine e, String cpara, int para) {
        // The int parameter is passed as text; the message key is looked up through the engine.
        return new IllegalArgumentException(e.getMsg("InvalidPropertyArgument", new Object[]{cpara, String.valueOf(para)}));
    }

    /**
     * @param e     the Engine
     * @param value the invalid value
     * @param name  name of the argument
     * @return IllegalArgumentException
     */
    static IllegalArgumentException invalidArgumentValueException(Engine e, String value, String name) {
        return new IllegalArgumentException(e.getMsg("InvalidArgument", new Object[]{name, String.valueOf(value)}));
    }

    /**
     * @param e      the engine to get the exception message
     * @param offset offset that is not correct
     * @param entry  name where the offset is incorrect
     * @return InvalidArgException
     */
    static IllegalArgumentException invalidIntArgumentException(Engine e, int offset, String entry) {
        // Delegates to the String variant, so the offset is shown as its decimal text.
        return ExceptionFactory.invalidArgumentValueException(e, String.valueOf(offset), entry);
    }

    /**
     * @param e     the Engine
     * @param cpara name parameter
     * @param para  the parameter
     * @return NegativeParam Exception
     */
    static IllegalArgumentException negativeParamException(Engine e, String cpara, int para) {
        return new IllegalArgumentException(e.getMsg("negativeParam", new Object[]{cpara, String.valueOf(para)}));
    }

    /**
     * @param e         engine
     * @param nameID    name of the already existing join
     * @param argumentD ID of the join that is created
     * @return IllegalArgumentException
     */
    static IllegalArgumentException joinAlreadyExistsException(Engine e, String nameID, String argumentD) {
        return new IllegalArgumentException(e.getMsg("JoinAlreadyExists", new Object[]{nameID, argumentD}));
    }

    /**
     * @param e    engine for the lang keys
     * @param name name of the empty argument
     * @return IllegalArgumentException
     */
    static IllegalArgumentException argumentIsEmptyException(Engine e, String name) {
        return new IllegalArgumentException(e.getMsg("ArgumentIsEmpty", new Object[]{name}));
    }

    /**
     * @param e      engine
     * @param name   name
     * @param arg0ID new name
     * @return IllegalArgumentException
     */
    public static IllegalArgumentException nameAlreadyExistsException(Engine e, String name, String arg0ID) {
        return new IllegalArgumentException(e.getMsg("NameAlreadyExists", new Object[]{name, arg0ID}));
    }

    /**
     * @param e    Engine
     * @param nume name of the not existing item
     * @return IllegalArgumentException
     */
    static IllegalArgumentException nameNotFoundException(Engine e, String nume) {
        // The second message argument is always null.
        return new IllegalArgumentException(e.getMsg("NameNotFound", new Object[]{nume, null}));
    }

    /**
     * @param e    Engine
     * @param name name of the unsupported operation
     * @return UnsupportedOperationException
     */
    static UnsupportedOperationException chartUnsupportedException(Engine e, String name) {
        // Returns an unchecked exception that callers throw for chart operations they do not
        // support.
        return new UnsupportedOperationException(e.getMsg("ChartUnsupportedOperation", new Object[]{name}));
    }
}
