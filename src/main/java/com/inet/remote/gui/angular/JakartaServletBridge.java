package com.inet.remote.gui.angular;

import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;

/**
 * Presents the javax request and response of the web container as their jakarta counterparts, for the web modules that
 * are written against the jakarta servlet API. A call on the jakarta view runs the javax method of the same name with the
 * same parameter types (a jakarta type replaced by its javax twin); results of servlet types are presented the same way.
 */
public final class JakartaServletBridge
{
    private static final String JAKARTA = "jakarta.servlet.";

    private static final String JAVAX = "javax.servlet.";

    /** jakarta method to the javax method that runs it; empty if javax has no such method */
    private static final Map<Method, Optional<Method>> METHODS = new ConcurrentHashMap<>();

    private JakartaServletBridge()
    {
    }

    /**
     * The jakarta view of a javax request.
     *
     * @param request the javax request
     * @return the jakarta view
     */
    public static jakarta.servlet.http.HttpServletRequest wrap( @Nonnull javax.servlet.http.HttpServletRequest request )
    {
        return (jakarta.servlet.http.HttpServletRequest)wrap( request, jakarta.servlet.http.HttpServletRequest.class );
    }

    /**
     * The jakarta view of a javax response.
     *
     * @param response the javax response
     * @return the jakarta view
     */
    public static jakarta.servlet.http.HttpServletResponse wrap( @Nonnull javax.servlet.http.HttpServletResponse response )
    {
        return (jakarta.servlet.http.HttpServletResponse)wrap( response, jakarta.servlet.http.HttpServletResponse.class );
    }

    /**
     * The javax request of the web container behind a jakarta view.
     *
     * @param request the jakarta view, made by {@link #wrap(javax.servlet.http.HttpServletRequest)}
     * @return the javax request
     * @throws IllegalArgumentException if the request is not such a view
     */
    public static javax.servlet.http.HttpServletRequest unwrap( @Nonnull jakarta.servlet.http.HttpServletRequest request )
    {
        Object javax = toJavaxArgument( request );
        if( javax instanceof javax.servlet.http.HttpServletRequest )
        {
            return (javax.servlet.http.HttpServletRequest)javax;
        }
        throw new IllegalArgumentException( "Not a request of the web container: " + request );
    }

    /**
     * The javax response of the web container behind a jakarta view.
     *
     * @param response the jakarta view, made by {@link #wrap(javax.servlet.http.HttpServletResponse)}
     * @return the javax response
     * @throws IllegalArgumentException if the response is not such a view
     */
    public static javax.servlet.http.HttpServletResponse unwrap( @Nonnull jakarta.servlet.http.HttpServletResponse response )
    {
        Object javax = toJavaxArgument( response );
        if( javax instanceof javax.servlet.http.HttpServletResponse )
        {
            return (javax.servlet.http.HttpServletResponse)javax;
        }
        throw new IllegalArgumentException( "Not a response of the web container: " + response );
    }

    /**
     * Presents a javax object as the given jakarta interface.
     *
     * @param target the javax object, can be null
     * @param jakartaType the jakarta interface
     * @return the view or null
     */
    private static Object wrap( Object target, Class<?> jakartaType )
    {
        if( target == null || jakartaType.isInstance( target ) )
        {
            return target;
        }
        return Proxy.newProxyInstance( jakartaType.getClassLoader(), new Class<?>[] { jakartaType }, new Handler( target ) );
    }

    /**
     * The javax twin of a jakarta class, for example javax.servlet.http.Cookie for jakarta.servlet.http.Cookie.
     *
     * @param type a class
     * @return the twin, or the class itself if it is not a jakarta servlet class
     * @throws ClassNotFoundException if the javax API has no such class
     */
    private static Class<?> toJavax( Class<?> type ) throws ClassNotFoundException
    {
        if( type.isArray() )
        {
            return Array.newInstance( toJavax( type.getComponentType() ), 0 ).getClass();
        }
        if( !type.getName().startsWith( JAKARTA ) )
        {
            return type;
        }
        return Class.forName( JAVAX + type.getName().substring( JAKARTA.length() ), false, javax.servlet.ServletRequest.class.getClassLoader() );
    }

