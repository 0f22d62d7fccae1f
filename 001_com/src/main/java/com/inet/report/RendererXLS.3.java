package com.inet.report;
import com.inet.lib.list.ObjectList;
import com.inet.report.encode.Decoder;
import com.inet.report.encode.DecoderFactory;
import com.inet.report.i18n.Msg;
import com.inet.report.renderer.BorderPropertiesUtils;
import com.inet.report.renderer.GeneralPropertiesUtils;
import com.inet.report.renderer.base.PaintLaterState;
import com.inet.report.renderer.base.PictureState;
import com.inet.report.renderer.base.RendererSavePoint;
import com.inet.report.renderer.base.SectionState;
import com.inet.report.renderer.crosstab.CrosstabModelIteratorFactory;
import com.inet.report.util.MemoryStream;
import java.awt.Image;
import java.util.Hashtable;
import java.util.List;

/**
 * Report renderer for microsoft ecxel 97 File-format (.xls)
 *
 */

class RendererXLS extends RendererBase implements CrosstabModelIteratorFactory {

    private String textDistribution = "staticlayout";

    /**
     * paint later states of elements that are already finished; their top border flags are reset
     * when the subreport is finished
     */
    private List<PaintLaterState> finishedMsoElements;

    /**
     * if set then all groups write into one separate page/sheet
     */
    private boolean setNewSheetforNewGroup1;
    /**
     * name of the sheet that is created for the next group
     */
    private transient String newSheetName;
    /**
     * set if the next rows start a new sheet
     */
    private boolean createNewSheet = false;
    /**
     * row position of the last group start that created a sheet name
     */
    private int lastRow = -1;

    /**
     * number of outline levels for which empty group footer rows are written
     */
    private int groupCountToShowInOutlines;
    boolean writeOutlines;
    private int outlineLevel;
    private int maxFreeColumnID;
    private XLSBiffDoc biff;

    private void setNewSheetName2() {
        int position = getDataProvider().getRowPosition();
        // Each row position is checked only once, even if this is called several times for the
        // same row.
        if ( position != lastRow ) {
            // the group change of the current row is marked at position - 1
            boolean go = getDataProvider().getRowSource().getGroupChangeMarksElement( position - 1 ) == 1;
            // If rows were skipped since the last check, a group start in any of them still
            // triggers a new sheet name.
            if ( !go && position > lastRow + 1 ) {
                // look for a group start among the rows passed since the last check
                for ( int i = position - 1; i > lastRow; i-- ) {
                    if ( getDataProvider().getRowSource().getGroupChangeMarksElement( i ) == 1 ) {
                        go = true;
                        break;
                    }
                }
            }
            if ( go ) {
                setSheetName();
                // A group that starts at row position 0 or 1 names the sheet but does not request
                // a new one.
                createNewSheet = position > 1;
                lastRow = position;
            }
        }
    }

    private void setSheetName() {
        // The sheet name comes from the group name field of area pair 2. With no more than two
        // area pairs there is no group, and the name is null.
        if ( getAreaPairs().length > 2 ) {
            GroupField grField = getAreaPairs()[2].getGroupNameField();
            try {
                Object obs = getDataProvider().getFieldValueByField( false, grField );
                if ( obs instanceof String ) {
                    newSheetName = ( String )obs;
                } else {
                    newSheetName = obs.toString();
                }
            } catch ( Throwable t) {
                // A failure is only logged, and newSheetName then keeps its previous value.
                BaseUtils.printStackTrace( t );
            }

        } else {
            newSheetName = null;
        }
    }
    /**
     * return true if the section is the first section in multiselection level that is visible.
     * @param s the section to check
     * @return true if all sections before it in its area are suppressed
     */
    private boolean isFirstNotSuppressesSectionInML( Section s ) {
        // If the section cannot be found in its area, the index stays -1 and the result is false.
        int xPos = -1;
        try {
            xPos = s.indexOf();
        } catch ( Throwable t) {
            BaseUtils.error( "section not found in area " + s );
        }
        if ( xPos > 0 ) {
            boolean skipPos = true;
            Object aarea = s.getParent(); // should be a area
            // If the parent is not an Area, any index above 0 gives false.
            if ( aarea instanceof Area ) {
                Area area = ( Area )aarea;
                for ( int i=0; i < xPos; ++i ) {
                    if ( !area.sections[i].isSuppress() ) { // all before are suppressed
                        skipPos = false;
                        break;
                    }
                }
                xPos = skipPos ? 0 : xPos;
            }
        }
        return xPos == 0;
    }

