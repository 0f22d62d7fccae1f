/*
 * Presents one repository resource as a WebDAV file through the milton library, serving its bytes,
 * dates, size and custom properties and writing copies, moves, renames, deletes and tag edits back
 * to the repository. authorise gates each request. When folder permissions are active, it decodes
 * paths with the client's preferred charset and throws on invalid or clashing destination names.
 * It then checks DELETE, GET, PROPPATCH, MOVE and COPY against the parent folder, and also against
 * the target folder when the destination is another folder. copyTo and moveTo carry the operations
 * out, and getProperty and setProperties expose values in the "CCRepository" namespace.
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
import com.inet.lib.util.EncodingFunctions;
import com.inet.report.repository.CCFolder;
import com.inet.report.repository.CCResource;
import com.inet.report.repository.Repository;
import com.inet.report.repository.RepositoryEventLog;
import com.inet.report.repository.RepositoryServerPlugin;
import com.inet.report.repository.Utils;
import com.inet.report.repository.permission.FolderPermissions;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A WebDAV file resource backed by a repository resource.
 * It has methods for getting/setting data, resource properties and the
 * modification and creation dates.
 *
 */
public class RepositoryResource extends BaseRepositoryResource implements CustomPropertyResource, FileResource, PropPatchableResource
{
    /**
     * The wrapped repository entry; the constructor guarantees it existed when this object was
     * created.
     */
    private CCResource resource;

    private RepositoryContext context;

    public RepositoryResource( CCResource resource, RepositoryContext context )
    {
        super( resource.getLocation(), context );
        // Refusing a missing resource here means every method can assume a real backing entry, at
        // least at construction time.
        if( !resource.exists() )
        {
            throw new IllegalArgumentException( "report resource does not exist" );
        }
        this.resource = resource;
        this.context = context;
    }

