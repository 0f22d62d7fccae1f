package com.inet.report.formula.javafunctions;

import com.inet.report.formula.ast.JavaTypeMapper;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;

/**
 * The signature object that is creating by the {@link ConfigBasedMethodProvider} for a field. this simulates a method
 * call.
 *
 */
public class FieldBasedSignature implements Signature
{

    private final Field field;

    private final URL helpUrl;

    /**
     * Create the field based signature for a public field.
     * @param field The field
     * @param helpUrl the help url or null
     */
    public FieldBasedSignature( Field field, URL helpUrl )
    {
        this.field = field;
        this.helpUrl = helpUrl;
    }

    @Override
    public Class< ? >[] getParameterClasses()
    {
        // A field takes no arguments, so both parameter accessors return null rather than an empty
        // array.
        return null;
    }

    @Override
    public int[] getParameterTypes()
    {
        return null;
    }

    @Override
    public Class< ? > getReturnClass()
    {
        return field.getType();
    }

    @Override
    public int getReturnType()
    {
        return JavaTypeMapper.getType( getReturnClass() );
    }

    @Override
    public String getName()
    {
        return field.getName();
    }

    /**
     * Get the field value. The object and the parameter are ignored.
     */
    @Override
    public Object invoke( Object... args )
        throws IllegalArgumentException, IllegalAccessException, InvocationTargetException, InstantiationException
    {
        // A null target works only because only static fields are wrapped; the value is read fresh
        // on every call.
        return field.get( null );
    }

    @Override
    public URL getHelpUrl()
    {
        return helpUrl;
    }

    @Override
    public boolean isDeprecated()
    {
        // The field's @Deprecated annotation marks the formula function as deprecated.
        return field.getAnnotation( Deprecated.class ) != null;
    }
}
