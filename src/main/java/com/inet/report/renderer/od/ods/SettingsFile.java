/*
 * Builds the settings.xml part of the spreadsheet package. The constructor registers four
 * namespaces for the root office:document-settings element. writeXml writes those namespaces as
 * attributes, then a fixed block of view settings followed by a block of configuration settings.
 * Every value is a literal, so the output does not depend on the report. The view block describes
 * a single view with one table entry named "Tabelle1", and ActiveTable points at that same name.
 * Every item goes through the addConfigToSettingsEntry overloads, all of which end in the String
 * version.
 */
package com.inet.report.renderer.od.ods;

import com.inet.report.ReportException;

import java.util.Map;

/**
 * Writes the content of the settings file {@code settings.xml} to a Open Document spreadsheet.
 */
class SettingsFile extends AbstractXmlFile {

    SettingsFile( OdsDocument document ) {
        // Passes the part's file name and root element name to the base class; the namespaces
        // added below are only stored here and are written out in writeXml.
        super( document, "settings.xml", "office:document-settings" );
        addNameSpace( "xmlns:office", "urn:oasis:names:tc:opendocument:xmlns:office:1.0" );
        addNameSpace( "xmlns:xlink", "http://www.w3.org/1999/xlink" );
        addNameSpace( "xmlns:config", "urn:oasis:names:tc:opendocument:xmlns:config:1.0" );
        addNameSpace( "xmlns:ooo", "http://openoffice.org/2004/office" );
    }

    /**
     * Writes one config:config-item element with its type and name attributes; a null or empty
     * value gives an element with no text content.
     */
    private void addConfigToSettingsEntry( OdsDocument document, String key, String type, String value )
            throws ReportException {
        document.writeStartElement( "config:config-item" );
        document.writeAttribute( "config:type", type );
        document.writeAttribute( "config:name", key );
        if( value != null && !value.isEmpty() ) {
            document.writeCharacters( value );
        }
        document.writeEndElement();
    }

    private void addConfigToSettingsEntry( OdsDocument document, String key, String type, int value )
            throws ReportException {
        // Converts the number with String.valueOf; for example, the grid colour 0xC0C0C0 is
        // written as "12632256".
        addConfigToSettingsEntry( document, key, type, String.valueOf(value) );
    }
    
    /**
     * Used for items that carry no value, such as PrinterSetup and PrinterName, which come out as
     * empty elements.
     */
    private void addConfigToSettingsEntry( OdsDocument document, String key, String type) throws ReportException {
        addConfigToSettingsEntry( document, key, type, null );
    }

