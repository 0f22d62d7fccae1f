/*
 * Writes the content.xml entry of a spreadsheet document. The constructor registers namespace
 * prefixes; the inherited write() opens the zip entry and the root element, then calls writeXml.
 * writeXml adds the namespace and version attributes, an empty scripts element, the font-face
 * declarations, and the automatic styles in a fixed group order. It then hands off to the
 * document's body temp content. Callers supply the style collections through the setters before
 * write runs. Tables are opened with addTable, which closes the one before it; endBody closes the
 * last table and the two elements opened by startBody.
 */
package com.inet.report.renderer.od.ods;

import com.inet.report.ReportException;
import com.inet.report.renderer.od.OdConstants;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

/**
 * Writer for the content.xml file.
 * <p>
 * The element office:scripts is located before office:font-face-decls.
 */
class ContentFile extends AbstractXmlFile
{

    /**
     * Each style collection is held by reference exactly as set; a null collection is skipped in
     * writeXml, except fontStyles, which is iterated with no null check.
     */
    private Collection<OdAbstractStyle> textStyles;

    private Collection<OdAbstractStyle> rowStyles;

    private Collection<OdAbstractStyle> columnStyles;

    private Collection<OdAbstractStyle> fontStyles;

    private Collection<OdAbstractStyle> graphicStyles;

    private Collection<OdAbstractStyle> paragraphStyles;

    private Collection<OdAbstractStyle> valueStyles;

    private Collection<OdAbstractStyle> tableStyles;

    private Collection<OdAbstractStyle> cellStyles;

    /**
     * The table most recently opened by addTable; it stays open until the next addTable call or
     * endBody writes its end element.
     */
    private OdTable table;

    /**
     * When true, writeXml appends the two annotation styles to the automatic styles; it is set
     * through writeAnnotationStyle(boolean).
     */
    private boolean writeAnnotationStyle;

    /**
     * @param document
     */
    ContentFile( OdsDocument document )
    {
        // AbstractXmlFile.write uses the file name as the zip entry name and the second string as
        // the root element wrapped around writeXml's output.
        super( document, "content.xml", "office:document-content" );
        // Prefixes go into a HashMap, so registering a prefix twice keeps only the last URL, and
        // the attributes are later written in hash order, not in this order.
        addNameSpace( "xmlns:office", "urn:oasis:names:tc:opendocument:xmlns:office:1.0" );
        addNameSpace( "xmlns:style", "urn:oasis:names:tc:opendocument:xmlns:style:1.0" );
        addNameSpace( "xmlns:text", "urn:oasis:names:tc:opendocument:xmlns:text:1.0" );
        addNameSpace( "xmlns:table", "urn:oasis:names:tc:opendocument:xmlns:table:1.0" );
        addNameSpace( "xmlns:draw", "urn:oasis:names:tc:opendocument:xmlns:drawing:1.0" );
        addNameSpace( "xmlns:fo", "urn:oasis:names:tc:opendocument:xmlns:xsl-fo-compatible:1.0" );
        addNameSpace( "xmlns:xlink", "http://www.w3.org/1999/xlink" );
        addNameSpace( "xmlns:dc", "http://purl.org/dc/elements/1.1/" );
        addNameSpace( "xmlns:meta", "urn:oasis:names:tc:opendocument:xmlns:meta:1.0" );
        addNameSpace( "xmlns:number", "urn:oasis:names:tc:opendocument:xmlns:datastyle:1.0" );
        addNameSpace( "xmlns:presentation", "urn:oasis:names:tc:opendocument:xmlns:presentation:1.0" );
        addNameSpace( "xmlns:svg", "urn:oasis:names:tc:opendocument:xmlns:svg-compatible:1.0" );
        addNameSpace( "xmlns:chart", "urn:oasis:names:tc:opendocument:xmlns:chart:1.0" );
        addNameSpace( "xmlns:dr3d", "urn:oasis:names:tc:opendocument:xmlns:dr3d:1.0" );
        addNameSpace( "xmlns:math", "http://www.w3.org/1998/Math/MathML" );
        addNameSpace( "xmlns:form", "urn:oasis:names:tc:opendocument:xmlns:form:1.0" );
        addNameSpace( "xmlns:script", "urn:oasis:names:tc:opendocument:xmlns:script:1.0" );
        addNameSpace( "xmlns:ooo", "http://openoffice.org/2004/office" );
        addNameSpace( "xmlns:ooow", "http://openoffice.org/2004/writer" );
        addNameSpace( "xmlns:oooc", "http://openoffice.org/2004/calc" );
        addNameSpace( "xmlns:dom", "http://www.w3.org/2001/xml-events" );
        addNameSpace( "xmlns:xforms", "http://www.w3.org/2002/xforms" );
        addNameSpace( "xmlns:xsd", "http://www.w3.org/2001/XMLSchema" );
        addNameSpace( "xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance" );
        addNameSpace( "xmlns:rpt", "http://openoffice.org/2005/report" );
        addNameSpace( "xmlns:of", "urn:oasis:names:tc:opendocument:xmlns:of:1.2" );
        addNameSpace( "xmlns:xhtml", "http://www.w3.org/1999/xhtml" );
        addNameSpace( "xmlns:grddl", "http://www.w3.org/2003/g/data-view#" );
        addNameSpace( "xmlns:field", "urn:openoffice:names:experimental:ooo-ms-interop:xmlns:field:1.0" );
    }