    /**
     * Finds the javax method that runs a jakarta method.
     *
     * @param method the jakarta method
     * @return the javax method, empty if the javax API has none
     */
    private static Optional<Method> javaxMethod( Method method )
    {
        return METHODS.computeIfAbsent( method, m -> {
            try
            {
                Class<?>[] types = m.getParameterTypes();
                Class<?>[] javaxTypes = new Class<?>[types.length];
                for( int i = 0; i < types.length; i++ )
                {
                    javaxTypes[i] = toJavax( types[i] );
                }
                return Optional.of( toJavax( m.getDeclaringClass() ).getMethod( m.getName(), javaxTypes ) );
            }
            catch( ClassNotFoundException | NoSuchMethodException e )
            {
                return Optional.empty();
            }
        } );
    }

    /**
     * Converts an argument of a jakarta call to its javax form.
     *
     * @param arg the argument
     * @return the javax form
     */
    @SuppressWarnings( { "unchecked", "rawtypes" } )
    private static Object toJavaxArgument( Object arg )
    {
        if( arg != null && Proxy.isProxyClass( arg.getClass() ) && Proxy.getInvocationHandler( arg ) instanceof Handler )
        {
            return ((Handler)Proxy.getInvocationHandler( arg )).target;
        }
        if( arg instanceof jakarta.servlet.http.Cookie )
        {
            jakarta.servlet.http.Cookie cookie = (jakarta.servlet.http.Cookie)arg;
            javax.servlet.http.Cookie result = new javax.servlet.http.Cookie( cookie.getName(), cookie.getValue() );
            result.setMaxAge( cookie.getMaxAge() );
            result.setPath( cookie.getPath() );
            if( cookie.getDomain() != null )
            {
                result.setDomain( cookie.getDomain() );
            }
            result.setSecure( cookie.getSecure() );
            result.setHttpOnly( cookie.isHttpOnly() );
            return result;
        }
        if( arg instanceof Enum && arg.getClass().getName().startsWith( JAKARTA ) )
        {
            try
            {
                return Enum.valueOf( (Class<Enum>)toJavax( arg.getClass() ), ((Enum<?>)arg).name() );
            }
            catch( ClassNotFoundException e )
            {
                throw new UnsupportedOperationException( arg.getClass().getName() );
            }
        }
        return arg;
    }

    /**
     * Converts the result of a javax call to the jakarta form that the jakarta method declares.
     *
     * @param result the javax result
     * @param type the declared jakarta result class
     * @param genericType the declared jakarta result type, for the element class of a collection
     * @return the jakarta form
     */
    @SuppressWarnings( { "unchecked", "rawtypes" } )
    private static Object toJakartaResult( Object result, Class<?> type, Type genericType )
    {
        if( result == null )
        {
            return null;
        }
        if( type == jakarta.servlet.ServletOutputStream.class )
        {
            return new OutputStreamView( (javax.servlet.ServletOutputStream)result );
        }
        if( type == jakarta.servlet.ServletInputStream.class )
        {
            return new InputStreamView( (javax.servlet.ServletInputStream)result );
        }
        if( type == jakarta.servlet.http.Cookie[].class )
        {
            javax.servlet.http.Cookie[] cookies = (javax.servlet.http.Cookie[])result;
            jakarta.servlet.http.Cookie[] converted = new jakarta.servlet.http.Cookie[cookies.length];
            for( int i = 0; i < cookies.length; i++ )
            {
                converted[i] = new jakarta.servlet.http.Cookie( cookies[i].getName(), cookies[i].getValue() );
                converted[i].setMaxAge( cookies[i].getMaxAge() );
                converted[i].setPath( cookies[i].getPath() );
                if( cookies[i].getDomain() != null )
                {
                    converted[i].setDomain( cookies[i].getDomain() );
                }
                converted[i].setSecure( cookies[i].getSecure() );
                converted[i].setHttpOnly( cookies[i].isHttpOnly() );
            }
            return converted;
        }
        if( type.isEnum() && type.getName().startsWith( JAKARTA ) )
        {
            return Enum.valueOf( (Class<Enum>)type, ((Enum<?>)result).name() );
        }
        if( type.isInterface() && type.getName().startsWith( JAKARTA ) )
        {
            return wrap( result, type );
        }
        if( result instanceof Collection && genericType instanceof ParameterizedType )
        {
            Type elementType = ((ParameterizedType)genericType).getActualTypeArguments()[0];
            if( elementType instanceof Class && ((Class<?>)elementType).getName().startsWith( JAKARTA ) )
            {
                Collection<Object> converted = result instanceof Set ? new LinkedHashSet<>() : new ArrayList<>();
                for( Object element : (Collection<?>)result )
                {
                    converted.add( toJakartaResult( element, (Class<?>)elementType, elementType ) );
                }
                return converted;
            }
        }
        return result;
    }

