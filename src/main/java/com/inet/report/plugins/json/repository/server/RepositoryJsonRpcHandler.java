/*
 * Answers JSON-RPC requests for the command "repository" against the server's active repository.
 * handle first checks shared access to the repository interface, then resolves the active
 * repository and turns the request's method name into a RepositoryMethods constant that selects a
 * case. Paths from the request parameters are resolved by findElement, which checks for a folder
 * before a resource. Single-element operations go through handleElementMethod and
 * applyElementMethod. Folders and files are returned as FolderDescription and FileDescription
 * objects with numeric permission and type codes. A custom type resolver makes the request
 * parameters deserialize as an ArrayList, which SetKeywords relies on.
 */
package com.inet.report.plugins.json.repository.server;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.font.FontProvider;
import com.inet.lib.json.JsonTypeResolver;
import com.inet.lib.util.IOFunctions;
import com.inet.lib.util.StringFunctions;
import com.inet.permissions.AccessDeniedException;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.report.BaseUtils;
import com.inet.report.jsonrpc.AbstractJsonRpcPacketHandler;
import com.inet.report.jsonrpc.JsonRpcRequest;
import com.inet.report.jsonrpc.JsonRpcResult;
import com.inet.report.plugins.json.repository.shared.FileDescription;
import com.inet.report.plugins.json.repository.shared.FolderDescription;
import com.inet.report.plugins.json.repository.shared.RepositoryMethods;
import com.inet.report.repository.CCElement;
import com.inet.report.repository.CCFolder;
import com.inet.report.repository.CCResource;
import com.inet.report.repository.Repository;
import com.inet.report.repository.RepositoryEventLog;
import com.inet.report.repository.RepositoryManager;
import com.inet.report.repository.VirtualHomeInfo;
import com.inet.report.repository.virtual.VirtualFolder;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;

/**
 * Server packet handler for repositories
 */
class RepositoryJsonRpcHandler extends AbstractJsonRpcPacketHandler {

    /**
     * Read only when the shared-access check throws IllegalArgumentException; a null value counts
     * as disabled.
     */
    private static final ConfigValue<Boolean> systemPermissionEnabled = new ConfigValue<>( ConfigKey.SYSTEMPERMISSION_ENABLED );

    /**
     * For fields declared on JsonRpcRequest whose name ends with "params", the generic type is
     * reported as ArrayList, so the parameters arrive as an ArrayList. All other fields fall back
     * to the default resolution.
     */
    private static final JsonTypeResolver typeResolver = new JsonTypeResolver() {
        @Override
        protected Type getGenericType( Object obj, Field field ) {
            if( field.getDeclaringClass() == JsonRpcRequest.class && field.getName().endsWith( "params" ) ) {
                try {
                    return ArrayList.class;
                } catch( IllegalArgumentException ill ) {
                    // no generics
                }
            }
            return super.getGenericType( obj, field );
        }
    };

    /**
     * New instance
     */
    RepositoryJsonRpcHandler() {
        // Hands the custom resolver to the base handler.
        super( typeResolver );
    }

    @Override
    public String getCommand() {
        return "repository";
    }

