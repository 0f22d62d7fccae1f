/*
 * Builds the HTML page header for an ad hoc report: a flex container holding an optional escaped
 * title and an optional logo taken from the theme registry. The renderer creates one instance per
 * render call, with the title, theme and inline flag fixed at construction. writeReportTo produces
 * all of the markup, while writeTo writes nothing. isEmpty decides up front whether anything is
 * written, and writeReportTo repeats the registry lookup to get the logo metadata before it emits
 * the image.
 */
package com.inet.report.adhoc.server.renderer.pageheader;

import com.inet.lib.io.UTF8StreamWriter;
import com.inet.lib.util.IOFunctions;
import com.inet.lib.util.StringFunctions;
import com.inet.report.ReportException;
import com.inet.report.adhoc.server.api.renderer.RenderResult;
import com.inet.report.adhoc.server.theming.AdHocThemeRegistry;
import com.inet.report.adhoc.server.theming.AdHocTheme;
import com.inet.report.adhoc.server.theming.LogoMetaData;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Render result that writes the page header as HTML.
 */
public class PageHeaderOutput implements RenderResult
{

    @Nullable
    private String title;

    @Nonnull
    private AdHocTheme theme;

    /**
     * When true, the image bytes are embedded as a base64 data URL; when false, the img points
     * back to the server through a query string.
     */
    private boolean inlineData;

    /**
     * @param title the title of the page, can be null
     * @param theme the theme which provides the logo
     * @param inlineData true, if the logo is embedded as data URL
     */
    public PageHeaderOutput( @Nullable String title, @Nonnull AdHocTheme theme, boolean inlineData )
    {
        this.title = title;
        this.theme = theme;
        this.inlineData = inlineData;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isReady()
    {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public @Nonnull String getExtensionName()
    {
        return "pageheader";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isEmpty()
    {
        // True only when the title is null or empty and the registry has no logo metadata for this
        // theme's ID, so a header with just a logo or just a title still counts as content.
        return StringFunctions.isEmpty( title ) && AdHocThemeRegistry.getInstance().getLogoMetaData( theme.getID() ) == null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeTo( @Nonnull OutputStream stream ) throws IOException
    {
        // nothing to write
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeReportTo( @Nonnull OutputStream stream ) throws IOException, ReportException
    {
        // An empty header writes zero bytes, not even the outer div.
        if( isEmpty() )
        {
            return;
        }
        UTF8StreamWriter writer = new UTF8StreamWriter( stream );
        writer.write( "<div class='adhocthemed pageheader'>" );
        // This uses the same title check as isEmpty, so escapeHtml never receives null here.
        if( !StringFunctions.isEmpty( title ) )
        {
            writer.write( "<div class='pagetitle'>" );
            writer.write( escapeHtml( title ) );
            writer.write( "</div>" );
        }
        AdHocThemeRegistry registry = AdHocThemeRegistry.getInstance();
        LogoMetaData logoMetaData = registry.getLogoMetaData( theme.getID() );
        if( logoMetaData != null )
        {
            writer.write( "<div class='pagelogo'>" );
            if( inlineData )
            {
                // For example, a PNG logo yields src='data:image/png;base64,' followed by the
                // encoded bytes, and the whole logo is read into memory before it is encoded.
                writer.write( "<img src='data:" + logoMetaData.getMimeType() + ";base64," );
                // Try-with-resources closes the logo stream even if reading or encoding fails, and
                // the IOException then propagates to the caller.
                try (InputStream logoStream = registry.getLogoStream( theme.getID() ))
                {
                    writer.write( Base64.getEncoder().encodeToString( IOFunctions.readBytes( logoStream ) ) );
                }
                writer.write( "'>" );
            }
            else
            {
                // The logo name is base64-encoded from its UTF-8 bytes and appended as a bare
                // query segment after the theme ID, so renaming the logo changes the URL.
                writer.write( "<img src='?method=adhoc.pageheaderlogo&theme=" + theme.getID() + "&"
                    + Base64.getEncoder().encodeToString( logoMetaData.getName().getBytes( StandardCharsets.UTF_8 ) ) + "'>" );
            }
            writer.write( "</div>" );
        }
        writer.write( "</div>" );
        // Flushes the buffered writer without closing it, so the underlying stream stays open for
        // the caller.
        writer.flush();
    }

    /**
     * Escape the characters with a special meaning in HTML.
     * @param text the text to escape
     * @return the escaped text
     */
    private static String escapeHtml( String text )
    {
        // Replaces the five characters <, >, &, " and ' with entities; for example, "R&D <1>"
        // becomes "R&amp;D &lt;1&gt;". The builder starts at the input length and grows as
        // entities are added.
        StringBuilder builder = new StringBuilder( text.length() );
        for( int i = 0; i < text.length(); i++ )
        {
            char ch = text.charAt( i );
            switch( ch )
            {
                case '<':
                    builder.append( "&lt;" );
                    break;
                case '>':
                    builder.append( "&gt;" );
                    break;
                case '&':
                    builder.append( "&amp;" );
                    break;
                case '"':
                    builder.append( "&quot;" );
                    break;
                case '\'':
                    builder.append( "&#39;" );
                    break;
                default:
                    builder.append( ch );
            }
        }
        return builder.toString();
    }

}
