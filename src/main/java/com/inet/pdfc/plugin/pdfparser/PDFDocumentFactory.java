package com.inet.pdfc.plugin.pdfparser;

import com.inet.annotations.InternalApi;
import com.inet.cache.PersistenceKey;
import com.inet.classloader.I18nMessages;
import com.inet.pdfc.PDFCCore;
import com.inet.pdfc.error.PdfcErrorCode;
import com.inet.pdfc.error.PdfcException;
import com.inet.pdfc.model.Document;
import com.inet.pdfc.plugin.PluginManager;
import com.inet.pdfc.plugin.interfaces.DocumentFactory;
import com.inet.pdfc.plugin.interfaces.DocumentFontListener;
import com.inet.pdfview.data.ArrayBuffer;
import com.inet.pdfview.data.FileBuffer;
import com.inet.pdfview.data.RandomAccessBuffer;
import com.inet.pdfview.decrypt.PDFDecrypter;
import com.inet.pdfview.error.PDFParseException;
import com.inet.pdfview.font.FontGenerationListener;
import com.inet.persistence.RandomAccessRead;

import java.awt.Font;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * PDFDocument factory to parse and create the document within the plugin manager.
 */
@InternalApi
public class PDFDocumentFactory implements DocumentFactory {

    private static final I18nMessages messages = new I18nMessages("com.inet.pdfc.plugin.pdfparser.structure.i18n.ConfigStructure", PDFDocumentFactory.class);


    /**
     * Retrieve a set if supported file type extensions. Use lower case and without a leading dot.
     *
     * @return the set
     */
    @Override
    public Set<String> getSupportedFileExtensions() {
        return new HashSet<String>() {{
            add("pdf");
        }};
    }

    /**
     * Get the name of the supported document file of the factory.
     *
     * @return the name
     */
    @Override
    public String getDocumentTypeName(Locale locale) {
        return messages.getMsg(locale, "plugin.pdf.docname");
    }

    /**
     * Check if a document can be read from the data
     *
     * @param data
     *            to check
     * @return true, if document can be read from the data
     */
    @Override
    public boolean canRead(String userFileName, byte[] data) {
        // Under 8 bytes cannot hold a PDF header worth probing, so the answer is false before any
        // scan.
        if (data == null || data.length < 8) {
            return false;
        }
        // Any user file name containing "toimage", in any case, is refused even with a valid
        // header, so another factory can take it; userFileName must not be null here.
        if (userFileName.toLowerCase().contains("toimage")) {
            return false;
        }
        // The loop stops 4 bytes short of the end so data[i + 4] stays in bounds; with 8 bytes
        // only offsets 0 to 3 are tried, and never more than 16K offsets are scanned.
        int maxLen = Math.min(data.length - 4, 0x4000); // 0x4000 = 16K
        for (int i = 0; i < maxLen; i++) { // search the "%PDF-" header within the first 16K
            if (data[i] == '%' && data[i + 1] == 'P' && data[i + 2] == 'D' && data[i + 3] == 'F' && data[i + 4] == '-') {
                return true;
            }
        }
        return false;
    }

    /**
     * Check if a document can be read from the file
     *
     * @param file
     *            to check
     * @return true, if document can be read from the data
     */
    @Override
    public boolean canRead(String userFileName, File file) {
        // Directories, missing files and files under 8 bytes are rejected without opening a
        // stream.
        if (file == null || !file.isFile() || file.length() < 8) {
            return false;
        }
        if (userFileName.toLowerCase().contains("toimage")) {
            return false;
        }
        try (InputStream stream = new FileInputStream(file)) {
            // Only the first 16K are read; a shorter file leaves the rest of the buffer zero,
            // which cannot match the header, and a single read call may return fewer bytes than
            // are available.
            byte[] bytes = new byte[0x4000]; // 0x4000 = 16K
            stream.read(bytes);
            // The file's own name is passed on here, not userFileName; the name check already ran
            // above.
            return canRead(file.getName(), bytes);
        } catch (IOException e) {
            // An unreadable file is only logged at debug level and reported as not readable.
            PDFCCore.LOGGER_CORE.debug(e);
        }
        return false;
    }