    @Override
    public boolean authorise( Request request, Request.Method method, Auth auth )
    {
        Repository re = context.getRepository();
        // With permissions switched off, every method is allowed and even the destination-name
        // checks for COPY and MOVE are skipped.
        if( !FolderPermissions.isPermissionsActivated() )
        {
            return true;
        }
        String destpath = "";
        String destName = "";

        String acceptc = null;
        // Only the first charset of the header is kept, for example "utf-8, iso-8859-1;q=0.5"
        // gives "utf-8"; if several header keys match case-insensitively, the last one read wins.
        for( Map.Entry<String, String> e : request.getHeaders().entrySet() )
        {
            if( "Accept-Charset".equalsIgnoreCase( e.getKey() ) )
            {// use only the first listed charset
                String s = e.getValue();
                int qvalue = s.indexOf( ',' );
                if( qvalue != -1 )
                {
                    s = s.substring( 0, qvalue );
                }
                acceptc = s;

            }
        }
        // Without an Accept-Charset header, paths are decoded as UTF-8.
        if( acceptc == null )
        {
            acceptc = "UTF-8";
        }

        switch( method )
        {
            case MOVE:
            case COPY:
            {
                String dest = request.getDestinationHeader();
                try
                {
                    // An unsupported charset name lands in the catch below, which falls back to
                    // the library's own parameter decoding.
                    dest = URLDecoder.decode( dest, acceptc );
                }
                catch( UnsupportedEncodingException e1 )
                {
                    dest = EncodingFunctions.decodeUrlParameter( dest );
                }
                // destpath is the destination folder relative to the repository root, and destName
                // is its last segment.
                destpath = toRelativePath( dest );
                destName = Utils.getNameFromPath( dest );
                if( RepositoryServerPlugin.LOGGER.isDebug() )
                {
                    RepositoryServerPlugin.LOGGER.debug( "\tCOPY/MOVE  DestinationHeader: " + dest + " <RelativeDestPath: " + destpath
                        + " <DestinationName: " + destName );
                }
                // A bad destination name aborts the request with an exception instead of a plain
                // denial.
                if( !CCFolderResource.isValidName( destName, true ) )
                {
                    throw new IllegalArgumentException( "illegal filename" );
                }
                String path = request.getAbsolutePath();
                try
                {
                    path = URLDecoder.decode( path, acceptc );
                }
                catch( UnsupportedEncodingException e1 )
                {
                    path = EncodingFunctions.decodeUrlParameter( path );
                }
                // Only when the destination folder differs from the current one does an existing
                // entry with the same name count as a clash, and that clash also throws.
                if( !destpath.equals( toRelativePath( path ) ) )
                {
                    CCFolder destFolder = context.getFolder( destpath );
                    CCResource res = destFolder.getResource( destName );
                    if( res != null )
                    {
                        throw new IllegalArgumentException( "file mit diesem Namen schon vorhanden" );
                    }
                }

                break;
            }
        default:
        {
            // All other methods, such as PUT or PROPFIND, are allowed without any permission
            // check; DELETE, GET and PROPPATCH fall through to the checks below.
            if( method != Request.Method.DELETE && method != Request.Method.GET && method != Request.Method.PROPPATCH )
            {
                return true;
            }
        }
        }
        String path = request.getAbsolutePath();
        try
        {
            path = URLDecoder.decode( path, acceptc );
        }
        catch( UnsupportedEncodingException e1 )
        {
            path = EncodingFunctions.decodeUrlParameter( path );
        }
        String relpath = toRelativePath( path );
        // The resource is looked up again by path, so one deleted since this object was built is
        // denied.
        CCResource resource = re.getResource( this.resource.getRelativePath() );
        if( resource != null && resource.exists() )
        {
            // Permissions are granted per name inside the parent folder, so every check below
            // passes the parent folder and this resource's name.
            CCFolder ffolder = this.resource.getParent();
            switch( method )
            {

                case DELETE:
                {
                    return Utils.isPermissionsGranted( ffolder, getName(), 6, false );
                }
                case GET:
                {
                    return Utils.isPermissionsGranted( ffolder, getName(), 4, false );
                }
                case PROPPATCH:
                {
                    return Utils.isPermissionsGranted( ffolder, getName(), 6, false );
                }

                case MOVE:
                {
                    // A move needs level 6 on the source. A move into another folder also needs
                    // level 6 there for the same name, while a rename in place is refused only
                    // when the new name is already taken.
                    if( !Utils.isPermissionsGranted( ffolder, getName(), 6, false ) )
                    {
                        return false;
                    }
                    CCFolder destFolder = context.getFolder( destpath );
                    if( !destpath.equals( relpath ) )
                    {
                        return Utils.isPermissionsGranted( destFolder, getName(), 6, false );
                    }
                    else
                    //rename only
                    {

                        if( destFolder.getResource( destName ) != null )
                        {
                            return false;
                        }

                    }
                    break;
                }
                case COPY:
                {
                    // A copy needs level 4 on the source, plus level 2 when the new name differs
                    // ignoring case, plus level 6 on the target folder when that folder differs.
                    if( !Utils.isPermissionsGranted( ffolder, getName(), 4, false ) )
                    {
                        return false;
                    }
                    if( !getName().equalsIgnoreCase( destName )
                        && !Utils.isPermissionsGranted( ffolder, getName(), 2, false ) )
                    {

                        return false;
                    }
                    else
                    {
                        if( !destpath.equals( relpath ) )
                        {
                            CCFolder destFolder = context.getFolder( destpath );
                            return Utils.isPermissionsGranted( destFolder, getName(), 6, false );
                        }
                    }

                    break;
                }
            }
            // A same-folder copy or a conflict-free rename reaches this point and is allowed.
            return true;
        }
        else
        {
            return false;
        }
    }

