package com.inet.report.formula.javafunctions;

import com.inet.annotations.JsonData;
import com.inet.report.BaseUtils;
import com.inet.report.formula.number.FormulaNumber;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A Signature where name, parameter types and return type is stored as Strings.
 * Invoking it only returns a default value for the return type.
 */
@JsonData
public class JSONBasedSignature implements Signature, Serializable
{
    // store this as Strings
    private List<String> parameterClasses;

    /**
     * Formula type codes, kept as they are because the referenced classes may not be loadable when
     * restored.
     */
    private int[] parameterTypes;

    private String returnClass;

    private int returnType;

    private String name;

    private String sourceClass;

    private String helpURL;

    private boolean isDeprecated;

    /** nothing to save - just an empty constructor for JSON */
    @SuppressWarnings("unused")
    private JSONBasedSignature()
    {}

    /**
     * Creates a new instance with the provided signature.
     *
     * @param sig a signature
     */
    public JSONBasedSignature( Signature sig )
    {
        // Null parameter classes are kept as null so that a field signature stays recognisable as
        // a field after conversion.
        if( sig.getParameterClasses() != null )
        {
            // only save the name of each class as a String
            parameterClasses = new ArrayList<String>();
            for( Class<?> clazz : sig.getParameterClasses() )
            {
                parameterClasses.add( clazz.getName() );
            }
        }
        parameterTypes = sig.getParameterTypes();
        returnClass = sig.getReturnClass() != null ? sig.getReturnClass().getName() : null; // same as above
        returnType = sig.getReturnType();
        name = sig.getName();
        helpURL = sig.getHelpUrl() != null ? sig.getHelpUrl().toExternalForm() : null;
        isDeprecated = sig.isDeprecated();
        sourceClass = sig.getSourceClassName();
    }

    /** {@inheritDoc} */
    @Override
    public Class<?>[] getParameterClasses()
    {
        if( parameterClasses == null )
        {
            return null;
        }

        Class<?>[] classes = new Class[parameterClasses.size()];
        for( int i = 0; i < parameterClasses.size(); i++ )
        {
            String name = parameterClasses.get( i );
            try
            {
                // An unresolvable class degrades to Object and a warning is logged, so the array
                // always has the stored length.
                classes[i] = classForName( name );
            }
            catch( ClassNotFoundException e )
            {
                classes[i] = Object.class;
                BaseUtils.warning( e );
            }
        }
        return classes;
    }

    /** {@inheritDoc} */
    @Override
    public int[] getParameterTypes()
    {
        return parameterTypes;
    }

    /** {@inheritDoc} */
    @Override
    public Class<?> getReturnClass()
    {
        if( returnClass == null )
        {
            return null;
        }
        try
        {
            // A null returnClass, stored for a null source return class, is returned as null
            // above, like the source signature did.
            return classForName( returnClass );
        }
        catch( ClassNotFoundException e )
        {
            if( BaseUtils.isDebug() )
            {
                BaseUtils.debug( e );
            }
            return Object.class;
        }
    }

    /**
     * Resolves a class name, including the names of primitive types.
     *
     * @param name the class name
     * @return the class
     * @throws ClassNotFoundException if the class can not be found
     */
    public Class<?> classForName( String name ) throws ClassNotFoundException
    {
        // Class.forName does not resolve primitive names, so those are mapped by hand. Array and
        // other names go to Class.forName.
        switch( name )
        {
            case "int": //$NON-NLS-1$
                return int.class;
            case "short": //$NON-NLS-1$
                return short.class;
            case "byte": //$NON-NLS-1$
                return byte.class;
            case "long": //$NON-NLS-1$
                return long.class;
            case "float": //$NON-NLS-1$
                return float.class;
            case "double": //$NON-NLS-1$
                return double.class;
            case "boolean": //$NON-NLS-1$
                return boolean.class;
            case "char": //$NON-NLS-1$
                return char.class;
            default:
                return Class.forName( name );
        }
    }

    /** {@inheritDoc} */
    @Override
    public int getReturnType()
    {
        return returnType;
    }

    /**
     * Gets the name of the function.
     *
     * @return The name of the function
     */
    @Override
    public String getName()
    {
        return name;
    }

    /**
     * Returns a default value since only the signature is available.
     */
    @Override
    public Object invoke( Object... parameters ) throws IllegalArgumentException, IllegalAccessException,
            InvocationTargetException, InstantiationException
    {
        // Only a placeholder of the stored formula type is produced: zero numbers, false, the
        // current date or time, or an empty string. All other codes yield null.
        switch( getReturnType() )
        {
            case 6: // number
                return FormulaNumber.valueOf( 0d, false );
            case 7: // currency
                return FormulaNumber.valueOf( 0d, true );
            case 8: // boolean
                return Boolean.FALSE;
            case 9: // date time
                return new Date();
            case 10: // timestamp
                return new Timestamp( new Date().getTime() );
            case 11: // string
                return "";
            case 15: // date
                return new java.sql.Date( new Date().getTime() );
            default:
                return null;
        }
    }

    /** {@inheritDoc} */
    @Override
    public URL getHelpUrl()
    {
        if( helpURL == null )
        {
            return null;
        }
        try
        {
            return new URL( helpURL );
        }
        catch( MalformedURLException e )
        {
            if( BaseUtils.isDebug() )
            {
                BaseUtils.debug( e );
            }
            return null;
        }
    }

    /** {@inheritDoc} */
    @Override
    public boolean isDeprecated()
    {
        return isDeprecated;
    }

    @Override
    public String getSourceClassName()
    {
        return sourceClass;
    }
}
