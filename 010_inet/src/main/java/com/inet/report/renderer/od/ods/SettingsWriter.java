package com.inet.report.renderer.od.ods;

import com.inet.report.ReportException;

import java.util.Map;

/**
 * Create settings.xml to describe ODS specific visual features.
 */
class SettingsWriter extends OdsXmlPart {

	SettingsWriter(OdsXmlWriter w) {
		// The namespace declarations are only stored here. writeContent later writes them as
		// attributes of the root element.
		super(w, "settings.xml", "office:document-settings");
		putAttribute("xmlns:office", //$NON-NLS-1$
				"urn:oasis:names:tc:opendocument:xmlns:office:1.0"); //$NON-NLS-1$
		putAttribute("xmlns:xlink", "http://www.w3.org/1999/xlink"); //$NON-NLS-1$ //$NON-NLS-2$
		putAttribute("xmlns:config", //$NON-NLS-1$
				"urn:oasis:names:tc:opendocument:xmlns:config:1.0"); //$NON-NLS-1$
		putAttribute("xmlns:ooo", "http://openoffice.org/2004/office"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	private void writeConfigItem(OdsXmlWriter w, String name, String type,
			String value) throws ReportException {
		w.writeStartElement("config:config-item"); //$NON-NLS-1$
		w.writeAttribute("config:type", type); //$NON-NLS-1$
		w.writeAttribute("config:name", name); //$NON-NLS-1$
		// A null or empty value leaves the element without text, so the item is written as present
		// but empty.
		if (value != null && !value.isEmpty()) {
			w.writeCharacters(value);
		}
		w.writeEndElement();
	}

	private void writeConfigItem(OdsXmlWriter w, String name, String type,
			int value) throws ReportException {
		writeConfigItem(w, name, type, String.valueOf(value));
	}

	private void writeConfigItem(OdsXmlWriter w, String name, String type)
			throws ReportException {
		writeConfigItem(w, name, type, null);
	}

	@Override
	void writeContent() throws ReportException {
		final OdsXmlWriter w = getWriter();
		// The stored attributes and office:version must be written before the first
		// writeStartElement below. Attributes can only follow an open start tag.
		for (Map.Entry<String, String> e : getAttributes().entrySet()) {
			w.writeAttribute(e.getKey(), e.getValue());
		}
		w.writeAttribute("office:version", "1.2"); //$NON-NLS-1$ //$NON-NLS-2$
		w.writeStartElement("office:settings"); //$NON-NLS-1$
		w.writeStartElement("config:config-item-set"); //$NON-NLS-1$
		w.writeAttribute("config:name", "ooo:view-settings"); //$NON-NLS-1$ //$NON-NLS-2$
		writeConfigItem(w, "VisibleAreaTop", "int", 0); //$NON-NLS-1$ //$NON-NLS-2$
		writeConfigItem(w, "VisibleAreaLeft", "int", 0); //$NON-NLS-1$ //$NON-NLS-2$
		writeConfigItem(w, "VisibleAreaWidth", "int", 2258); //$NON-NLS-1$ //$NON-NLS-2$
		writeConfigItem(w, "VisibleAreaHeight", "int", 451); //$NON-NLS-1$ //$NON-NLS-2$
		// Nesting runs Views (indexed) > entry View1 > Tables (named) > entry Tabelle1.
		w.writeStartElement("config:config-item-map-indexed"); //$NON-NLS-1$
		w.writeAttribute("config:name", "Views"); //$NON-NLS-1$ //$NON-NLS-2$
		w.writeStartElement("config:config-item-map-entry"); //$NON-NLS-1$
		writeConfigItem(w, "ViewId", "string", "View1"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		w.writeStartElement("config:config-item-map-named"); //$NON-NLS-1$
		w.writeAttribute("config:name", "Tables"); //$NON-NLS-1$ //$NON-NLS-2$
		w.writeStartElement("config:config-item-map-entry"); //$NON-NLS-1$
		// This sheet name must stay the same as the ActiveTable value written after the Tables map
		// closes.
		w.writeAttribute("config:name", "Tabelle1"); //$NON-NLS-1$ //$NON-NLS-2$
		writeConfigItem(w, "CursorPositionX", "int", 0); //$NON-NLS-1$ //$NON-NLS-2$
		writeConfigItem(w, "CursorPositionY", "int", 0); //$NON-NLS-1$ //$NON-NLS-2$
		writeConfigItem(w, "HorizontalSplitMode", "short", 0); //$NON-NLS-1$ //$NON-NLS-2$
		writeConfigItem(w, "VerticalSplitMode", "short", 0); //$NON-NLS-1$ //$NON-NLS-2$
		writeConfigItem(w, "HorizontalSplitPosition", "int", 0); //$NON-NLS-1$ //$NON-NLS-2$
		writeConfigItem(w, "VerticalSplitPosition", "int", 0); //$NON-NLS-1$ //$NON-NLS-2$
		writeConfigItem(w, "ActiveSplitRange", "short", 2); //$NON-NLS-1$ //$NON-NLS-2$
		writeConfigItem(w, "PositionLeft", "int", 0); //$NON-NLS-1$ //$NON-NLS-2$
		writeConfigItem(w, "PositionRight", "int", 0); //$NON-NLS-1$ //$NON-NLS-2$
		writeConfigItem(w, "PositionTop", "int", 0); //$NON-NLS-1$ //$NON-NLS-2$
		writeConfigItem(w, "PositionBottom", "int", 0); //$NON-NLS-1$ //$NON-NLS-2$
		writeConfigItem(w, "ZoomType", "short", 0); //$NON-NLS-1$ //$NON-NLS-2$
		writeConfigItem(w, "ZoomValue", "int", 100); //$NON-NLS-1$ //$NON-NLS-2$
		writeConfigItem(w, "PageViewZoomValue", "int", 60); //$NON-NLS-1$ //$NON-NLS-2$
		// This closes the Tabelle1 entry, and the next line closes the Tables map. The items that
		// follow belong to the View1 entry.
		w.writeEndElement();
		w.writeEndElement();
		writeConfigItem(w, "ActiveTable", "string", "Tabelle1"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		writeConfigItem(w, "HorizontalScrollbarWidth", "int", 270); //$NON-NLS-1$ //$NON-NLS-2$
		// Zoom items appear here for the whole view as well as inside the per-table entry, with
		// the same values.
		writeConfigItem(w, "ZoomType", "short", 0); //$NON-NLS-1$ //$NON-NLS-2$
		writeConfigItem(w, "ZoomValue", "int", 100); //$NON-NLS-1$ //$NON-NLS-2$
		writeConfigItem(w, "PageViewZoomValue", "int", 60); //$NON-NLS-1$ //$NON-NLS-2$
		writeConfigItem(w, "ShowPageBreakPreview", "boolean", "false"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		writeConfigItem(w, "ShowZeroValues", "boolean", "true"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		writeConfigItem(w, "ShowNotes", "boolean", "true"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		writeConfigItem(w, "ShowGrid", "boolean", "true"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		writeConfigItem(w, "GridColor", "long", //$NON-NLS-1$ //$NON-NLS-2$
				12632256);
		writeConfigItem(w, "ShowPageBreaks", "boolean", "true"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		writeConfigItem(w, "HasColumnRowHeaders", "boolean", "true"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		writeConfigItem(w, "HasSheetTabs", "boolean", "true"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		writeConfigItem(w, "IsOutlineSymbolsSet", "boolean", "true"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		writeConfigItem(w, "IsSnapToRaster", "boolean", "false"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		writeConfigItem(w, "RasterIsVisible", "boolean", "false"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		writeConfigItem(w, "RasterResolutionX", "int", 1000); //$NON-NLS-1$ //$NON-NLS-2$
		writeConfigItem(w, "RasterResolutionY", "int", 1000); //$NON-NLS-1$ //$NON-NLS-2$
		writeConfigItem(w, "RasterSubdivisionX", "int", 1); //$NON-NLS-1$ //$NON-NLS-2$
		writeConfigItem(w, "RasterSubdivisionY", "int", 1); //$NON-NLS-1$ //$NON-NLS-2$
		writeConfigItem(w, "IsRasterAxisSynchronized", "boolean", "true"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// These three calls close the View1 entry, the Views map and the view-settings set, in
		// that order. Changing the nesting above requires matching changes here.
		w.writeEndElement();
		w.writeEndElement();
		w.writeEndElement();
		// The configuration set repeats several view items, such as grid, raster and sheet-tab
		// flags. Keep both sets in agreement when changing a value.
		w.writeStartElement("config:config-item-set"); //$NON-NLS-1$
		w.writeAttribute("config:name", "ooo:configuration-settings"); //$NON-NLS-1$ //$NON-NLS-2$
		writeConfigItem(w, "IsKernAsianPunctuation", "boolean", "false"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		writeConfigItem(w, "IsRasterAxisSynchronized", "boolean", "true"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		writeConfigItem(w, "LinkUpdateMode", "short", 3); //$NON-NLS-1$ //$NON-NLS-2$
		writeConfigItem(w, "SaveVersionOnClose", "boolean", "false"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		writeConfigItem(w, "AllowPrintJobCancel", "boolean", "true"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		writeConfigItem(w, "HasSheetTabs", "boolean", "true"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		writeConfigItem(w, "ShowPageBreaks", "boolean", "true"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		writeConfigItem(w, "RasterResolutionX", "int", 1000); //$NON-NLS-1$ //$NON-NLS-2$
		writeConfigItem(w, "PrinterSetup", "base64Binary"); //$NON-NLS-1$ //$NON-NLS-2$
		writeConfigItem(w, "RasterResolutionY", "int", 1000); //$NON-NLS-1$ //$NON-NLS-2$
		writeConfigItem(w, "LoadReadonly", "boolean", "false"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		writeConfigItem(w, "RasterSubdivisionX", "int", 1); //$NON-NLS-1$ //$NON-NLS-2$
		writeConfigItem(w, "ShowNotes", "boolean", "true"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		writeConfigItem(w, "ShowZeroValues", "boolean", "true"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		writeConfigItem(w, "RasterSubdivisionY", "int", 1); //$NON-NLS-1$ //$NON-NLS-2$
		writeConfigItem(w, "ApplyUserData", "boolean", "true"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		writeConfigItem(w, "GridColor", "long", //$NON-NLS-1$ //$NON-NLS-2$
				12632256);
		writeConfigItem(w, "RasterIsVisible", "boolean", "false"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		writeConfigItem(w, "IsSnapToRaster", "boolean", "false"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		writeConfigItem(w, "PrinterName", "string"); //$NON-NLS-1$ //$NON-NLS-2$
		writeConfigItem(w, "ShowGrid", "boolean", "true"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		writeConfigItem(w, "CharacterCompressionType", "short", 0); //$NON-NLS-1$ //$NON-NLS-2$
		writeConfigItem(w, "HasColumnRowHeaders", "boolean", "true"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		writeConfigItem(w, "IsOutlineSymbolsSet", "boolean", "true"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		writeConfigItem(w, "AutoCalculate", "boolean", "true"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		writeConfigItem(w, "IsDocumentShared", "boolean", "false"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		writeConfigItem(w, "UpdateFromTemplate", "boolean", "true"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// This closes the configuration set and then office:settings.
		w.writeEndElement();
		w.writeEndElement();
	}
}