    private boolean onePageDoc;
    /**
     * multi-line elements mapped to their first positions
     */
    private Hashtable<ReportComponent, MPositions> mlElementsPossFirst;

    /**
     * multi-line elements mapped to their second positions
     */
    private Hashtable<ReportComponent, MPositions> mlElementsPossSecond;

    /**
     * y offset of a subreport renderer in the rows of its parent
     */
    private int rep_posY;

    private int currentReportIndex = -1;
    private int currentSectionIndex = -1;
    private int currentReportLevel = 0;
    private int currentTotalMLevel;
    /**
     * List 2 also receives all cells from finished subreports; saveVCell writes to list 1 or 2.
     */
    private ObjectList[] elementsCellsArr = new ObjectList[3];
    private transient SectionRow lastSectionRow;
    private transient SectionRow lastSubreportRow;
    private transient BorderAdornment currentBorderAdornment;
    private transient BGCell rendererBGCell;
    private transient BGCell sectionBGCell;
    private int currSectionYPos;
    private boolean lastSectionNotWrittenYet = false;
    private int restHeightofUnderlayFollowingSection;


    class CellAttribute {
        CellAttribute( AbstractFontElement e, int markType, int horzAlignment, int decimalDigits) {
            rotation = TextPropertiesUtils.evalTextRotation( ( TextProperties )e );
            halign = horzAlignment;
            fontID = getFontID( e );
            // Mark type 11 always uses format 0.
            formatID = ( markType == 11 ) ? 0 : getFormatID( ( AbstractValueElement )e, markType, decimalDigits );
        }

        CellAttribute( int aHalign, int aRophation, int afontID, int aformatID ) {
            rotation = aRophation;
            halign = aHalign;
            fontID = afontID;
            formatID = aformatID;
        }

        private int fontID;
        private int formatID;
        private int rotation;
        private int halign;
        private boolean wrap;
    }

    /**
     * Rectangle to draw under Text or under other background images
     * one bgRect can be that to span more than one row ( and one col).
     */
    class BGCell extends ElementCell {
        BGCell( CellAttribute att, int bgc, int cl, int cr, SectionRow startRow, SectionRow endRow, String hl, boolean hlabs)  {
            super( att, bgc, cl, cr, startRow, endRow, 2, hl, hlabs);
        }

        BGCell( CellAttribute attrib, int bgc, int cl, int cr, int yStart, int yEnd ) {
            super( attrib, bgc, cl, cr, yStart, yEnd, 2, null, false );
        }
    }

    /**
     * this class hold all informations, that differ from a rectangle
     */
    class LineCell extends ElementCell {
        private int lineStyleXLS;
        private boolean isVertical = true;

        LineCell( int color, int lStyle, int x, int x2, SectionRow ystart, SectionRow yend )  {
            super( null, color, x, x2, ystart, yend, 3, null, false );
            lineStyleXLS = lStyle;
        }
    }

    /**
     * rows that are waiting to be written
     */
    private ObjectList pageRows = null;

    static int getExcelWidth( int fopWidth ) {
        if ( fopWidth < 0 ) {
            fopWidth = 100;
        }
        // This rounds to the nearest unit, because 52 is half of 104. For example, 104 gives
        // (26624+52)/104 = 256, and a negative width is treated as 100, giving 246.
        return ( fopWidth * 256 + 52 ) / 104;
    }

