/*
 * Produces the settings.xml part of an OpenDocument package: a fixed block of view and application
 * settings under an office:document-settings root. The constructor collects the namespace
 * declarations as attributes. writeContent later copies them onto the open root element, then
 * writes two config:config-item-set groups, ooo:view-settings and ooo:configuration-settings.
 * Every value is a constant, so nothing written depends on the report being rendered. All output
 * goes through the one XmlWriter, so each startElement must be matched by an endElement in the
 * same nesting order.
 */
package com.inet.report.renderer.od.ods;

import com.inet.report.ReportException;

import java.util.Map;

/**
 * The part generator for the settings.
 */
class SettingsPart extends XmlPart {

    SettingsPart( XmlWriter writer ) {
        // The part is stored as settings.xml with office:document-settings as its root element;
        // writeContent copies the namespace attributes added below from getAttributes() onto that
        // root.
        super( writer, "settings.xml", "office:document-settings" );
        addAttribute( "xmlns:office", "urn:oasis:names:tc:opendocument:xmlns:office:1.0" );
        addAttribute( "xmlns:xlink", "http://www.w3.org/1999/xlink" );
        addAttribute( "xmlns:config", "urn:oasis:names:tc:opendocument:xmlns:config:1.0" );
        addAttribute( "xmlns:ooo", "http://openoffice.org/2004/office" );
    }

    /**
     * Writes one config:config-item with its type and name attributes. The value becomes element
     * text only when it is non-null and non-empty, so a null value yields an empty element, as
     * PrinterSetup and PrinterName get.
     */
    private void writeConfigItem( XmlWriter writer, String name, String type, String value ) throws ReportException {
        writer.startElement( "config:config-item" );
        writer.attribute( "config:type", type );
        writer.attribute( "config:name", name );
        if( value != null && !value.isEmpty() ) {
            writer.characters( value );
        }
        writer.endElement();
    }

    /**
     * Converts the number with String.valueOf, so GridColor 0xc0c0c0 is written as the decimal
     * text 12632256.
     */
    private void writeConfigItem( XmlWriter writer, String name, String type, int value ) throws ReportException {
        writeConfigItem( writer, name, type, String.valueOf( value ) );
    }

    /**
     * Writes a typed item with no content by passing null to the string overload.
     */
    private void writeConfigItem( XmlWriter writer, String name, String type ) throws ReportException {
        writeConfigItem( writer, name, type, null );
    }

