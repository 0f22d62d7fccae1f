/*
 * Gathers CSS class selectors for an HTML page by sending each kind of style value to its own
 * StylesDepot, which returns a selector for it. The kinds are adornments, cell adornments,
 * positions, sizes, row heights, fonts, paragraphs, glyph sizes and section properties. While the
 * page is built, callers ask for selectors; afterwards, the write methods emit each depot's table
 * into a MemoryStream. Group parts are kept in a separate list and written as their own rules.
 * refreshTables resets every depot through the shared currentTables array.
 */
package com.inet.report.renderer.html;

import com.inet.report.layout.FontContext;
import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.doc.CellAdornment;
import com.inet.report.renderer.html.cssstyles.AdornmentStylesDepot;
import com.inet.report.renderer.html.cssstyles.CellAdornmentStylesDepot;
import com.inet.report.renderer.html.cssstyles.ElementSizeStylesDepot;
import com.inet.report.renderer.html.cssstyles.FontContextStylesDepot;
import com.inet.report.renderer.html.cssstyles.GlyphPropertyStylesDepot;
import com.inet.report.renderer.html.cssstyles.HeightStylesDepot;
import com.inet.report.renderer.html.cssstyles.MainSectionsStylesDepot;
import com.inet.report.renderer.html.cssstyles.ParagraphPropertyStylesDepot;
import com.inet.report.renderer.html.cssstyles.PositionStylesDepot;
import com.inet.report.renderer.html.cssstyles.StylesDepot;
import com.inet.report.renderer.html.tree.GroupPart;
import com.inet.report.util.MemoryStream;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * This class collects CSS-Style informations globally
 * for the whole page. It stores them in internal tables
 * and writes the tables to a stream.
 */