    /* last y (max ) of rows written saved  to save row heights */
    private int last_y = 0;

    private void writeRows( int rows_count, boolean computeEmptyRows ) {
        // Only the top renderer (id 0) owns pageRows and biff, so subreport renderers hand their
        // rows up the parent chain.
        if ( id != 0 ) {
            ( ( RendererXLS )getParent() ).writeRows( rows_count, computeEmptyRows );
            return;
        }
        if ( rows_count < 0 ) {
            BaseUtils.error( "excel export : number rows " + rows_count );
            return;
        }
        // With zero rows, nothing is written unless a watermark is pending from
        // writeWaterMarkBeforePage.
        if ( rows_count == 0 & !writeWaterMark ) {
            if ( BaseUtils.isDebug() ) {
                BaseUtils.debug( "xls export : number rows "+ rows_count );
            }
            return;
        }

        for ( int i = 0; i < rows_count; i++ ) {
            XLSCellContent c = ( XLSCellContent )pageRows.elementAt( i );
            int max_y2 = getRowY2( c );
            if ( computeEmptyRows ) {
                int linePrecision = 600;
                // Each gap of 600 or more between the bottom of the previous row and the top of
                // this row adds one empty row, and last_y then moves by only 300. For example,
                // with last_y=0 and c.y=1000, the first pass counts 1 and sets last_y=300, and the
                // second counts 2 and sets last_y=600; since 400 is below 600, two empty rows come
                // before this row.
                while ( c.y - last_y >= linePrecision ) {
                    ( ( XLSCellContent )c ).empty_rows_count++;
                    last_y += linePrecision / 2;
                }
            }
            // The next gap is measured from the lowest cell bottom of this row, not from its top.
            last_y = max_y2;
        }

        if ( writeWaterMark ) {
            writeWaterMark = false;
            XLSCellContent wm = createWaterMarkCells();
            // The watermark row goes in front of the pending rows, and the old first row gets one
            // more empty row. It is also written when there are no rows, and rows_count grows so
            // the watermark is counted in the write.
            if ( rows_count > 0 ) {
                ( ( XLSCellContent )pageRows.elementAt( 0 ) ).empty_rows_count += 1;
                pageRows.insertElementAt( wm, 0 );
            } else {
                pageRows.insertElementAt( wm, 0 );
            }
            rows_count++;
        }
        if ( setNewSheetforNewGroup1 ) {
            biff.writeRows( 0, rows_count, createNewSheet, newSheetName );
            // The new-sheet request is used by this write only, so later rows of the same group
            // stay on the new sheet.
            createNewSheet = false;
        } else {
            biff.writeRows( 0, rows_count );
        }
        // move the rows that were not written to the start of the list
        int rest_count = pageRows.size() - rows_count;
        for ( int i = 0; i < rest_count; i++ ) {
            Object c = pageRows.elementAt( i + rows_count );
            pageRows.setElementAt( c, i );
        }
        pageRows.setSize( rest_count );
    }


    private XLSCellContent createEmptyCell( int x, int formatID, XLSCellContent previus ) {
        int fID = getXFforEmptyCells( formatID );
        XLSCellContent c = new XLSCellContent( fID );
        c.colind = x;
        c.col_span = 1;
        if ( previus != null ) {
            previus.next = c;
        }
        return c;
    }

    private int getRowY2( XLSCellContent c ) {
        int max_y2 = 0;
        XLSCellContent tmp = c;
        while ( tmp != null ) {
            if ( tmp.y2 > max_y2 ) {
                max_y2 = tmp.y2;
            }
            tmp = ( XLSCellContent )tmp.next;
        }
        return max_y2;
    }

    @Override
    protected void writeSectionHeader( SectionState ss, int x, int y ) {
    }

