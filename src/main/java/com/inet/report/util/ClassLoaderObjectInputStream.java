package com.inet.report.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

/**
 * The normal object stream uses always the defaultclassloader, this implementation uses a specific one
 *
 */
public class ClassLoaderObjectInputStream extends ObjectInputStream
{
    private final ClassLoader classLoader;

    /**
     * Initialize
     * 
     * @param stream the stream to wrap.
     * @param classLoader the classLoader used if the default class resolution fails
     * 
     * @throws IOException on stream error
     */
    public ClassLoaderObjectInputStream( InputStream stream, ClassLoader classLoader ) throws IOException
    {
        super( stream );
        this.classLoader = classLoader;
    }

    /**
     * @see java.io.ObjectInputStream#resolveClass(java.io.ObjectStreamClass)
     */
    @Override
    protected Class resolveClass( ObjectStreamClass desc ) throws IOException, ClassNotFoundException
    {
        IOException ioException = null;
        ClassNotFoundException classNotFoundException = null;
        try
        {
            // The default resolution is tried first. The given loader is used only if that fails.
            return super.resolveClass( desc );
        }
        catch( IOException e )
        {
            ioException = e;
        }
        catch( ClassNotFoundException e )
        {
            classNotFoundException = e;
        }
        // Either failure falls back to Class.forName with initialize set to true, which runs
        // static initializers. Exceptions from that call propagate to the caller.
        if( classNotFoundException != null || ioException != null )
        {
            // try the classLoader
            return Class.forName( desc.getName(), true, classLoader );
        }
        if( ioException != null )
        {
            throw ioException;
        }
        if( classNotFoundException != null )
        {
            throw classNotFoundException;
        }
        return null;
    }
}