    @Override
    protected JsonRpcResult handle( HttpServletRequest httpRequest, JsonRpcRequest request ) {
        // Access is refused when checkSharedAccess returns false. If the permission is unknown and
        // the check throws IllegalArgumentException, access is refused only when system
        // permissions are enabled in the configuration.
        boolean noLogin;
        try {
            noLogin = !SystemPermissionChecker.checkSharedAccess( "interface_repository" );
        } catch( IllegalArgumentException e ) {
            noLogin = Boolean.TRUE.equals( systemPermissionEnabled.get() );
        }
        if( noLogin ) {
            // no session
            throw new AccessDeniedException( "Login required" );
        }

        // A missing active repository produces an error result instead of an exception.
        Repository repository = RepositoryManager.getInstance().getActiveRepository();
        if( repository == null ) {
            return request.error( "No active repository on this server" );
        }

        RepositoryMethods method;
        try {
            // valueOf needs the exact constant name, so a name in other letter case or an unknown
            // name becomes an "Unknown method" error result.
            method = RepositoryMethods.valueOf( request.getMethod() );
        } catch( IllegalArgumentException e1 ) {
            return request.error( "Unknown method: " + request.getMethod() );
        }

        switch( method ) {
            case Root:
                // The root is described with a null parent, so its type code is 0.
                CCFolder root = repository.getRoot();
                return request.result( describeFolder( null, root ) );
            case Folders:
                // Parameter 0 is the folder path. Each subfolder is described with this folder as
                // its parent, so type flags appear only when this folder is the root.
                CCFolder folder = repository.getFolder( (String)request.getParam( 0 ) );
                if( folder == null ) {
                    return request.error( "Folder does not exists: " + request.getParam( 0 ) );
                }
                List<CCFolder> folders = folder.getFolders();
                List<FolderDescription> responseList = new ArrayList<>();
                for( CCFolder f : folders ) {
                    responseList.add( describeFolder( folder, f ) );
                }

                return request.result( responseList );
            case Files:
                CCFolder folder1 = repository.getFolder( (String)request.getParam( 0 ) );
                if( folder1 == null ) {
                    return request.error( "Folder does not exists: " + request.getParam( 0 ) );
                }
                List<CCResource> files = folder1.getResources();
                List<FileDescription> responseList1 = new ArrayList<>();
                for( CCResource r : files ) {
                    responseList1.add( describeFile( r ) );
                }

                return request.result( responseList1 );
            // The path may name a folder or a resource. If nothing is found the result is false;
            // otherwise it is whatever delete reports.
            case Delete:
                CCElement element = findElement( repository, (String)request.getParam( 0 ) );
                boolean response = element == null ? false : element.delete();
                return request.result( response );
            case Exists:
                CCElement file = findElement( repository, (String)request.getParam( 0 ) );
                return request.result( file == null ? false : file.exists() );
            case Folder:
            case File:
            case CreateFile:
            case CreateFolder:
            case Rename:
                // For these methods parameter 0 is the path of an existing element and parameter 1
                // is the child name or the new name.
                return handleElementMethod( method, repository, request );
            case Thumbnail:
                // A missing resource, a missing thumbnail or an IOException all give a null
                // result; the exception is only logged as a warning.
                try {
                    CCResource resource = repository.getResource( (String)request.getParam( 0 ) );
                    if( resource != null ) {
                        byte[] bs = resource.getThumbnail();
                        if( bs != null ) {
                            // The hibyte constructor turns each byte into a char whose high byte
                            // is 0, so the byte 0xC8 becomes U+00C8 and the data passes through
                            // byte for byte.
                            return request.result( new String( bs, 0 ) );
                        }
                    }
                } catch( IOException e ) {
                    BaseUtils.warning( e );
                }
                return request.result( null );
            case Keywords:
                // A null result means no resource exists at the path.
                String filePath = (String)request.getParam( 0 );
                CCResource file1 = repository.getResource( filePath );
                if( file1 != null ) {
                    return request.result( file1.getTags() );
                }
                return request.result( null );
            case SetKeywords:
                // The first parameter is the resource path and the rest are the tags, so
                // ["a/b.rpt","x","y"] sets the tags ["x","y"]. The path is removed from the
                // request's own list before that list is handed to setTags.
                ArrayList<String> params = (ArrayList<String>)request.getParams();
                CCResource file2 = repository.getResource( params.get( 0 ) );
                if( file2 != null ) {
                    params.remove( 0 );
                    file2.setTags( params );
                    return request.result( Boolean.TRUE );
                }
                return request.result( Boolean.FALSE );
            case Search:
                try {
                    // Any failure during the search is logged and returned as a user-friendly
                    // error message.
                    return request.result( searchResourcePaths( repository, (String)request.getParam( 0 ) ) );
                } catch( Exception e ) {
                    BaseUtils.error( e );
                    return request.error( StringFunctions.getUserFriendlyErrorMessage( e ) );
                }
            case ServerVersion:
                return request.result( BaseUtils.getVersion() );
            case AvailableFonts:
                FontProvider fontProvider = FontProvider.getInstance();
                return request.result( fontProvider.getAvailableFonts() );
            case Save: {
                // Parameter 0 is the path and parameter 1 is the content. If nothing exists at the
                // path, a resource is created in the parent folder, so "reports/sales.rpt" creates
                // "sales.rpt" in "reports". A path without '/' or with a missing parent folder
                // gives false.
                String name = (String)request.getParam( 0 );
                CCElement element1 = findElement( repository, name );
                if( element1 == null ) {
                    int index = name.lastIndexOf( '/' );
                    if( index >= 0 ) {
                        CCFolder folder2 = repository.getFolder( name.substring( 0, index ) );
                        if( folder2 != null ) {
                            element1 = folder2.createResource( name.substring( index + 1 ) );
                        }
                    }
                    if( element1 == null ) {
                        return request.result( Boolean.FALSE );
                    }
                }
                try {
                    // The content string is converted through an ASCII stream. The designer save
                    // is logged only when setData reports success.
                    boolean b = ((CCResource)element1).setData( IOFunctions.getAsciiStream( (String)request.getParam( 1 ) ) );
                    if( b ) {
                        RepositoryEventLog.SaveByDesigner.log( name );
                    }
                    return request.result( b );
                } catch( IOException e ) {
                    BaseUtils.error( e );
                    return request.error( StringFunctions.getUserFriendlyErrorMessage( e ) );
                }
            }
            case Load:
                // A missing element gives a null result. The open event is logged before the data
                // is read, so a read that fails afterwards is still logged.
                CCElement element2 = findElement( repository, (String)request.getParam( 0 ) );
                if( element2 == null ) {
                    return request.result( null );
                }
                try {
                    RepositoryEventLog.OpenInDesigner.log( (String)request.getParam( 0 ) );
                    return request.result( IOFunctions.readAsciiString( ((CCResource)element2).getDataStream( true ) ) );
                } catch( IOException e ) {
                    BaseUtils.error( e );
                    return request.error( StringFunctions.getUserFriendlyErrorMessage( e ) );
                }
            default:
                // Reached only by enum constants that no case above lists.
                return request.error( "Unknown method: " + request.getMethod() );
        }
    }

