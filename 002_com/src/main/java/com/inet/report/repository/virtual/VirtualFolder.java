/*
 * Presents a repository folder under its own name and location. Each instance wraps an
 * AbstractFolder and hands that folder's implementation to the superclass, while keeping a
 * separate name and a URI built from the parent's location plus that name. Lookups and listings
 * delegate to the superclass. Every folder returned is wrapped in a new VirtualFolder, and every
 * resource in a VirtualResource, with this folder as the parent, so locations built further down
 * stay inside the virtual tree. Access is combined from the virtual home permission and the
 * folder's temporary permission held in the PermissionsInfo.
 */
package com.inet.report.repository.virtual;

import com.inet.report.BaseUtils;
import com.inet.report.permissions.PermissionUrlObject;
import com.inet.report.repository.CCElement;
import com.inet.report.repository.CCFolder;
import com.inet.report.repository.CCResource;
import com.inet.report.repository.RepositoryChangeListener;
import com.inet.report.repository.abstracts.AbstractFolder;
import com.inet.report.repository.abstracts.AbstractResource;
import com.inet.report.repository.file.FileFolder;
import com.inet.report.repository.i18n.Messages;
import com.inet.report.repository.permission.FolderPermissions;
import com.inet.report.repository.permission.PermissionsInfo;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

public class VirtualFolder extends AbstractFolder
{

    /**
     * Virtual name. It may differ from the name the superclass reports, and delete and rename
     * refuse to act while it does.
     */
    private String name;

    /**
     * Read only by getWrappedFolder; the other methods reach the underlying folder through the
     * superclass.
     */
    private final AbstractFolder wrappedFolder;

    /**
     * Set by updateLocation in the constructor and after a successful rename; getLocation returns
     * it and equals compares it.
     */
    private URI virtualLocation;

    /**
     * Creates a virtual folder with the name of the <b>innerFolder</b>
     * 
     * @param parentFolder the parent folder
     * @param innerFolder the inner wrapped folder
     * @param permissionsInfo the permissions info
     * @param changeListener the change listener
     */
    public VirtualFolder( AbstractFolder parentFolder, AbstractFolder innerFolder, PermissionsInfo permissionsInfo,
                          RepositoryChangeListener changeListener )
    {
        this( parentFolder, innerFolder, innerFolder.getName(), permissionsInfo, changeListener );
    }

    /**
     * @param parentFolder the parent folder
     * @param innerFolder the inner wrapped folder
     * @param folderName the name of the virtual folder
     * @param permissionsInfo the permissions info
     * @param changeListener the change listener
     */
    public VirtualFolder( AbstractFolder parentFolder, AbstractFolder innerFolder, String folderName,
                          PermissionsInfo permissionsInfo, RepositoryChangeListener changeListener )
    {
        // The superclass gets the wrapped folder's implementation, so super calls act on the same
        // underlying folder.
        super( parentFolder, permissionsInfo, changeListener, innerFolder.getCCFolderImpl() );
        wrappedFolder = innerFolder;
        name = folderName;
        // Must follow the name assignment, because updateLocation appends name to the parent's
        // path.
        updateLocation();
    }

