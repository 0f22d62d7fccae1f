package com.inet.report.formula.javafunctions;

import com.inet.report.formula.ast.UDFWrapper;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;

/**
 * Signature of field bases functions. Most of the methods are unsuported because we does not need informations about
 * parameters.
 * 
 */
public class FieldBasedSignature implements Signature
{
    private final Field field;

    private final URL help;

    /**
     * Create a signature of field bases functions.
     * 
     * @param field a field by reflection.
     * @param help the help URL
     */
    public FieldBasedSignature( Field field, URL help )
    {
        this.field = field;
        this.help = help;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Class<?>[] getParameterClasses()
    {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int[] getParameterTypes()
    {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Class<?> getReturnClass()
    {
        return field.getType();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getReturnType()
    {
        return UDFWrapper.getCCTypeForClass( getReturnClass() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName()
    {
        return field.getName();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object invoke( Object... parameters )
            throws IllegalArgumentException, IllegalAccessException, InvocationTargetException, InstantiationException
    {
        return field.get( null );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public URL getHelpUrl()
    {
        return help;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isDeprecated()
    {
        return field.getAnnotation( Deprecated.class ) != null;
    }

}
