/*
 * Reads the PDF configured as the export disclaimer and hands out its pages one at a time for
 * drawing into a Graphics2D. The constructor resolves the configured location under a privileged
 * account scope, checks that the file exists and can be read by the DocumentReader, and then opens
 * it in its own PdfcSession with a fresh render cache; any failure just sets enabled to false.
 * Callers then loop over next(), getPageSize() and printPage(), and finally call cleanUp() to
 * release the session and its font cache. Each method that switches into the disclaimer session
 * afterwards puts back the session that was current at construction, if there was one.
 * getDisclaimerURL and getDisclaimerData are static helpers that read the same setting without
 * opening a session.
 */
package com.inet.pdfc.print;

import com.inet.annotations.InternalApi;
import com.inet.config.ConfigurationManager;
import com.inet.font.truetype.SessionFontFactoryCache;
import com.inet.lib.util.IOFunctions;
import com.inet.pdfc.PDFCCore;
import com.inet.pdfc.config.StorageEntryPdfSource;
import com.inet.pdfc.error.PdfcException;
import com.inet.pdfc.generator.rendercache.PdfcRenderCache;
import com.inet.pdfc.model.EnumerationProgress;
import com.inet.pdfc.model.Page;
import com.inet.pdfc.plugin.DocumentReader;
import com.inet.pdfc.structure.PdfcStructureProvider;
import com.inet.pdfc.thread.PdfcSession;
import com.inet.persistence.RandomAccessRead;
import com.inet.persistence.StorageEntry;
import com.inet.usersandgroups.api.user.UserAccountScope;

import java.awt.Graphics2D;
import java.awt.geom.Dimension2D;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.NoSuchElementException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.SuppressFBWarnings;

/**
 * Manages the user-supplied disclaimer PDF.
 *
 */
@InternalApi
public class DisclaimerPrinter
{
    /**
     * Starts true; every failure in the constructor sets it to false, so next() returns false from
     * the first call.
     */
    private boolean enabled = true;

    /**
     * Enumeration over the pages of the whole disclaimer, assigned only when reading succeeded.
     */
    private EnumerationProgress pages;

    /**
     * Page made current by the last successful next(); null before the first call and again once
     * the pages run out.
     */
    private Page currentPage;

    /**
     * Session that was current on this thread at construction; it is restored after every scope
     * over the disclaimer session closes.
     */
    private PdfcSession previousSession;

    /**
     * Session that owns the disclaimer document and its font cache; null until reading starts and
     * again after cleanUp.
     */
    private PdfcSession session;