    @Override
    void writeContent() throws ReportException {
        XmlWriter writer = getWriter();
        // Attributes attach to the element that is currently open, so the root's namespace
        // declarations and version must be emitted before the first startElement below opens a
        // child.
        for( Map.Entry<String, String> entry : getAttributes().entrySet() ) {
            writer.attribute( entry.getKey(), entry.getValue() );
        }
        // Declares the document as OpenDocument version 1.2 on the root element.
        writer.attribute( "office:version", "1.2" );
        // The braces after startElement calls only mirror the XML nesting; the endElement calls
        // are what close elements, each one closing the most recently opened element.
        writer.startElement( "office:settings" );{
            writer.startElement( "config:config-item-set" );
            writer.attribute( "config:name", "ooo:view-settings" );
            {
                writeConfigItem( writer, "VisibleAreaTop", "int", 0 );
                writeConfigItem( writer, "VisibleAreaLeft", "int", 0 );
                writeConfigItem( writer, "VisibleAreaWidth", "int", 2258 );
                writeConfigItem( writer, "VisibleAreaHeight", "int", 451 );
                // Views is an indexed map holding one unnamed entry for the single view,
                // identified by its ViewId item.
                writer.startElement( "config:config-item-map-indexed" );
                writer.attribute( "config:name", "Views" );{
                    writer.startElement( "config:config-item-map-entry" );{
                        writeConfigItem( writer, "ViewId", "string", "View1" );
                        // Tables is a named map keyed by sheet name; only one sheet entry is
                        // written here.
                        writer.startElement( "config:config-item-map-named" );
                        writer.attribute( "config:name", "Tables" );{
                            writer.startElement( "config:config-item-map-entry" );
                            // This sheet name must stay identical to the ActiveTable value written
                            // after the Tables map, so change both together.
                            writer.attribute( "config:name", "Tabelle1" );{
                                writeConfigItem( writer, "CursorPositionX", "int", 0 );
                                writeConfigItem( writer, "CursorPositionY", "int", 0 );
                                writeConfigItem( writer, "HorizontalSplitMode", "short", 0 );
                                writeConfigItem( writer, "VerticalSplitMode", "short", 0 );
                                writeConfigItem( writer, "HorizontalSplitPosition", "int", 0 );
                                writeConfigItem( writer, "VerticalSplitPosition", "int", 0 );
                                writeConfigItem( writer, "ActiveSplitRange", "short", 2 );
                                writeConfigItem( writer, "PositionLeft", "int", 0 );
                                writeConfigItem( writer, "PositionRight", "int", 0 );
                                writeConfigItem( writer, "PositionTop", "int", 0 );
                                writeConfigItem( writer, "PositionBottom", "int", 0 );
                                writeConfigItem( writer, "ZoomType", "short", 0 );
                                writeConfigItem( writer, "ZoomValue", "int", 100 );
                                writeConfigItem( writer, "PageViewZoomValue", "int", 60 );
                            }
                            // Closes the Tabelle1 entry; the next endElement closes the Tables
                            // map, so the following items belong to the view entry again.
                            writer.endElement();
                        }
                        writer.endElement();
                        // view settings of the view entry
                        writeConfigItem( writer, "ActiveTable", "string", "Tabelle1" );
                        writeConfigItem( writer, "HorizontalScrollbarWidth", "int", 270 );
                        writeConfigItem( writer, "ZoomType", "short", 0 );
                        writeConfigItem( writer, "ZoomValue", "int", 100 );
                        writeConfigItem( writer, "PageViewZoomValue", "int", 60 );
                        writeConfigItem( writer, "ShowPageBreakPreview", "boolean", "false" );
                        writeConfigItem( writer, "ShowZeroValues", "boolean", "true" );
                        writeConfigItem( writer, "ShowNotes", "boolean", "true" );
                        writeConfigItem( writer, "ShowGrid", "boolean", "true" );
                        writeConfigItem( writer, "GridColor", "long", 0xc0c0c0 );
                        writeConfigItem( writer, "ShowPageBreaks", "boolean", "true" );
                        writeConfigItem( writer, "HasColumnRowHeaders", "boolean", "true" );
                        writeConfigItem( writer, "HasSheetTabs", "boolean", "true" );
                        writeConfigItem( writer, "IsOutlineSymbolsSet", "boolean", "true" );
                        writeConfigItem( writer, "IsSnapToRaster", "boolean", "false" );
                        writeConfigItem( writer, "RasterIsVisible", "boolean", "false" );
                        writeConfigItem( writer, "RasterResolutionX", "int", 1000 );
                        writeConfigItem( writer, "RasterResolutionY", "int", 1000 );
                        writeConfigItem( writer, "RasterSubdivisionX", "int", 1 );
                        writeConfigItem( writer, "RasterSubdivisionY", "int", 1 );
                        writeConfigItem( writer, "IsRasterAxisSynchronized", "boolean", "true" );
                    }
                    // Closes the view entry; the two endElement calls that follow close the Views
                    // map and then the ooo:view-settings set, which must be done before the second
                    // set opens as its sibling.
                    writer.endElement();
                }
                writer.endElement();
            }
            writer.endElement();
            {
                // The second set holds document-wide configuration; several keys repeat per-view
                // items above, such as ShowGrid, GridColor and the raster settings, and are
                // written with the same values.
                writer.startElement( "config:config-item-set" );
                writer.attribute( "config:name", "ooo:configuration-settings" );
                {
                    writeConfigItem( writer, "IsKernAsianPunctuation", "boolean", "false" );
                    writeConfigItem( writer, "IsRasterAxisSynchronized", "boolean", "true" );
                    writeConfigItem( writer, "LinkUpdateMode", "short", 3 );
                    writeConfigItem( writer, "SaveVersionOnClose", "boolean", "false" );
                    writeConfigItem( writer, "AllowPrintJobCancel", "boolean", "true" );
                    writeConfigItem( writer, "HasSheetTabs", "boolean", "true" );
                    writeConfigItem( writer, "ShowPageBreaks", "boolean", "true" );
                    writeConfigItem( writer, "RasterResolutionX", "int", 1000 );
                    // PrinterSetup and PrinterName are written as empty items, so no printer
                    // configuration is stored in the document.
                    writeConfigItem( writer, "PrinterSetup", "base64Binary" );
                    writeConfigItem( writer, "RasterResolutionY", "int", 1000 );
                    writeConfigItem( writer, "LoadReadonly", "boolean", "false" );
                    writeConfigItem( writer, "RasterSubdivisionX", "int", 1 );
                    writeConfigItem( writer, "ShowNotes", "boolean", "true" );
                    writeConfigItem( writer, "ShowZeroValues", "boolean", "true" );
                    writeConfigItem( writer, "RasterSubdivisionY", "int", 1 );
                    writeConfigItem( writer, "ApplyUserData", "boolean", "true" );
                    writeConfigItem( writer, "GridColor", "long", 0xc0c0c0 );
                    writeConfigItem( writer, "RasterIsVisible", "boolean", "false" );
                    writeConfigItem( writer, "IsSnapToRaster", "boolean", "false" );
                    writeConfigItem( writer, "PrinterName", "string" );
                    writeConfigItem( writer, "ShowGrid", "boolean", "true" );
                    writeConfigItem( writer, "CharacterCompressionType", "short", 0 );
                    writeConfigItem( writer, "HasColumnRowHeaders", "boolean", "true" );
                    writeConfigItem( writer, "IsOutlineSymbolsSet", "boolean", "true" );
                    writeConfigItem( writer, "AutoCalculate", "boolean", "true" );
                    writeConfigItem( writer, "IsDocumentShared", "boolean", "false" );
                    writeConfigItem( writer, "UpdateFromTemplate", "boolean", "true" );
                }
                writer.endElement();
            }
        } // office:settings
        // Closes office:settings, leaving the root element open as it was when writeContent began.
        writer.endElement();
    }

}