    private int getSectionBottomPosition( int height ) {
        int bottom = currSectionYPos + height;
        // The bottom is never above the last section row.
        if ( lastSectionRow != null && lastSectionRow.y > bottom ) {
            bottom = lastSectionRow.y;
        }
        return bottom;
    }

    private void setLastSectionRowPosition( int y ) {
        // Positions up to 80 never move the last row. A move of more than 150 creates a new row; a
        // smaller move shifts the existing row down.
        if ( y > 80 && lastSectionRow != null && lastSectionRow.y < y ) {
            if ( y - lastSectionRow.y > 150 ) {
                lastSectionRow = getSectionRow( y, 2 );
            } else {
                lastSectionRow.y = y;
            }
        }
    }

    @Override
    protected void writeSectionFooter( SectionState ss, int y ) {
        Section section = ss.getModel();
        handlePaintLaterInXLS( ss, y );
        // Without any row in the section, the background cell has no end row and is removed.
        // Otherwise it ends at the section bottom, with a new row made as in finishSubreport.
        if ( sectionBGCell != null ) {
            int bottom = sectionBGCell.top.y + section.getHeight();
            if ( lastSectionRow == null ) {
                BaseUtils.error( "no rows found in the section id=" + id );
                removeCellElement( sectionBGCell, 0 );
            } else {
                if ( lastSectionRow == sectionBGCell.top || bottom > lastSectionRow.y + 100 ) {
                    lastSectionRow = getSectionRow( bottom, 2 );
                }
                sectionBGCell.bottom = lastSectionRow;
                sectionBGCell = null;
            }
        }
        writeSectionData( ss );
    }

    private void writeSectionData( SectionState ss ) {
        Section section = ss.getModel();
        if ( id == 0 ) {
            // Sections with data may be held back. Their elements are written only when no earlier
            // underlay-following section still covers them.
            if ( getDataSize() != 0 ) {
                if ( isMultiColumnRegion( section ) && getReportProperties().acrossThenDown ) {
                    lastSectionNotWrittenYet = true;
                } else if ( ss.evalUnderlayFollow() ) {
                    lastSectionNotWrittenYet = true;
                    int height = ss.getModel().getHeight();
                    if ( restHeightofUnderlayFollowingSection < height ) {
                        restHeightofUnderlayFollowingSection = height;
                    }
                } else {
                    int height = ss.getModel().getHeight();
                    // The remaining underlay height is used up section by section. For example,
                    // with rest 500, a 200-high section leaves 300, and a 400-high section then
                    // ends it, so the pending elements are written. An equal height also ends it.
                    if ( restHeightofUnderlayFollowingSection > height ) {
                        restHeightofUnderlayFollowingSection -= height;
                    } else {
                        restHeightofUnderlayFollowingSection = 0;
                        lastSectionNotWrittenYet = false;
                        writeSectionElements( true );
                    }
                }
            } else {
                int height = ss.getModel().getHeight();
                if ( restHeightofUnderlayFollowingSection > height ) {
                    restHeightofUnderlayFollowingSection -= height;
                }
                if ( writeOutlines && section.type == 31 ) {
                    // When each group gets its own sheet, group levels below 2 get no outline row.
                    if ( setNewSheetforNewGroup1 && section.getGroupLevel() < 2 ) {
                        return;
                    }
                    // Only the low three bits of outlineLevel are compared with the number of
                    // levels to show.
                    if ( ( outlineLevel & 7 ) < groupCountToShowInOutlines ) {
                        // empty row that carries the outline level of the group
                        XLSCellContent c = createEmptyCell( 0, -1, null );
                        c.y = currSectionYPos;
                        c.y2 = currSectionYPos + section.getHeight();
                        // Any rows still pending in pageRows are dropped, so only this single
                        // outline row is written.
                        if ( pageRows == null ) {
                            pageRows = new ObjectList();
                        } else {
                            pageRows.clear();
                        }
                        c.setGroupLevel( getGroupLevel() );
                        pageRows.addElement( c );
                        writeRows( pageRows.size(), true );
                    }
                }
            }
        } else {
            // If a subreport has no row yet but its parent has a colored background cell, a row at
            // the subreport bottom is created so that cell gets an end row.
            if ( lastSectionRow == null ) {
                RendererXLS parent = ( RendererXLS )getParent();
                if ( parent.rendererBGCell != null && parent.rendererBGCell.baseColorVal != -1 ) {
                    lastSectionRow = getSectionRow( rep_posY + getYOffset() + section.getHeight(), 2 );
                }
            }
            // lastSubreportRow always holds the lowest row seen in this subreport.
            if ( lastSectionRow != null && ( lastSubreportRow == null || lastSubreportRow.y < lastSectionRow.y ) ) {
                lastSubreportRow = lastSectionRow;
            }
        }
    }

