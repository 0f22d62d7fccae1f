package com.inet.report.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

/**
 * This class allows you to use a given class loader to deserialize an object. This might be needed, if the object class is not visible
 * to the default class loader.
 */
public class ClassLoaderObjectInputStream extends ObjectInputStream
{
    /** The used class loader. */
    private final ClassLoader classLoader;

    /**
     * Creates an object.
     *
     * @param in the input stream.
     * @param classLoader the class loader.
     * @throws IOException in case of a problem.
     */
    public ClassLoaderObjectInputStream( InputStream in, ClassLoader classLoader ) throws IOException
    {
        super( in );
        this.classLoader = classLoader;
    }

    @Override
    protected Class resolveClass( ObjectStreamClass desc ) throws IOException, ClassNotFoundException
    {
        IOException e = null;
        ClassNotFoundException ex = null;

        // The default resolution is tried first. On either failure the class is loaded and
        // initialized through the given loader. If that also fails, its ClassNotFoundException
        // propagates and the first error is dropped.
        try
        {
            return super.resolveClass( desc );
        }
        catch( IOException e2 )
        {
            e = e2;
        }
        catch( ClassNotFoundException e2 )
        {
            ex = e2;
        }

        if( ex != null || e != null )
        {
            // the default resolution failed, use the given class loader
            return Class.forName( desc.getName(), true, classLoader );
        }
        return null;
    }
}
