/*
 * Lays out a checkbox as a single widget field and writes its dictionary. layoutWidget creates one
 * small annotation and gives it a normal (N) appearance dictionary, whose On and Off streams are
 * created once per instance and then reused. It also gives the annotation a down (D) dictionary
 * with fresh streams on every call, then attaches the annotation to this field. writeAttributes
 * adds the parent reference, structure parent and tooltip after the common widget entries.
 */
package com.inet.report.renderer.pdf.interactive;

import com.inet.report.layout.TextAttributes;
import com.inet.report.renderer.doc.BorderStyle;
import com.inet.report.renderer.pdf.interactive.painters.ZapfCheckPainter;
import com.inet.report.renderer.pdf.model.AppearanceStream;
import com.inet.report.renderer.pdf.model.PdfAnnotation2;
import com.inet.report.renderer.pdf.model.PdfDocument;
import com.inet.report.util.MemoryStream;

import java.awt.geom.Rectangle2D;

public class CheckBox2 extends FormWidget {

    /**
     * Shared by all instances and advanced only when no field name is given, so unnamed boxes are
     * called checkbox0, checkbox1 and so on.
     */
    private static int count;

    private AppearanceStates appearanceStates = new AppearanceStates();

    public CheckBox2( PdfDocument pdf, String options[], FieldGroup parent, String fieldName ) {
        super( pdf, options, FieldType.CHECKBOX, fieldName != null ? fieldName : FieldType.CHECKBOX.getFieldName()
                + count++, FieldFlags.getFlagsForType( FieldType.CHECKBOX ), parent );
    }

    @Override
    public void layoutWidget( double x, double y, double width, double height, BorderStyle borderStyle,
            TextAttributes layoutContext ) {
        // The box is a fixed 16 by 16 square, placed 10 units right of x (padding 18 minus 8) and
        // centred vertically: for y = 500 and height 20 its position is 500 - 10 - 8 = 482.
        double w = 16;
        double h = 16;
        double paddingLeft = 18;

        PdfAnnotation2 annotation = getDocument().getFactory().createAnnotation( x + paddingLeft - 8,
                y - height / 2 - h / 2, w, h, borderStyle, layoutContext );
        String[] options = getOptions();
        // The first option is the export value for the On state; without options it is empty,
        // which AppearanceDict writes as Yes.
        String exportValue = options != null && options.length != 0 ? options[0] : "";

        AppearanceDict dict = getDocument().getFactory().createAppearanceDict( exportValue, 2, "N" );
        AppearanceStream stream = appearanceStates.getOnAppearance();
        if( stream == null ) {
            stream = getDocument().getFactory().createAppearanceStream( "On", w, h, borderStyle, layoutContext );
            appearanceStates.setOnAppearance( stream );
        }
        // Only the On streams get a ZapfDingbats font; the Off streams use the same painter
        // without one.
        getDocument().getFontFactory().createFont( "ZapfDingbats", 0, 240, "", stream );
        stream.setPainter( new ZapfCheckPainter() );
        AppearanceStream stream2 = appearanceStates.getOffAppearance();
        if( stream2 == null ) {
            stream2 = getDocument().getFactory().createAppearanceStream( "Off", w, h, borderStyle, layoutContext );
            appearanceStates.setOffAppearance( stream2 );
        }
        stream2.setPainter( new ZapfCheckPainter() );
        dict.addState( stream );
        dict.addState( stream2 );
        annotation.attachAnnotation( dict );
        // The down appearance uses new On and Off streams on each call instead of the cached pair.
        dict = getDocument().getFactory().createAppearanceDict( exportValue, 2, "D" );
        stream = getDocument().getFactory().createAppearanceStream( "On", w, h, borderStyle, layoutContext );
        getDocument().getFontFactory().createFont( "ZapfDingbats", 0, 240, "", stream );
        stream.setPainter( new ZapfCheckPainter() );
        stream2 = getDocument().getFactory().createAppearanceStream( "Off", w, h, borderStyle, layoutContext );
        stream2.setPainter( new ZapfCheckPainter() );
        dict.addState( stream );
        dict.addState( stream2 );
        annotation.attachAnnotation( dict );
        // These bounds start 36 units right of x and are 64 narrower than the layout width, e.g. x
        // = 100 and width 200 give 136 and 136.
        annotation.setBounds( new Rectangle2D.Double( x + (paddingLeft + 18), y, width - 64, height ) );
        attachAnnotation( annotation );
    }

    @Override
    protected void writeAttributes( MemoryStream stream ) {
        super.writeAttributes( stream );
        FieldGroup parent = getParent();
        if( parent != null && parent.getFieldType() != FieldType.ACROFORM ) {
            stream.writeASCII( "/Parent " );
            stream.writeIntAsString( parent.getObjectNumber() );
            stream.writeASCII( " 0 R" );
        }
        // The tooltip /TU repeats the escaped field name and is written only when the structure
        // parent id is not -1.
        int structParentId = getStructParentId();
        if( structParentId != -1 ) {
            stream.writeASCII( "/StructParent " );
            stream.writeIntAsString( structParentId );
            stream.write( '\n' );
            stream.writeASCII( "/TU(" + escapeString( getFieldName() ) + ")" );
            stream.write( '\n' );
        }
    }

    @Override
    public boolean isToggle() {
        return true;
    }

    /**
     * Backslash-escapes \, ( and ) for a PDF literal string, e.g. a(b) becomes a\(b\); str must
     * not be null.
     */
    private static String escapeString( String str ) {
        StringBuilder builder = new StringBuilder( str.length() );
        for( int i = 0; i < str.length(); i++ ) {
            char ch = str.charAt( i );
            if( ch == '\\' || ch == '(' || ch == ')' ) {
                builder.append( '\\' );
            }
            builder.append( ch );
        }
        return builder.toString();
    }
}