    /**
     * @param tableName
     * @param tableStyle
     * @param columnSizesInPixel
     * @return table
     * @throws ReportException
     */
    OdTable addTable( String tableName, OdTableStyle tableStyle, int[] columnSizesInPixel ) throws ReportException
    {
        // The new table's start is written at once, so table elements come out in the order
        // addTable is called.
        OdsDocument document = getDocument();
        // set end element of previous table
        if( table != null )
        {
            // Closing the previous table first keeps tables as siblings under office:spreadsheet
            // instead of nesting them.
            table.writeEnd();
        }
        // The returned table is also kept in the field, so endBody can close it later.
        table = new OdTable( document, tableName, tableStyle, columnSizesInPixel );
        table.writeStart();
        return table;
    }

    /**
     * Write start element for root element of body.
     * 
     * @throws ReportException
     */
    void startBody() throws ReportException
    {
        // The two elements opened here stay open until endBody closes them in reverse order.
        OdsDocument document = getDocument();
        document.writeStartElement( "office:body" );
        document.writeStartElement( "office:spreadsheet" );
    }

    /**
     * Write the end root of body.
     * 
     * @throws ReportException
     */
    void endBody() throws ReportException
    {
        // set end to last table
        table.writeEnd();
        OdsDocument document = getDocument();
        // The first call closes office:spreadsheet and the second closes office:body, undoing
        // startBody in reverse.
        document.writeEndElement();
        document.writeEndElement();
    }

