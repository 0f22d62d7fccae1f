package com.inet.pdfc.plugin.textparser;

import com.inet.classloader.I18nMessages;
import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.error.PdfcException;
import com.inet.pdfc.model.Document;
import com.inet.pdfc.model.DocumentProgressListener;
import com.inet.pdfc.model.EnumerationProgress;
import com.inet.pdfc.model.Page;
import com.inet.pdfc.plugin.interfaces.DocumentFactory;
import com.inet.persistence.RandomAccessRead;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * Diese Klasse ermöglicht das Lesen von textbasierten Dokumenten.
 */
public class TextDocumentFactory implements DocumentFactory {
    /**
     * Messages are loaded through the plugin class so the resource bundle is found within this
     * plugin.
     */
    private static final I18nMessages messages = new I18nMessages( "com.inet.pdfc.plugin.textparser.structure.i18n.LanguageRessources", TextParserPlugin.class);

    /**
     * {@inheritDoc}
     */
    @Override
    public Set<String> getSupportedFileExtensions() {
        // A new set is built on each call, so callers may change it without affecting the factory.
        return new HashSet<String>() {

            {
                add("txt");
                add("log");
                add("csv");
                add("ini");
                add("properties");
                add("java");
                add("conf");

            }
        };
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDocumentTypeName(Locale locale) {
        return messages.getMsg(locale, "plugin.txt.docname");
    }

    /**
     * Liefert true, wenn es sich um eine textuelle Datei handelt.
     *
     * @param path der Name der Datei.
     * @return true, wenn es sich um eine textuelle Datei handelt.
     */
    private boolean hasSupportedExtension(String path) {
        if (path == null) {
            return false;
        }
        // Only the text after the last dot is taken, so "a.tar.txt" is checked as "txt".
        int extPos = path.lastIndexOf(".");
        // The extension must have at least two characters: "a.c" and a trailing dot are rejected,
        // "a.js" is accepted.
        if (extPos >= 0 && extPos < path.length() - 2) {
            String ext = path.substring(extPos + 1);
            // The match is case-insensitive because the extension is lowercased before lookup.
            return getSupportedFileExtensions().contains(ext.toLowerCase());
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean canRead(String userFileName, File file) {
        // Only the user file name decides readability; the content itself is never inspected.
        return hasSupportedExtension(userFileName);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean canRead(final String userFileName, final byte[] file) {
        return hasSupportedExtension(userFileName);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean canRead(final String userFileName, final RandomAccessRead file) {
        return hasSupportedExtension(userFileName);
    }

    /**
     * Generates a document, normally this will be a {@link TextDocument}.
     * However, if required features are set, other kinds of document might be generated.
     *
     * @param userFileName the name of the document.
     * @param file the document
     * @param password maybe the document needs a password
     * @param requiredFeature the features the source must support
     * @return the generated document
     * @throws PasswordException if the document is protected with a wrong password
     * @throws PdfcException for all other kind of error
     */
    @Override
    public Document readDocumentReduced(final String userFileName, final RandomAccessRead file, final String password, DocumentFactory.FEATURE... requiredFeature) throws PasswordException, PdfcException {
        // When features are requested but text is not among them, an empty document is returned
        // instead of reading the source; a null array means no restriction.
        if (requiredFeature != null && !Arrays.asList(requiredFeature).contains(FEATURE.text)) {
            return new EmptyTextDocument();
        }
        return new TextDocument(file, userFileName);
    }

    /**
     * Generates a document, normally this will be a {@link TextDocument}.
     * However, if required features are set, other kinds of document might be generated.
     *
     * @param userFileName the name of the document.
     * @param file the document
     * @param password maybe the document needs a password
     * @param requiredFeature the features the source must support
     * @return the generated document
     * @throws PasswordException if the document is protected with a wrong password
     * @throws PdfcException for all other kind of error
     */
    @Override
    public Document readDocumentReduced(final String userFileName, final File file, final String password, DocumentFactory.FEATURE... requiredFeature) throws PasswordException, PdfcException {
        if (requiredFeature != null && !Arrays.asList(requiredFeature).contains(FEATURE.text)) {
            return new EmptyTextDocument();
        }
        // This constructor throws PdfcException when the path is not a readable regular file.
        return new TextDocument(file);
    }

    /**
     * Generates a document, normally this will be a {@link TextDocument}.
     * However, if required features are set, other kinds of document might be generated.
     *
     * @param userFileName the name of the document.
     * @param file the document
     * @param password maybe the document needs a password
     * @param requiredFeature the features the source must support
     * @return the generated document
     * @throws PasswordException if the document is protected with a wrong password
     * @throws PdfcException for all other kind of error
     */
    @Override
    public Document readDocumentReduced(final byte[] file, final String userFileName, final String password, DocumentFactory.FEATURE... requiredFeature) throws PasswordException, PdfcException {
        if (requiredFeature != null && !Arrays.asList(requiredFeature).contains(FEATURE.text)) {
            return new EmptyTextDocument();
        }
        return new TextDocument(file, userFileName);
    }

    private static class EmptyTextDocument implements Document {
        @Override
        public TextOrientation getTextOrientation() {
            return TextOrientation.LEFTTORIGHT;
        }

        @Override
        public void setProfile(IProfile userOptions) {
            // not required
        }

        @Override
        public EnumerationProgress getPages(DocumentProgressListener progress, int skipPages) throws RuntimeException {
            return new EnumerationProgress() {
                @Override
                public Page nextElement() throws PdfcException, NoSuchElementException {
                    // Returns null instead of throwing, since hasMoreElements is always false.
                    return null;
                }

                @Override
                public boolean hasMoreElements() {
                    return false;
                }

                @Override
                public double getProgress() {
                    return 0;
                }
            };
        }

        @Override
        public void close() {
            // nothing to close
        }

        @Override
        public int getEstimatedPageNum() {
            return 0;
        }
    }
}
