/*
 * Lays out and writes a drop-down choice field. layoutWidget stores the font and creates one
 * widget annotation for the given box, and writeContent reads that font, so layoutWidget has to
 * run first. Besides the base field entries, writeContent writes the value when it is one of the
 * options, the option list, the tooltip and a default appearance. The font for that appearance is
 * registered under a name marked to disable embedding.
 */
package com.inet.report.renderer.pdf.interactive;

import com.inet.font.layout.StyledFontKey;
import com.inet.report.renderer.doc.DocStyle;
import com.inet.report.renderer.pdf.model.Annotation;
import com.inet.report.renderer.pdf.model.PdfDocument;
import com.inet.shared.utils.MemoryStream;

public class ComboBoxField extends FormField {
    /**
     * Shared by all instances, so generated names run "cbox0", "cbox1" and so on unless a field
     * name is given.
     */
    private static int comboBoxCount = 0;
    private StyledFontKey fontLayout;
    private String value;

    public ComboBoxField(PdfDocument document, String options[], InteractiveContext container, String fieldName) {
        super(document, options, FormField2.FieldType.COMBOBOX, 
                fieldName!=null ? fieldName : FormField2.FieldType.COMBOBOX.getFieldName()+comboBoxCount++, 
                FieldFlags.getFlagsForType(FormField2.FieldType.COMBOBOX), container);
    }

    @Override
    public void layoutWidget(double x, double y, double width, double height, DocStyle docStyle, StyledFontKey font) {
        this.fontLayout = font;
        // The lower edge is y - height, so y is the top of the widget.
        Annotation annotation = getDocument().getIdRegistry().createAnnotation( x, y-height, width, height, docStyle, font);
        setAppearance(annotation);
    }

    /**
     * Writes the field entries, the value, the options, the tooltip and the default appearance.
     */
    @Override
    protected void writeContent(MemoryStream os) {
        super.writeContent(os);
        // A value that matches none of the options is left out.
        if(isValueInOptions()){
            os.writeASCII("/V("+value);
            os.write(')');
            os.write('\n');
        }
        String options[] = getOptions();
        int length = options!=null ? options.length : 0;
        // Null options write no /Opt entry, while an empty array writes an empty list.
        if (options != null) {
            os.writeASCII("/Opt[");
            os.write('\n');
            for (int i = 0; i < length; i++) {
                os.write('(');
                os.writeASCII(TextField.escapeLiteral(options[i]));
                os.write(')');
                os.write('\n');
            }
            os.write(']');
            os.write('\n');
        }
        if ( getStructParentId() != -1 ) {
            os.writeASCII("/TU("+getFieldName()+")");
            os.write('\n');
        }

        String fontName = fontLayout.getFont().getName();
        StringBuilder a = new StringBuilder(fontName);
        a.append("_NOT_EMB_"); //to disable font embedding
        byte fontRef[] = getDocument().getResources().addFont(a.toString(), 0, 240, "", null).getIndirectBytes();
        fontName = fontName.replace(" ", "");  // resource name without spaces
        // Font size 0 asks the viewer to size the text automatically, and "0 g" sets black; e.g.
        // "Times New Roman" gives "/DA(/TimesNewRoman 0 Tf 0 g)" plus a /DR entry that maps
        // TimesNewRoman to the registered font.
        os.writeASCII("/DA"+"(/"+fontName+" 0 Tf 0 g)");
        os.writeASCII("/DR<</Font<</"+fontName+" ");
        os.write(fontRef);
        os.writeASCII(">>>>");
    }
    /**
     * Linear scan with equals; returns false when the value or the options are null.
     */
    private boolean isValueInOptions(){
        String[] options = getOptions();
        if(value!=null&&options!=null){
            for(int i=0;i<options.length;i++){
                if(value.equals(options[i]))
                    return true;
            }   
        }
        return false;
    }
}
