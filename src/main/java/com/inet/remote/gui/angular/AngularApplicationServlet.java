package com.inet.remote.gui.angular;

import com.inet.annotations.InternalApi;
import com.inet.file.FileCombiner;
import com.inet.file.FileCombiner.CombinedFile;
import com.inet.http.PluginServlet;
import com.inet.http.servlet.ClientLocale;
import com.inet.lib.json.Json;
import com.inet.lib.util.IOFunctions;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.permissions.AccessDeniedException;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.AngularModule;
import com.inet.remote.gui.IModule;
import com.inet.remote.gui.ModuleManager;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.servlet.MultipartConfigElement;
import javax.servlet.ServletConfig;

/**
 * The servlet of a web module. It answers below its path:
 * <ul>
 * <li>a request with the parameter <code>method</code>: calls the {@link ServiceMethod} of that name, added to this servlet
 * or registered by a plugin as extension {@link ServiceMethod}. A POST request carries
 * the request data as JSON in its body, or in the form field <code>data</code> of a form or multipart request (the files of
 * a multipart request stay readable as parts); a GET request can carry it in the URL parameter <code>data</code>. A result
 * is sent as JSON; an error is sent with status 403 (access denied), 400 (message for the user) or 500 and the JSON
 * <code>{"error":"message"}</code>.</li>
 * <li>GET of a combined file registered for the application key "remotegui", for example the module's scripts.</li>
 * <li>GET of <code>manifest.webmanifest</code>: the web app manifest of a module that is a progressive web app.</li>
 * <li>any other GET: {@link #handleGet(HttpServletRequest, HttpServletResponse, String, HashMap)}.</li>
 * </ul>
 * The web container speaks the javax servlet API; the module code gets jakarta views of request and response.
 */
@InternalApi
public abstract class AngularApplicationServlet implements PluginServlet
{
    /**
     * The logger of the web modules.
     */
    public static final Logger LOGGER = LogManager.getLogger( "RemoteGui" );

    /** the file name of the web app manifest below the module path */
    static final String MANIFEST = "manifest.webmanifest";

    /** the application key of the combined files of the web modules */
    private static final String APP_KEY = "remotegui";

    private static final String METHOD_PARAMETER = "method";

    private static final String DATA_PARAMETER = "data";

    /** the request attribute with which Jetty reads multipart requests */
    private static final String MULTIPART_CONFIG = "org.eclipse.jetty.multipartConfig";

    private final String path;

    private final Map<String, ServiceMethod<?, ?>> serviceMethods = new ConcurrentHashMap<>();

    /**
     * Creates the servlet of a module.
     *
     * @param path the path of the module below the context, for example "/configmanager"
     */
    public AngularApplicationServlet( @Nonnull String path )
    {
        this.path = path;
    }

