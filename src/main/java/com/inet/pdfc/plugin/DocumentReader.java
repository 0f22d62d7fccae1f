package com.inet.pdfc.plugin;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.PDFCCore;
import com.inet.pdfc.PDFCCorePlugin;
import com.inet.pdfc.config.PdfSource;
import com.inet.pdfc.error.PdfcErrorCode;
import com.inet.pdfc.error.PdfcException;
import com.inet.pdfc.model.Document;
import com.inet.pdfc.plugin.interfaces.DocumentFactory;
import com.inet.persistence.RandomAccessRead;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

/**
 * This task reads a document from a file or from a byte array. The file type will autodetected or we try to read all possible formats.
 *
 */
@InternalApi
public class DocumentReader implements DocumentFactory {

    private final static DocumentReader instance = new DocumentReader();

    /**
     * Return the one instance of this class
     * 
     * @return the instance
     */
    public static DocumentReader getInstance() {
        return instance;
    }

    /**
     * Gets the list of all supported file extensions. e.g. "pdf", "docx", etc.
     * 
     * @return list of Extensions
     */
    @Override
    public Set<String> getSupportedFileExtensions() {
        TreeSet<String> extensions = new TreeSet<String>( String.CASE_INSENSITIVE_ORDER );
        // A factory returning null for its extensions is skipped; the case-insensitive set merges
        // "PDF" and "pdf" into one entry.
        for (DocumentFactory factory : getReaderFactories()) {
            Set<String> fileExtensions = factory.getSupportedFileExtensions();
            if (fileExtensions != null) {
                extensions.addAll( fileExtensions );
            }
        }
        return extensions;
    }

    /**
     * Return a localized string for the Document type, that is used in the ui.
     * 
     * @param locale the currently locale
     * @return the name.
     */
    @Override
    public String getDocumentTypeName( Locale locale ) {
        return PDFCCorePlugin.MSG.getMsg( locale, "documentreader.type.allsupported" );
    }

    /**
     * Check if a file type is supported.
     * 
     * @param document current document
     * @return true if supported
     */
    public boolean canRead( PdfSource document ) {
        // The content is closed by try-with-resources; an IOException while opening or closing
        // counts as not readable.
        try (RandomAccessRead source = document.getContent()) {
            return canRead( document.getName(), source );
        } catch (IOException ex) {
            return false;
        }
    }