    @Override
    void writeXml() throws ReportException {
        OdsDocument document = getDocument();
        // These attributes are written before any child element is started, so they land on the
        // already open root element.
        for( Map.Entry<String, String> entry : getNameSpaces().entrySet() ) {
            document.writeAttribute( entry.getKey(), entry.getValue() );
        }
        document.writeAttribute( "office:version", "1.2" );
        document.writeStartElement( "office:settings" );
        // First set: per-view settings such as the visible area, cursor, split mode and zoom.
        document.writeStartElement( "config:config-item-set" );
        document.writeAttribute( "config:name", "ooo:view-settings" );
        addConfigToSettingsEntry( document, "VisibleAreaTop", "int", 0 );
        addConfigToSettingsEntry( document, "VisibleAreaLeft", "int", 0 );
        addConfigToSettingsEntry( document, "VisibleAreaWidth", "int", 2258 );
        addConfigToSettingsEntry( document, "VisibleAreaHeight", "int", 451 );
        // Indexed map with a single entry, so the document has exactly one view, "View1".
        document.writeStartElement( "config:config-item-map-indexed" );
        document.writeAttribute( "config:name", "Views" );
        document.writeStartElement( "config:config-item-map-entry" );
        addConfigToSettingsEntry( document, "ViewId", "string", "View1" );
        // Named map keyed by table name; its only entry holds the cursor, split and zoom state for
        // that table.
        document.writeStartElement( "config:config-item-map-named" );
        document.writeAttribute( "config:name", "Tables" );
        document.writeStartElement( "config:config-item-map-entry" );
        // Must match the ActiveTable value written further down, or the active table would name a
        // table that has no view state.
        document.writeAttribute( "config:name", "Tabelle1" );
        addConfigToSettingsEntry( document, "CursorPositionX", "int", 0 );
        addConfigToSettingsEntry( document, "CursorPositionY", "int", 0 );
        addConfigToSettingsEntry( document, "HorizontalSplitMode", "short", 0 );
        addConfigToSettingsEntry( document, "VerticalSplitMode", "short", 0 );
        addConfigToSettingsEntry( document, "HorizontalSplitPosition", "int", 0 );
        addConfigToSettingsEntry( document, "VerticalSplitPosition", "int", 0 );
        addConfigToSettingsEntry( document, "ActiveSplitRange", "short", 2 );
        addConfigToSettingsEntry( document, "PositionLeft", "int", 0 );
        addConfigToSettingsEntry( document, "PositionRight", "int", 0 );
        addConfigToSettingsEntry( document, "PositionTop", "int", 0 );
        addConfigToSettingsEntry( document, "PositionBottom", "int", 0 );
        addConfigToSettingsEntry( document, "ZoomType", "short", 0 );
        addConfigToSettingsEntry( document, "ZoomValue", "int", 100 );
        addConfigToSettingsEntry( document, "PageViewZoomValue", "int", 60 );
        // The end calls must mirror the start calls: these two close the table entry and the
        // Tables map, while the view entry stays open for the view-wide items below.
        document.writeEndElement(); // config-item-map-entry
        document.writeEndElement(); // config-item-map-named
        // Names the table whose settings were written just above.
        addConfigToSettingsEntry( document, "ActiveTable", "string", "Tabelle1" );
        addConfigToSettingsEntry( document, "HorizontalScrollbarWidth", "int", 270 );
        addConfigToSettingsEntry( document, "ZoomType", "short", 0 );
        addConfigToSettingsEntry( document, "ZoomValue", "int", 100 );
        addConfigToSettingsEntry( document, "PageViewZoomValue", "int", 60 );
        addConfigToSettingsEntry( document, "ShowPageBreakPreview", "boolean", "false" );
        addConfigToSettingsEntry( document, "ShowZeroValues", "boolean", "true" );
        addConfigToSettingsEntry( document, "ShowNotes", "boolean", "true" );
        addConfigToSettingsEntry( document, "ShowGrid", "boolean", "true" );
        addConfigToSettingsEntry( document, "GridColor", "long", 0xC0C0C0 );
        addConfigToSettingsEntry( document, "ShowPageBreaks", "boolean", "true" );
        addConfigToSettingsEntry( document, "HasColumnRowHeaders", "boolean", "true" );
        addConfigToSettingsEntry( document, "HasSheetTabs", "boolean", "true" );
        addConfigToSettingsEntry( document, "IsOutlineSymbolsSet", "boolean", "true" );
        addConfigToSettingsEntry( document, "IsSnapToRaster", "boolean", "false" );
        addConfigToSettingsEntry( document, "RasterIsVisible", "boolean", "false" );
        addConfigToSettingsEntry( document, "RasterResolutionX", "int", 1000 );
        addConfigToSettingsEntry( document, "RasterResolutionY", "int", 1000 );
        addConfigToSettingsEntry( document, "RasterSubdivisionX", "int", 1 );
        addConfigToSettingsEntry( document, "RasterSubdivisionY", "int", 1 );
        addConfigToSettingsEntry( document, "IsRasterAxisSynchronized", "boolean", "true" );
        // Closes the view entry, the Views map and the view-settings set, in that order.
        document.writeEndElement(); // config-item-map-entry
        document.writeEndElement(); // config-item-map-indexed
        document.writeEndElement(); // config-item-set
        // Second set: settings for the whole document rather than for a view.
        document.writeStartElement( "config:config-item-set" );
        document.writeAttribute( "config:name", "ooo:configuration-settings" );
        addConfigToSettingsEntry( document, "IsKernAsianPunctuation", "boolean", "false" );
        addConfigToSettingsEntry( document, "IsRasterAxisSynchronized", "boolean", "true" );
        addConfigToSettingsEntry( document, "LinkUpdateMode", "short", 3 );
        addConfigToSettingsEntry( document, "SaveVersionOnClose", "boolean", "false" );
        addConfigToSettingsEntry( document, "AllowPrintJobCancel", "boolean", "true" );
        addConfigToSettingsEntry( document, "HasSheetTabs", "boolean", "true" );
        addConfigToSettingsEntry( document, "ShowPageBreaks", "boolean", "true" );
        addConfigToSettingsEntry( document, "RasterResolutionX", "int", 1000 );
        // Written with no value, so the printer setup stays empty.
        addConfigToSettingsEntry( document, "PrinterSetup", "base64Binary" );
        addConfigToSettingsEntry( document, "RasterResolutionY", "int", 1000 );
        addConfigToSettingsEntry( document, "LoadReadonly", "boolean", "false" );
        addConfigToSettingsEntry( document, "RasterSubdivisionX", "int", 1 );
        addConfigToSettingsEntry( document, "ShowNotes", "boolean", "true" );
        addConfigToSettingsEntry( document, "ShowZeroValues", "boolean", "true" );
        addConfigToSettingsEntry( document, "RasterSubdivisionY", "int", 1 );
        addConfigToSettingsEntry( document, "ApplyUserData", "boolean", "true" );
        addConfigToSettingsEntry( document, "GridColor", "long", 0xC0C0C0 );
        addConfigToSettingsEntry( document, "RasterIsVisible", "boolean", "false" );
        addConfigToSettingsEntry( document, "IsSnapToRaster", "boolean", "false" );
        addConfigToSettingsEntry( document, "PrinterName", "string" );
        addConfigToSettingsEntry( document, "ShowGrid", "boolean", "true" );
        addConfigToSettingsEntry( document, "CharacterCompressionType", "short", 0 );
        addConfigToSettingsEntry( document, "HasColumnRowHeaders", "boolean", "true" );
        addConfigToSettingsEntry( document, "IsOutlineSymbolsSet", "boolean", "true" );
        addConfigToSettingsEntry( document, "AutoCalculate", "boolean", "true" );
        addConfigToSettingsEntry( document, "IsDocumentShared", "boolean", "false" );
        addConfigToSettingsEntry( document, "UpdateFromTemplate", "boolean", "true" );
        document.writeEndElement(); // config-item-set
        // Closes office:settings, the last element this method opened; the root element is left
        // open.
        document.writeEndElement(); // office:settings
    }
}