    /**
     * Called by write right after the root start element, so the attributes written here land on
     * office:document-content before any child element is started.
     */
    void writeXml() throws ReportException
    {
        OdsDocument document = getDocument();
        // write the name spaces
        Map<String, String> nameSpaces = getNameSpaces();
        // Each registered prefix becomes an xmlns attribute on the root element; with the 28
        // prefixes from the constructor, that gives 28 attributes in hash order.
        Iterator<Entry<String, String>> it = nameSpaces.entrySet().iterator();
        while( it.hasNext() )
        {
            Entry<String, String> entry = it.next();
            document.writeAttribute( entry.getKey(), entry.getValue() );
        }
        // These fixed attributes must follow the namespaces and precede the first child element,
        // or they would attach to the wrong element.
        document.writeAttribute( "office:version", "1.2" );
        document.writeAttribute( "grddl:transformation", "http://docs.oasis-open.org/office/1.2/xslt/odf2rdf.xsl" );
        document.writeEmptyElement( "office:scripts" );
        // font face declarations
        document.writeStartElement( "office:font-face-decls" );
        // fontStyles must be set before write or this throws; font styles are written with
        // writeStart, while the groups below use write.
        Iterator<OdAbstractStyle> it1 = fontStyles.iterator();
        while( it1.hasNext() )
        {
            it1.next().writeStart();
        }
        document.writeEndElement();
        // styles
        document.writeStartElement( "office:automatic-styles" );
        // The style groups are written in this fixed order: table, column, row, cell, text, value,
        // graphic, paragraph, then the optional annotation styles. A group whose collection was
        // never set is left out.
        if( tableStyles != null )
        {
            it1 = tableStyles.iterator();
            while( it1.hasNext() )
            {
                it1.next().write();
            }
        }
        if( columnStyles != null )
        {
            it1 = columnStyles.iterator();
            while( it1.hasNext() )
            {
                it1.next().write();
            }
        }
        if( rowStyles != null )
        {
            it1 = rowStyles.iterator();
            while( it1.hasNext() )
            {
                it1.next().write();
            }
        }
        if( cellStyles != null )
        {
            it1 = cellStyles.iterator();
            while( it1.hasNext() )
            {
                it1.next().write();
            }
        }
        if( textStyles != null )
        {
            it1 = textStyles.iterator();
            while( it1.hasNext() )
            {
                it1.next().write();
            }
        }
        if( valueStyles != null )
        {
            it1 = valueStyles.iterator();
            while( it1.hasNext() )
            {
                it1.next().write();
            }
        }
        if( graphicStyles != null )
        {
            it1 = graphicStyles.iterator();
            while( it1.hasNext() )
            {
                it1.next().write();
            }
        }
        if( paragraphStyles != null )
        {
            it1 = paragraphStyles.iterator();
            while( it1.hasNext() )
            {
                it1.next().write();
            }
        }
        // write the annotation style
        if( writeAnnotationStyle )
        {
            // Both annotation styles go last in automatic-styles, after every style group.
            writeAnnotationStyle( document );
        }
        // Closes office:automatic-styles; the body content held by the document is then written
        // after it, inside the root element.
        document.writeEndElement();
        // body
        document.writeBodyTempContent();
    }