    @Override
    protected void writeSubReportInit( RendererBase renderer, Subreport subreport ) {
        super.writeSubReportInit( renderer, subreport );
        RendererXLS subRenderer = ( RendererXLS )renderer;
        // The child records the parent's section index; index -1 means no section, and the report
        // level stays 0.
        subRenderer.currentReportIndex = currentSectionIndex;
        // The multi-line position tables are handed to the child, not rebuilt.
        subRenderer.setMLElementsPossFirst( mlElementsPossFirst );
        subRenderer.setMLElementsPossSecond( mlElementsPossSecond );
        if ( subRenderer.currentReportIndex != -1 ) {
            subRenderer.currentReportLevel = 1;
        }
        // A growing subreport is laid out as one page, except for mailing labels with a positive
        // label height.
        if ( subreport.canGrow && subreport.canGrowCount == 0
                && ( !isMailingLabel || getReportProperties().labelHeight <= 0 ) ) {
            subRenderer.onePageDoc = true;
        }
        // The child's y coordinates are shifted by this offset when it writes cells, as in
        // writeLine and writeBox.
        subRenderer.rep_posY = currSectionYPos + subreport.y;
        rendererBGCell = getBGCell( subreport, subRenderer.rep_posY, 2 );
        // The text distribution is passed on to every subreport renderer.
        subRenderer.textDistribution = textDistribution;
    }

    @Override
    protected void writeSubReportImpl( RendererBase renderer, Subreport subreport, int yPos, boolean shouldOpenOnNewPage, byte[] subreportData )
            throws ReportException {
        RendererXLS subRenderer = ( RendererXLS )renderer;
        // An on-demand subreport is written as a label only. It takes the subreport's column and
        // right span, and its hyperlink is absolute.
        if ( subreport.onDemand ) {
            Text label = getSubreportOnDemandLabel( subreport );
            label.customData = new ExcelCustomData();
            ( ( ExcelCustomData )label.customData )
                    .setExcelColNr( ( ( ExcelCustomData )subreport.customData ).getExcelColNr() );
            ( ( ExcelCustomData )label.customData )
                    .setExcelColSpanRight( ( ( ExcelCustomData )subreport.customData ).getExcelColSpanRight() );
            ( ( ExcelCustomData )label.customData ).setHyperlinkAbsolute( true );
            writeLabel( label, subreport.getHeight() );
            return;
        }
        finishSubreport( subRenderer, subreport );
    }