    /**
     * The path of the module below the context.
     *
     * @return the path
     */
    @Nonnull
    public String getPath()
    {
        return path;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public String getPathSpec()
    {
        return path;
    }

    /**
     * Registers a service method; a method of the same name is replaced.
     *
     * @param method the method
     */
    public void addServiceMethod( @Nonnull ServiceMethod<?, ?> method )
    {
        ServiceMethod<?, ?> old = serviceMethods.put( method.getMethodName(), method );
        if( old != null && old != method )
        {
            LOGGER.warn( "Service method '" + method.getMethodName() + "' of " + path + " replaced: " + old.getClass().getName() + " -> "
                + method.getClass().getName() );
        }
    }

    /**
     * Answers a GET request that is neither a service call nor a combined file, usually with the page of the module or a
     * static resource.
     *
     * @param request the request of the client
     * @param response the response
     * @param subPath the requested path below the module path without the leading slash, null for the module path itself
     * @param replacements tokens for the page template, null if there are none
     * @throws IOException if the response can't be written
     */
    public abstract void handleGet( HttpServletRequest request, HttpServletResponse response, String subPath,
                                    HashMap<String, String> replacements ) throws IOException;

    /**
     * The description of the module's page, from which the web app manifest is made.
     *
     * @return the description, null if the module has no manifest
     */
    @Nullable
    protected ModuleMetaData createModuleMetaData()
    {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void init( ServletConfig config )
    {
        // nothing to set up; the service methods are added by the plugin
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void destroy()
    {
        // nothing to release
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void service( javax.servlet.http.HttpServletRequest javaxRequest, javax.servlet.http.HttpServletResponse javaxResponse )
        throws IOException
    {
        String contentType = javaxRequest.getContentType();
        if( contentType != null && contentType.toLowerCase().startsWith( "multipart/form-data" )
            && javaxRequest.getAttribute( MULTIPART_CONFIG ) == null )
        {
            javaxRequest.setAttribute( MULTIPART_CONFIG, new MultipartConfigElement( System.getProperty( "java.io.tmpdir" ) ) );
        }
        service( JakartaServletBridge.wrap( javaxRequest ), JakartaServletBridge.wrap( javaxResponse ) );
    }

    /**
     * Answers a request of the module, see the class description.
     *
     * @param request the request of the client
     * @param response the response
     * @throws IOException if the response can't be written
     */
    public void service( HttpServletRequest request, HttpServletResponse response ) throws IOException
    {
        checkModuleAccess();
        String httpMethod = request.getMethod();
        boolean isGet = "GET".equals( httpMethod ) || "HEAD".equals( httpMethod );
        if( !isGet && !"POST".equals( httpMethod ) )
        {
            response.setHeader( "Allow", "GET, HEAD, POST" );
            response.sendError( HttpServletResponse.SC_METHOD_NOT_ALLOWED );
            return;
        }
        String methodName = request.getParameter( METHOD_PARAMETER );
        if( methodName != null )
        {
            callServiceMethod( request, response, methodName, isGet );
            return;
        }
        if( !isGet )
        {
            response.sendError( HttpServletResponse.SC_BAD_REQUEST, "Parameter 'method' missing" );
            return;
        }
        String subPath = request.getPathInfo();
        if( subPath != null && subPath.startsWith( "/" ) )
        {
            subPath = subPath.substring( 1 );
        }
        if( subPath != null && subPath.isEmpty() )
        {
            subPath = null;
        }
        try
        {
            if( subPath != null && serveModuleFile( request, response, subPath ) )
            {
                return;
            }
            handleGet( request, response, subPath, null );
        }
        catch( Throwable th )
        {
            AngularContentService.handleError( request, response, subPath, path, null, th );
        }
    }

    /**
     * Checks what the module of this path declares before its page or a service method is served: a login if the module
     * requires one, and the permission to open it.
     *
     * @throws AccessDeniedException if the current user is not logged in or may not open the module
     */
    private void checkModuleAccess()
    {
        ModuleManager modules = new ModuleManager();
        IModule module = modules.getModule( path );
        if( module == null )
        {
            return;
        }
        // the guest of a session (servlet "/public") has no user account but counts for a module its permissions grant
        if( module instanceof AngularModule && ((AngularModule)module).authenticationRequired()
            && UserManager.getInstance().getCurrentUserAccountID() == null
            && !com.inet.report.config.checker.SystemPermissionChecker.checkGuestAccess( module.getRequiredPermission() ) )
        {
            throw new AccessDeniedException();
        }
        if( !modules.isModuleAllowed( module ) )
        {
            throw new AccessDeniedException( module.getRequiredPermission() );
        }
    }

    /**
     * Sends a combined file of the web modules or the web app manifest.
     *
     * @param request the request of the client
     * @param response the response
     * @param subPath the requested path below the module path
     * @return true if answered
     * @throws IOException if the response can't be written
     */
    private boolean serveModuleFile( HttpServletRequest request, HttpServletResponse response, String subPath ) throws IOException
    {
        if( MANIFEST.equals( subPath ) )
        {
            ModuleMetaData metaData = createModuleMetaData();
            if( metaData == null || !metaData.isPWAEnabled() )
            {
                return false;
            }
            Map<String, Object> manifest = new HashMap<>();
            String basePath = request.getContextPath() + path + '/';
            manifest.put( "name", metaData.getName() != null ? metaData.getName() : path.substring( path.lastIndexOf( '/' ) + 1 ) );
            if( metaData.getDescription() != null )
            {
                manifest.put( "description", metaData.getDescription() );
            }
            manifest.put( "start_url", basePath );
            manifest.put( "scope", basePath );
            manifest.put( "display", "standalone" );
            byte[] data = new Json().toJson( manifest ).getBytes( StandardCharsets.UTF_8 );
            AngularContentService.serveStaticContent( request, response, new ByteArrayInputStream( data ), 0, "application/manifest+json", true );
            return true;
        }
        CombinedFile file = new FileCombiner( APP_KEY ).getCombinedFile( subPath );
        if( file == null )
        {
            return false;
        }
        byte[] data = file.getData( ClientLocale.getThreadLocale() );
        AngularContentService.serveStaticContent( request, response, new ByteArrayInputStream( data ), file.getLastModified(), file.getMimeType(),
                                                  !file.isCachingAllowed() );
        return true;
    }

    /**
     * Calls a service method and sends its result.
     *
     * @param request the request of the client
     * @param response the response
     * @param methodName the name of the method
     * @param isGet true for a GET request, false for POST
     * @throws IOException if the response can't be written
     */
    @SuppressWarnings( { "unchecked", "rawtypes" } )
    private void callServiceMethod( HttpServletRequest request, HttpServletResponse response, String methodName, boolean isGet ) throws IOException
    {
        ServiceMethod method = serviceMethods.get( methodName );
        if( method == null )
        {
            // methods that a plugin registers as extension are callable from every module page
            for( ServiceMethod<?, ?> registered : ServerPluginManager.getInstance().get( ServiceMethod.class ) )
            {
                if( methodName.equals( registered.getMethodName() ) )
                {
                    method = registered;
                    break;
                }
            }
        }
        if( method == null )
        {
            response.sendError( HttpServletResponse.SC_NOT_FOUND, "Unknown method: " + methodName );
            return;
        }
        if( (method.getMethodType() & (isGet ? ServiceMethod.TYPE_GET : ServiceMethod.TYPE_POST)) == 0 )
        {
            response.setHeader( "Allow", (method.getMethodType() & ServiceMethod.TYPE_GET) != 0 ? "GET, HEAD" : "POST" );
            response.sendError( HttpServletResponse.SC_METHOD_NOT_ALLOWED );
            return;
        }
        try
        {
            Object data = readData( request, inputType( method.getClass() ), isGet );
            Object result = method.invoke( request, response, data );
            if( result != null && !response.isCommitted() )
            {
                byte[] json = new Json().toJson( result ).getBytes( StandardCharsets.UTF_8 );
                response.setContentType( "application/json; charset=utf-8" );
                response.setHeader( "Cache-Control", "no-cache, no-store, must-revalidate" );
                response.setContentLength( json.length );
                response.getOutputStream().write( json );
            }
        }
        catch( Throwable th )
        {
            int status = AngularContentService.statusOf( th );
            if( status == HttpServletResponse.SC_INTERNAL_SERVER_ERROR )
            {
                LOGGER.error( th );
            }
            else if( LOGGER.isDebug() )
            {
                LOGGER.debug( path + " " + methodName + ": " + th );
            }
            if( response.isCommitted() )
            {
                return;
            }
            response.resetBuffer();
            response.setStatus( status );
            response.setContentType( "application/json; charset=utf-8" );
            Map<String, String> error = new HashMap<>();
            error.put( "error", th.getMessage() != null ? th.getMessage() : th.getClass().getSimpleName() );
            response.getOutputStream().write( new Json().toJson( error ).getBytes( StandardCharsets.UTF_8 ) );
        }
    }

    /**
     * Reads the request data of a service call.
     *
     * @param request the request
     * @param type the type of the data, null if the method takes none
     * @param isGet true for a GET request
     * @return the data, null if none was sent
     * @throws IOException if reading fails
     */
    private static Object readData( HttpServletRequest request, @Nullable Type type, boolean isGet ) throws IOException
    {
        if( type == null || type == Void.class )
        {
            return null;
        }
        String json;
        String contentType = request.getContentType();
        if( isGet || (contentType != null
            && (contentType.startsWith( "multipart/form-data" ) || contentType.startsWith( "application/x-www-form-urlencoded" ))) )
        {
            json = request.getParameter( DATA_PARAMETER );
        }
        else
        {
            try (InputStream in = request.getInputStream())
            {
                String encoding = request.getCharacterEncoding();
                json = IOFunctions.readString( in, encoding == null ? StandardCharsets.UTF_8 : java.nio.charset.Charset.forName( encoding ) );
            }
        }
        if( json == null || json.trim().isEmpty() )
        {
            return null;
        }
        return new Json().fromJson( json, type );
    }

    /**
     * Finds the type of the request data of a service method class: the first type argument of {@link ServiceMethod}, with
     * the type variables of the classes between resolved.
     *
     * @param clazz the class of the service method
     * @return the type, null if it can't be resolved
     */
    @Nullable
    static Type inputType( Class<?> clazz )
    {
        Map<TypeVariable<?>, Type> variables = new HashMap<>();
        Class<?> current = clazz;
        while( current != null && current != ServiceMethod.class )
        {
            Type superType = current.getGenericSuperclass();
            Class<?> superClass = current.getSuperclass();
            if( superType instanceof ParameterizedType )
            {
                Type[] arguments = ((ParameterizedType)superType).getActualTypeArguments();
                TypeVariable<?>[] parameters = superClass.getTypeParameters();
                for( int i = 0; i < arguments.length; i++ )
                {
                    Type argument = arguments[i];
                    while( argument instanceof TypeVariable && variables.containsKey( argument ) )
                    {
                        argument = variables.get( argument );
                    }
                    variables.put( parameters[i], argument );
                }
            }
            current = superClass;
        }
        if( current == null )
        {
            return null;
        }
        Type input = variables.get( ServiceMethod.class.getTypeParameters()[0] );
        if( input instanceof TypeVariable )
        {
            // unresolved: use the bound, for example ExportBaseData of <T extends ExportBaseData>
            Type[] bounds = ((TypeVariable<?>)input).getBounds();
            input = bounds.length > 0 && bounds[0] != Object.class ? bounds[0] : null;
        }
        return input;
    }
}