    /**
     * Creates a {@link DisclaimerPrinter}.
     */
    @SuppressFBWarnings(value="PATH_TRAVERSAL_IN", justification="The path to the disclaimer file is set in the configuration and thus requires administrative permissions")
    public DisclaimerPrinter()
    {
        // When no disclaimer is configured, the printer is disabled without logging anything.
        URL disclaimerURL = getDisclaimerURL();
        if( disclaimerURL == null )
        {
            enabled = false;
            return;
        }

        // The configured file is resolved and read under a privileged scope rather than with the
        // current user's rights.
        try( UserAccountScope scope = UserAccountScope.createPrivileged() )
        {
            StorageEntry entry = StorageEntry.resolve( disclaimerURL );
            if( entry == null || !entry.exists() )
            {
                PDFCCore.LOGGER_PRESENTER
                    .error( "Cannot append disclaimer " + disclaimerURL + " to the exported PDF since the file does not exist." );
                enabled = false;
                return;
            }

            // Probing with canRead first lets a missing parser plugin be reported with its own
            // message; an IOException from the probe is ignored, and the document is read below
            // regardless.
            try( RandomAccessRead inputStream = entry.getRandomAccessRead() )
            {
                if( !DocumentReader.getInstance().canRead( "disclaimer.pdf", inputStream ) )
                {
                    PDFCCore.LOGGER_PRESENTER.error(
                        "Cannot append disclaimer " + disclaimerURL + " to the exported PDF since it cannot be parsed. " + "Check whether the required parser plugin is installed." );
                    enabled = false;
                    return;
                }
            }
            catch( IOException e )
            {
                // ignored, the document is read anyway
            }

            // Captured before createSession so it can be put back on the thread once the
            // disclaimer has been read.
            previousSession = PdfcSession.hasSession() ? PdfcSession.getSession() : null;
            session = PdfcSession.createSession( new PdfcRenderCache() );
            try( PdfcSession.DocumentScope scope2 = session.createScope( true ) )
            {
                SessionFontFactoryCache.startForCurrentSession();

                // The font cache is started inside the disclaimer's scope, so fonts loaded for its
                // pages belong to that session; cleanUp later releases them in the same scope.
                pages = DocumentReader.getInstance().readDocument( new StorageEntryPdfSource( entry, disclaimerURL ) ).getPages( null, 0, -1 );
            }
            catch( PdfcException e )
            {
                PDFCCore.LOGGER_PRESENTER.error( "Cannot append disclaimer " + disclaimerURL + " to the exported PDF due to an error." );
                PDFCCore.LOGGER_PRESENTER.error( e );
                enabled = false;
                // On a read failure, the font cache and the session are released at once because
                // the printer is now disabled.
                SessionFontFactoryCache.cleanupForCurrentSession();
                session.cleanUp();
                return;
            }
            finally
            {
                // Runs on both success and failure; when no session existed before, nothing is
                // restored.
                if( previousSession != null )
                {
                    previousSession.setThreadLocal();
                }
            }
        }
    }

    /**
     * @return The disclaimer URL or <code>null</code> if not specified.
     */
    @SuppressFBWarnings(value="PATH_TRAVERSAL_IN", justification="The path to the disclaimer file is set in the configuration and thus requires administrative permissions")
    public static @Nullable URL getDisclaimerURL()
    {
        // The value may be a URL or a plain file path. For example, "file:/x/d.pdf" parses
        // directly, while "/x/d.pdf" has no protocol, throws MalformedURLException and is
        // converted through File. A missing or blank value gives null.
        String resourcePath = ConfigurationManager.getInstance().getCurrent().get( PdfcStructureProvider.KEY_EXPORT_DISCLAIMER );
        if( resourcePath == null || resourcePath.isBlank() )
        {
            return null;
        }
        try
        {
            return new URL( resourcePath );
        }
        catch( MalformedURLException e )
        {
            // do nothing
        }
        try
        {
            // toURI makes the path absolute, so a relative path is resolved against the working
            // directory.
            File file = new File( resourcePath );
            return file.toURI().toURL();
        }
        catch( MalformedURLException ex )
        {
            // do nothing
        }
        return null;
    }

    /**
     * @return The disclaimer data or <code>null</code> if not specified or an I/O error occurred.
     */
    public static byte[] getDisclaimerData()
    {
        // Resolves the file the same way as the constructor but returns the raw bytes without
        // parsing them; a missing setting, missing file or read error gives null.
        URL disclaimerURL = getDisclaimerURL();
        if( disclaimerURL == null )
        {
            return null;
        }

        try( UserAccountScope userContextScope = UserAccountScope.createPrivileged() )
        {
            StorageEntry entry = StorageEntry.resolve( disclaimerURL );
            if( entry == null || !entry.exists() )
            {
                PDFCCore.LOGGER_PRESENTER
                    .error( "Cannot append disclaimer " + disclaimerURL + " to the exported PDF since the file does not exist." );
                return null;
            }

            try( InputStream inputStream = entry.getInputStream() )
            {
                return IOFunctions.readBytes( inputStream );
            }
            catch( IOException e )
            {
                PDFCCore.LOGGER_PRESENTER.error( "Cannot append disclaimer " + disclaimerURL + " to the exported PDF due to an error." );
                PDFCCore.LOGGER_PRESENTER.error( e );
                return null;
            }
        }
    }

