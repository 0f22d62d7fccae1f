package com.inet.pdfc.plugin.textparser;

import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.error.PdfcErrorCode;
import com.inet.pdfc.error.PdfcException;
import com.inet.pdfc.generator.rendercache.DocumentCache;
import com.inet.pdfc.generator.rendercache.PdfcRenderCache;
import com.inet.pdfc.model.Document;
import com.inet.pdfc.model.DocumentProgressListener;
import com.inet.pdfc.model.EnumerationProgress;
import com.inet.pdfc.model.Page;
import com.inet.pdfc.thread.PdfcSession;
import com.inet.persistence.RandomAccessRead;
import com.inet.persistence.crypto.RandomAccessReadInputStream;
import com.inet.shared.bidi.BidiString;
import com.inet.thread.SessionLocator;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

/**
 * Diese Klasse bietet eine Repräsentation eines Textdokumentes.
 */
public class TextDocument implements Document {
    /**
     * Die Größe in Byte der Quelle des Dokumentes.
     */
    private final long length;
    /**
     * Eine alternative Datei für das Dokument.
     */
    private File file;
    /**
     * Der Inhalt des Dokumentes.
     */
    private byte[] content;
    /**
     * Eine alternative Quelle für das Dokument.
     */
    private RandomAccessRead randomRead;
    /**
     * Sollte ein Input aktiv sein, wird dieser hier gespeichert, damit beim öffnen der Dokumentenseiten als klar
     * ist, welcher letzte Stream offen war und geschlossen werden muss.
     */
    private InputStream activeStream;
    /**
     * Die leserichtung des Textes wird hier gespeichert.
     */
    private boolean leftToRight = true;
    /**
     * Die Anzahl der Rechts nach links zulesenden Zeichen.
     */
    private long rightCharCount = 0;
    /**
     * Zählt die Neutralen Zeichen.
     */
    private long neutralCharCount = 0;
    /**
     * Die Anzahl aller Zeichen.
     */
    private long totalCharCount = 0;

    /**
     * Der Konstruktor auf eien Java-{@link File}.
     *
     * @param file die zu lesen ist.
     */
    public TextDocument(File file) throws PdfcException {
        this.file = file;
        length = file.length();
        if (file.isFile() && file.canRead()) {
            readText();
        } else {
            throw PdfcException.create(PdfcErrorCode.cannotReadDocument, file.getName());
        }
    }

    /**
     * Liest von der Quelle.
     */
    private void readText() {
        try (InputStream in = openStream();) {
            // The buffer is decoded chunk by chunk, so a multi-byte UTF-8 character split across
            // two reads is counted as replacement characters; only the counts are affected.
            byte[] buffer = new byte[65636];
            // The loop relies on available() reporting the remaining bytes; a stream that reports
            // 0 early ends counting before the end of the source.
            while (in.available() > 0) {
                int r = in.read(buffer);
                if (r > 0) {
                    // Every chunk adds to the running totals, so the reading direction reflects
                    // all text read so far.
                    countChars(new String(buffer, 0, r, "UTF-8"));
                }
            }
        } catch (IOException e) {
            // A read error is only logged; the document keeps whatever counts were gathered and
            // stays left to right if nothing was read.
            TextParserPlugin.LOGGER.error(e);
        }
    }

