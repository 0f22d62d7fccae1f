package com.inet.pdfc.webgui.server.drive;

import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.DriveFileTypeHandler;
import com.inet.drive.api.feature.Content;
import com.inet.drive.api.feature.MetaData;
import com.inet.drive.api.feature.MetaKey;
import com.inet.drive.api.feature.RandomAccess;
import com.inet.drive.api.feature.Thumbnail;
import com.inet.pdfc.PDFCCore;
import com.inet.pdfc.config.DefaultProfile;
import com.inet.pdfc.config.PdfSource;
import com.inet.pdfc.config.PersistencePdfSource;
import com.inet.pdfc.error.PdfcException;
import com.inet.pdfc.generator.filter.ConvertFilter;
import com.inet.pdfc.model.Document;
import com.inet.pdfc.model.DrawableElement;
import com.inet.pdfc.model.ElementType;
import com.inet.pdfc.model.EnumerationProgress;
import com.inet.pdfc.model.Page;
import com.inet.pdfc.plugin.DocumentReader;
import com.inet.pdfc.plugin.interfaces.DocumentFactory;
import com.inet.pdfc.util.TextExtractor;
import com.inet.pdfc.webgui.PDFCWebGuiServerPlugin;
import com.inet.persistence.PersistenceEntry;
import com.inet.persistence.RandomAccessRead;
import com.inet.plugin.image.PreviewGenerator;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.imageio.ImageIO;

/**
 * {@link DriveFileTypeHandler} for document files (handled by PDFC)
 *
 */
public class DocumentFileTypeHandler implements DriveFileTypeHandler
{

    /**
     * The document formats that have a file type name.
     */
    private static final Set<String> supportedExtensions;

    /**
     * This fixed list only controls which formats get a display name, which can differ from the
     * set of formats that are accepted.
     */
    static
    {
        supportedExtensions = new HashSet<String>();
        supportedExtensions.addAll( Arrays.asList( "pdf", "docx", "txt", "jpeg", "jpg", "png" ) );
    }

    /**
     * Id of this handler.
     */
    @Override
    public String getExtensionName()
    {
        return "pdfc.drive.documenthandler";
    }

    /**
     * Check that the entry is handled by this handler.
     *
     * @param entry The drive-specific file object.
     * @return True for a supported file typ.
     */
    @Override
    public boolean acceptFileTyp( @Nonnull DriveEntry entry )
    {
        @Nonnull
        String name = entry.getName();
        int i = name.lastIndexOf( '.' );
        if( i < 0 )
        {
            // name without extension
            return false;
        }

        String extension = name.substring( i + 1 ).toLowerCase();
        // The returned set is modified directly by removing "zip" on every call.
        Set<String> extensions = DocumentReader.getInstance().getSupportedFileExtensions();
        // zip files are not handled by this handler
        extensions.remove( "zip" );
        // The extension is lower-cased first, so "Report.PDF" matches "pdf".
        return extensions.contains( extension );
    }

    /**
     * Get the Type of the file.
     *
     * @param entry The drive-specific file object.
     * @return The type of the given file
     */
    @Override
    public String getFileTypeName( DriveEntry entry )
    {
        if( entry == null )
        {
            return null;
        }
        String name = entry.getName();
        int i = name.lastIndexOf( '.' );
        if( i < 0 )
        {
            // name without extension
            return null;
        }
        String extension = name.substring( i + 1 ).toLowerCase();
        if( supportedExtensions.contains( extension ) )
        {
            return PDFCWebGuiServerPlugin.MSG_SERVER.getMsg( "filetype." + extension );
        }
        return null;
    }

    /**
     * Get the handler to work with the entry as a document file.
     *
     * @param persistence The entry for the file as persistence.
     * @param entry The current entry for the document
     * @return The file type specific handling of the file.
     */
    @Override
    public FileTypeDriveEntryHandler getFileTypeHandler( PersistenceEntry persistence, DriveEntry entry )
    {
        return new DocumentEntryHandler( persistence, entry );
    }

    /**
     * Read a document thumbnail for the document.
     *
     * @param entry The drive-specific file object.
     * @param size The requested pixel size of the thumbnail (width and height)
     * @param exactSize Set to true to ensure an image with the size specified
     * @return Image for the content or null, if no thumbnail is available
     * @throws IOException If reading the thumbnail failed
     */
    @Override
    public PreviewGenerator.ImagePreview getThumbnail( DriveEntry entry, Thumbnail.Size size, boolean exactSize ) throws IOException
    {
        if( !entry.hasFeature( RandomAccess.class ) )
        {
            // reading the document requires random access
            return null;
        }
        EntryPdfSource pdfSource = new EntryPdfSource( entry );
        try (Document document = DocumentReader.getInstance().readDocument( pdfSource ))
        {
            EnumerationProgress progress = document.getPages( null, 0, -1 );
            Page page = progress.nextElement();
            if( page == null )
            {
                return null;
            }
            float iW = page.getWidth();
            float iH = page.getHeight();

            // The longer side is scaled to the requested size; for example, a 600x800 page with
            // size 200 gives a factor of 0.25 and a 150x200 result, which is rendered at twice
            // that, 300x400.
            int exceptedSize = size.getSize();
            int width = (int)iW;
            int height = (int)iH;
            if( iW > exceptedSize || iH > exceptedSize )
            {
                double factor = iW > iH ? (exceptedSize / iW) : (exceptedSize / iH);
                width = (int)(iW * factor);
                height = (int)(iH * factor);
            }
            // Smaller pages keep their own size, and every page is rendered at double resolution.
            final BufferedImage image = page.getImage( width * 2, height * 2, null, true, true );
            return new PreviewGenerator.ImagePreview( image.getWidth(), image.getHeight(), "png", new ByteArrayOutputStream() )
            {
                @Override
                public byte[] getData()
                {
                    // PNG encoding is done lazily on every call; an encoding failure yields null
                    // instead of an exception.
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    try
                    {
                        ImageIO.write( image, "png", stream );
                    }
                    catch( IOException e )
                    {
                        return null;
                    }
                    return stream.toByteArray();
                }

                @Override
                public void writeTo( OutputStream out ) throws IOException
                {
                    ImageIO.write( image, "png", out );
                }
            };
        }
        catch( DocumentFactory.PasswordException e )
        {
            // password protected document
            return null;
        }
        catch( PdfcException e )
        {
            throw new IOException( e );
        }
    }

