/*
 * Lays out a radio button group. layoutWidget keeps as many kids as the height allows, drops the
 * rest from the kid list, and gives each remaining kid a 12-unit square widget in its own row with
 * "On" and "Off" appearances. The on-state name of kid i is option i, so the options need at least
 * as many entries as the laid-out kids. The on and off streams are created once, cached in
 * CheckStates and shared by every kid, and the group writes its kids under /Kids.
 */
package com.inet.report.renderer.pdf.interactive;

import com.inet.font.layout.LayoutFont;
import com.inet.font.layout.StyledFontKey;
import com.inet.report.renderer.doc.DocStyle;
import com.inet.report.renderer.pdf.interactive.painters.BoxPainter;
import com.inet.report.renderer.pdf.model.Annotation;
import com.inet.report.renderer.pdf.model.AppearanceStream;
import com.inet.report.renderer.pdf.model.PdfDocument;
import com.inet.shared.utils.MemoryStream;

import java.awt.geom.Rectangle2D;
import java.util.List;

/**
 * Group of radio buttons; the kids of the group are the single buttons, each with one of the options as its on state.
 */
public class RadioButtonGroup extends InteractiveContext {

    private static int count = 0;
    private CheckStates checkStates = new CheckStates();


    public RadioButtonGroup(PdfDocument document, String[] options, InteractiveContext container, String fieldname) {
        super(document, options, FieldType.RADIOBUTTONS, fieldname!=null ? fieldname : FormField2.FieldType.RADIOBUTTONS.getFieldName()+count++,
                FieldFlags.getFlagsForType(FormField2.FieldType.RADIOBUTTONS), container);
    }

    @Override
    public void layoutWidget(double x, double y, double width, double height, DocStyle docStyle, StyledFontKey font) {
        int fieldCount = 0;
        List<FormField2> kids = getKids();
        fieldCount= kids!=null ? kids.size() : fieldCount;

        if(fieldCount==0)//nothing to do
            return;
        // The height is cut to an int before the factor 20 applies: height 36.7 gives 720, and
        // with line height 240 that allows 3 rows.
        int maxFieldCount = toRowCount((int)height*20, font);

        if(maxFieldCount<fieldCount){
            // Removes the surplus kids from the group's own list, so they are also missing from
            // /Kids later; if not a single row fits, every kid is removed and nothing is laid out.
            kids.subList(maxFieldCount, fieldCount).clear();
            fieldCount = maxFieldCount;
            if (kids.size() != fieldCount)
                throw new IllegalStateException("--->size<---");
        } 
        // Example: height 36.7 over 3 rows gives rows about 12.23 units high.
        double rowHeight=height/fieldCount;
        double size = 12.0;
               
            for(int i=0;i<fieldCount;i++ ){
                // Places the square 12 units right of x and centres it vertically in row i,
                // counted downward from y.
                Annotation annotation = getDocument().getIdRegistry().createAnnotation(x+size, y-(i*rowHeight)-(rowHeight / 2) - (size / 2), size, size, docStyle, font);
                
                String name = getOptions()[i];
                
                AnnotationDict appearances = getDocument().getIdRegistry().createAnnotationDict(name, 2, "N");
                AppearanceStream onForm = checkStates.getOnAppearance();
                if (onForm == null) { // must be cached
                    onForm = getDocument().getIdRegistry().createAppearanceStream("On", size, size, docStyle, font);
                    checkStates.setOnAppearance(onForm);
                }
                // The painters of the shared streams are replaced on each pass of the loop.
                onForm.setPainter(new BoxPainter());
                AppearanceStream offForm = checkStates.getOffAppearance();
                if (offForm == null) { // must be cached
                    offForm = getDocument().getIdRegistry().createAppearanceStream("Off", size, size, docStyle, font);
                    checkStates.setOffAppearance(offForm);
                }
                offForm.setPainter(new BoxPainter());
                appearances.addAppearance(onForm);
                appearances.addAppearance(offForm);
                annotation.addAppearance(appearances);
                // Bounds of row i: they start 36 units right of x, span the width minus 48 and are
                // one row high.
                annotation.setBounds(new Rectangle2D.Double(x + 36, y-(i*rowHeight), width-48, rowHeight));
                kids.get(i).setAppearance(annotation);
            }
    }

    @Override
    protected void writeContent(MemoryStream ms) {
        super.writeContent( ms );
    }

    @Override
    protected String getKidsKey() {
        return "/Kids[";
    }

    @Override
    public boolean isToggleField() {
        return true;
    }

    
    /**
     * Multiplies a row count by the font's line height, the reverse of toRowCount.
     */
    public static int scaleByLineHeight( int height, StyledFontKey font ) {
        return  height * getLineHeight(font);
    }

    private static int toRowCount(int h, StyledFontKey font) {
        return (h / getLineHeight( font ) );
    }

    // line height of the font, at least 240
    private static int getLineHeight(StyledFontKey font){
        LayoutFont stdFont = font.getFont();
        // E.g. ascent, descent and leading adding up to 200 give 240.
        return  Math.max(stdFont.getAscent()+stdFont.getDescent()+stdFont.getLeading(), 240);
    }
}