    /**
     * Search from a repository for the search term and return a result with all
     * found locations
     *
     * @param repository The active repository
     * @param searchTerm The term to search for
     * @return The relative paths of the resources matching the search term
     */
    private static List<String> searchResourcePaths( Repository repository, String searchTerm ) throws Exception {
        // Paths are returned in the order the repository search lists the resources.
        List<CCResource> found = repository.search( searchTerm );
        ArrayList<String> list = new ArrayList<>();
        for( CCResource r : found ) {
            list.add( r.getRelativePath() );
        }
        return list;
    }

    /**
     * Find an element by relative path within the repository
     *
     * @param repository The repository to search in
     * @param path       The relative path of the element
     * @return The CCElement at this path or null if not found
     */
    private static CCElement findElement( Repository repository, String path ) {
        // The folder lookup comes first, so when a folder and a resource share a path, the folder
        // is returned.
        CCFolder folder = repository.getFolder( path );
        if( folder != null ) {
            return folder;
        }
        return repository.getResource( path );
    }

    /**
     * Handle a method request for a single repository element like create folder.
     * Find the element specified in the JsonRpcRequest and call the required
     * methods
     */
    private static JsonRpcResult handleElementMethod( RepositoryMethods method, Repository repository,
                                                      JsonRpcRequest request ) {
        // The result is null when the path resolves to nothing, when the method yields no element,
        // or when the element is neither a resource nor a folder. A folder result is described
        // with the element found at the path as its parent. For Rename that is the renamed folder
        // itself.
        String path = (String)request.getParam( 0 );
        CCElement element = findElement( repository, path );
        if( element != null ) {
            CCElement result = applyElementMethod( method, element, (String)request.getParam( 1 ) );
            if( result instanceof CCResource ) {
                return request.result( describeFile( (CCResource)result ) );
            } else if( result instanceof CCFolder ) {
                return request.result( describeFolder( (CCFolder)element, (CCFolder)result ) );
            }
        }
        return request.result( null );
    }

    /**
     * Apply a method request to a single repository element like create folder.
     */
    private static CCElement applyElementMethod( RepositoryMethods method, CCElement element, String parameter ) {
        // Folder, File, CreateFile and CreateFolder treat the element as the containing folder and
        // the parameter as a child name.
        switch( method ) {
            case Folder:
                return ((CCFolder)element).getFolder( parameter );
            case File:
                return ((CCFolder)element).getResource( parameter );
            case CreateFile:
                return ((CCFolder)element).createResource( parameter );
            case CreateFolder:
                return ((CCFolder)element).createFolder( parameter );
            case Rename:
                // On success the renamed element itself is returned; on failure the result is
                // null.
                return element.rename( parameter ) ? element : null;
            default:
                return null;
        }
    }

    /**
     * Describe a folder, including flags for virtual folders like the home dir.
     *
     * @param parent The parent folder, some descriptions depend on it
     * @param f      The folder to describe
     * @return The json description
     */
    @Nonnull
    private static FolderDescription describeFolder( @Nullable CCFolder parent, @Nonnull CCFolder f ) {
        String name = f.getName();

        // Type flags are set only for direct children of the root, that is, when the parent has no
        // parent. 1 marks a virtual folder and 2 marks a "users" folder that has folder
        // permissions while virtual home folders are active. A virtual "users" folder under the
        // root therefore gets 3.
        int type = 0;
        if( parent != null && parent.getParent() == null ) {
            if( f instanceof VirtualFolder ) {
                type += 1;
            }

            // The name is compared after lowercasing, so "Users" and "USERS" match too.
            if( name.toLowerCase().equals( "users" ) && f.getFolderPermissions() != null ) {
                if( new VirtualHomeInfo().isActive() ) {
                    // virtual home folders
                    type += 2;
                }
            }

        }
        // Permission code: 2 for writable plus 4 for readable. A readable and writable folder gets
        // 6, a read-only folder 4, and a folder that is neither gets 0.
        int permission = 0;
        if( f.isWritable() ) {
            permission += 2;
        }
        if( f.isReadable() ) {
            permission += 4;
        }

        return new FolderDescription( name, permission, type );
    }

    /**
     * Describe a File
     *
     * @param f The file to describe
     * @return The json description
     */
    private static FileDescription describeFile( CCResource f ) {
        String name = f.getName();
        long lastModified = f.getLastModifiedDate();
        // The permission comes from the parent folder's entry for this name, not from the resource
        // itself.
        return new FileDescription( name, f.getSize(), lastModified, f.getParent().getPermission( name ) );
    }
}