    private void finishSubreport( RendererXLS subRenderer, Subreport subreport ) {
        int height = subreport.getHeight();
        // move the cells of the subreport into this renderer
        for ( int i = 0; i < subRenderer.elementsCellsArr.length; i++ ) {
            ObjectList cells = subRenderer.elementsCellsArr[i];
            if ( cells != null ) {
                if ( elementsCellsArr[2] == null ) {
                    elementsCellsArr[2] = new ObjectList();
                }
                for ( int j = 0; j < cells.size(); j++ ) {
                    elementsCellsArr[2].addElement( cells.elementAt( j ) );
                }
                cells.clear();
            }
        }
        if ( rendererBGCell != null ) {
            int maxFreeColumn = subRenderer.getMaxFreeColumnID();
            // The background cell is widened so it covers every column the subreport used.
            if ( rendererBGCell.colind2 <= maxFreeColumn ) {
                rendererBGCell.colind2 = maxFreeColumn + 1;
            }
            int bottom = rendererBGCell.top.y + height;
            if ( subRenderer.lastSubreportRow == null ) {
                BaseUtils.warning( "no rows found in sub " + subRenderer.id );
                subRenderer.lastSubreportRow = getSectionRow( bottom, 2 );
                rendererBGCell.bottom = subRenderer.lastSubreportRow;
            } else {
                // A new end row is made when the last row is the top row itself or lies more than
                // 100 above the subreport bottom.
                if ( subRenderer.lastSubreportRow == rendererBGCell.top || bottom > subRenderer.lastSubreportRow.y + 100 ) {
                    subRenderer.lastSubreportRow = getSectionRow( bottom, 2 );
                }
                rendererBGCell.bottom = subRenderer.lastSubreportRow;
                if ( rendererBGCell.borderAdornm != null ) {
                    saveBorder( rendererBGCell );
                }
            }
            rendererBGCell = null;
        }
        // The lowest row of the subreport becomes the last section row when it lies below the
        // current one.
        if ( lastSectionRow == null || subRenderer.lastSubreportRow != null && lastSectionRow.y < subRenderer.lastSubreportRow.y ) {
            lastSectionRow = subRenderer.lastSubreportRow;
        }
        subRenderer.lastSubreportRow = null;
        // Top border flags are reset so the elements draw their top border again in the next
        // subreport run.
        if ( subRenderer.finishedMsoElements != null ) {
            for ( PaintLaterState pls : subRenderer.finishedMsoElements ) {
                pls.getElement().setTopBorderAlreadyDrawn( false );
            }
            subRenderer.finishedMsoElements.clear();
        }
    }

    private void setOnePageDocSize() {
        // An unlimited paper height keeps the whole document on one page.
        getReportProperties().setPaperHeight( Integer.MAX_VALUE );
    }

    @Override
    protected void writeLine( int x, int y, int x2, int y2, Line line, boolean primary ) {
        // The left border style is used first and the top style is the fallback; with neither,
        // nothing is written.
        int style = BorderPropertiesUtils.evalBdrStyleLeft( line );
        if ( style == 0 ) {
            style = BorderPropertiesUtils.evalBdrStyleTop( line );
            if ( style == 0 ) {
                return;
            }
        }
        int lineStyle = getExcelLineStyle( style, BorderPropertiesUtils.getLineWidth( line ) );
        int fgc = BorderPropertiesUtils.evalForeColor( line );
        // A foreground color of -1 means no line is drawn.
        if ( fgc == -1 ) {
            return;
        }
        boolean vertical = false;
        if ( x == x2 ) {
            if ( y == y2 ) {
                return;
            }
            vertical = true;
        } else if ( y != y2 ) {
            BaseUtils.warning( "excel export writes  only horizontal or vertical lines" );
            return;
        }
        // Multi-line positions take precedence over the stored column numbers. If no second
        // position exists, the end column is 0.
        MPositions temp = getMPositions( line, true );

        int x1cp;
        int x2cp;
        if ( temp != null ) {
            x1cp = temp.getCurrentXIndex( currentReportIndex, currentSectionIndex, currentTotalMLevel );
        } else {
            x1cp = ( ( ExcelCustomData )line.customData ).getExcelColNr();
        }

        if ( temp != null ) {
            temp = (MPositions)getMLElementsPossSecond().get( line );
            x2cp = temp == null ? 0 : temp.getCurrentXIndex( currentReportIndex, currentSectionIndex, currentTotalMLevel );
        } else {
            x2cp = ( ( ExcelCustomData )line.customData ).getExcelColNr2();
        }
        if ( id != 0 ) {
            y += rep_posY;
            y2 += rep_posY;
        }
        SectionRow startRow = getSectionRow( y, 1 );
        SectionRow endRow;
        if ( vertical ) {
            endRow = getSectionRow( y2, 2 );
        } else {
            // A horizontal line starts and ends on the same row.
            endRow = startRow;
        }
        LineCell cell = new LineCell( fgc, lineStyle, x1cp, x2cp, startRow, endRow );
        cell.isVertical = vertical;
        saveVCell( cell, primary ? 1 : 2 );
    }