    /**
     * If the drive provides some information about content differences, it will provide header data about it.
     *
     * @param previous The previous version of the entry
     * @param current The current version of the entry
     * @return always null, no diff information is provided
     */
    @Override
    public Object getFileSpecificDiff( DriveEntry previous, DriveEntry current )
    {
        return null;
    }

    private static class DocumentEntryHandler implements FileTypeDriveEntryHandler
    {

        /**
         * Defaults to "pdf" when the name has no extension.
         */
        private String type = "pdf";

        private String content;

        private Map<String, String> metaData;

        public DocumentEntryHandler( @Nonnull PersistenceEntry persistence, @Nonnull DriveEntry entry )
        {
            String name = entry.getName();
            int i = name.lastIndexOf( '.' );
            if( i >= 0 )
            {
                type = name.substring( i + 1 ).toLowerCase();
            }
            // An empty file produces empty search text and no metadata, without any attempt to
            // parse it.
            if( persistence.size() == 0 )
            {
                // file empty, cannot create a valid document
                content = "";
                return;
            }
            try (Document document = DocumentReader.getInstance().readDocumentReduced( new PersistencePdfSource( persistence, entry.getName() ),
                                                                                       DocumentFactory.FEATURE.text ))
            {
                metaData = document.getMetaData();
                EnumerationProgress pages = document.getPages( null, 0, -1 );
                StringBuilder builder = new StringBuilder();
                ConvertFilter filter = new ConvertFilter( new DefaultProfile(), null );
                TextExtractor extractor = new TextExtractor( new DefaultProfile() );
                while( pages.hasMoreElements() )
                {
                    Page page = pages.nextElement();
                    List<DrawableElement> elements = page.getElementList().getList().stream().filter( de -> de.getType() == ElementType.Text )
                                                         .collect( Collectors.toList() );
                    builder.append( extractor.createPageDescription( filter.sortOrFilterPage( page.getPageIndex(), elements, true, null ) ).getContent() );
                    // Text collection stops after the first page that pushes the length past
                    // 1,000,000 characters, so the content can exceed that limit by up to one
                    // page.
                    if( builder.length() > 1000000 )
                    {
                        break;
                    }
                }
                content = builder.toString();
            }
            catch( DocumentFactory.PasswordException expected )
            {
                // encrypted document, we cannot read them
            }
            catch( Exception e )
            {
                PDFCCore.LOGGER_CORE.debug( "Cannot read meta data for document '" + name + "' because of an error:" );
                PDFCCore.LOGGER_CORE.debug( e );
            }
        }

        /**
         * Get searchable content of the file
         *
         * @return text content of the document
         */
        @Override
        public String getTextForSearch()
        {
            return content;
        }

        /**
         * Get Meta data for the file
         *
         * @return Meta data for the file
         */
        @Override
        public Map<MetaKey<?>, Object> getMetaData()
        {
            Map<MetaKey<?>, Object> ret = new HashMap<>();
            ret.put( MetaData.FILETYPE, type );
            if( metaData != null )
            {
                if( metaData.get( "title" ) != null )
                {
                    ret.put( MetaData.TITLE, metaData.get( "title" ) );
                }
                if( metaData.get( "author" ) != null )
                {
                    ret.put( MetaData.AUTHOR, metaData.get( "author" ) );
                }
                if( metaData.get( "producer" ) != null )
                {
                    ret.put( MetaData.PRODUCER, metaData.get( "producer" ) );
                }
                if( metaData.get( "creationDate" ) != null )
                {
                    try
                    {
                        // Dates are stored only when they parse as a long; anything else is logged
                        // at debug level and skipped.
                        ret.put( MetaData.CREATE, Long.valueOf( metaData.get( "creationDate" ) ) );
                    }
                    catch( Exception e )
                    {
                        PDFCCore.LOGGER_CORE.debug( e );
                    }
                }
                if( metaData.get( "modifiedDate" ) != null )
                {
                    try
                    {
                        ret.put( MetaData.MODIFIED, Long.valueOf( metaData.get( "modifiedDate" ) ) );
                    }
                    catch( Exception e )
                    {
                        PDFCCore.LOGGER_CORE.debug( e );
                    }
                }
            }
            return ret;
        }

    }

    /**
     * Handler to use drive entries as pdf-sources in PDFC.
     */
    private static class EntryPdfSource extends PdfSource
    {

        private DriveEntry entry;

        public EntryPdfSource( DriveEntry entry )
        {
            // The size is read from the Content feature, so callers must only pass entries that
            // have it; the thumbnail code checks only RandomAccess.
            super( entry.getName(), entry.getPath(), entry.getLastModified(), entry.getFeature( Content.class ).getSize() );
            this.entry = entry;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public RandomAccessRead getContent() throws IOException
        {
            return entry.getFeature( RandomAccess.class ).getRandomAccess();
        }

    }

}
