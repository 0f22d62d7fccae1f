/*
 * Writes one page object: its parent, contents, resources, annotations, an optional transparency
 * group, MediaBox, StructParents and Tabs. The Font, ExtGState, XObject and Pattern resource
 * dictionaries are created lazily on first use through getResources. A page that never uses any of
 * them writes an empty dictionary. Width and height come from the parent at construction.
 * collectReferences reports the objects the page owns, and dispose releases them.
 */
package com.inet.report.renderer.pdf.model;

import com.inet.report.util.UnitConverter;
import com.inet.shared.utils.MemoryStream;

import java.util.LinkedList;
import java.util.Set;

public class PdfReference extends PdfObject {

	private PdfPages parent;
	private PdfContentWriter contentWriter;
	private PdfDictionary resources;
	private PdfDictionary xObjects;
	private PdfDictionary patterns;
	private GraphicsState extGState;
	private LinkedList<AnnotationReference> annotations = new LinkedList<AnnotationReference>();
	private int patternCounter = 1;
	private int pageNumber;
	private boolean hasTransparency;
	private int structParents = -1;
	private boolean hasTabs;
	private int width;
	private int height;
	private byte[] emptyDictionary;

	protected PdfReference(PdfDocument doc, PdfPages parent) {
		super(doc, PdfAnnotationKind.Mode.INDIRECT);

		emptyDictionary = "<< >>".getBytes();

		this.parent = parent;
		// Without a parent, width and height stay 0. writeDictionary dereferences parent, so a
		// page can only be written once it has one.
		if (parent != null) {
			this.width = parent.getWidth();
			this.height = parent.getHeight();
		}
	}

	@Override
	protected final void writeDictionary(MemoryStream out) {
		// Write Parent
		out.write(PdfTokens.PARENT_KEY);
		out.write(parent.getReference());
		// Write Reference to the content
		if (contentWriter != null) {
			out.write(PdfTokens.CONTENTS_KEY);
			out.write(contentWriter.getReference());
		}
		// Write resources
		out.write(PdfTokens.RESOURCES_KEY);
		if (resources != null) {
			resources.writeValue(out);
		} else {
			out.write(emptyDictionary);
		}
		// Write annotations
		if (!annotations.isEmpty()) {
			out.writeASCII("/Annots [");
			for (AnnotationReference annotationReference : annotations) {
				annotationReference.writeReference(out);
			}
			out.writeASCII("]\n");
		}

		// add a transparency group if transparency is not supported
		if (!getDocument().getOptions().isTransparencySupported() && hasTransparency) {
			out.writeASCII("/Group << /Type /Group ");
			out.writeASCII(" /S /Transparency ");
			out.writeASCII(" /CS /DeviceRGB ");
			out.writeASCII(" >>\n");
		}

		// the page dimension may differ from the parent, so it has to be set individually
		if (getDocument().getOptions().isCompatibilityMode() || parent.differsFrom(width, height)) {
			out.write(PdfTokens.MEDIA_BOX_KEY);
			// The int cast drops any fractional part of the point value.
			out.writeIntAsString((int) UnitConverter.twipsToPoints(width));
			out.write(' ');
			out.writeIntAsString((int) UnitConverter.twipsToPoints(height));
			out.write(']');
		}

		// -1 means no structure parent was set; any other value is written.
		if (structParents != -1) {
			out.writeASCII("/StructParents ");
			out.writeIntAsString(structParents);
		}

		if (hasTabs) {
			out.writeASCII("/Tabs/S ");
		}
	}

	public void setContentWriter(PdfContentWriter writer) {
		contentWriter = writer;
	}

	public PdfContentWriter getContentWriter() {
		return contentWriter;
	}

	public PdfDictionary getResources() {
		ensureResources();
		return resources;
	}

	/**
	 * A new resources dictionary always starts with an empty Font entry, so every page that uses
	 * resources has one.
	 */
	private void ensureResources() {
		if (resources == null) {
			// create resources section in reference stream
			resources = getDocument().getFactory().newDictionary(true);
			// add empty font section
			resources.addEntry("Font", getDocument().getFactory().newDictionary(true));
		}
	}

	/**
	 * Each call marks the page as transparent, even when the ExtGState already existed.
	 */
	public GraphicsState getExtGState() {
		if (extGState == null) {
			getResources().addEntry("ExtGState", extGState = new GraphicsState(getDocument()));
		}
		// mark the page as using transparency
		hasTransparency = true;
		return extGState;
	}

	public void addXObject(XObject xObject) {
		if (xObjects == null) {
			getResources().addEntry("XObject", xObjects = getDocument().getFactory().newDictionary(true));
		}
		xObjects.addEntry(xObject.getKey(), xObject);

		// The flag is combined with OR, so once any XObject reports transparency the page stays
		// marked.
		hasTransparency |= xObject.hasTransparency();
	}

	public String addPattern(PdfAnnotationKind pattern) {
		if (patterns == null) {
			// create pattern dictionary in the resources of this page.
			getResources().addEntry("Pattern", patterns = new PdfDictionary(getDocument(), PdfAnnotationKind.Mode.DIRECT));
		}
		// Post-increment gives unique keys per page: the first call returns "p1" and leaves the
		// counter at 2.
		String key = "p" + patternCounter++;
		patterns.addEntry(key, pattern);
		return key;
	}

	public void addAnnotation(AnnotationReference annotationReference) {
		annotations.add(annotationReference);
	}

	public int getPageNumber() {
		return pageNumber;
	}

	public void setPageNumber(int pageNumber) {
		this.pageNumber = pageNumber;
	}

	/**
	 * @return the xObjects
	 */
	public PdfDictionary getXObjects() {
		// Uses the same lazy creation as addXObject, so both methods share one XObject dictionary.
		if (xObjects == null) {
			getResources().addEntry("XObject", xObjects = getDocument().getFactory().newDictionary(true));
		}
		return xObjects;
	}

	@Override
	public void collectReferences(Set<PdfAnnotationKind> items) {
		super.collectReferences(items);
		addReference(items, contentWriter);
		addReference(items, resources);
		addReference(items, xObjects);
		addReference(items, patterns);
		addReference(items, extGState);
		addReference(items, annotations);
	}

	/**
	 * Annotations becomes null here, so call this only after the page dictionary has been written
	 * and no more annotations will be added.
	 */
	public void dispose() {
		contentWriter = null;
		resources = null;
		xObjects = null;
		patterns = null;
		extGState = null;
		annotations = null;
	}

	public void setStructParents(int parentId) {
		this.structParents = parentId;
	}

	public void enableTabs() {
		this.hasTabs = true;
	}

}
