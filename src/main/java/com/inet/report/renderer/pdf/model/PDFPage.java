package com.inet.report.renderer.pdf.model;

import com.inet.report.util.MemoryStream;
import com.inet.report.util.UnitUtils;

import java.util.LinkedList;
import java.util.Set;

/**
 * PDFPage is the model class for a page object in PDF.
 *
 */
public class PDFPage extends PDFAbstractDictionary {
    private static final int INDEX_NOT_DEFINED = -1;
    private PDFPages pagesObject;

    private PDFStream contents;

    private PDFDefautDictionary resources;

    private PDFDefautDictionary xobjectResources;

    private PDFDefautDictionary patterns;

    private PDFExtGState extGState;
    private LinkedList<IAnnotation> annotations = new LinkedList<IAnnotation>();

    private int patternCnt = 1;

    private int pageNumber;
    private boolean hasTransparency;

    /**
     * -1 keeps StructParents out of the page dictionary.
     */
    private int structureParentIndex = INDEX_NOT_DEFINED;
    private boolean isSetTabSequence;

    private int pageWidth;
    private int pageHeight;

    /**
     * Constructor.
     *
     * @param context     the PDFContext
     * @param pagesObject reference to the page object
     */
    protected PDFPage(final PDFContext context, final PDFPages pagesObject) {
        super(context, Type.INDIRECT);
        this.pagesObject = pagesObject;
        if (pagesObject != null) {
            pageWidth = pagesObject.getPageWidth();
            pageHeight = pagesObject.getPageHeight();
        }
    }

    /**
     * Writes the PDF page object to a MemoryStream.
     *
     * @param clickPageStream The MemoryStream to write to.
     */
    @Override
    protected final void writeInternal0(final MemoryStream clickPageStream) {
        clickPageStream.write(Constants.PAGE_BEG);

        // The parent reference written right after the page opening.
        clickPageStream.write(pagesObject.getObjectID());
        if (contents != null) {
            clickPageStream.write(Constants.PAGE_CONTENTS);
            // Contents must be indirect, as only its object id is written.
            clickPageStream.write(contents.getObjectID());
        }
        if (resources != null) {
            clickPageStream.write(Constants.PAGE_RESOURCES);
            resources.writeDirect(clickPageStream);
        }
        if (!annotations.isEmpty()) {
            clickPageStream.writeASCII("/Annots [");
            for (IAnnotation annotation : annotations) {
                annotation.writeReference(clickPageStream);
            }
            clickPageStream.writeASCII("]\n");
        }

        // translucency requires the transparency group, which is not written for PDF/A
        if (!getContext().getConfig().isPDFA() && hasTransparency) {
            clickPageStream.writeASCII("/Group << /Type /Group ");
            clickPageStream.writeASCII(" /S /Transparency ");
            clickPageStream.writeASCII(" /CS /DeviceRGB  >>\n");
        }

        // if the page size is set for a whole document this works fine,
        // but if the page size is changed in a section it must be set for the
        // page or otherwise single pages can get no content!
        if (getContext().getConfig().isLinear() || pagesObject.isLayoutChanged(pageWidth, pageHeight)) {
            // Linear output always states the page size on each page, because the pages are not
            // read via the shared parent size.
            clickPageStream.write(Constants.PAGES_PAGESIZE);
            // Page size is stored in twips and written in points, cut to whole points.
            clickPageStream.writeIntAsString((int)UnitUtils.twipsToPoints(pageWidth));
            clickPageStream.write(' ');
            clickPageStream.writeIntAsString((int)UnitUtils.twipsToPoints(pageHeight));
            clickPageStream.write(']');
        }

        if (structureParentIndex != INDEX_NOT_DEFINED) {
            clickPageStream.writeASCII("/StructParents ");
            clickPageStream.writeIntAsString(structureParentIndex);
        }

        if (isSetTabSequence) {
            clickPageStream.writeASCII("/Tabs/S ");
        }
    }

    public void setContents(PDFStream contents) {
        this.contents = contents;
    }

    public PDFStream getContents() {
        return contents;
    }

    /**
     * Get the resources object. If non exists it will be created.
     *
     * @return the resources object.
     */
    public PDFDefautDictionary getResources() {
        ensureResourcesExist();
        return resources;
    }

    private void ensureResourcesExist() {
        if (resources == null) {
            // A direct dictionary, written inline inside the page; it always starts with an empty
            // Font entry.
            resources = getContext().getObjectFactory().createDictionary(true);

            PDFDefautDictionary fontDic = getContext().getObjectFactory().createDictionary(true);
            resources.put("Font", fontDic);
        }
    }

    public PDFExtGState getExtGState() {
        if (extGState == null) {
            getResources().put("ExtGState", extGState = new PDFExtGState(getContext()));
        }
        // Getting the graphics state flags the page as transparent even if no translucent state is
        // set.
        hasTransparency = true;
        return extGState;
    }

    public void registerImage(PDFImage image) {
        if (xobjectResources == null) {
            getResources().put("XObject", xobjectResources = getContext().getObjectFactory().createDictionary(true));
        }
        xobjectResources.put(image.getKey(), image);
        // Only images with an alpha mask mark the page as transparent; the flag is never reset.
        hasTransparency |= image.hasAlphaData();
    }

    public String registerPattern(PDFObject pattern) {
        if (patterns == null) {
            getResources().put("Pattern", patterns = new PDFDefautDictionary(getContext(), Type.DIRECT));
        }
        // Pattern names run p1, p2 and so on per page.
        String name = "p" + patternCnt++;
        patterns.put(name, pattern);
        return name;
    }

    public void addAnnotation(IAnnotation ano) {
        annotations.add(ano);
    }

    public int getPageNumber() {
        return pageNumber;
    }

    public void setPageNumber(int pageNumber) {
        this.pageNumber = pageNumber;
    }

    public PDFDefautDictionary getXObjectResources() {
        if (xobjectResources == null) {
            getResources().put("XObject", xobjectResources = getContext().getObjectFactory().createDictionary(true));
        }
        return xobjectResources;
    }

    public void setXObjectResources(PDFDefautDictionary xobjectResources) {
        // Replaces only the field; the XObject entry already in resources is left as it is.
        this.xobjectResources = xobjectResources;
    }

    @Override
    public void findContainingObjects(Set<PDFObject> result) {
        super.findContainingObjects(result);
        findContainingObjects(result, contents);
        findContainingObjects(result, resources);
        findContainingObjects(result, xobjectResources);
        findContainingObjects(result, patterns);
        findContainingObjects(result, extGState);
        findContainingObjects(result, annotations);
    }

    /**
     * Dispose all data after writing this page into the main PDF file. This reduces memory needs
     * especially when creating many pages!
     */
    public void dispose () {
        contents = null;
        resources = null;
        xobjectResources = null;
        patterns = null;
        extGState = null;
        // After dispose the page must not be written or walked again, since annotations becomes
        // null and would fail there.
        annotations = null;
    }

    public void setStructureParentIndex(int index) {
        structureParentIndex = index;
    }

    /**
     * Sets a tab sequence ordered by stucture rather than physical position.
     */
    public void setTabSequence() {
        isSetTabSequence = true;
    }
}