    /**
     * @throws ReportException
     */
    private void writeAnnotationStyle( OdsDocument document ) throws ReportException
    {
        //<style:style style:name="gr1" style:family="graphic">
        document.writeStartElement( "style:style" );
        // The names come from OdConstants, so any element that refers to the annotation styles by
        // those constants matches what is declared here.
        document.writeAttribute( "style:name", OdConstants.ANNOTATION_GRAPHIC_STYLE );
        document.writeAttribute( "style:family", "graphic" );
        //  <style:graphic-properties draw:marker-start="Linienende 1" draw:marker-start-width="0.2cm" 
        document.writeStartElement( "style:graphic-properties" );
        // Each graphic property is a fixed literal; none depends on report data.
        document.writeAttribute( "draw:marker-start", "Linienende_20_1" );
        document.writeAttribute( "draw:marker-start-width", "0.2cm" );
        //      draw:marker-start-center="false" draw:fill="solid" draw:fill-color="#ffffc0" 
        document.writeAttribute( "draw:marker-start-center", "false" );
        document.writeAttribute( "draw:fill", "solid" );
        document.writeAttribute( "draw:fill-color", "#ffffc0" );
        //      draw:auto-grow-height="true" draw:auto-grow-width="false" 
        document.writeAttribute( "draw:auto-grow-height", "true" );
        document.writeAttribute( "draw:auto-grow-width", "false" );
        //      fo:min-height="0.839cm" fo:padding-top="0.1cm" fo:padding-bottom="0.1cm" 
        //      fo:padding-left="0.1cm" fo:padding-right="0.1cm" draw:shadow="hidden" 
        document.writeAttribute( "fo:min-height", "0.839cm" );
        document.writeAttribute( "fo:padding-top", "0.1cm" );
        document.writeAttribute( "fo:padding-bottom", "0.1cm" );
        document.writeAttribute( "fo:padding-left", "0.1cm" );
        document.writeAttribute( "fo:padding-right", "0.1cm" );
        document.writeAttribute( "draw:shadow", "hidden" );
        //                       draw:shadow-offset-x="0.1cm" draw:shadow-offset-y="0.1cm"
        document.writeAttribute( "draw:shadow-offset-x", "0.1cm" );
        document.writeAttribute( "draw:shadow-offset-y", "0.1cm" );
        //                       draw:caption-escape-direction="auto"/>
        document.writeAttribute( "draw:caption-escape-direction", "auto" );
        // Closes style:graphic-properties; the following call closes the graphic style:style.
        document.writeEndElement();
        //</style:style>
        document.writeEndElement();
        //<style:style style:name="P1" style:family="paragraph">
        document.writeStartElement( "style:style" );
        // The second annotation style uses the paragraph family and holds paragraph and text
        // properties.
        document.writeAttribute( "style:name", OdConstants.ANNOTATION_TEXT_STYLE );
        document.writeAttribute( "style:family", "paragraph" );
        //  <style:paragraph-properties style:text-autospace="none" style:line-break="normal" 
        //      style:writing-mode="page"/>
        document.writeStartElement( "style:paragraph-properties" );
        document.writeAttribute( "style:text-autospace", "none" );
        document.writeAttribute( "style:line-break", "normal" );
        document.writeAttribute( "style:writing-mode", "page" );
        // Closes style:paragraph-properties before the sibling text-properties element is opened.
        document.writeEndElement();
        //  <style:text-properties style:text-outline="false" 
        //                         style:text-line-through-style="none" 
        //                         style:font-name="Arial" fo:font-size="10pt" fo:language="de" fo:country="DE" 
        //                         fo:font-style="normal" fo:text-shadow="none" style:text-underline-style="none" 
        //                         fo:font-weight="normal" style:text-underline-mode="continuous" 
        //                         style:text-overline-mode="continuous" style:text-line-through-mode="continuous" 
        //                         style:font-name-asian="Microsoft YaHei" style:font-size-asian="10pt" 
        //                         style:language-asian="zh" style:country-asian="CN" style:font-style-asian="normal" 
        //                         style:font-weight-asian="normal" style:font-name-complex="Mangal" style:font-size-complex="10pt" 
        //                         style:language-complex="hi" style:country-complex="IN" style:font-style-complex="normal" 
        //                         style:font-weight-complex="normal" style:text-emphasize="none" style:font-relief="none" 
        //                         style:text-overline-style="none" style:text-overline-color="font-color" 
        //                         fo:hyphenate="false"/>
        document.writeStartElement( "style:text-properties" );
        // The text properties set one font, size, language and country for the default script. The
        // asian and complex groups below repeat this with their own literals.
        document.writeAttribute( "style:text-outline", "false" );
        document.writeAttribute( "style:text-line-through-style", "none" );
        document.writeAttribute( "style:font-name", "Arial" );
        document.writeAttribute( "fo:font-size", "10pt" );
        document.writeAttribute( "fo:language", "de" );
        document.writeAttribute( "fo:country", "DE" );
        document.writeAttribute( "fo:font-style", "normal" );
        document.writeAttribute( "fo:text-shadow", "none" );
        document.writeAttribute( "style:text-underline-style", "none" );
        document.writeAttribute( "fo:font-weight", "normal" );
        document.writeAttribute( "style:text-underline-mode", "continuous" );
        document.writeAttribute( "style:text-overline-mode", "continuous" );
        document.writeAttribute( "style:text-line-through-mode", "continuous" );

        // The asian script properties take the same size, style and weight as the default script,
        // with their own font, language and country.
        document.writeAttribute( "style:font-name-asian", "Microsoft YaHei" );
        document.writeAttribute( "style:font-size-asian", "10pt" );
        document.writeAttribute( "style:language-asian", "zh" );
        document.writeAttribute( "style:country-asian", "CN" );
        document.writeAttribute( "style:font-style-asian", "normal" );
        document.writeAttribute( "style:font-weight-asian", "normal" );

        // The complex script properties follow the same pattern as the asian group.
        document.writeAttribute( "style:font-name-complex", "Mangal" );
        document.writeAttribute( "style:font-size-complex", "10pt" );
        document.writeAttribute( "style:language-complex", "hi" );
        document.writeAttribute( "style:country-complex", "IN" );
        document.writeAttribute( "style:font-style-complex", "normal" );
        document.writeAttribute( "style:font-weight-complex", "normal" );

        document.writeAttribute( "style:text-emphasize", "none" );
        document.writeAttribute( "style:font-relief", "none" );
        document.writeAttribute( "style:text-overline-style", "none" );
        document.writeAttribute( "style:text-overline-color", "font-color" );
        document.writeAttribute( "fo:hyphenate", "false" );
        // Closes style:text-properties; the following call closes the paragraph style:style.
        document.writeEndElement();
        //  </style:style>
        document.writeEndElement();
    }

