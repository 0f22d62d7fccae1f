/*
 * Lays out a radio button group whose children, listed under /Kids, each receive one widget
 * annotation. layoutWidget first drops the children that do not fit into the height. It then
 * splits the height into equal rows and gives each row a 12 by 12 box whose export value is the
 * option at the same index. All rows share one On and one Off appearance stream, created on first
 * use and kept per group.
 */
package com.inet.report.renderer.pdf.interactive;

import com.inet.report.layout.ReportFont;
import com.inet.report.layout.TextAttributes;
import com.inet.report.renderer.doc.BorderStyle;
import com.inet.report.renderer.pdf.interactive.painters.ToggleBoxPainter;
import com.inet.report.renderer.pdf.model.AppearanceStream;
import com.inet.report.renderer.pdf.model.PdfAnnotation2;
import com.inet.report.renderer.pdf.model.PdfDocument;
import com.inet.report.util.MemoryStream;

import java.awt.geom.Rectangle2D;
import java.util.List;

public class RadioButtons extends FieldGroup {
    private static int count;

    private AppearanceStates appearanceStates = new AppearanceStates();

    public RadioButtons( PdfDocument pdf, String options[], FieldGroup parent, String fieldName ) {
        super( pdf, options, FormField.FieldType.RADIOBUTTONS, fieldName != null ? fieldName
                : FormField.FieldType.RADIOBUTTONS.getFieldName() + count++, FieldFlags
                .getFlagsForType( FormField.FieldType.RADIOBUTTONS ), parent );
    }

    @Override
    public void layoutWidget( double x, double y, double width, double height, BorderStyle borderStyle,
            TextAttributes layoutContext ) {
        // Without children there is nothing to place.
        List<FormField> fields = getFields();
        int size = fields != null ? fields.size() : 0;
        if( size == 0 ) {
            return;
        }
        // drop the fields that do not fit into the available height
        int scaledHeight = (int)height * 20;
        // The cast applies to height before the multiplication, and rows = scaled height / line
        // height: height 36.7 with line height 276 gives 720 / 276 = 2 rows. Extra children are
        // removed from the group's own list.
        int rows = divideByLineHeight( scaledHeight, layoutContext );
        if( rows < size ) {
            fields.subList( rows, size ).clear();
            size = rows;
            if( fields.size() != rows ) {
                throw new IllegalStateException( "--->size<---" );
            }
        }
        // Each row gets an equal share, e.g. 36 / 2 = 18. The box sits 12 units right of x and is
        // centred in its row, so row 0 with y = 500 is placed at 500 - 9 - 6 = 485.
        double lineHeight = height / size;
        double w = 12;
        double h = 12;
        for( int yy = 0; yy < size; yy++ ) {
            PdfAnnotation2 annotation = getDocument().getFactory().createAnnotation( x + w, y - yy * lineHeight
                    - lineHeight / 2 - h / 2, w, h, borderStyle, layoutContext );
            // The options need at least as many entries as the remaining children, since each row
            // reads the option at its own index.
            String exportValue = getOptions()[yy];
            AppearanceDict dict = getDocument().getFactory().createAppearanceDict( exportValue, 2, "N" );
            // The same On and Off streams are reused for every row and every later call; only the
            // painter is set again.
            AppearanceStream stream = appearanceStates.getOnAppearance();
            if( stream == null ) {
                stream = getDocument().getFactory().createAppearanceStream( "On", w, h, borderStyle, layoutContext );
                appearanceStates.setOnAppearance( stream );
            }
            stream.setPainter( new ToggleBoxPainter() );
            AppearanceStream stream2 = appearanceStates.getOffAppearance();
            if( stream2 == null ) {
                stream2 = getDocument().getFactory().createAppearanceStream( "Off", w, h, borderStyle, layoutContext );
                appearanceStates.setOffAppearance( stream2 );
            }
            stream2.setPainter( new ToggleBoxPainter() );
            dict.addState( stream );
            dict.addState( stream2 );
            annotation.attachAnnotation( dict );
            // These bounds start 36 units right of x, are 48 narrower than width and cover the
            // whole row.
            annotation.setBounds( new Rectangle2D.Double( x + w * 3, y - yy * lineHeight, width - w * 4, lineHeight ) );
            fields.get( yy ).attachAnnotation( annotation );
        }
    }

    @Override
    protected void writeAttributes( MemoryStream stream ) {
        super.writeAttributes( stream );
    }

    @Override
    protected String getChildrenKey() {
        return "/Kids[";
    }

    @Override
    public boolean isToggle() {
        return true;
    }

    /**
     * Scale an int by line height of font.
     *
     * @param value the value to scale
     * @param layoutContext the text-attributes to get the font
     * @return the scaled value
     */
    public static int scaleByLineHeight( int value, TextAttributes layoutContext ) {
        // Multiplies where divideByLineHeight divides, e.g. 2 at line height 276 gives 552.
        return value * getLineHeight( layoutContext );
    }

    /**
     * Divide an int by line height of font.
     *
     * @param value the dividend
     * @param layoutContext the text-attributes to get the font
     * @return the quotient
     */
    private static int divideByLineHeight( int value, TextAttributes layoutContext ) {
        return value / getLineHeight( layoutContext );
    }

    /**
     * Get the line height of font, at least 240.
     *
     * @param layoutContext the text-attributes to get the font
     * @return line height
     */
    private static int getLineHeight( TextAttributes layoutContext ) {
        // Sum of ascent, descent and leading, raised to 240 when smaller, e.g. 200 + 30 + 0 = 230
        // gives 240.
        ReportFont font = layoutContext.getFont();
        return Math.max( font.getAscent() + font.getDescent() + font.getLeading(), 240 );
    }
}