public class
CssStyleCollector
{
    public static final String LOCATION = "loc";
    public static final String SEC = "section";

    /**
     * This nowrap selector can be used as css class for a text table cell.
     */
    public static final String NOWRAP_SELECTOR = "nw";

    /**
     * There is one depot for each kind of style value. Each depot maps a value to a selector and
     * later writes out the table of rules it has collected.
     */
    private        AdornmentStylesDepot          adornmentStylesDepot        = new AdornmentStylesDepot();
    private        CellAdornmentStylesDepot      cellAdormentStylesDepot     = new CellAdornmentStylesDepot();
    private        ElementSizeStylesDepot        elementSizeStylesDepot      = new ElementSizeStylesDepot();
    private        FontContextStylesDepot        fontContextStylesDepot      = new FontContextStylesDepot();
    private        GlyphPropertyStylesDepot      glyphPropertyStylesDepot    = new GlyphPropertyStylesDepot();
    private        HeightStylesDepot             heightStylesDepot           = new HeightStylesDepot();
    private        MainSectionsStylesDepot       mainSectionsStylesDepot     = new MainSectionsStylesDepot();
    private        ParagraphPropertyStylesDepot  paragraphPropertyStylesDepot= new ParagraphPropertyStylesDepot();
    private        PositionStylesDepot           positionStylesDepot         = new PositionStylesDepot();
    /**
     * This array holds the same depot instances as the fields above, so refreshTables can reset
     * all nine in one loop. A new depot field must also be added here, or it will keep its styles
     * across refreshes.
     */
    private        StylesDepot []                currentTables               = { adornmentStylesDepot,
                                                                                 cellAdormentStylesDepot,
                                                                                 elementSizeStylesDepot,
                                                                                 fontContextStylesDepot,
                                                                                 glyphPropertyStylesDepot,
                                                                                 heightStylesDepot,
                                                                                 mainSectionsStylesDepot,
                                                                                 paragraphPropertyStylesDepot,
                                                                                 positionStylesDepot };

    /**
     * Off by default. When it is set, writePositionsStyleTable hands the shared ieStyleStream to
     * the position depot.
     */
    private        boolean                       writeStyleIE                = false;
    /**
     * A shared extra output stream for depots. The adornment depot always receives it, the
     * position depot only when writeStyleIE is true, and callers can read it through
     * getIEStyleStream.
     */
    private final  MemoryStream                  ieStyleStream               = new MemoryStream();
    /**
     * Created lazily on the first addGroupStyle call, so it stays null when no group parts are
     * added.
     */
    private List<GroupPart> groupParts;

    /**
     * Private constructor
     */
    private CssStyleCollector() {}

    /**
     * Each call builds a fresh collector with empty depots. Because the constructor is private,
     * this factory is the only way to get an instance.
     */
    @Nonnull
    static CssStyleCollector getCssStyleClass()
    {
        return new CssStyleCollector();
    }

    //========================================================
    // Interface to the private styles depots
    //===========================================================
    //===========================================================================

    String getAdornmentStyleID(Adornment adornment)
    {
        // The selector comes from the adornment depot, and writeAdornmentStyleTable later writes
        // that same depot, so the selector and its rule live in one table.
        return adornmentStylesDepot.getSelector(adornment);
    }
    //===========================================================================
    String getCellAdornmentStyleID(CellAdornment cellAdornment)
    {
        return cellAdormentStylesDepot.getSelector(cellAdornment);
    }
    //===========================================================================
    String getSelector(ElPosition elementPos)
    {
        // The overloaded getSelector picks the depot by argument type: ElPosition goes to the
        // position depot, ElementSize to the size depot, and SectionProps to the main-sections
        // depot.
        return positionStylesDepot.getSelector(elementPos);
    }
    //===========================================================================
    String getSelector(ElementSize elSize)
    {
        return elementSizeStylesDepot.getSelector(elSize);
    }
    //===========================================================================
    String getHeightStyleID(int rowHeight)
    {
        return heightStylesDepot.getSelector(rowHeight);
    }
    //===========================================================================

    //===========================================================
    // Write styles
    //===========================================================

    void writeAdornmentStyleTable(MemoryStream dataStream)
    {
        // The adornment depot receives ieStyleStream before writing, whatever the writeStyleIE
        // flag says.
        adornmentStylesDepot.setIEStyleStream(ieStyleStream);
        adornmentStylesDepot.writeStyles(dataStream);
    }

    String getTextStyleId(FontContext fc)
    {
        return fontContextStylesDepot.getSelector(fc);
    }


    void writeCellAdornmentStyleTable(MemoryStream dataStream)
    {
        cellAdormentStylesDepot.writeStyles(dataStream);
    }

    void writePositionsStyleTable(MemoryStream dataStream)
    {
        // Only when writeStyleIE is on is ieStyleStream handed to the position depot before it
        // writes.
        if (writeStyleIE)
        {
            positionStylesDepot.setIEStyleStream(ieStyleStream);
        }
        positionStylesDepot.writeStyles(dataStream);
    }

    void writeElemSizeStyleTable(MemoryStream dataStream)
    {
        elementSizeStylesDepot.writeStyles(dataStream);
    }

    void writeParagraphPropertyTable(MemoryStream dataStream)
    {
        paragraphPropertyStylesDepot.writeStyles(dataStream);
    }

    void writeTextPropertyTable(MemoryStream dataStream)
    {
        fontContextStylesDepot.writeStyles(dataStream);
    }

    void writeMainSectionPropStyles(MemoryStream dataStream)
    {
        mainSectionsStylesDepot.writeStyles(dataStream);
    }

    void writeRowHeightStyleTable(MemoryStream dataStream)
    {
        heightStylesDepot.writeStyles(dataStream);
    }


    //===========================================================
    // Begin: functions to administrated GroupProperties
    //===========================================================
    //===========================================================================
    String getSelector(SectionProps sectionProps)
    {
        return mainSectionsStylesDepot.getSelector(sectionProps);
    }

    //===========================================================
    // End: functions to administrated GroupProperties
    //===========================================================

    void setWriteStyleIE(boolean writeStyleIE)
    {
        this.writeStyleIE = writeStyleIE;
    }

    boolean getWriteStyleIE()
    {
        return this.writeStyleIE;
    }

    MemoryStream getIEStyleStream()
    {
        return ieStyleStream;
    }

    String getParagraphPropertiesClassId(HtmlStyledLayout.ParagraphInfo paragraphInfo)
    {
        return paragraphPropertyStylesDepot.getSelector(paragraphInfo);
    }

    String getGlyphStyle(int glyphWidth, int glyphHeight)
    {
        return glyphPropertyStylesDepot.getSelector(glyphWidth, glyphHeight);
    }

    void writeGlyphProperties(MemoryStream dataStream)
    {
        glyphPropertyStylesDepot.writeStyles(dataStream);
    }

    void addGroupStyle(GroupPart part)
    {
        if (groupParts==null)
            groupParts=new ArrayList<>();
        // Trace output records each part id as it is queued.
        HtmlDocumentWriter.trace("addGroupStyle: ", part.getPartId());
        // Parts are appended in call order and written in that same order; duplicates are not
        // filtered out.
        groupParts.add(part);
    }

    void writeGroupProperties(MemoryStream ms)
    {
        // A null list counts as zero parts, so writing before any addGroupStyle call emits
        // nothing.
        int size=groupParts!=null?groupParts.size():0;
        for (int i=0; i<size;i++)
        {
            HtmlDocumentWriter.makeNewLine(ms);
            GroupPart p=groupParts.get(i);
            // Each part becomes one class rule. It is a newline, then a dot, the part's style
            // selector and an opening brace, then a newline. Width and height follow as style,
            // then top in pixels converted from the part's distance in twips, then a closing
            // brace.
            ms.writeASCII("."+p.getStyleselector());
            ms.writeASCII("{");
            HtmlDocumentWriter.makeNewLine(ms);
            HtmlStyleWriter.writeSizeAsStyle(p.getWidth(), p.getHeight(), ms, true);
            HtmlStyleWriter.writeIntegerStyleAttribute("top", HtmlUtils.twipsToPixel(p.getDistance()), true, ms, true);
            ms.write('}');
        }
    }

    /* Clean all styles tables to prevent an overwriting style class for another item.
     * */
	public void refreshTables() 
	{
		// Resets every depot listed in currentTables. The group part list and the writeStyleIE
		// flag are left as they are.
		for (StylesDepot stylesDepot : currentTables) {
			stylesDepot.resetStyles();
		}
	}
}