    /**
     * @param textStyles
     *            the textStyles to set
     */
    void setTextStyles( Collection<OdAbstractStyle> textStyles )
    {
        // Stores the collection reference, so the styles are read only when writeXml runs; null
        // means no text styles are written.
        this.textStyles = textStyles;
    }

    /**
     * @param rowStyles
     *            the rowStyles to set
     */
    void setRowStyles( Collection<OdAbstractStyle> rowStyles )
    {
        // Stores the reference for writeXml, which writes the row styles after the column styles
        // and skips them when null.
        this.rowStyles = rowStyles;
    }

    /**
     * @param columnStyles
     *            the columnStyles to set
     */
    void setColumnStyles( Collection<OdAbstractStyle> columnStyles )
    {
        // Stores the reference for writeXml, which writes the column styles right after the table
        // styles and skips them when null.
        this.columnStyles = columnStyles;
    }

    /**
     * @param tableStyles
     *            the tableStyles to set
     */
    void setTableStyles( Collection<OdAbstractStyle> tableStyles )
    {
        // Stores the reference; table styles are the first group inside automatic-styles and are
        // skipped when null.
        this.tableStyles = tableStyles;
    }

    /**
     * @param cellStyles
     *            the cellStyles to set
     */
    void setCellStyles( Collection<OdAbstractStyle> cellStyles )
    {
        // Stores the reference; cell styles follow the row styles and are skipped when null.
        this.cellStyles = cellStyles;
    }

    /**
     * @param fontStyles
     *            the fontStyles to set
     */
    void setFontStyles( Collection<OdAbstractStyle> fontStyles )
    {
        // Must be called with a non-null collection before write, because writeXml iterates font
        // styles without a null check.
        this.fontStyles = fontStyles;
    }

    /**
     * @param graphicStyles
     *            the graphicStyles to set
     */
    void setGraphicStyles( Collection<OdAbstractStyle> graphicStyles )
    {
        // Stores the reference; graphic styles follow the value styles and are skipped when null.
        this.graphicStyles = graphicStyles;
    }

    /**
     * @param paragraphStyles
     *            the paragraphStyles to set
     */
    void setParagraphStyles( Collection<OdAbstractStyle> paragraphStyles )
    {
        // Stores the reference; paragraph styles are the last style group, ahead of only the
        // annotation styles.
        this.paragraphStyles = paragraphStyles;
    }

    /**
     * @param valueStyles
     *            the valueStyles to set
     */
    void setValueStyles( Collection<OdAbstractStyle> valueStyles )
    {
        // Stores the reference; value styles follow the text styles and are skipped when null.
        this.valueStyles = valueStyles;
    }

    /**
     * @param writeAnnotationStyle
     *            the writeAnnotationStyle to set
     */
    void writeAnnotationStyle( boolean writeAnnotationStyle )
    {
        // Only records the flag; the annotation styles themselves are written later by writeXml
        // through the private overload.
        this.writeAnnotationStyle = writeAnnotationStyle;
    }

}
