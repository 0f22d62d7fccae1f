/*
 * Exposes one repository report as a WebDAV file resource and maps file operations and properties
 * onto the wrapped CCResource. authorise gates each request. When permission checks are active, it
 * decodes the request and destination URLs with the client's first Accept-Charset entry and
 * derives folder paths with relativePath. It then rejects invalid or clashing destination names
 * and checks the parent folder's permission for the method. copyTo and moveTo take the target
 * folder from the RepositoryFolderResource and act through the Repository. Custom properties are
 * returned as PropertyValue objects that may URL-encode their text.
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
import com.inet.report.repository.CCFolder;
import com.inet.report.repository.CCResource;
import com.inet.report.repository.Repository;
import com.inet.report.repository.RepositoryUtils;
import com.inet.report.util.Base64;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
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

public class ReportResource extends AbstractLockableResource implements CustomPropertyResource, FileResource, PropPatchableResource {

    /**
     * Wrapped repository entry; every read, write, rename and delete is delegated to it.
     */
    private CCResource r;

    private RepositoryConnector connector;

    public ReportResource( CCResource r, RepositoryConnector connector ) {
        super( r.getLocation(), connector );
        // Only an entry that exists when this object is built is accepted; the location was
        // already handed to the superclass before this check runs.
        if( !r.exists() ) {
            throw new IllegalArgumentException( "report resource does not exist" );
        }
        this.r = r;
        this.connector = connector;
    }

    /** {@inheritDoc} */
    @SuppressWarnings("deprecation")
    @Override
    public boolean authorise( Request request, Request.Method method, Auth auth ) {
        Repository repository = connector.getRepository();
        // With permission checking switched off, every method is allowed without looking at the
        // request at all.
        if( !repository.isCheckPermissionsActivated() ) {
            return true;
        }

        String url = "";
        String relDestPath = "";
        String destName = "";
        String destEncoded = "";
        String charset = null;

        // Header names are compared case-insensitively, and only the first comma-separated token
        // is kept, so "UTF-8,*" becomes "UTF-8"; if several keys match, the last one iterated
        // wins.
        for( Map.Entry<String, String> entry : request.getHeaders().entrySet() ) {
            if( "Accept-Charset".equalsIgnoreCase( entry.getKey() ) ) {
                // e.g. UTF-8,*,...
                charset = entry.getValue();
                int index = charset.indexOf( ',' );
                if( index != -1 ) {
                    charset = charset.substring( 0, index );
                }
            }
        }
        // Without an Accept-Charset header, URLs are decoded as UTF-8.
        if( charset == null ) {
            // default
            charset = "UTF-8";
        }

        switch( method ) {
            case COPY :
            case MOVE :
                // The Destination header is percent-decoded with the client charset; an
                // unsupported charset name falls back to ParseUtil.decode.
                destEncoded = request.getDestinationHeader();
                try {
                    destEncoded = URLDecoder.decode( destEncoded, charset );
                } catch( UnsupportedEncodingException e1 ) {
                    destEncoded = ParseUtil.decode( destEncoded );
                }
                // The destination is split into its folder path, used for permission checks, and
                // its bare file name, used for name validation and clash checks.
                relDestPath = relativePath( destEncoded );
                destName = RepositoryUtils.getFileName( destEncoded );
                if( BaseUtils.isParanoid() ) {
                    BaseUtils.paranoid( "\tCOPY/MOVE  DestinationHeader: " + destEncoded + " <RelativeDestPath: " + relDestPath
                                        + " <DestinationName: " + destName );
                }
                // An invalid destination name aborts the request with an exception instead of
                // returning false.
                if( !RepositoryFolderResource.isValidName( destName, true ) ) {
                    throw new IllegalArgumentException( "illegal filename" );
                }
                url = request.getAbsolutePath();
                try {
                    url = URLDecoder.decode( url, charset );
                } catch( UnsupportedEncodingException e1 ) {
                    url = ParseUtil.decode( url );
                }
                // A same-name clash is rejected here only when the destination folder differs from
                // the source folder; inside the same folder, the MOVE branch below returns false
                // instead.
                if( !relDestPath.equals( relativePath( url ) ) ) {
                    if( connector.getFolder( relDestPath ).getResource( destName ) != null ) {
                        // File with this name already exists
                        throw new IllegalArgumentException( "file mit diesem Namen schon vorhanden" );
                    }
                }
                break;
            // These methods go on to the permission checks below; any other method is allowed
            // without a check.
            case DELETE :
            case PUT :
            case GET :
            case PROPPATCH :
            case PROPFIND :
            case HEAD :
                break;
            default :
                return true;
        }

        // The request path is decoded again for every method that reaches this point, because only
        // COPY and MOVE decoded it above.
        url = request.getAbsolutePath();
        try {
            url = URLDecoder.decode( url, charset );
        } catch( UnsupportedEncodingException e1 ) {
            url = ParseUtil.decode( url );
        }
        String relSrcPath = relativePath( url );

        // get the Crystal Clear resource
        CCResource checked = repository.getResource( r.getRelativePath() );
        if( checked != null && checked.exists() ) {
            // Permissions are checked on the parent folder for this file's name; the levels 4, 2
            // and 6 are passed to RepositoryUtils.checkPermission as given.
            CCFolder ccParent = r.getParent();
            switch( method ) {
                case COPY :
                    // COPY needs level 4 on the source. A copy under a different name also needs
                    // level 2, and a copy into another folder needs level 6 there for the source
                    // name.
                    if( !RepositoryUtils.checkPermission( ccParent, getName(), 4, false ) ) {
                        return false;
                    }
                    if( !getName().equalsIgnoreCase( destName ) ) {
                        if( !RepositoryUtils.checkPermission( ccParent, getName(), 2, false ) ) {
                            return false;
                        }
                    }
                    if( !relDestPath.equals( relSrcPath ) ) {
                        return RepositoryUtils.checkPermission( connector.getFolder( relDestPath ), getName(), 6, false );
                    }
                    return true;
                case MOVE :
                    // MOVE needs level 6 in the source folder. A move into another folder needs
                    // level 6 there too, and a rename inside the same folder is refused if the new
                    // name is already taken.
                    if( !RepositoryUtils.checkPermission( ccParent, getName(), 6, false ) ) {
                        return false;
                    }
                    CCFolder ccFolder = connector.getFolder( relDestPath );
                    if( !relDestPath.equals( relSrcPath ) ) {
                        return RepositoryUtils.checkPermission( ccFolder, getName(), 6, false );
                    }
                    if( ccFolder.getResource( destName ) != null ) {
                        return false;
                    }
                    return true;
                case DELETE :
                case PUT :
                    // DELETE and PUT both need level 6 on the source entry.
                    return RepositoryUtils.checkPermission( ccParent, getName(), 6, false );
                case PROPPATCH :
                    return RepositoryUtils.checkPermission( ccParent, getName(), 6, false );
                case GET :
                case PROPFIND :
                case HEAD :
                    // Read-only methods need only level 4.
                    return RepositoryUtils.checkPermission( ccParent, getName(), 4, false );
                default :
                    return true;
            }
        } else {
            return false;
        }
    }

    /** {@inheritDoc} */
    @Override
    public void copyTo( CollectionResource toCollection, String name ) {
        if( BaseUtils.isParanoid() ) {
            BaseUtils.paranoid( "copy To: name =" + r.getName() + " -> newname = " + name );
        }
        if( !RepositoryFolderResource.isValidName( name, true ) ) {
            throw new IllegalArgumentException( "illegal filename" );
        }
        boolean retVal = true;
        Repository repository = connector.getRepository();
        // The target collection must be a RepositoryFolderResource; any other type makes this cast
        // throw ClassCastException.
        CCFolder fFolder = ((RepositoryFolderResource)toCollection).getCCFolder();

        // A missing or read-only target folder ends the copy silently, with nothing logged.
        if( fFolder == null || !fFolder.exists() || !fFolder.isWritable() ) {
            return;
        }

        if( getName().equalsIgnoreCase( name ) ) {
            // copy with the same file name
            retVal = repository.copy( r, fFolder );

        } else {
            // internal copy with new file name
            CCResource f = createCopy( name );
            retVal = f != null && f.exists();

            // move the copy into the target folder
            if( retVal && f != null && !(fFolder.equals( f.getParent() )) ) {
                retVal = repository.move( f, fFolder );
            }
        }
        // Failures are only logged, so the WebDAV caller gets no error from this method.
        if( !retVal ) {
            BaseUtils.error( r.getName() + " copyTo folder " + fFolder.getName() + " failed" );
        }
    }

    /**
     * Creates a sibling of this entry in the same parent folder with the given name, or the
     * current name when null, and copies data, tags and modification date. Any exception is
     * swallowed, so the result can be null or only partly filled.
     */
    private CCResource createCopy( String name ) {

        String n = getName();
        if( name != null ) {
            n = name;
        }

        CCResource ccFile = null;
        InputStream dis = r.getDataStream();
        try {
            ccFile = r.getParent().createResource( n );
            ccFile.setData( dis );
            // copy e.g. tags
            List<String> tags = r.getTags();
            for( int t = 0; t < tags.size(); t++ ) {
                ccFile.addTag( tags.get( t ) );
            }
            ccFile.setLastModifiedDate( r.getLastModifiedDate() );
        } catch( Exception e ) {
            // the resource created so far is returned
        } finally {
            // The source stream is closed on every path, including after a swallowed failure.
            try {
                if( dis != null ) {
                    dis.close();
                }
            } catch( IOException e ) {
                // nothing to do
            }
        }
        return ccFile;
    }

    /** {@inheritDoc} */
    @Override
    public void moveTo( CollectionResource toCollection, String name ) {

        if( BaseUtils.isParanoid() ) {
            BaseUtils.paranoid( "\tFile name: " + r.getName() + " rename/move To: " + toCollection.getName() );
        }
        if( !RepositoryFolderResource.isValidName( name, true ) ) {
            throw new IllegalArgumentException( "illegal filename" );
        }
        Repository repository = connector.getRepository();
        CCFolder folder = ((RepositoryFolderResource)toCollection).getCCFolder();
        if( !name.equalsIgnoreCase( r.getName() ) ) {
            if( folder.getResource( name ) == null ) {
                r.rename( name ); // it's a rename
            }
        }
        if( folder != null && !folder.equals( r.getParent() ) ) {
            repository.move( r, folder );
        }
    }

    /** {@inheritDoc} */
    @Override
    public void delete() {
        r.delete();
    }

    /** {@inheritDoc} */
    @Override
    public Date getModifiedDate() {
        Date result = r.getLastModifiedDate();
        if( result == null ) {
            return null;
        }
        // A copy is returned so callers cannot change the Date held by the wrapped entry.
        return (Date)result.clone();
    }

    /** {@inheritDoc} */
    @Override
    public String getName() {
        return r.getName();
    }

    /** {@inheritDoc} */
    @Override
    public Long getContentLength() {
        return r.getSize();
    }

    /** {@inheritDoc} */
    @Override
    public String getContentType( String accepts ) {
        // The content type is the same for every request, whatever the accepts argument holds.
        return "application/crystalclear";
    }

    /** {@inheritDoc} */
    @Override
    public Long getMaxAgeSeconds( Auth auth ) {
        // 2 * 60 * 60 = 7200 seconds, so clients may cache the content for two hours.
        return 2 * 60l * 60l;
    }

    /** {@inheritDoc} */
    @Override
    public void sendContent( OutputStream out, Range range, Map<String, String> params, String contentType ) throws IOException {
        if( BaseUtils.isParanoid() ) {
            BaseUtils.paranoid( "sendContent: " + r.getName() + "  Range: " + range + "  params: " + params + "  arg3: " + contentType );
        }
        if( out == null ) {
            return;
        }
        InputStream is = r.getDataStream();
        try {
            byte[] buffer = new byte[1024 * 64];

            int len;
            // read returns -1 at end of stream, and only a negative value stops the loop.
            while( (len = is.read( buffer )) >= 0 ) {
                out.write( buffer, 0, len );
            }
            out.flush();
        } finally {
            try {
                if( is != null ) {
                    is.close();
                }
            } catch( IOException e ) {
                // nothing to do
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public String processForm( Map<String, String> arg0, Map<String, FileItem> arg1 ) {
        // Form posts are not handled; null is returned for every form.
        return null;
    }

    /** {@inheritDoc} */
    @Override
    public Date getCreateDate() {
        GregorianCalendar cal = new GregorianCalendar();
        Date result = r.getCreationDate();
        if( result == null ) {
            return null;
        }
        // The local zone offset at that instant is subtracted, e.g. in a zone at UTC+2 the offset
        // is 7,200,000 ms and the returned Date is two hours earlier than the stored one.
        int offset = cal.getTimeZone().getOffset( result.getTime() );
        return new Date( result.getTime() - offset );
    }

    /**
     * Returns the folder path of the given URL relative to the repository, without the file name.
     *
     * @param in the decoded URL
     * @return the relative folder path
     */
    private String relativePath( String in ) {
        String part = RepositoryUtils.getFileName( in );
        if( part.trim().length() > 0 ) {
            int pos = in.indexOf( part );
            if( pos > 0 ) {
                in = in.substring( 0, pos );
            }
        }
        return in.substring( in.indexOf( "repository" ) + "repository".length() + 1 );
    }

    /** {@inheritDoc} */
    @Override
    public void setProperties( PropPatchHandler.Fields fields ) {
        if( fields != null ) {
            Iterator<PropPatchHandler.Field> props = fields.iterator();
            if( props != null ) {
                while( props.hasNext() ) {
                    PropPatchHandler.Field f = props.next();
                    if( f instanceof PropPatchHandler.SetField ) {
                        PropPatchHandler.SetField setField = (PropPatchHandler.SetField)f;
                        if( "tags".equals( setField.name ) ) {
                            String tagValue = setField.value;
                            List<String> tags = new ArrayList<String>();
                            if( tagValue != null ) {
                                for( String tag : tagValue.split( "," ) ) {
                                    tag = tag.trim();
                                    try {
                                        tag = URLDecoder.decode( tag, "UTF-8" );
                                    } catch( UnsupportedEncodingException e ) {
                                        // never happens with "UTF-8"
                                    }
                                    tags.add( tag );
                                }
                            }
                            r.setTags( tags );
                        }
                    }
                }
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public String getNameSpaceURI() {
        return "CCRepository";
    }

    /** {@inheritDoc} */
    @Override
    public CustomProperty getProperty( String name ) {
        // "tags" joins the tags with commas, and the whole string is then URL-encoded, separators
        // included, so ["a b", "c"] is returned as "a+b%2Cc".
        if( "tags".equals( name ) ) {
            StringBuilder buffer = new StringBuilder();
            List<String> tags = r.getTags();
            int tagCount = tags.size();
            for( int t = 0; t < tagCount; t++ ) {
                buffer.append( tags.get( t ) );
                if( t != tagCount - 1 ) {
                    buffer.append( "," );
                }
            }
            return new PropertyValue( buffer.toString(), true );
        } else if( "rights".equals( name ) ) {
            // The permission value comes from the parent folder for this entry's name and is
            // URL-encoded as text.
            return new PropertyValue( r.getParent().getPermission( r.getName() ), true );
        } else
            if( "repolocation".equals( name ) ) {
                return new PropertyValue( r.getRelativePath(), true );
            } else
                if( "thumbnail".equals( name ) ) {
                    // The thumbnail is written as PNG through a Base64 encoder into a byte buffer
                    // and returned unencoded; a missing or non-BufferedImage thumbnail, or any
                    // write failure, gives null.
                    try {
                        java.awt.Image image = r.getThumbnail();
                        if( !(image instanceof BufferedImage) ) {
                            return null;
                        }
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        Base64.EncodingOutputStream b64out = new Base64.EncodingOutputStream( out );
                        ImageIO.write( (BufferedImage)image, "PNG", b64out );
                        b64out.close();
                        return new PropertyValue( out, false );
                    } catch( MalformedURLException e ) {
                        return null;
                    } catch( IOException e ) {
                        return null;
                    }
                } else if( "rightsRepolocationTags".equals( name ) ) {
                    // Combines three properties into one value of three newline-separated lines,
                    // each already in its formatted and URL-encoded form; a null property leaves
                    // its line empty.
                    CustomProperty rights = getProperty( "rights" );
                    CustomProperty repolocation = getProperty( "repolocation" );
                    CustomProperty tags = getProperty( "tags" );
                    return new PropertyValue( (rights == null ? "" : rights.getFormattedValue()) + "\n"
                                              + (repolocation == null ? "" : repolocation.getFormattedValue()) + "\n"
                                              + (tags == null ? "" : tags.getFormattedValue()), false );
                } else if( "displayname".equals( name ) ) {
                    return new PropertyValue( r.getName(), false );
                } else {
                    // all other properties
                    return null;
                }
    }

    /**
     * Returns the CCResource which this resource wrapped.
     *
     * @return the CCResource.
     */
    public CCResource getCCResource() {
        return r;
    }

    /**
     * Read-only property value: the text is data.toString(), optionally URL-encoded as UTF-8, and
     * null data gives an empty string. setFormattedValue ignores its input.
     */
    protected static class PropertyValue implements CustomProperty {

        private final Object data;

        private final boolean urlEncode;

        public PropertyValue( Object data, boolean urlEncode ) {
            this.data = data;
            this.urlEncode = urlEncode;
        }

        /** {@inheritDoc} */
        @Override
        public String getFormattedValue() {
            if( data == null ) {
                return "";
            }
            String formattedValue = data.toString();
            if( urlEncode ) {
                try {
                    formattedValue = URLEncoder.encode( formattedValue, "UTF8" );
                } catch( UnsupportedEncodingException e ) {
                    // can't happen
                }
            }
            return formattedValue;
        }

        /** {@inheritDoc} */
        @Override
        public void setFormattedValue( String fomattedValue ) {
            // can't set
        }

        /** {@inheritDoc} */
        @Override
        public Object getTypedValue() {
            return data;
        }

    }
}