    @Override
    protected int writeBlob( PictureState lc, int withImageBytes) throws ReportException {
        AbstractPictureElement blob = lc.getModel();
        initElemParams(blob);
        Object obj = null;

        try {
            obj = getDataProvider().getFieldValueByField( false, blob.getField());
        } catch ( ReportException re ) {
            // the value stays null
        }
        Decoder dec = DecoderFactory.getDecoder(obj);
        // Data with no decoder writes nothing and returns 0.
        if ( dec == null ) {
            return 0;
        }
        Image img = dec.getImage(blob.getWidth() / 15, blob.getHeight() / 15);
        lc.setDecoder(dec);

        // When the data cannot be turned into an image, an error image of the same size is written
        // and the error is logged.
        if ( img == null ) {
            String errstr = Msg.getMsg( "UnknownBlobData" );
            img = DecoderFactory.getErrorImage( errstr, blob.getWidth() / 15, blob.getHeight() / 15 );
            BaseUtils.error( errstr );
        }
        return writeAdjustableImage( img, lc );
    }

    @Override
    protected void writeBox( int x, int y, int x2, int y2, AbstractLineElement lineElement, boolean shouldOpenOnNewPage) {
        boolean sameSection = true;
        if ( currentSection != lineElement.parentSection ) {
            sameSection = false; // crosssection border line
        }
        writeBox( x, y, x2, y2, lineElement, sameSection, true, shouldOpenOnNewPage );
    }


    private void writeBox( int x, int y, int x2, int y2, BorderProperties borderElement, boolean sameSection, boolean primary, boolean shouldOpenOnNewPage ) {
        int lineWidth = BorderPropertiesUtils.getLineWidth( borderElement );
        if ( lineWidth == 0 ) {
            lineWidth = 10;
        }
        // A box of zero width is skipped.
        if ( x == x2 ) {
            return;// no vertical lines
        }
        int line = BorderPropertiesUtils.evalBdrStyleLeft( borderElement );
        if ( line == 0 ) {
            line = BorderPropertiesUtils.evalBdrStyleTop( borderElement );
        }
        int bgc = BorderPropertiesUtils.evalBackColor( borderElement );
        int fgc = BorderPropertiesUtils.evalForeColor( borderElement );
        // A box with neither border style nor background color writes nothing.
        if ( line == 0 && bgc == -1 ) {
            return;
        }
        if ( id != 0 ) {
            y += rep_posY;
            y2 += rep_posY;
        }
        MPositions temp = getMPositions( borderElement, true );

        int x1cp;
        int x2cp;
        if ( temp != null ) {
            x1cp = temp.getCurrentXIndex( currentReportIndex, currentSectionIndex, currentTotalMLevel );
        } else {
            ExcelCustomData p = (ExcelCustomData)( ( Element )borderElement ).customData;
            x1cp = p.getExcelColNr();
        }

        if ( temp != null ) {
            temp = (MPositions)getMLElementsPossSecond().get( borderElement );
            x2cp = temp == null ? 0 : temp.getCurrentXIndex( currentReportIndex, currentSectionIndex, currentTotalMLevel );
        } else {
            ExcelCustomData p = (ExcelCustomData)( ( Element )borderElement ).customData;
            x2cp = p.getExcelColNr2();
        }

        SectionRow startRow = getSectionRow( y, 1 );
        SectionRow endRow = getSectionRow( y2, 2 );

        // Borders are written only when there is both a style and a color.
        if ( line != 0 && fgc != -1 ) {


            this.currentBorderAdornment.setAttributes(
                    line,
                    line,
                    line,
                    line,
                    fgc,
                    BorderPropertiesUtils.getLineWidth( borderElement ) );
            saveBorders( currentBorderAdornment, x1cp, x2cp, startRow, endRow, false, sameSection, primary, shouldOpenOnNewPage );
        }

        // A box within one row gets no background or hyperlink cell.
        if ( startRow == endRow ) {
            return;
        }
        // add cell for background color and hyperlink
        ExcelCustomData p = (ExcelCustomData)( ( Element )borderElement ).customData;
        // A background cell is needed for a background color or for a hyperlink that is not blank.
        if ( bgc != -1 || ( ( Element )borderElement ).hyperlinkUrl != null
                && ( ( Element )borderElement ).hyperlinkUrl.trim().length() != 0 ) {
            saveVCell( new BGCell( null, bgc, x1cp, x2cp, startRow, endRow, GeneralPropertiesUtils.evalHyperlinkURL( (Element)borderElement ), p.isHyperlinkAbsolute() ), shouldOpenOnNewPage ? 1 : 2 );
        }
    }