    /**
     * Computes the location of this folder below the location of the parent.
     */
    private void updateLocation()
    {
        // The parent must already have a non-null location, otherwise the getters below throw
        // NullPointerException.
        URI parentLocation = getParent().getLocation();
        URI location;
        try
        {
            // The multi-argument constructor quotes characters that are illegal in a path and
            // keeps the parent's scheme, host, port, query and fragment. For example, parent path
            // /home/ and name reports give /home/reports/. The trailing slash lets child resources
            // append their name directly.
            location = new URI( parentLocation.getScheme(), parentLocation.getUserInfo(), parentLocation.getHost(),
                                parentLocation.getPort(), parentLocation.getPath() + name + '/',
                                parentLocation.getQuery(), parentLocation.getFragment() );
        }
        catch( URISyntaxException e )
        {
            if( BaseUtils.isDebug() )
            {
                BaseUtils.debug( "Creating virtual folder location failed: " + e.getMessage() );
            }
            // Falling back to the parent's location keeps getLocation non-null, but this folder
            // then compares equal to its parent.
            location = parentLocation;
        }
        this.virtualLocation = location;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public AbstractFolder createFolder( String subFolderName )
    {
        // Names starting with a dot are rejected unless they start with ._ or .~. For example,
        // .hidden throws, while ._tmp and a.b pass.
        if( subFolderName.startsWith( "." ) && !subFolderName.startsWith( "._" ) && !subFolderName.startsWith( ".~" ) )
        {
            throw new IllegalArgumentException( Messages.getMsg( "error.IAE.subfolder.invalide", subFolderName ) );
        }
        AbstractFolder subFolder = super.createFolder( subFolderName );
        if( subFolder == null )
        {
            // A null from the superclass is passed on unwrapped.
            return subFolder;
        }
        // The new child is wrapped with this folder as parent and takes its virtual name from the
        // created folder.
        return new VirtualFolder( this, subFolder, getPermissionsInfo(), getChangeListener() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CCResource createResource( String filename )
    {
        CCResource res = super.createResource( filename );
        if( res == null )
        {
            return res;
        }
        // The cast assumes the superclass returns an AbstractResource; any other CCResource type
        // throws ClassCastException.
        return new VirtualResource( getChangeListener(), getPermissionsInfo(), (AbstractResource)res, this );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean delete()
    {
        // A folder shown under a name other than the one the superclass reports is left in place,
        // and false is returned.
        if( !name.equals( super.getName() ) )
        {
            return false;
        }
        return super.delete();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals( Object obj )
    {
        // Equality is by location only, so any CCElement with an equal URI counts as equal,
        // virtual or not; two null locations are also equal.
        if( !( obj instanceof CCElement ) )
        {
            return false;
        }
        CCElement element = (CCElement)obj;
        URI thisLocation = getLocation();
        URI elementLocation = element.getLocation();
        if( thisLocation == null )
        {
            return elementLocation == null;
        }
        return thisLocation.equals( elementLocation );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public AbstractFolder getFolder( String name )
    {
        AbstractFolder folder = super.getFolder( name );
        if( folder != null )
        {
            return new VirtualFolder( this, folder, getPermissionsInfo(), getChangeListener() );
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<CCFolder> getFolders()
    {
        List<CCFolder> folders = super.getFolders();
        if( folders == null )
        {
            // A null listing stays null rather than becoming an empty list.
            return null;
        }
        List<CCFolder> fd = new ArrayList<CCFolder>();
        for( CCFolder f : folders )
        {
            CCFolder fo = new VirtualFolder( this, (AbstractFolder)f, getPermissionsInfo(), getChangeListener() );
            // A child is kept only if it is readable under the virtual permissions and
            // FileFolder.visibleFilter accepts a File built from its bare name.
            if( fo.isReadable() && FileFolder.visibleFilter.accept( new File( f.getName() ) ) )
            {
                fd.add( fo );
            }
        }
        return fd;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public URI getLocation()
    {
        return virtualLocation;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName()
    {
        return name;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getPermission( String resourceName )
    {
        // The name goes through resolveTempResourceName before any permission lookup.
        resourceName = resolveTempResourceName( resourceName );
        PermissionsInfo info = getPermissionsInfo();
        if( info.isPermissionsActivated() )
        {
            int bits = 0;
            // summarizing access over all PermissionObjects
            PermissionUrlObject[] perms = getPermissionObjects();
            if( perms != null )
            {
                for( PermissionUrlObject perm : perms )
                {
                    if( perm != null )
                    {
                        // Access values are ORed over the non-null permission objects. For
                        // example, 4 from one and 2 from the other give 6, which is then handed to
                        // getPermissionImpl.
                        bits |= perm.getAccess( info.getCurrentWebUserInfo(), resourceName );
                    }
                }
            }
            bits = getPermissionImpl( resourceName, bits );
            return bits;
        }
        else
        {
            // With permissions off, getPermissionImpl starts from 7, the value with bits 1, 2 and
            // 4 set.
            return getPermissionImpl( resourceName, 7 );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CCResource getResource( String filename )
    {
        CCResource file = super.getResource( filename );
        if( file == null )
        {
            return file;
        }
        return new VirtualResource( getChangeListener(), getPermissionsInfo(), (AbstractResource)file, this );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isReadable()
    {
        // Without a virtual home permission the folder is never readable.
        PermissionUrlObject prop = getPermissionsInfo().getVirtualHomePermission();
        if( prop == null )
        {
            return false;
        }
        // The folder implementation must report the folder executable, and the current web user's
        // access on "*" must have bit 4 set.
        return getCCFolderImpl().isFolderExecutable()
            && ( prop.getAccess( getPermissionsInfo().getCurrentWebUserInfo(), "*" ) & 4 ) > 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isRootOfSomeRepository()
    {
        // A virtual folder is never reported as the root of a repository.
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isWritable()
    {
        PermissionUrlObject prop = getPermissionsInfo().getVirtualHomePermission();
        if( prop == null )
        {
            return false;
        }
        // The folder implementation must report the folder deletable, and the current web user's
        // access on "*" must have bit 2 set.
        return getCCFolderImpl().isFolderDeletable()
            && ( prop.getAccess( getPermissionsInfo().getCurrentWebUserInfo(), "*" ) & 2 ) > 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<CCResource> getResources()
    {
        return wrapResources( super.getResources() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<CCResource> listTempResources()
    {
        return wrapResources( super.listTempResources() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean rename( String newName )
    {
        // Same dot-prefix rule as createFolder, checked before anything else.
        if( newName.startsWith( "." ) && !newName.startsWith( "._" ) && !newName.startsWith( ".~" ) )
        {
            throw new IllegalArgumentException( Messages.getMsg( "error.IAE.subfolder.invalide", newName ) );
        }
        if( !name.equals( super.getName() ) )
        {
            return false;
        }
        if( super.rename( newName ) )
        {
            // Name and location change only after the superclass rename succeeds. Wrappers handed
            // out earlier keep the locations they computed at construction.
            name = newName;
            updateLocation();
            return true;
        }
        return false;
    }

    /**
     * Wraps all resources of the collection list into VirtualResource objects
     * 
     * @param list the collection of resources
     * @return the list of wrapped resources
     */
    private List<CCResource> wrapResources( List<CCResource> list )
    {
        // Null is preserved. Otherwise the output keeps the input's order and size, and each entry
        // is cast to AbstractResource and wrapped with this folder as parent.
        if( list == null )
        {
            return null;
        }
        List<CCResource> wrappedList = new ArrayList<CCResource>( list.size() );
        for( CCResource res : list )
        {
            wrappedList.add( new VirtualResource( getChangeListener(), getPermissionsInfo(), (AbstractResource)res,
                                                  this ) );
        }
        return wrappedList;
    }

    @Override
    public List<CCResource> getAllResources( int depth, boolean countDownmost )
    {
        // Each resource returned, from any depth, is wrapped with this folder as its parent.
        return wrapResources( super.getAllResources( depth, countDownmost ) );
    }

    /**
     * Get folder permission objects
     * 
     * @return array
     */
    @Override
    protected PermissionUrlObject[] getPermissionObjects()
    {
        FolderPermissions folder = getFolderPermissions();
        // Either entry may be null; getPermission skips null entries.
        return new PermissionUrlObject[]{ folder.getPermissionsInfo().getVirtualHomePermission(),
            folder.getTemporaryPermission() };
    }

    /**
     * @return the wrappedFolder
     */
    public AbstractFolder getWrappedFolder()
    {
        return wrappedFolder;
    }
}
