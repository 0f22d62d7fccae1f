package com.inet.report.renderer;

import com.inet.lib.util.EncodingFunctions;
import com.inet.report.BaseUtils;
import com.inet.report.Element;
import com.inet.report.FormulaEvaluator;
import com.inet.report.GeneralProperties;
import com.inet.report.ReportElementIo;
import com.inet.report.TextProperties;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import javax.annotation.Nonnull;

/**
 * This is a helper class for rendering elements with {@link GeneralProperties}.
 *
 */
public class RenderingHelper extends FormulaEvaluator
{

    /**
     * Suppress this element in the data output.
     *
     * @return true if this element should not be rendered, false if it must be rendered
     */
    public static boolean isSuppress( GeneralProperties element )
    {
        return evaluateBoolean( element.getSuppressFormula(), element.isSuppress(), ((Element)element).getField() );
    }

    /**
     * @return the horizontal alignment
     */
    public static int getHorAlign( GeneralProperties element )
    {
        return evaluateInt( element.getHorAlignFormula(), element.getHorAlign(), ((Element)element).getField() );
    }

    /**
     * Gets the information whether this object can grow. Text with a rotation can not grow.
     *
     * @return {@code true} if it can grow, {@code false} if not
     */
    public static boolean canGrow( GeneralProperties element )
    {
        if( element instanceof TextProperties )
        {
            TextProperties text = (TextProperties)element;
            // Rotated text never grows, and the can-grow formula is then not evaluated.
            if( ReportElementIo.resolveTextRotation( text ) != 0 )
            {
                // text can grow only if it is not rotated
                return false;
            }
        }
        return evaluateBoolean( element.getCanGrowFormula(), element.isCanGrow(), ((Element)element).getField() );
    }

    /**
     * Text that can be displayed as tool tips if the mouse points to the element.
     *
     * @return the text or null if empty
     */
    public static String getToolTipsText( GeneralProperties element )
    {
        String s = evaluateString( element.getToolTipsTextFormula(), element.getToolTipsText(), ((Element)element).getField() );
        // A tool tip of only whitespace counts as no tool tip.
        if( s != null && s.trim().length() == 0 )
        {
            s = null;
        }
        return s;
    }

    /**
     * The element will not rendered if it has the same value as the last rendered element.
     *
     * @return {@code true} or {@code false}
     */
    public static boolean isSuppressIfDuplicated( GeneralProperties element )
    {
        return evaluateBoolean( element.getSuppressIfDuplicatedFormula(), element.isSuppressIfDuplicated(), ((Element)element).getField() );
    }

    /**
     * Encodes the path of the url if it contains characters above 255.
     *
     * @param url the url that will be normalized
     * @return the normalized url
     */
    public static String normalizeUrl( String url )
    {
        try
        {
            // check if any character above ISO-8859-1 is used
            for( int i = 0; i < url.length(); i++ )
            {
                // Any char above 255 cannot be represented in ISO-8859-1, so this jumps straight
                // to encoding the path.
                if( url.charAt( i ) > 255 )
                {
                    throw new UnsupportedEncodingException();
                }
            }

            // no such character used, check if it is encoded
            URLDecoder.decode( url, "ISO-8859-1" );

            // content is fine, no need to modify anything
            return url;
        }
        catch( UnsupportedEncodingException | IllegalArgumentException e )
        {
            // ignore
        }
        int index = url.indexOf( ':' ) + 2;
        return url.substring( 0, index ) + EncodingFunctions.encodeUrlPath( url.substring( index ) );
    }

    /**
     * @return the url to call if the element is used for an hyperlink
     */
    public static String getHyperlinkUrl( Element element )
    {
        String url = evaluateString( element.getHyperlinkUrlFormula(), element.getHyperlinkUrl(), element.getField() );
        // null or empty means no hyperlink; a blank-only URL is not treated as empty here.
        if( url == null || url.isEmpty() )
        {
            return null;
        }
        // File URLs are resolved first, so backslashes are already slashes before the path is
        // encoded.
        url = resolveFileUrl( url );
        return normalizeUrl( url );
    }

    /**
     * Tries to resolve an url that is a file. Backslashes will be replaced by slashes.
     * @param url The url that will be resolved.
     * @return the resolved url if it is for a file.
     */
    private static String resolveFileUrl(@Nonnull String url )
    {
        // The prefix check is case-sensitive, so only a lowercase "file:" is resolved.
        if( !url.startsWith( "file:" ) )
        {
            return url;
        }

        int slashCount = 0;
        boolean seenColon = false;
        char ch = 0;

        // 5 is the length of "file:".
        int idx = 5;
        int len = url.length();

        // remove blanks
        for( ; idx < len; ++idx )
        {
            ch = url.charAt( idx );
            if( ch != ' ' )
            {
                break;
            }
        }

        // If only blanks follow "file:", the URL is returned unchanged.
        if( idx >= len )
        {
            // only space
            BaseUtils.info( "URL for the file is not defined" );
            return url;
        }

        // count slashes
        for( ; idx < len; ++idx )
        {
            ch = url.charAt( idx );
            if( ch == '/' )
            {
                ++slashCount;
                continue;
            }

            break;
        }

        if( idx >= len )
        {
            // only slashes
            BaseUtils.info( "URL for file is not defined" );
            return url;
        }

        // The prefix up to the first char after the blanks and slashes is copied verbatim, blanks
        // included.
        int dataStart = idx;

        StringBuilder sb = new StringBuilder();

        boolean ok = false;

        // One or two slashes are accepted. Three are accepted if followed by a non-backslash or by
        // exactly two backslashes. Zero or more than three slashes leave the URL unchanged.
        switch( slashCount )
        {
            case 1:
            case 2:
                ok = true;
                break;
            case 3:
                if( ch != '\\' )
                {
                    ok = true;
                }
                else
                {
                    if( idx >= len - 1 || url.charAt( idx + 1 ) != '\\' )
                    {
                        BaseUtils.info( "Cannot resolve URL" );
                        return url;
                    }
                    dataStart -= 1;
                    idx += 2;
                    ok = true;
                }
                break;
        }

        if( !ok )
        {
            BaseUtils.info( "Cannot resolve URL: " + url );
            return url;
        }
        sb.append( url.substring( 0, dataStart ) );

        for( ; idx < len; ++idx )
        {
            ch = url.charAt( idx );
            if( ch == '\\' )
            {
                ch = '/';
            }
            else if( ch == ':' )
            {
                // One colon is allowed in the data part; a second one returns the URL unchanged.
                if( seenColon )
                {
                    BaseUtils.info( "Cannot resolve URL: " + url );
                    return url;
                }
                seenColon = true;
            }
            sb.append( ch );
        }
        return sb.toString();
    }
}
