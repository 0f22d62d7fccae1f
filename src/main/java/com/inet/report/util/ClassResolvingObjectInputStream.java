package com.inet.report.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

/**
 * This objectInputStream falls back to a given ClassLoader for deserializing objects whose classes
 * cannot be resolved by the default mechanism.
 */
public class ClassResolvingObjectInputStream extends ObjectInputStream {

    private final ClassLoader loader;

    /**
     * Create a new ObjectInputStream over an existing InputStream.
     *
     * @param in The InputStream
     * @param loader the classloader to be used if the default resolution fails.
     * @throws IOException If something goes wrong.
     */
    public ClassResolvingObjectInputStream( InputStream in, ClassLoader loader ) throws IOException {
        super( in );
        this.loader = loader;
    }

    /**
     * Resolve a class specified by the descriptor. If the default resolution fails the class is
     * loaded with the ClassLoader given in the constructor.
     *
     * @param desc an instance of class ObjectStreamClass
     * @return a Class object corresponding to desc
     * @throws ClassNotFoundException
     * @throws IOException
     *
     * @see java.io.ObjectInputStream#resolveClass(java.io.ObjectStreamClass)
     */
    @Override
    protected Class resolveClass( ObjectStreamClass desc ) throws IOException, ClassNotFoundException {
        IOException ex1 = null;
        ClassNotFoundException ex2 = null;
        try {
            // The default resolution is tried first, and the fallback loader is used only when it
            // fails.
            return super.resolveClass( desc );
        } catch( IOException ex ) {
            ex1 = ex;
        } catch( ClassNotFoundException ex ) {
            ex2 = ex;
        }
        // Always true when this line is reached, so the fallback exception is the one that
        // propagates; the throws below never run.
        if( ex1 != null || ex2 != null ) {
            // Passing true runs the class's static initializers during deserialization.
            return Class.forName( desc.getName(), true, loader );
        }
        if( ex1 != null ) {
            throw ex1;
        }
        if( ex2 != null ) {
            throw ex2;
        }
        return null;
    }

}
