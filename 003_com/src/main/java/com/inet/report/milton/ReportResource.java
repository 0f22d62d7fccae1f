/*
 * Exposes one existing repository report entry as a Milton WebDAV file resource, covering
 * permission checks, content delivery, copy, move, rename, delete and custom properties. authorise
 * first decodes the request path and, for COPY and MOVE, the Destination header. It turns them
 * into repository-relative folder paths with toRelativePath and then asks PathUtils.checkAccess
 * against the entry's parent folder or the destination folder. copyTo and moveTo cast the target
 * collection to RepositoryFolderResource and fall back to Repository.copyResource when
 * Folder.moveTo returns false. getProperty and setProperties map custom properties such as "tags"
 * to and from strings, and the nested PropertyValue formats each value.
 */
package com.inet.report.milton;

import com.bradmcevoy.http.Auth;
import com.bradmcevoy.http.CollectionResource;
import com.bradmcevoy.http.CustomProperty;
import com.bradmcevoy.http.CustomPropertyResource;
import com.bradmcevoy.http.FileItem;
import com.bradmcevoy.http.FileResource;
import com.bradmcevoy.http.PropPatchHandler;
import com.bradmcevoy.http.PropPatchableResource;
import com.bradmcevoy.http.Range;
import com.bradmcevoy.http.Request;
import com.inet.report.BaseUtils;
import com.inet.report.permissions.WebUserInfo;
import com.inet.report.permissions.WebUserInfoFactory;
import com.inet.report.repository.BaseResource;
import com.inet.report.repository.Folder;
import com.inet.report.repository.Repository;
import com.inet.report.repository.PathUtils;
import com.inet.report.repository.Resource2;
import com.inet.report.repository.permission.FolderPermissions;
import com.inet.report.util.Base64Util;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import sun.net.www.ParseUtil;

/**
 * A Milton Resource for Report Resources
 */