    /**
     * Konstruktor auf ein byte-Array.
     *
     * @param content das Array, dass das Dokument enthält.
     */
    public TextDocument(byte[] content, String userFileName) {
        this.content = content;
        length = content.length;
        try {
            // For byte content the whole array is decoded at once, so no characters are split.
            countChars(new String(content, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            TextParserPlugin.LOGGER.error(e);
        }
    }

    /**
     * Der Konstruktor auf ein wahlfreien Zugriff.
     *
     * @param input ist die Quelle.
     * @throws PdfcException wird erzeugt, wenn ein Fehler auftritt.
     */
    public TextDocument(RandomAccessRead input, String userFileName) throws PdfcException {
        this.randomRead = input;
        try {
            length = input.length();
        } catch (IOException e) {
            throw PdfcException.create(PdfcErrorCode.cannotReadDocument, userFileName);
        }
        // Counting consumes a stream over the random access source; getPages later opens a fresh
        // stream for rendering.
        readText();
    }

    /**
     * Dieser Block zählt die verschiedenen Arten von Charakteren.
     */
    private void countChars(String s) {
        totalCharCount += s.length();
        rightCharCount += BidiString.getNumberOfRightChar(s);
        neutralCharCount += BidiString.getNumberOfNeutralChar(s);
        // Left to right wins ties: strong left characters are the total minus neutral minus right
        // ones, e.g. 100 total, 20 neutral, 40 right gives 40 >= 40, so left to right.
        leftToRight = totalCharCount - neutralCharCount - rightCharCount >= rightCharCount;
    }

    /**
     * Schließt die Komponente.
     */
    @Override
    public void close() {
        // Both the last page stream and the random access source are closed here; errors are
        // logged so one failure does not stop the other close.
        if (activeStream != null) {
            try {
                activeStream.close();
            } catch (IOException e) {
                TextParserPlugin.LOGGER.error(e);
            }
        }
        if (randomRead != null) {
            try {
                randomRead.close();
            } catch (IOException e) {
                TextParserPlugin.LOGGER.error(e);
            }
        }
    }

    /**
     * Liefert die Länge der Quelle des Dokumentes.
     *
     * @return die Länge der Quelle in Byte.
     */
    private long getLength() {
        return length;
    }

    /**
     * Für dieses Document brauchen wir die Kinfiguration nicht.
     */
    @Override
    public void setProfile(IProfile userOptions) {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public TextOrientation getTextOrientation() {
        return leftToRight ? TextOrientation.LEFTTORIGHT : TextOrientation.RIGHTTOLEFT;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public EnumerationProgress getPages(DocumentProgressListener progress, int maxPages) throws RuntimeException {
        // Only one page enumeration stream is kept open; starting a new enumeration closes the
        // previous one, which ends any earlier enumeration still in use.
        if (activeStream != null) {
            try {
                activeStream.close();
            } catch (IOException e) {
                TextParserPlugin.LOGGER.error(e);
            }
        }
        // For a file that cannot be opened this is null and the renderer receives no stream.
        activeStream = openStream();
        return new TextPageEnumeration(progress, activeStream, maxPages);
    }

    /**
     * Liefert den Stream der Quelle.
     *
     * @return den Stream der Quelle.
     */
    private InputStream openStream() {
        if (file != null) {
            try {
                return new FileInputStream(file);
            } catch (IOException e) {
                TextParserPlugin.LOGGER.error(e);
                return null;
            }
        } else if (randomRead != null) {
            // The true flag is passed on to RandomAccessReadInputStream unchanged.
            return new RandomAccessReadInputStream(randomRead, true);
        } else {
            return new ByteArrayInputStream(content);
        }
    }

    private class TextPageEnumeration implements EnumerationProgress {
        private DocumentProgressListener listener;
        private PageRenderer renderer;

        /**
         * Der Konstruktor, erzeugt die Luster der Seiten aus dem Input.
         *
         * @param progressListener listener für den Fortschritt.
         * @param in der Quell-stream.
         * @param skipPages wenn es viele Seiten gibt, so können diese hier übersprungen werden.
         */
        public TextPageEnumeration(DocumentProgressListener progressListener, InputStream in, int skipPages) {
            listener = progressListener;
            PdfcRenderCache renderCache;
            // Inside a PdfcSession the session's render cache is shared; otherwise a private cache
            // on temporary storage is created for this enumeration.
            if (SessionLocator.exists() && SessionLocator.getCurrent() instanceof PdfcSession) {
                renderCache = PdfcSession.getSession().getStoreMap();
            } else {
                renderCache = new PdfcRenderCache(new DocumentCache(new DocumentCache.TempStorageProvider(true), true), true);
            }
            // Layout settings are read afresh for every enumeration, so setting changes take
            // effect on the next getPages call.
            renderer = new PageRenderer(in, new PageLayoutSettings(), renderCache, leftToRight);
            int p = 0;
            // Up to skipPages pages are rendered and discarded; p++ is checked after getMorePages,
            // so the loop also stops when the text runs out first.
            while (renderer.getMorePages() && p++ < skipPages) {
                try {
                    renderer.nextPage();
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        }

        /**
         * Liefert true, wenn es noch Seiten zum Lesen gibt.
         *
         * @return true, wenn es noch Seiten zum Lesen gibt.
         */
        @Override
        public boolean hasMoreElements() {
            return renderer.getMorePages();
        }

        /**
         * Liefert eine Seite.
         *
         * @return eine Seite.
         */
        @Override
        public Page nextElement() {
            Page result;
            try {
                result = renderer.nextPage();
                if (listener != null) {
                    // Progress is reported after each page has been rendered, never before the
                    // first one.
                    listener.progress(getProgress());
                }
                return result;
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        /**
         * Liefert den aktuellen Fortschritt.
         *
         * @return den aktuellen Fortschritt.
         */
        @Override
        public double getProgress() {
            // Progress is characters consumed divided by source bytes, e.g. 5000 of 10000 gives
            // 0.5; since multi-byte characters count once, it can stay below 1 until the last
            // page, where 1 is returned.
            return renderer.getMorePages() ? (1d * renderer.getCharsConsumed() / getLength()) : 1;
        }
    }

    /**
     * Returns an estimated number of Pages derived from the size of the source.
     * It is at least 1 unless the source is empty.
     *
     * @return Estimated number of pages.
     */
    public int getEstimatedPageNum() {
        // An empty source yields 0 pages, which also keeps the estimate free of any division by
        // length.
        if (length == 0l) {
            return 0;
        }
        // The estimate is one page per 16192 bytes, rounded down with a minimum of 1; e.g. 40000
        // bytes gives 40000 / 8096 = 4, halved to 2.
        return (int)Math.max((length / 8096) / 2, 1l);
    }
}