    @Override
    protected int writePicture( PictureState ps, int withImageBytes ) {
        Picture picture = ( Picture )ps.getModel();
        Image img = PicturePropertiesUtils.getImage( picture );
        ps.setDecoder( PicturePropertiesUtils.getDecoder( picture ) );
        return writeAdjustableImage( img, ps );
    }

    @Override
    protected int writeChart( Chart2 chart ) {
        Image img = getChartImage( chart );
        initElemParams( chart );
        if ( img != null ) {
            writeImage( img, chart.x, chart.y, chart.getWidth(), chart.getHeight(), chart,
                    GeneralPropertiesUtils.evalToolTip( chart ), false, true );
        }
        // The bottom of the chart is returned even if no image was written.
        return chart.y + chart.getHeight();
    }


    static class RendererXlsSavePoint extends RendererSavePoint {
        static final long serialVersionUID = 4829347655L;
        int streamPos;
    }


    @Override
    protected RendererSavePoint getSavePointInstance() {
        return new RendererXlsSavePoint();
    }

    @Override
    protected void updateSavePointImpl( RendererSavePoint rsp ) {
        ( ( RendererXlsSavePoint )rsp ).streamPos = outSec.size();
    }

    @Override
    protected void restoreSavePointImpl( RendererSavePoint rsp ) {
        RendererXlsSavePoint rspItem = (RendererXlsSavePoint)rsp;
        // streamlength can be lower then stream be reseted
        if ( rspItem.streamPos > outSec.size() ) {
            throw new RuntimeException( "restore impossible, data lost" );
        }
        this.outSec.setLength( rspItem.streamPos );
    }

    @Override
    protected boolean restoreSavePointAllowed() {
        return false;
    }

    /* Returns false because this generator writes no group tree. */
    @Override
    public boolean hasGroupTree() {
        return false;
    }

    @Override
    boolean getAllowFieldClipping( AbstractValueElement aTextComponent ) {
        return true;
    }

    @Override
    protected boolean supportsGraphics2D() {
        return true;
    }

    private boolean writeWaterMark = false;
    @Override
    protected void writeWaterMarkBeforePage(MemoryStream out)
    {
        // This only sets the flag; the watermark row is added on the next writeRows.
        writeWaterMark = true;
    }

    @Override
    protected void writeWaterMarkAfterPage(MemoryStream out)
    {
        // not used
    }
}
