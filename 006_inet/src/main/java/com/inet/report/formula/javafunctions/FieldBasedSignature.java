package com.inet.report.formula.javafunctions;

import com.inet.report.formula.ast.FormulaTypes;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;

/**
 * A signature that represents a public static field.
 */
public class FieldBasedSignature implements Signature
{
    /**
     * Static field, read without a target object.
     */
    private final Field field;

    private final URL helpUrl;

    private String sourceClass;

    /**
     * Creates a new instance.
     * 
     * @param field the field which represents this signature
     * @param help an URL to the help documentation
     */
    public FieldBasedSignature( Field field, URL help )
    {
        this.field = field;
        helpUrl = help;
        sourceClass = field.getDeclaringClass().getName();
    }

    /** {@inheritDoc} */
    @Override
    public Class<?>[] getParameterClasses()
    {
        // A null parameter array is what marks this signature as a field rather than a method;
        // JSONBasedMethodProvider sorts on that.
        return null;
    }

    /** {@inheritDoc} */
    @Override
    public int[] getParameterTypes()
    {
        return null;
    }

    /** {@inheritDoc} */
    @Override
    public Class<?> getReturnClass()
    {
        return field.getType();
    }

    /** {@inheritDoc} */
    @Override
    public int getReturnType()
    {
        return FormulaTypes.typeOf( getReturnClass() );
    }

    /** {@inheritDoc} */
    @Override
    public String getName()
    {
        return field.getName();
    }

    /** {@inheritDoc} */
    @Override
    public Object invoke( Object... parameters ) throws IllegalArgumentException, IllegalAccessException,
            InvocationTargetException, InstantiationException
    {
        // Any parameters are ignored; the current value of the static field is read on every call.
        return field.get( null );
    }

    /** {@inheritDoc} */
    @Override
    public URL getHelpUrl()
    {
        return helpUrl;
    }

    /** {@inheritDoc} */
    @Override
    public boolean isDeprecated()
    {
        return field.getAnnotation( Deprecated.class ) != null;
    }

    /** {@inheritDoc} */
    @Override
    public String getSourceClassName()
    {
        return sourceClass;
    }

}
