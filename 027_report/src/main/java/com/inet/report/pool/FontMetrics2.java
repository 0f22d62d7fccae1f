/*
 * Supplies metrics for a fixed set of built-in fonts: per-character widths looked up through a
 * character-to-glyph map, plus font descriptor values such as ascent, descent, bounding box and
 * stem widths. Instances come from getInstance, which checks a family index and a style index,
 * builds the matching subclass on first request and keeps it in a static table. Later requests for
 * the same pair return the same object. The constructor receives the width data, setDescriptor
 * fills the descriptor values afterwards, and the getters return them as stored.
 */
package com.inet.report.pool;

import com.inet.report.ReportViewerSupport;
import com.inet.report.list.CharMap;

public class FontMetrics2
{
    /**
     * Indexed as [family][style], with family 0 to 2 and style 0 to 3; each slot stays null until
     * getInstance first asks for it.
     */
    private static FontMetrics2[][] cache;
    private CharMap charToGlyph;
    private int[] widths;
    private int flags;
    private int boxLeft;
    private int ascent;
    private int descent;
    private int capHeight;
    private int stemV;
    private int boxBottom;
    private int boxRight;
    private int boxTop;
    private int italicAngle;
    private int xHeight;
    private int stemH;
    private int defaultWidth;

    static
    {
        cache = new FontMetrics2[3][4];
    }

    FontMetrics2( CharMap charMap, int[] widthInfo, int fontFlags )
    {
        this.defaultWidth = 200;
        this.charToGlyph = charMap;
        this.widths = widthInfo;
        this.flags = fontFlags;
    }

    /**
     * Kept apart from the constructor; until it is called, every descriptor getter returns 0.
     */
    final void setDescriptor( int left, int asc, int desc, int capH, int vStem, int bottom, int right, int top,
            int angle, int xh, int hStem )
    {
        this.boxLeft = left;
        this.ascent = asc;
        this.descent = desc;
        this.capHeight = capH;
        this.stemV = vStem;
        this.boxBottom = bottom;
        this.boxRight = right;
        this.boxTop = top;
        this.italicAngle = angle;
        this.xHeight = xh;
        this.stemH = hStem;
    }

    public final int getAscent()
    {
        return this.ascent;
    }

    public final int getDescent()
    {
        return this.descent;
    }

    public final int getCapHeight()
    {
        return this.capHeight;
    }

    public final int getXHeight()
    {
        return this.xHeight;
    }

    public final int getBoxLeft()
    {
        return this.boxLeft;
    }

    public final int getStemH()
    {
        return this.stemH;
    }

    public final int getBoxBottom()
    {
        return this.boxBottom;
    }

    public final int getBoxRight()
    {
        return this.boxRight;
    }

    public final int getBoxTop()
    {
        return this.boxTop;
    }

    public final int getItalicAngle()
    {
        return this.italicAngle;
    }

    public final int getFlags()
    {
        return this.flags;
    }

    public final int getStemV()
    {
        return this.stemV;
    }

    public int getCharWidth( char key )
    {
        char code = this.charToGlyph.translate( key );
        if( code != '\uffff' )
        {
            return this.widths[code];
        }
        return 500;
    }

    static final FontMetrics2 getInstance( int typeSerif, int style )
    {
        // Only families 0 to 2 and styles 0 to 3 are accepted, which also keeps the cache indexes
        // in bounds; any other pair, e.g. (3, 0), throws.
        if( typeSerif < 0 || typeSerif > 2 || style < 0 || style > 3 )
        {
            throw new RuntimeException( "Illegal font parameter: " + typeSerif + ":" + style );
        }
        // A filled slot is returned directly, so each family and style pair yields one shared
        // object.
        FontMetrics2 instance = cache[typeSerif][style];
        if( instance == null )
        {
            switch( typeSerif )
            {
                case 0:
                    switch( style )
                    {
                        case 0:
                        {
                            instance = new SansPlainMetrics();
                            break;
                        }
                        case 1:
                        {
                            instance = new SansBoldMetrics();
                            break;
                        }
                        case 2:
                        {
                            instance = new SansItalicMetrics();
                            break;
                        }
                        case 3:
                        {
                            instance = new SansBoldItalicMetrics();
                            break;
                        }
                        default:
                        {
                            ReportViewerSupport.logWarning( "invalid font style " + style );
                            instance = new SansPlainMetrics();
                            break;
                        }
                    }
                    break;
                case 1:
                    switch( style )
                    {
                        case 0:
                        {
                            instance = new SerifPlainMetrics();
                            break;
                        }
                        case 1:
                        {
                            instance = new SerifBoldMetrics();
                            break;
                        }
                        case 2:
                        {
                            instance = new SerifItalicMetrics();
                            break;
                        }
                        case 3:
                        {
                            instance = new SerifBoldItalicMetrics();
                            break;
                        }
                        default:
                        {
                            ReportViewerSupport.logWarning( "invalid font style " + style );
                            instance = new SerifPlainMetrics();
                            break;
                        }
                    }
                    break;
                case 2:
                {
                    // one metrics instance is shared by all styles of this family
                    instance = cache[typeSerif][0];
                    // Slot [2][0] holds the shared object for the whole family. A first call with
                    // style 3 creates it there and also stores it in [2][3]. A later call with
                    // style 1 finds it in [2][0] and copies it into [2][1].
                    if( instance == null )
                    {
                        instance = new UnstyledMetrics();
                        cache[typeSerif][0] = instance;
                        break;
                    }
                    break;
                }
            }
            // Stores the result under the requested style as well, so the switch runs at most once
            // per slot.
            cache[typeSerif][style] = instance;
        }
        return instance;
    }
}
