package com.inet.report.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

/**
 * An object input stream that uses a given class loader to load de-serialized classes. With that it's possible to use a dynamically
 * controlled class loader (that can load classes from external paths) but will also consider classes that are loaded by the system
 * class loader.
 * 
 */
public class ClassLoaderObjectInputStream extends ObjectInputStream
{

    private final ClassLoader classLoader;

    /**
     * @param in the given input stream
     * @param classLoader the class loader that can load all classes from external jars added to the classpath
     * @throws IOException if an I/O error occurs
     */
    public ClassLoaderObjectInputStream( InputStream in, ClassLoader classLoader ) throws IOException
    {
        super( in );
        this.classLoader = classLoader;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Class resolveClass( ObjectStreamClass desc ) throws IOException, ClassNotFoundException
    {
        IOException ex = null;
        ClassNotFoundException ex2 = null;
        try
        {
            return super.resolveClass( desc );
        }
        catch( IOException ioe )
        {
            ex = ioe;
        }
        catch( ClassNotFoundException cnfe )
        {
            ex2 = cnfe;
        }
        if( ex2 != null || ex != null )
        {
            return Class.forName( desc.getName(), true, classLoader );
        }
        return null;
    }
}
