/*
 * Holds a page title, a theme and a logo mode, and writes them as an HTML header fragment with a
 * title div and, when the theme has logo metadata, a logo div. isEmpty decides whether anything is
 * written at all. writeTo(Writer) reads the logo metadata and, in inline mode, the logo bytes from
 * the ThemeManager at write time rather than at construction.
 */
package com.inet.report.adhoc.server.renderer.pageheader;

import com.inet.lib.util.IOFunctions;
import com.inet.lib.util.StringFunctions;
import com.inet.report.ReportException;
import com.inet.report.adhoc.server.api.renderer.RenderResult;
import com.inet.report.adhoc.server.theming.AdHocTheme;
import com.inet.report.adhoc.server.theming.LogoMetaData;
import com.inet.report.adhoc.server.theming.ThemeManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The content of a page header renderer.
 *
 */
public class PageHeaderContent implements RenderResult
{

    /**
     * Null or empty means no title div is written.
     */
    @Nullable
    private String title;

    @Nonnull
    private AdHocTheme theme;

    /**
     * Chooses between embedding the logo bytes as a data URI and pointing the img at a separate
     * server request.
     */
    private boolean inlineLogo;


    /**
     * @param title the page title, may be empty
     * @param theme the theme which provides the logo
     * @param inlineLogo {@code true} if logo is own drawn in the parent html page, {@code false} for own request.
     */
    public PageHeaderContent( @Nullable String title, @Nonnull AdHocTheme theme, boolean inlineLogo )
    {
        this.title = title;
        this.theme = theme;
        this.inlineLogo = inlineLogo;
    }

    @Override
    public boolean hasWarnings()
    {
        return false;
    }

    @Override
    public @Nonnull String getExtensionName()
    {
        return "pageheader";
    }

    @Override
    public boolean isEmpty()
    {
        // True only when there is neither a title nor logo metadata for the theme, so a theme with
        // a logo but no title still counts as content.
        return StringFunctions.isEmpty( title ) && ThemeManager.getInstance().getLogoMetaData( theme.getID() ) == null;
    }

    @Override
    public void writeTo( @Nonnull OutputStream output ) throws IOException
    {
        return;
    }

    @Override
    public void writeTo( @Nonnull Writer writer ) throws IOException, ReportException
    {
        if( isEmpty() )
        {
            return;
        }

        writer.write( "<div class='adhocthemed pageheader'>" );
        if( !StringFunctions.isEmpty( title ) )
        {
            writer.write( "<div class='pagetitle'>" );
            // Replacing & first keeps the later entities intact: "A<B & C" becomes "A&lt;B &amp;
            // C", whereas replacing & last would turn &lt; into &amp;lt;.
            writer.write( title.replace( "&", "&amp;" ).replace( "<", "&lt;" ).replace( ">", "&gt;" ) );
            writer.write( "</div>" );
        }
        ThemeManager themeManager = ThemeManager.getInstance();
        LogoMetaData md = themeManager.getLogoMetaData( theme.getID() );
        if( md != null )
        {
            writer.write( "<div class='pagelogo'>" );
            if( inlineLogo )
            {
                writer.write( "<img src='data:" + md.getMimeType() + ";base64," );
                // The whole logo is read into memory and Base64-encoded in one piece, and
                // try-with-resources closes the stream even if reading fails.
                try( InputStream logoStream = themeManager.getLogoStream( theme.getID() ) )
                {
                    writer.write( Base64.getEncoder().encodeToString( IOFunctions.readBytes( logoStream ) ) );
                }
                writer.write( "'>" );
            }
            else
            {
                // The browser fetches the logo in a separate request whose query carries the theme
                // ID and the logo name encoded as UTF-8 Base64.
                writer.write( "<img src='?method=adhoc.pageheaderlogo&theme=" + theme.getID() + "&" + Base64.getEncoder().encodeToString( md.getName().getBytes( StandardCharsets.UTF_8 ) ) + "'>" );
            }
            writer.write( "</div>" );
        }
        writer.write( "</div>" );
        writer.flush();
    }

}