    @Override
    public void copyTo( CollectionResource toCollection, String name2 )
    {
        if( RepositoryServerPlugin.LOGGER.isDebug() )
        {
            RepositoryServerPlugin.LOGGER.debug( "copy To: name =" + resource.getName() + " -> newname = " + name2 );
        }
        // The copy is done only when the target folder exists and is writable; otherwise the call
        // returns silently, and failures are logged, not thrown.
        if( !CCFolderResource.isValidName( name2, true ) )
        {
            throw new IllegalArgumentException( "illegal filename" );
        }

        Repository re = context.getRepository();
        // The cast requires the target collection to be a CCFolderResource.
        CCFolder folder = ( (CCFolderResource)toCollection ).getFolder2();
        if( folder != null && folder.exists() && folder.isWritable() )
        {
            boolean ok;
            // When the name is unchanged (ignoring case), the repository copies straight into the
            // target. Otherwise a renamed copy is made beside the source and then moved if the
            // target is another folder.
            if( getName().equalsIgnoreCase( name2 ) )
            {
                ok = re.copy( resource, folder );
            }
            else
            {
                CCResource copyResource = copyResource( name2 );
                ok = copyResource != null && copyResource.exists();
                if( ok && copyResource != null && !folder.equals( copyResource.getParent() ) )
                {
                    ok = re.move( copyResource, folder );
                }
            }
            if( !ok )
            {
                RepositoryServerPlugin.LOGGER.error( resource.getName() + " copyTo folder " + folder.getName() + " failed" );
            }
        }
    }

    /**
     * Creates a sibling of this resource under destname, or under its own name if destname is
     * null. It copies the data, tags and last-modified date. After any exception it returns
     * whatever was built so far: null if creation failed, or a partly filled resource. The source
     * stream is always closed in the finally block.
     */
    private CCResource copyResource( String destname )
    {
        String resname = getName();
        if( destname != null )
        {
            resname = destname;
        }
        CCResource newRes = null;
        InputStream dataStream = resource.getDataStream( true );
        try
        {
            newRes = resource.getParent().createResource( resname );
            newRes.setData( dataStream );
            List<String> tags = resource.getTags();
            for( int i = 0; i < tags.size(); i++ )
            {
                newRes.addTag( tags.get( i ) );
            }
            newRes.setLastModifiedDate( resource.getLastModifiedDate() );
        }
        catch( Exception e )
        {
            // the resource created so far is returned
        }
        finally
        {
            try
            {
                if( dataStream != null )
                {
                    dataStream.close();
                }
            }
            catch( IOException e1 )
            {
                //ignore that
            }
        }
        return newRes;
    }

    @Override
    public void moveTo( CollectionResource newdest, String name2 )
    {
        if( RepositoryServerPlugin.LOGGER.isDebug() )
        {
            RepositoryServerPlugin.LOGGER.debug( "\tFile name: " + resource.getName() + " rename/move To: " + newdest.getName() );
        }
        if( !CCFolderResource.isValidName( name2, true ) )
        {
            throw new IllegalArgumentException( "illegal filename" );
        }
        Repository re = context.getRepository();
        CCFolder ncf = ( (CCFolderResource)newdest ).getFolder2();

        // The rename is skipped silently when the target folder already holds the new name; the
        // move below still runs, so the resource keeps its old name there.
        if( !name2.equalsIgnoreCase( resource.getName() ) && ncf.getResource( name2 ) == null )
        {
            resource.rename( name2 );
        }
        // The resource is moved only when the destination folder differs from its current parent.
        if( ncf != null && !ncf.equals( resource.getParent() ) )
        {
            re.move( resource, ncf );
        }
    }

    @Override
    public void delete()
    {
        resource.delete();
    }

    @Override
    public Date getModifiedDate()
    {
        long lastModified = resource.getLastModifiedDate();
        // A last-modified value of 0 is treated as unknown and reported as no date.
        if( lastModified == 0 )
        {
            return null;
        }
        return new Date( lastModified );
    }

    @Override
    public String getName()
    {
        return resource.getName();
    }

    @Override
    public Long getContentLength()
    {
        return resource.getSize();
    }

    @Override
    public String getContentType( String accepts )
    {
        // Every request gets the same content type, whatever the client accepts.
        return "application/crystalclear";
    }