    /**
     * Moves to the next page of the disclaimer, ready to be printed.
     * @return <code>true</code> if another print-able page exists, <code>false</code> means: all pages have been printed and there are no more pages available.
     */
    public boolean next()
    {
        // A null session means no document was loaded or cleanUp has already run, and either case
        // ends the iteration.
        if( session == null || !enabled )
        {
            return false;
        }
        boolean result = false;
        try( UserAccountScope accountScope = UserAccountScope.createPrivileged() )
        {
            try( PdfcSession.DocumentScope scope2 = session.createScope( true ) )
            {
                // The next page is fetched inside the disclaimer's scope; a failure is logged and
                // ends the iteration as if no pages were left.
                if( enabled && pages.hasMoreElements() )
                {
                    try
                    {
                        currentPage = pages.nextElement();
                        result = true;
                    }
                    catch( PdfcException | NoSuchElementException ex )
                    {
                        PDFCCore.LOGGER_PRESENTER.error( ex );
                    }
                }
            }
        }
        finally
        {
            // The earlier session is restored even if creating the scope throws.
            if( previousSession != null )
            {
                previousSession.setThreadLocal();
            }
        }
        if( !result )
        {
            // Clearing currentPage makes getPageSize return null and printPage do nothing once the
            // pages are exhausted.
            currentPage = null;
        }
        return result;
    }

    /**
     * Releases the session of the disclaimer document and its font cache.
     */
    public void cleanUp()
    {
        if( session == null )
        {
            return;
        }
        // The font cache was started in the disclaimer session, so it is cleaned up inside that
        // scope before the session itself is released.
        try( PdfcSession.DocumentScope scope2 = session.createScope( true ) )
        {
            SessionFontFactoryCache.cleanupForCurrentSession();
        }
        finally
        {
            if( previousSession != null )
            {
                previousSession.setThreadLocal();
            }
        }
        session.cleanUp();
        // Nulling the session turns later calls to next(), printPage and cleanUp into no-ops.
        session = null;
    }

    /**
     * @return the page size, or null when no more pages are available.
     */
    public @Nullable Dimension2D getPageSize()
    {
        if( currentPage != null )
        {
            // A new PageSize is built on each call, fixed at the page's width and height at that
            // moment.
            return new PageSize( currentPage.getWidth(), currentPage.getHeight() );
        }
        return null;
    }

    /**
     * Draws the current page into the given {@link Graphics2D}.
     * @param g The {@link Graphics2D}, must not be <code>null</code>.
     */
    public void printPage( @Nonnull Graphics2D g )
    {
        if( currentPage == null || session == null )
        {
            return;
        }
        try( UserAccountScope accountScope = UserAccountScope.createPrivileged() )
        {
            try( PdfcSession.DocumentScope scope2 = session.createScope( true ) )
            {
                // Renders the full page bounds into g as given; no scaling or translation is
                // applied here.
                currentPage.renderPage( g, currentPage.getBounds() );
            }
        }
        finally
        {
            if( previousSession != null )
            {
                previousSession.setThreadLocal();
            }
        }
    }

    /**
     * Exists to return a completely static size where {@link #getWidth()} and
     * {@link #getHeight()} do not depend on when they are called.
     * The size is still allowed to be modified through {@link #setSize(double, double)}.
     */
    public class PageSize extends Dimension2D
    {
        /**
         * Plain values taken at construction, changed only through setSize; as an inner class,
         * each instance also holds a reference to its enclosing DisclaimerPrinter.
         */
        private double width;
        private double height;

        /**
         * Creates a {@link PageSize} object with the given parameters.
         * @param width The page width.
         * @param height the page height.
         */
        public PageSize( double width, double height )
        {
            this.width = width;
            this.height = height;
        }

        @Override
        public double getWidth()
        {
            return width;
        }

        @Override
        public double getHeight()
        {
            return height;
        }

        /**
         * {@inheritDoc}
         *
         * <br>
         * Sets the size of the page.
         */
        @Override
        public void setSize( double width, double height )
        {
            this.width = width;
            this.height = height;
        }
    }

}