    /**
     * Check if a document can be read from the {@link RandomAccessRead} document
     *
     * @param document
     *            to check
     * @return true, if document can be read from the data
     */
    @Override
    public boolean canRead(String userFileName, RandomAccessRead document) {
        try {
            // length() can throw, so the size check sits inside the try and any IOException gives
            // false.
            if (document == null || document.length() < 8) {
                return false;
            }
            if (userFileName.toLowerCase().contains("toimage")) {
                return false;
            }
            byte[] bytes = new byte[0x4000]; // 0x4000 = 16K
            // Reads from the current position of the document into a 16K buffer; bytes left unread
            // stay zero.
            document.read(bytes);
            return canRead(userFileName, bytes);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Read a Document from binary data
     *
     * @param data
     *            the document data
     * @param originalFileName
     *            the file name to set the Document
     * @param password
     *            if the document is crypted, otherwise null
     * @param features
     *            option features to optimize the use of the document backend. All Features are optional and the
     *            document can work without them.
     * @return the document
     * @throws PasswordException
     *             if the document is crypted and the password fail
     * @throws PdfcException
     *             parsing errors
     */
    @Override
    public Document readDocumentReduced(byte[] data, String originalFileName, String password, DocumentFactory.FEATURE... features)
                                                                                                                                  throws PasswordException,
                                                                                                                                  PdfcException {
        try {
            // The byte array is wrapped, not closed here; decryption failures become
            // PasswordException with the file name from the exception, other parse errors become
            // PdfcException.
            return new PDFDocument(ArrayBuffer.wrap(data), originalFileName, password, getFontGenerationListener(), features);
        } catch (PDFDecrypter.DecryptionExcpetion e) {
            throw new DocumentFactory.PasswordException(e.getCause(), e.getFilename(), e.wasUsingPassword());
        } catch (PDFParseException e) {
            throw PdfcException.create(e);
        }
    }

    /**
     * Read a Document from an file
     *
     * @param file
     *            a file with the document data
     * @param originalFileName
     *            the file name to set the Document
     * @param password
     *            if the document is crypted, otherwise null
     * @param features
     *            option features to optimize the use of the document backend. All Features are optional and the
     *            document can work without them.
     * @return the document
     * @throws PasswordException
     *             if the document is crypted and the password fail
     * @throws PdfcException
     *             if the document is broken
     */
    @Override
    public Document readDocumentReduced(String originalFileName, File file, String password, FEATURE... features)
                                                                                                                  throws PasswordException,
                                                                                                                  PdfcException {
        // The FileBuffer is closed when this method returns, so PDFDocument must have read what it
        // needs from it by then.
        try (FileBuffer arraybuffer = new FileBuffer(file)) {
            return new PDFDocument(arraybuffer, originalFileName, password, getFontGenerationListener(), features);
        } catch (PDFDecrypter.DecryptionExcpetion e) {
            // Unlike the byte array variant, the caller's originalFileName is reported, not the
            // name from the exception.
            throw new DocumentFactory.PasswordException(e.getCause(), originalFileName, e.wasUsingPassword());
        } catch (PDFParseException e) {
            throw PdfcException.create(e);
        } catch (IOException e) {
            // An IOException, including one from closing the buffer, is reported as
            // cannotReadDocument.
            throw PdfcException.create(PdfcErrorCode.cannotReadDocument, e);
        }
    }


    /**
     * Read a Document a {@link RandomAccessRead} document
     *
     * @param document
     * @param originalFileName
     *            the file name to set the Document
     * @param password
     *            if the document is crypted, otherwise null
     * @return the document
     * @param features
     *            option features to optimize the use of the document backend. All Features are optional and the
     *            document can work without them.
     * @throws PasswordException
     *             if the document is crypted and the password fail
     * @throws PdfcException
     *             if the document is broken
     */
    @Override
    public Document readDocumentReduced(String originalFileName, RandomAccessRead document, String password, FEATURE... features)
                                                                                                                                 throws PasswordException,
                                                                                                                                 PdfcException {
        try {
            return new PDFDocument(new RandomAccessBuffer(document), originalFileName, password, getFontGenerationListener(), features);
        } catch (PDFDecrypter.DecryptionExcpetion e) {
            throw new DocumentFactory.PasswordException(e.getCause(), originalFileName, e.wasUsingPassword());
        } catch (PDFParseException e) {
            throw PdfcException.create(e);
        } catch (IOException e) {
            throw PdfcException.create(PdfcErrorCode.cannotReadDocument, e);
        }
    }

    /**
     * Get the font generation listener to present the generated and cached fonts.
     *
     * @return the font generation listener or null
     */
    public FontGenerationListener getFontGenerationListener() {
        List<DocumentFontListener> listenerList = PluginManager.get(DocumentFontListener.class);
        FontListenerAdapter adapter = null;
        // Returns null when no DocumentFontListener plugin is registered, so callers and
        // PDFDocument must accept a null listener.
        if (listenerList.size() > 0) {
            // A new adapter is built on each call, so listeners registered later are seen by
            // documents read later.
            adapter = new FontListenerAdapter(listenerList);
        }
        return adapter;
    }

    private class FontListenerAdapter implements FontGenerationListener{

        private List<DocumentFontListener> listeners = new ArrayList<DocumentFontListener>();

        public FontListenerAdapter(List<DocumentFontListener> listenerList) {
            if (listenerList != null) {
                // The list is copied, so later changes to the given list do not reach this
                // adapter.
                listeners.addAll(listenerList);
            }
        }

        /**
         * The font was generated to present pdf text
         *
         * @param font
         *            representing the font data
         * @param binary
         *            the font as bytes[]
         * @param encodingMapping
         *            the additional character mapping of the font
         */
        @Override
        public void fontGenerated(Font font, byte[] binary, Map<Character, char[]> encodingMapping, PersistenceKey key) {
            // sent the font to all DocumentFontListeners
            for (DocumentFontListener listener : listeners) {
                // The persistence key is not passed on; every listener gets the same font data, in
                // list order.
                listener.fontGenerated(font, binary, encodingMapping);
            }
        }

    }
}
