package com.inet.report.renderer;

import com.inet.lib.util.EncodingFunctions;
import com.inet.report.BaseUtils;
import com.inet.report.Element;
import com.inet.report.FormulaEvaluator;
import com.inet.report.GeneralProperties;
import com.inet.report.TextContentHelper;
import com.inet.report.TextProperties;

import java.net.URLDecoder;

import javax.annotation.Nonnull;

/**
 * Helper class for rendering general elements
 */
public class GeneralRenderer extends FormulaEvaluator {

    /**
     * @param gp
     *            GeneralProperties
     * @return return the supress state saved in formular
     */
    public static boolean isSuppressed( GeneralProperties gp ) {
        return evaluateBoolean( gp.getSuppressFormula(), gp.isSuppress(), ( (Element)gp ).getField() );
    }

    /**
     * @param gp
     *            GeneralProperties
     * @return The alignment of the element within the section.
     */
    public static int getHorAlign( GeneralProperties gp ) {
        return evaluateInt( gp.getHorAlignFormula(), gp.getHorAlign(), ( (Element)gp ).getField() );
    }

    /**
     * @param gp
     *            GeneralProperties
     * @return true if the object can grow height
     */
    public static boolean canGrow( GeneralProperties gp ) {
        // Text with a grow restriction can never grow, whatever the can-grow formula says.
        if( !( ( gp instanceof TextProperties ) && TextContentHelper.getGrowRestriction( (TextProperties)gp ) != 0 ) ) {
            return evaluateBoolean( gp.getCanGrowFormula(), gp.isCanGrow(), ( (Element)gp ).getField() );
        } else {
            return false;
        }
    }

    /**
     * Returns the tool tips text of this object
     *
     * @param gp
     *            GeneralProperties
     * @return the tool tips text or null if it is not defined or blank
     */
    public static String getToolTipsText( GeneralProperties gp ) {
        String s = evaluateString( gp.getToolTipsTextFormula(), gp.getToolTipsText(), ( (Element)gp ).getField() );
        // A blank tooltip counts as none.
        if( s != null && s.trim().length() == 0 ) {
            s = null;
        }
        return s;
    }

    /**
     * @param gp
     *            GeneralProperties
     * @return true if object will be suppressed if the the element duplicates the previous one
     */
    public static boolean isSuppressIfDuplicated( GeneralProperties gp ) {
        return evaluateBoolean( gp.getSuppressIfDuplicatedFormula(), gp.isSuppressIfDuplicated(), ( (Element)gp ).getField() );
    }

    /**
     * Returns the URL unchanged if it contains only ISO-8859-1 characters and can be decoded, otherwise the part
     * after the scheme is URL encoded.
     *
     * @param s
     *            sourceURL
     * @return normalized URL
     */
    public static String normalizeUrl( String s ) {
        try {
            int i = 0;
            for( ; i < s.length(); i++ ) {
                char c = s.charAt( i );
                // Any character above 255 cannot be represented in ISO-8859-1, so the path is
                // encoded.
                if( c >= 256 ) {
                    break;
                }
            }
            if( i >= s.length() ) {
                // Used only to check that the URL decodes; an invalid % escape throws and leads to
                // the encoding path.
                URLDecoder.decode( s, "ISO-8859-1" );
                return s;
            }
        } catch( Exception ex ) {
            if( BaseUtils.isDebug() ) {
                BaseUtils.debug( s );
                BaseUtils.debug( ex );
            }
        }
        // Keeps the scheme plus the two characters after ':' and encodes the rest; with no ':'
        // present, indexOf gives -1, so n is 1 and only the first character is kept.
        int n = s.indexOf( ':' ) + 2;
        return s.substring( 0, n ) + EncodingFunctions.encodeUrlPath( s.substring( n ) );
    }

    /**
     * @param e
     *            Element
     * @return the hyperlink of the element
     */
    public static String getHyperlink( Element e ) {
        String s = evaluateString( e.getHyperlinkUrlFormula(), e.getHyperlinkUrl(), e.getField() );
        if( s == null || s.isEmpty() ) {
            return null;
        }
        s = normalizeFileUrl( s );
        return normalizeUrl( s );
    }

    /**
     * Normalizes the file url. This method will convert all '\' to '/'. The following configurations shall be
     * supported:
     * <li>file://localhost/c:/foo.ext
     * <li>file://c:/foo.ext
     * <li>file://c:\foo.ext
     * <li>file://\\\\192.168.1.1\\foo.ext
     * <li>file://\\192.168.1.1\foo.ext
     * <li>file://\192.168.1.1\foo.ext
     *
     * @param urlOrEmpty
     *            the url, not null
     * @return the normalized url, or the given url if it cannot be resolved
     */
    private static String normalizeFileUrl( @Nonnull String urlOrEmpty ) {
        if( !urlOrEmpty.startsWith( "file:" ) ) {
            return urlOrEmpty;
        }
        // Scanning starts after the 5 characters of "file:".
        int i = 5;
        char c = 0;
        // offset +5 = file:(n)
        // k counts the slashes after the scheme: 1 = /, 2 = //, 3 = ///
        int k = 0;
        int n = urlOrEmpty.length();
        for( ; i < n && ( c = urlOrEmpty.charAt( i ) ) == ' '; i++ ) {
            // skip spaces
        }
        if( i >= n ) {
            BaseUtils.info( "URL for the file is not defined" );
            return urlOrEmpty;
        }
        for( ; i < n && ( c = urlOrEmpty.charAt( i ) ) == '/'; i++ ) {
            // count /
            k++;
        }
        if( i >= n ) {
            BaseUtils.info( "URL for file is not defined" );
            return urlOrEmpty;
        }
        int len = i;
        StringBuilder valid = new StringBuilder();
        switch( k ) {
            case 1:
            case 2:
                break;
            case 3:
                if( c == '\\' ) {
                    // path
                    if( i < n - 1 && urlOrEmpty.charAt( i + 1 ) == '\\' ) {
                        len--;
                        i += 2;
                    } else {
                        BaseUtils.info( "Cannot resolve URL" );
                        return urlOrEmpty;
                    }
                }
                break;
            default:
                BaseUtils.info( "Cannot resolve URL: " + urlOrEmpty );
                return urlOrEmpty;
        }
        valid.append( urlOrEmpty.substring( 0, len ) );
        boolean first = true;
        for( ; i < n; i++ ) {
            c = urlOrEmpty.charAt( i );
            if( c == '\\' ) {
                c = '/';
            } else if( c == ':' ) {
                // Only one ':' is allowed after the slashes, the drive letter colon; a second one
                // makes the URL unresolvable and it is returned unchanged.
                if( first ) {
                    first = false;
                } else {
                    BaseUtils.info( "Cannot resolve URL: " + urlOrEmpty );
                    return urlOrEmpty;
                }
            }
            valid.append( c );
        }
        return valid.toString();
    }
}
