package com.inet.classloader;

import com.inet.annotations.InternalApi;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Util classes for deserialization with a class cache.
 */
@InternalApi
public abstract class ObjectStreams
{
    /**
     * Shared by all streams in the process; entries are never removed, so a cached class keeps its
     * class loader reachable.
     */
    private static final ConcurrentMap<String, Class<?>> classCache = new ConcurrentHashMap<>();

    private ObjectStreams()
    {
    }

    /**
     * A Version of the {@link ObjectOutputStream} that puts all outgoing classes into a cache.
     */
    public static class CacheObjectOutputStream extends ObjectOutputStream
    {
        /**
         * @param out Stream to serialize to.
         * @throws IOException If error writing header to stream.
         */
        public CacheObjectOutputStream( OutputStream out ) throws IOException
        {
            super( out );
        }

        @Override
        protected void writeClassDescriptor( ObjectStreamClass desc ) throws IOException
        {
            Class<?> c = desc.forClass();
            // Classes of the bootstrap loader are left out; they resolve by the default lookup
            // anyway.
            if( c.getClassLoader() != null ) {
                classCache.putIfAbsent( c.getName(), c );
            }
            super.writeClassDescriptor( desc );
        }
    }

    /**
     * Version of {@link ObjectInputStream} that uses the class cache. The Version check for classes are removed for all loaded classes.
     */
    public static class CacheObjectInputStream extends ObjectInputStream
    {

        private Class<?> lastResolved;

        /**
         * @param in Stream to deserialization.
         * @throws IOException If error reading header from stream.
         */
        public CacheObjectInputStream( InputStream in ) throws IOException
        {
            super( in );
        }

        @Override
        protected ObjectStreamClass readClassDescriptor() throws IOException, ClassNotFoundException
        {
            // The stream's descriptor is replaced by the local class's descriptor, so the
            // serialVersionUID and fields of the local class are used and a version mismatch with
            // the sender is not reported.
            ObjectStreamClass osc = super.readClassDescriptor();
            // get the real class after super() initialization
            Class<?> c = resolveClass( osc );
            if( c != null ) {
                // use the class info of the loaded class, this removes the version check to the sender
                ObjectStreamClass loadedOsc = ObjectStreamClass.lookup( c );
                if( loadedOsc != null ) {
                    osc = loadedOsc;
                }
            }
            return osc;
        }

        @Override
        protected Class<?> resolveClass( ObjectStreamClass desc ) throws IOException, ClassNotFoundException
        {
            // The cache is checked first, so a class written earlier by a CacheObjectOutputStream
            // in this process resolves to that exact class even if the default lookup would not
            // see it.
            Class<?> c = classCache.get( desc.getName() );
            if( c != null ) {
                lastResolved = c;
                return c;
            }
            try {
                c = super.resolveClass( desc );
                lastResolved = c;
                return c;
            } catch( ClassNotFoundException cnfe ) {
                // As a fallback every loader known to LoaderUtils is tried; if that fails too, the
                // original ClassNotFoundException is thrown.
                try {
                    String classname = desc.getName();
                    c = LoaderUtils.classForName( classname, null );
                    classCache.put( classname, c );
                    lastResolved = c;
                    return c;
                } catch( Throwable t ) {
                    throw cnfe;
                }
            }
        }

        /**
         * Return the last resolved class on {@link #resolveClass(ObjectStreamClass)}
         * @return resolved Class
         */
        public Class<?> lastResolvedClass() {
            // Null until a class has been resolved; holds the most recent one, which for nested
            // objects is the innermost class read last.
            return lastResolved;
        }
    }

}