    @Override
    public Long getMaxAgeSeconds( Auth auth )
    {
        // 2 × 60 × 60 = 7200 seconds, so clients may cache for two hours.
        return 2 * 60 * 60L;
    }

    /**
     * @see com.bradmcevoy.http.GetableResource#sendContent(OutputStream,
     *      Range, Map, String)
     */
    @Override
    public void sendContent( OutputStream out, Range range, Map<String, String> params, String contentType ) throws IOException
    {
        if( RepositoryServerPlugin.LOGGER.isDebug() )
        {
            RepositoryServerPlugin.LOGGER
                .debug(
                        "sendContent: " + resource.getName() + "  Range: " + range + "  params: " + params + "  arg3: " + contentType );
        }
        // Data is copied in 64 KiB chunks until read returns -1. A null output stream skips both
        // the copy and the download log entry.
        byte[] buffer = new byte[65536];
        int i;
        if( out != null )
        {
            InputStream is = resource.getDataStream( true );
            try
            {
                while( ( i = is.read( buffer ) ) >= 0 )
                {
                    out.write( buffer, 0, i );
                }
                out.flush();
            }
            finally
            {
                try
                {
                    if( is != null )
                    {
                        is.close();
                    }
                }
                catch( IOException e )
                {
                    //ignore that
                }
            }
            // The download is logged only after a full copy; an IOException from read or write
            // propagates and skips this line.
            RepositoryEventLog.DownloadWebRepository.log( resource.getRelativePath() );
        }

    }