public class ReportResource extends RepositoryResource
    implements CustomPropertyResource, FileResource, PropPatchableResource
{
    /**
     * The wrapped repository entry; the constructor refuses to build the wrapper unless this entry
     * exists at that moment.
     */
    private Resource2 reportResource;

    /**
     * Supplies the Repository and resolves repository-relative folder paths; the same resolver is
     * also handed to the superclass.
     */
    private PathResolver repository;

    public ReportResource( Resource2 reportResource, PathResolver repository )
    {
        super( reportResource.getUri(), repository );
        // Rejecting a missing entry here means a wrapper is only created for an entry that existed
        // when it was built.
        if( !reportResource.exists() )
        {
            throw new IllegalArgumentException( "report resource does not exist" );
        }
        this.reportResource = reportResource;
        this.repository = repository;
    }

    /**
     * Works in two passes when the repository has permissions. The first switch validates COPY and
     * MOVE targets and lets every unlisted method through, and the second switch maps each method
     * to a PathUtils.checkAccess call. The first pass throws IllegalArgumentException for a bad or
     * clashing destination name instead of returning false.
     */
    @Override
    public boolean authorise( Request request, Request.Method method, Auth auth )
    {
        Repository repo = repository.getRepository();

        //common base rights
        if( !repo.hasPermissions() )
        {
            return true;
        }

        String reqString = "";
        String destination = "";
        String destPath = "";
        String destName = "";
        String reqDestString = null;
        String reqDestPath = null;
        String reqDestName = null;
        // The Accept-Encoding header value is used as the charset name for URLDecoder; when
        // URLDecoder rejects it as a charset, the ParseUtil fallback decodes instead.
        String enc = request.getAcceptEncodingHeader();
        if( enc == null )
        {
            enc = "UTF-8";
        }
        switch( method )
        {
            case GET :
            case PROPFIND :
            case HEAD :
            case DELETE :
            case PUT :
            case PROPPATCH :
                break;
            case COPY :
            case MOVE :
            {
                //Save a Copy or Move of a Resource
                //Dest:Name
                destination = request.getDestinationHeader();
                // The Destination header is decoded once by URLDecoder, or by ParseUtil when the
                // charset is not supported, before the name checks below.
                try
                {
                    destination = URLDecoder.decode( destination, enc );
                }
                catch( UnsupportedEncodingException e )
                {
                    destination = ParseUtil.decode( destination );
                }
                // Only the folder part of the destination is compared below with the current
                // folder to tell a same-folder rename from a cross-folder copy or move.
                destPath = toRelativePath( destination );
                destName = PathUtils.getFileName( destination );

                if( BaseUtils.isParanoid() )
                {
                    BaseUtils.paranoid( "\tCOPY/MOVE  DestinationHeader: " + destination + " <RelativeDestPath: " + destPath
                        + " <DestinationName: " + destName );
                }
                // The true flag is passed through to RepositoryFolderResource.isValidName
                // unchanged; an invalid name aborts the whole request with an exception.
                if( !RepositoryFolderResource.isValidName( destName, true ) )
                {
                    throw new IllegalArgumentException( "illegal filename" );
                }
                String curName = "";
                String curPath = "";

                curName = request.getAbsolutePath();

                try
                {
                    curName = URLDecoder.decode( curName, enc );
                }
                catch( UnsupportedEncodingException e )
                {
                    curName = ParseUtil.decode( curName );
                }

                // The request path gets the same decoding as the destination, so both folder paths
                // are comparable as plain strings.
                curPath = toRelativePath( curName );
                // Only a target in another folder is checked for a clash here; a clash in the same
                // folder is checked for MOVE in the second switch.
                if( !destPath.equals( curPath ) )
                {
                    //move or copy to a new directory: thows exception
                    //if file already exists
                    Folder x = repository.getFolder( destPath );
                    // An existing entry with the destination name in the target folder makes the
                    // request fail with an exception rather than overwrite it.
                    Resource2 onres = x.findResource( destName );
                    if( onres != null )
                    {
                        throw new IllegalArgumentException( "file mit diesem Namen schon vorhanden" );

                    }

                }
                break;
            }
            default :
                // Methods not listed above, for example LOCK, are allowed without any
                // repository permission check.
                return true;
        }

        // Recomputes the decoded current folder path outside the COPY/MOVE block, because the COPY
        // and MOVE cases below compare it with destPath.
        String curName2 = "";
        String curPath2 = "";
        curName2 = request.getAbsolutePath();
        try
        {
            curName2 = URLDecoder.decode( curName2, enc );
        }
        catch( UnsupportedEncodingException e )
        {
            curName2 = ParseUtil.decode( curName2 );
        }

        curPath2 = toRelativePath( curName2 );

        // The entry is looked up again by its repository-relative URI, so an entry deleted since
        // this wrapper was built denies every method checked below.
        Resource2 onres = repo.getResource( this.getRelativePath() );

        //common base rights Check
        if( onres == null || !onres.exists() )
        {
            return false;
        }

        // All checks below pass the parent folder plus this entry's name, so permissions are
        // evaluated on the folder's entry for this name.
        Folder actualFolder = this.reportResource.getParent();
        switch( method )
        {
            case GET :
            case PROPFIND :
            case HEAD :
            {
                // Read-type methods are checked at level 4 on the entry in its own folder.
                return PathUtils.checkAccess( actualFolder, this.getName(), 4, false );
            }
            case DELETE :
            case PUT :
            {
                // overwriting the content needs the same rights as the folder's PUT of a new file
                return PathUtils.checkAccess( actualFolder, this.getName(), 6, false );
            }
            case PROPPATCH :
            {
                // changing properties needs write access on the resource
                return PathUtils.checkAccess( actualFolder, this.getName(), 2, false );
            }
            case COPY :
            {
                // access on source?
                if( !PathUtils.checkAccess( actualFolder, this.getName(), 4, false ) )
                {
                    return false;
                }

                // a copy under another name needs write access on the source
                if( !this.getName().equalsIgnoreCase( destName )
                    && !PathUtils.checkAccess( actualFolder, this.getName(), 2, false ) )
                {
                    return false;
                }

                // copy to a new directory: check access on the destination folder
                if( !destPath.equals( curPath2 ) )
                {
                    // For a cross-folder copy the result depends solely on the check against the
                    // destination folder.
                    Folder destDir = repository.getFolder( destPath );
                    return PathUtils.checkAccess( destDir, this.getName(), 6, false );
                }
                return true;
            }
            case MOVE :
            {
                // access on source?
                if( !PathUtils.checkAccess( actualFolder, this.getName(), 6, false ) )
                {
                    return false;
                }
                // move to a new directory: check access on the destination folder
                Folder destDir = repository.getFolder( destPath );
                if( !destPath.equals( curPath2 ) )
                {
                    return PathUtils.checkAccess( destDir, this.getName(), 6, false );
                }
                // Same-folder move is a rename, so it is denied when the destination name is
                // already taken in that folder.
                if( destDir.findResource( destName ) != null )
                {
                    return false; // filename exists
                }
                return true;
            }
            default :
                break;
        }
        return true;
    }

    /**
     * Copies this entry into the folder behind the target collection, which must be a
     * RepositoryFolderResource or the cast throws. An invalid name throws, a missing or unwritable
     * destination returns silently, and any other failure is only logged, never thrown.
     */
    public void copyTo( CollectionResource collectionResource, String newname )
    {
        if( BaseUtils.isParanoid() )
        {
            BaseUtils.paranoid( "copy To: name =" + this.reportResource.getName() + " -> newname = " + newname );
        }
        if( !RepositoryFolderResource.isValidName( newname, true ) )
        {
            throw new IllegalArgumentException( "illegal filename" );
        }

        Repository repo = repository.getRepository();
        Folder destination = ((RepositoryFolderResource)collectionResource).getRepository();
        // Returns before any copy is attempted and without logging, so the caller sees no error.
        if( destination == null || !destination.exists() || !destination.isWritable() )
        {
            return;
        }

        boolean result = false;
        //old and new names are equals: save in other destination
        if( this.getName().equalsIgnoreCase( newname ) )
        {
            result = repo.saveResource( this.reportResource, destination );

        }
        else
        {
            //old and new names are different. if not exists: copy or rename
            Resource2 actualresource = createResource( newname );
            // Result is true only when createResource returned an entry that exists.
            result = actualresource != null && actualresource.exists();
            if( result && actualresource != null )
            {
                boolean g = destination.moveTo( actualresource.getParent() );
                if( !g )
                {
                    // Reached only when Folder.moveTo returns false; its result decides whether
                    // the failure is logged.
                    result = repo.copyResource( actualresource, destination );
                }
            }
        }

        if( !result )
        {
            BaseUtils.error( this.reportResource.getName() + " copyTo folder " + destination.getName() + " failed" );
        }
    }

    /**
     * Builds a copy in this entry's folder under newName, or under the current name when newName
     * is null. It returns null unless the entry is a BaseResource. Data, tags and last-modified
     * date are copied in that order, and the first exception stops the copy, returning whatever
     * was made so far, which is null if getResource threw.
     */
    private Resource2 createResource( String newName )
    {
        String newres = this.getName();
        if( newName != null )
        {
            newres = newName;
        }
        if( this.reportResource instanceof BaseResource )
        {
            Resource2 x = null;
            try
            {
                x = this.reportResource.getParent().getResource( newres );
                x.setData( reportResource.getData() );
                List<String> y = this.reportResource.getTags();
                for( int inn = 0; inn < y.size(); inn++ )
                {
                    x.addTag( y.get( inn ) );
                }
                x.isValid();
                x.setLastModifiedDate( this.reportResource.getLastModifiedDate() );

            }
            catch( Exception e )
            {
                // ignored, the partly created resource is returned
            }
            return x;
        }
        return null;
    }

    /**
     * Renames in place when needed, then tries Folder.moveTo and falls back to
     * Repository.copyResource into the destination when that returns false. The cast requires a
     * RepositoryFolderResource target.
     */
    public void moveTo( CollectionResource collectionResource, String newname )
    {
        if( BaseUtils.isParanoid() )
        {
            BaseUtils.paranoid( "\tFile name: " + this.reportResource.getName() + " rename/move To: "
                + collectionResource.getName() );
        }

        if( !RepositoryFolderResource.isValidName( newname, true ) )
        {
            throw new IllegalArgumentException( "illegal filename" );
        }

        Repository repo = repository.getRepository();
        Folder destination = ((RepositoryFolderResource)collectionResource).getRepository();

        // The rename happens only when the name differs case-insensitively and the destination has
        // no entry of that name; for example "a.rpt" to "A.rpt" keeps the old name.
        if( !newname.equalsIgnoreCase( this.reportResource.getName() ) && destination.findResource( newname ) == null )
        {
            this.reportResource.rename( newname );
        }

        boolean g = true;
        if( destination != null )
        {
            g = destination.moveTo( this.reportResource.getParent() );
        }

        if( !g )
        {
            repo.copyResource( this.reportResource, destination );
        }

    }

    public void delete()
    {
        // Name and parent are read before deletion, because the cleanup below needs them after the
        // entry is gone.
        String deletedName = this.reportResource.getName();
        Folder parent = this.reportResource.getParent();
        this.reportResource.delete();
        // cleanup potential permission entries
        if( deletedName.startsWith( ".~" ) && parent != null && parent.exists() )
        {
            WebUserInfo wrInf = WebUserInfoFactory.getSessionWebUserInfo();
            String webuser = "*";
            if( wrInf != null )
            {
                webuser = wrInf.getWebUserName();
            }
            FolderPermissions perms = parent.getPermissionSet();
            if( perms != null )
            {
                perms.removePermission( 7, deletedName, webuser, false );
            }
        }
    }

    public Date getModifiedDate()
    {
        // Returns a clone so callers cannot change the Date held by the repository entry.
        Date modif = this.reportResource.getLastModifiedDate();
        if( modif == null )
        {
            return null;
        }
        return (Date)modif.clone();
    }

    public String getName()
    {
        return this.reportResource.getName();
    }

    public Long getContentLength()
    {
        return this.reportResource.getLength();
    }

    /**
     * The same MIME type is returned whatever type the client asks for.
     */
    public String getContentType( String arg0 )
    {
        return "application/crystalclear";
    }

    /**
     * Allows clients to cache for 7200 seconds.
     */
    public Long getMaxAgeSeconds( Auth arg0 )
    {
        return 60 * 60 * 2L; //2h
    }

    /**
     * Always writes the complete content, ignoring range, params and contentType; a null stream
     * writes nothing.
     */
    public void sendContent( OutputStream out, Range range, Map<String, String> params, String contentType ) throws IOException
    {
        if( BaseUtils.isParanoid() )
        {
            BaseUtils.paranoid( "sendContent: " + this.reportResource.getName() + "  Range: " + range + "  params: " + params + "  arg3: "
                + contentType );
        }

        if( out != null )
        {
            out.write( this.reportResource.getData() );
            out.flush();
        }

    }

    /**
     * No form handling; always returns null.
     */
    public String processForm( Map<String, String> arg0, Map<String, FileItem> arg1 )
    {
        return null;
    }

    /**
     * Shifts the stored creation time by the local zone offset in effect at that instant. For
     * example, with an offset of +2 hours, 7200000 ms, a stored 12:00 UTC is returned as 10:00
     * UTC.
     */
    public Date getCreateDate()
    {
        GregorianCalendar x = new GregorianCalendar();
        Date dd = this.reportResource.getCreatedDate();
        if( dd == null )
        {
            return null;
        }
        int zoneOffset = x.getTimeZone().getOffset( dd.getTime() );
        dd = new Date( dd.getTime() - zoneOffset );
        return dd;
    }

    /**
     * Used by authorise to look this entry up again through the Repository.
     */
    private String getRelativePath()
    {
        return PathUtils.relativePath( repository.getRepository(), this.reportResource.getUri() );
    }

    /**
     * Strips the file name and everything up to and including "repository/". For example,
     * "/x/repository/reports/a.rpt" cuts to "/x/repository/reports/", then indexOf("repository")
     * is 3, and 3+10+1 = 14 gives "reports/".
     */
    private String toRelativePath( String path )
    {
        String file = PathUtils.getFileName( path );
        if( file.trim().length() > 0 )
        {
            // The file name is only cut when it is found after position 0, so a bare file name
            // keeps its full text before the prefix is stripped.
            int index = path.indexOf( file );
            if( index > 0 )
            {
                path = path.substring( 0, index );
            }
        }

        return path.substring( path.indexOf( "repository" ) + "repository".length() + 1 );
    }

    /** (non-Javadoc)
     * @see com.bradmcevoy.http.PropPatchableResource#setProperties(com.bradmcevoy.http.PropPatchHandler.Fields) 
     **/
    public void setProperties( PropPatchHandler.Fields fields )
    {
        // only the "tags" property is handled
        if( fields != null )
        {
            Iterator<PropPatchHandler.Field> it = fields.iterator();
            if( it != null )
                while( it.hasNext() )
                {
                    PropPatchHandler.Field f1 = it.next();
                    if( f1 instanceof PropPatchHandler.SetField )
                    {
                        PropPatchHandler.SetField f = (PropPatchHandler.SetField)f1;
                        if( "tags".equals( f.name ) )
                        {
                            String value = f.value;
                            List<String> tags = new ArrayList<String>();
                            if( value != null )
                            {
                                String[] x = value.split( "," );
                                for( String tagelement : x )
                                {
                                    tagelement = tagelement.trim();
                                    try
                                    {
                                        // A part that fails to decode is kept in its trimmed,
                                        // undecoded form.
                                        tagelement = URLDecoder.decode( tagelement, "UTF-8" );
                                    }
                                    catch( UnsupportedEncodingException e )
                                    {
                                    }
                                    tags.add( tagelement );
                                }

                            }
                            this.reportResource.setTags( tags );
                        }
                    }
                }
        }
    }

    /** (non-Javadoc)
     * @see com.bradmcevoy.http.CustomPropertyResource#getNameSpaceURI() 
     **/
    public String getNameSpaceURI()
    {
        // Namespace under which the custom properties below are published.
        return "CCRepository";
    }

    /** (non-Javadoc)
     * @see com.bradmcevoy.http.CustomPropertyResource#getProperty(java.lang.String) 
     **/
    public CustomProperty getProperty( String name )
    {

        if( "tags".equals( name ) )
        {
            StringBuilder sb = new StringBuilder();
            List<String> tags = this.reportResource.getTags();
            int max = tags.size();
            for( int i = 0; i < max; i++ )
            {
                sb.append( tags.get( i ) );
                if( i != (max - 1) )
                {
                    sb.append( "," );
                }
            }
            return new PropertyValue( sb.toString(), true );

        }
        else if( "rights".equals( name ) )
        {
            // Rights come from the parent folder's permission lookup for this entry's name and are
            // URL-encoded on formatting.
            return new PropertyValue( this.reportResource.getParent().getPermission( this.reportResource.getName() ), true );

        }
        else if( "repolocation".equals( name ) )
        {
            URI uri = this.reportResource.getParent().getUri();
            String location = PathUtils.relativePath( repository.getRepository(), uri );
            return new PropertyValue( location, true );
        }
        else if( "thumbnail".equals( name ) )
        {
            try
            {
                Image img = reportResource.getThumbnail();
                // Any thumbnail that is not a BufferedImage, null included, yields no property.
                if( !(img instanceof BufferedImage) )
                {
                    return null;
                }
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                // The PNG bytes are written through a CloseProtectingStream wrapping the byte
                // buffer; closing it is left to that class.
                Base64Util.CloseProtectingStream stream = new Base64Util.CloseProtectingStream( os );
                ImageIO.write( (BufferedImage)img, "PNG", stream );
                stream.close();
                // The typed value is the byte buffer itself, with encoding off, so
                // getFormattedValue returns the buffer's toString.
                return new PropertyValue( os, false );
            }
            catch( MalformedURLException e )
            {
                return null;
            }
            catch( IOException e )
            {
                return null;
            }

        }
        else if( "rightsRepolocationTags".equals( name ) )
        {

            // Combines three properties, each already URL-encoded by its own PropertyValue, into
            // one string joined by newlines; a null property contributes an empty part.
            CustomProperty pv1 = getProperty( "rights" );
            CustomProperty pv2 = getProperty( "repolocation" );
            CustomProperty pv3 = getProperty( "tags" );

            String rr = (pv1 == null ? "" : pv1.getFormattedValue()) + "\n" + (pv2 == null ? "" : pv2.getFormattedValue()) + "\n"
                + (pv3 == null ? "" : pv3.getFormattedValue());

            return new PropertyValue( rr, false );

        }
        else if( "displayname".equals( name ) )
        {
            return new PropertyValue( this.reportResource.getName(), true );
        }
        return null;
    }

    public Resource2 getReportResource()
    {
        return reportResource;
    }

    /**
     * Read-only CustomProperty holding one value and a flag for URL-encoding its string form.
     */
    protected static class PropertyValue implements CustomProperty
    {

        private final Object value;

        private final boolean encodeValue;

        public PropertyValue( Object value, boolean encodeValue )
        {
            this.value = value;
            this.encodeValue = encodeValue;
        }

        /**
         * Ignores writes, so a PROPPATCH cannot change a value through this object.
         */
        public void setFormattedValue( String formattedValue )
        {
        }

        /**
         * Returns value.toString(), URL-encoded when encodeValue is set; if encoding throws, the
         * raw string is returned. A null value would throw here.
         */
        public String getFormattedValue()
        {
            String x = value.toString();
            if( encodeValue )
            {
                try
                {
                    x = URLEncoder.encode( x, "UTF8" );
                }
                catch( UnsupportedEncodingException e )
                {
                }
                return x;
            }
            else
            {
                return x;
            }

        }

        public Object getTypedValue()
        {
            return value;
        }

    }

}