    @Override
    public boolean canRead( String userFileName, byte[] content ) {
        // True as soon as any registered factory accepts; factories are asked in the order
        // returned by the plugin manager.
        for (DocumentFactory factory : getReaderFactories()) {
            if (factory.canRead( userFileName, content )) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return an unmodifiable list of all registered Readers (e.g. Word Reader)
     */
    protected List<DocumentFactory> getReaderFactories() {
        // allow OSGI plugins to provide a reader

        List<DocumentFactory> factories = PluginManager.get( DocumentFactory.class );

        return factories;
    }

    /**
     * Check if a file type is supported.
     * 
     * @param userFileName service name of the document
     * @param document current document
     * @return true if readable
     */
    @Override
    public boolean canRead( String userFileName, File document ) {
        for (DocumentFactory factory : getReaderFactories()) {
            if (factory.canRead( userFileName, document )) {
                return true;
            }
        }
        return false;
    }

    /**
     * Check if a file type is supported.
     * 
     * @param userFileName service name of the document
     * @param document current document
     * @return true if readable
     */
    @Override
    public boolean canRead( String userFileName, RandomAccessRead document ) {
        for (DocumentFactory factory : getReaderFactories()) {
            if (factory.canRead( userFileName, document )) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads a document from a file.
     * 
     * @param userFileName service name of the document
     * @param document the document, will be actually closed
     * @param password the password.
     * @param requiredFeatures optional parameter that filters an object if it does not support all required features
     * @return a document descriptor, wich was expensive to create and will return a referenced immutable Document based. Use document from this object and not this
     *         object itself.
     * @throws PasswordException if a password is required but not given
     * @throws PdfcException if a error occurs
     */
    @Override
    public Document readDocumentReduced( String userFileName, RandomAccessRead document, String password, FEATURE... requiredFeatures )
                    throws PasswordException, PdfcException {
        List<DocumentFactory> factories = getReaderFactories();
        for (DocumentFactory factory : factories) {
            try {
                // The stream is shared by every factory, so it is rewound before each probe; a
                // failed rewind is ignored and the probe still runs from wherever the stream
                // stands.
                document.seek( 0 );
            } catch (IOException e) {
                // do nothing, try next attempt
            }
            try {
                if (factory.canRead( userFileName, document )) {
                    // Rewound again because canRead may have consumed bytes; the chosen factory
                    // must read from the start.
                    document.seek( 0 );
                    return factory.readDocumentReduced( userFileName, document, password, requiredFeatures );
                }
            } catch (Throwable e) {
                // do nothing, try next attempt
            }
        }

        // fallback - try now only with a path, this will return a better error message
        try {
            document.seek( 0 );
        } catch (IOException e) {
            PDFCCore.LOGGER_CORE.debug( e );
        }
        DocumentFactory factory = getFactoryForFileName( userFileName );
        if (factory != null) {
            try {
                // Unlike the loop, failures here propagate to the caller so the factory's own
                // error message is seen.
                return factory.readDocumentReduced( userFileName, document, password, requiredFeatures );
            } catch (RuntimeException | Error | PdfcException e) {
                // the RandomAccessRead is not closed in this case
                try {
                    document.close();
                } catch (IOException e1) {
                    PDFCCore.LOGGER_CORE.debug( e1 );
                }
                throw e;
            }
        }
        // No factory matched and no extension-based factory was found, so the stream is closed
        // before the error is raised.
        try {
            document.close();
        } catch (IOException e) {
            PDFCCore.LOGGER_CORE.debug( e );
        }
        // Always throws; the return below only satisfies the compiler.
        throwNoParserError( userFileName, factories.size() );
        return null; // unreached
    }

    /**
     * Reads a document from a file.
     * 
     * @param userFileName service name of the document
     * @param file the document file
     * @param password the password.
     * @param requiredFeatures optional parameter that filters an object if it does not support all required features
     * @return a document descriptor, wich was expensive to create and will return a referenced immutable Document based. Use document from this object and not this
     *         object itself.
     * @throws PasswordException if a password is required but not given
     * @throws PdfcException if a error occurs
     */
    @Override
    public Document readDocumentReduced( String userFileName, File file, String password,
                                         FEATURE... requiredFeatures ) throws PasswordException, PdfcException {
        List<DocumentFactory> factories = getReaderFactories();
        for (DocumentFactory factory : factories) {
            try {
                if (factory.canRead( userFileName, file )) {
                    return factory.readDocumentReduced( userFileName, file, password, requiredFeatures );
                }
            } catch (Throwable e) {
                // do nothing, try next attempt
            }
        }

        // fallback - try now only with a path, this will return a better error message
        DocumentFactory factory = getFactoryForFileName( file.getName() );
        if (factory != null) {
            // Here and in the byte[] variant the fallback call is not wrapped, so its exception
            // reaches the caller unchanged.
            return factory.readDocumentReduced( userFileName, file, password, requiredFeatures );
        }
        // With zero registered factories the error code is noParserAtAll, otherwise
        // noParserForFile.
        throwNoParserError( file.getName(), factories.size() );
        return null; // unreached
    }

    /**
     * Reads a document from a file.
     * 
     * @param userFileName service name of the document
     * @param source the document file
     * @param password the password.
     * @param requiredFeatures optional parameter that filters an object if it does not support all required features
     * @return a document descriptor, wich was expensive to create and will return a referenced immutable Document based. Use document from this object and not this
     *         object itself.
     * @throws PasswordException if a password is required but not given
     * @throws PdfcException if a error occurs
     */
    @Override
    public Document readDocumentReduced( byte[] source, String userFileName, String password,
                                         FEATURE... requiredFeatures ) throws PasswordException, PdfcException {
        List<DocumentFactory> factories = getReaderFactories();
        for (DocumentFactory factory : factories) {
            try {
                if (factory.canRead( userFileName, source )) {
                    return factory.readDocumentReduced( source, userFileName, password, requiredFeatures );
                }
            } catch (Throwable e) {
                // do nothing, try next attempt
            }
        }

        // fallback - try now only with a path, this will return a better error message
        DocumentFactory factory = getFactoryForFileName( userFileName );
        if (factory != null) {
            return factory.readDocumentReduced( source, userFileName, password, requiredFeatures );
        }
        throwNoParserError( userFileName, factories.size() );
        return null; // unreached
    }

    /**
     * Reads a document from a file.
     * 
     * @param document the document file
     * @return a document descriptor, which was expensive to create and will return a referenced immutable Document based. Use document from this object and not this
     *         object itself.
     * @throws PdfcException if no parser todo read the document can be found
     */
    public Document readDocument( PdfSource document ) throws PdfcException {
        // The null array means no required features, so no factory is rejected for missing
        // features.
        return readDocumentReduced( document, (FEATURE[])null );
    }

    @Override
    public Document readDocument( byte[] source, String userFileName, String password )
                    throws PasswordException, PdfcException {
        return readDocumentReduced( source, userFileName, password, (FEATURE[])null );
    }

    @Override
    public Document readDocument( String userFileName, File file, String password )
                    throws PasswordException, PdfcException {
        return readDocumentReduced( userFileName, file, password, (FEATURE[])null );
    }

    /**
     * Reads a document from a file.
     * 
     * @param pdfSource the document file
     * @param requiredFeatures optional parameter that filters an object if it does not support all required features
     * @return a document descriptor, which was expensive to create and will return a referenced immutable Document based. Use document from this object and not this
     *         object itself.
     * @throws PdfcException if no parser todo read the document can be found
     */
    public Document readDocumentReduced( PdfSource pdfSource, FEATURE... requiredFeatures ) throws PdfcException {
        try {
            // getContent() is opened here but not closed here; the RandomAccessRead overload is
            // responsible for closing it on the paths that fail.
            return readDocumentReduced( pdfSource.getName(), pdfSource.getContent(), pdfSource.getPassword(),
                                        requiredFeatures );
        } catch (IOException ex) {
            throw PdfcException.create( ex );
        }
    }

    private DocumentFactory getFactoryForFileName( String userFileName ) {
        if (userFileName == null) {
            return null;
        }
        int dotIndex = userFileName.lastIndexOf( '.' );
        // the extension must have at least two characters
        if (dotIndex < 0 || dotIndex >= userFileName.length() - 2) {
            return null;
        }
        // Lower-cased before lookup; the first factory whose extension set contains it wins.
        String extension = userFileName.substring( dotIndex + 1 ).toLowerCase();
        for (DocumentFactory factory : getReaderFactories()) {
            if (factory.getSupportedFileExtensions().contains( extension )) {
                return factory;
            }
        }
        return null;
    }

    private void throwNoParserError( String userFileName, int size ) throws PdfcException {
        throw PdfcException.create( size == 0 ? PdfcErrorCode.noParserAtAll : PdfcErrorCode.noParserForFile,
                                    userFileName );
    }

}