    /**
     * Runs the calls on a jakarta view.
     */
    private static final class Handler implements InvocationHandler
    {
        private final Object target;

        private Handler( Object target )
        {
            this.target = target;
        }

        @Override
        public Object invoke( Object proxy, Method method, Object[] args ) throws Throwable
        {
            if( method.getDeclaringClass() == Object.class )
            {
                switch( method.getName() )
                {
                    case "equals":
                        return proxy == args[0] || target.equals( toJavaxArgument( args[0] ) );
                    case "hashCode":
                        return target.hashCode();
                    default:
                        return target.toString();
                }
            }
            Optional<Method> javaxMethod = javaxMethod( method );
            if( !javaxMethod.isPresent() )
            {
                if( method.isDefault() )
                {
                    return InvocationHandler.invokeDefault( proxy, method, args );
                }
                throw new UnsupportedOperationException( method.toString() );
            }
            Object[] javaxArgs = null;
            if( args != null )
            {
                javaxArgs = new Object[args.length];
                for( int i = 0; i < args.length; i++ )
                {
                    javaxArgs[i] = toJavaxArgument( args[i] );
                }
            }
            Object result;
            try
            {
                result = javaxMethod.get().invoke( target, javaxArgs );
            }
            catch( InvocationTargetException e )
            {
                Throwable cause = e.getCause();
                if( cause instanceof javax.servlet.ServletException )
                {
                    throw new jakarta.servlet.ServletException( cause.getMessage(), cause );
                }
                throw cause;
            }
            return toJakartaResult( result, method.getReturnType(), method.getGenericReturnType() );
        }
    }

    /**
     * The jakarta view of a javax output stream.
     */
    private static final class OutputStreamView extends jakarta.servlet.ServletOutputStream
    {
        private final javax.servlet.ServletOutputStream out;

        private OutputStreamView( javax.servlet.ServletOutputStream out )
        {
            this.out = out;
        }

        @Override
        public void write( int b ) throws IOException
        {
            out.write( b );
        }

        @Override
        public void write( byte[] b, int off, int len ) throws IOException
        {
            out.write( b, off, len );
        }

        @Override
        public void flush() throws IOException
        {
            out.flush();
        }

        @Override
        public void close() throws IOException
        {
            out.close();
        }

        @Override
        public boolean isReady()
        {
            return out.isReady();
        }

        @Override
        public void setWriteListener( jakarta.servlet.WriteListener listener )
        {
            out.setWriteListener( new javax.servlet.WriteListener()
            {
                @Override
                public void onWritePossible() throws IOException
                {
                    listener.onWritePossible();
                }

                @Override
                public void onError( Throwable t )
                {
                    listener.onError( t );
                }
            } );
        }
    }

    /**
     * The jakarta view of a javax input stream.
     */
    private static final class InputStreamView extends jakarta.servlet.ServletInputStream
    {
        private final javax.servlet.ServletInputStream in;

        private InputStreamView( javax.servlet.ServletInputStream in )
        {
            this.in = in;
        }

        @Override
        public int read() throws IOException
        {
            return in.read();
        }

        @Override
        public int read( byte[] b, int off, int len ) throws IOException
        {
            return in.read( b, off, len );
        }

        @Override
        public int available() throws IOException
        {
            return in.available();
        }

        @Override
        public void close() throws IOException
        {
            in.close();
        }

        @Override
        public boolean isFinished()
        {
            return in.isFinished();
        }

        @Override
        public boolean isReady()
        {
            return in.isReady();
        }

        @Override
        public void setReadListener( jakarta.servlet.ReadListener listener )
        {
            in.setReadListener( new javax.servlet.ReadListener()
            {
                @Override
                public void onDataAvailable() throws IOException
                {
                    listener.onDataAvailable();
                }

                @Override
                public void onAllDataRead() throws IOException
                {
                    listener.onAllDataRead();
                }

                @Override
                public void onError( Throwable t )
                {
                    listener.onError( t );
                }
            } );
        }
    }
}