    /**
     * @see com.bradmcevoy.http.PostableResource#processForm(Map, Map)
     */
    @Override
    public String processForm( Map<String, String> parameters, Map<String, FileItem> files )
    {
        // Form posts are accepted but ignored.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Date getCreateDate()
    {
        GregorianCalendar gcal = new GregorianCalendar();
        long creationDate = resource.getCreationDate();
        if( creationDate == 0 )
        {
            return null;
        }
        // The local zone offset at that instant is subtracted; with an offset of +3600000 ms, the
        // returned date is one hour earlier than the stored value. A stored 0 is reported as no
        // date.
        int timeoffset = gcal.getTimeZone().getOffset( creationDate );
        return new Date( creationDate - timeoffset );
    }

    private String toRelativePath( String dest )
    {
        String destName = Utils.getNameFromPath( dest );
        //only remove name if is part of dest, in case they not  equals
        if( destName.trim().length() > 0 )
        {
            // The first occurrence of the name is cut off to keep the folder part. For
            // "/ctx/repository/reports/a.rpt" with name "a.rpt", this leaves
            // "/ctx/repository/reports/".
            int idxOfName = dest.indexOf( destName );
            if( idxOfName > 0 )
            {
                dest = dest.substring( 0, idxOfName );
            }
        }
        // Skipping past "repository/" makes the example yield "reports/".
        return dest.substring( dest.indexOf( "repository" ) + "repository".length() + 1 );
    }

    //custom property
    /**
     * @see com.bradmcevoy.http.PropPatchableResource#setProperties(com.bradmcevoy.http.PropPatchHandler.Fields)
     */
    @Override
    public void setProperties( PropPatchHandler.Fields fields )
    {
        // Only set operations on "tags" have an effect, and each one replaces the whole tag list.
        // The value is split at commas, each part trimmed and URL-decoded, so "red, blue%2Cgreen"
        // gives the tags "red" and "blue,green". A null value clears all tags.
        if( fields != null )
        {
            Iterator<PropPatchHandler.Field> iter = fields.iterator();
            if( iter != null )
            {
                while( iter.hasNext() )
                {
                    PropPatchHandler.Field field = iter.next();
                    if( field instanceof PropPatchHandler.SetField )
                    {
                        PropPatchHandler.SetField sf = (PropPatchHandler.SetField)field;
                        if( "tags".equals( sf.name ) )
                        {
                            String value = sf.value;
                            List<String> tags = new ArrayList<>();
                            if( value != null )
                            {
                                String[] split = value.split( "," );
                                for( String string : split )
                                {
                                    string = string.trim();
                                    try
                                    {
                                        string = URLDecoder.decode( string, "UTF-8" );
                                    }
                                    catch( UnsupportedEncodingException e )
                                    {
                                        //ignore that
                                    }
                                    tags.add( string );
                                }
                            }
                            resource.setTags( tags );
                        }
                        continue;
                    }
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getNameSpaceURI()
    {
        return "CCRepository";
    }

    @Override
    public CustomProperty getProperty( String name )
    {
        if( "tags".equals( name ) )
        {
            // The tags are joined with commas and URL-encoded when formatted, so the tags "a b"
            // and "c" become "a+b%2Cc".
            StringBuilder sb = new StringBuilder();
            List<String> tags = resource.getTags();
            int size = tags.size();
            for( int i = 0; i < size; i++ )
            {
                String s = tags.get( i );
                sb.append( s );
                if( i != size - 1 )
                {
                    sb.append( "," );
                }
            }

            return new PropertyValue( sb.toString(), true );
        }
        if( "rights".equals( name ) )
        {
            // The rights value is the parent folder's permission for this name, URL-encoded like
            // the tags.
            return new PropertyValue( resource.getParent().getPermission( resource.getName() ), true );
        }
        if( "repolocation".equals( name ) )
        {
            return new PropertyValue( resource.getRelativePath(), true );
        }
        if( "thumbnail".equals( name ) )
        {
            try
            {
                // A missing thumbnail, or a failure while encoding it, yields no property.
                byte[] bytes = resource.getThumbnail();
                if( bytes == null )
                {
                    return null;
                }
                ByteArrayOutputStream bout = new ByteArrayOutputStream();
                OutputStream os = Base64.getEncoder().wrap( bout );
                os.write( bytes );
                // Closing the Base64 stream writes the final bytes and padding, which must happen
                // before the buffer is used as the value.
                os.close();
                return new PropertyValue( bout, false );
            }
            catch( IOException e )
            {
                return null;
            }
        }
        if( "rightsRepolocationTags".equals( name ) )
        {
            // The three formatted values are joined with newlines, and a missing one becomes an
            // empty line. Because rights, location and tags are URL-encoded, none of them can hold
            // a raw newline that would shift the lines.
            CustomProperty rights = getProperty( "rights" );
            CustomProperty loc = getProperty( "repolocation" );
            CustomProperty tags = getProperty( "tags" );
            return new PropertyValue( ( rights == null ? "" : rights.getFormattedValue() ) + '\n'
                + ( loc == null ? "" : loc.getFormattedValue() ) + '\n'
                + ( tags == null ? "" : tags.getFormattedValue() ),
                                      false );
        }
        if( "displayname".equals( name ) )
        {
            return new PropertyValue( resource.getName(), false );
        }
        // Any other property name is unknown to this resource.
        return null;
    }

    /**
     * Pairs a property value with a flag telling whether its formatted text is URL-encoded as
     * UTF-8. A null value formats as an empty string, and when encoding fails the plain text is
     * returned.
     */
    protected static class PropertyValue implements CustomProperty
    {

        private final Object    value;

        private final boolean   encoded;

        /**
         * @param value the property value
         * @param encoded whether the formatted value is URL encoded
         */
        public PropertyValue( Object value, boolean encoded )
        {
            this.value = value;
            this.encoded = encoded;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String getFormattedValue()
        {
            if( value == null )
            {
                return "";
            }
            String string = value.toString();
            if( encoded )
            {
                try
                {
                    return URLEncoder.encode( string, "UTF8" );
                }
                catch( UnsupportedEncodingException e )
                {
                    //ignore that
                }
            }
            return string;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Object getTypedValue()
        {
            return value;
        }

        public void setFormattedValue( String formattedValue )
        {
        }

    }

    /**
     * @return the resource
     */
    public CCResource getResource2()
    {
        // Gives callers direct access to the wrapped repository entry.
        return resource;
    }

}
