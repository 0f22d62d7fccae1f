/*
 * Lays out and writes a list choice field. layoutWidget stores the font and creates a widget
 * annotation with a single normal appearance painted by a BackgroundPainter. writeContent reads
 * that font, so layoutWidget has to run first. writeContent then writes the value when it is among
 * the options, the escaped option list, the tooltip and a default appearance that names the font
 * as a resource.
 */
package com.inet.report.renderer.pdf.interactive;

import com.inet.font.layout.StyledFontKey;
import com.inet.report.renderer.doc.DocStyle;
import com.inet.report.renderer.pdf.interactive.painters.BackgroundPainter;
import com.inet.report.renderer.pdf.model.Annotation;
import com.inet.report.renderer.pdf.model.AppearanceStream;
import com.inet.report.renderer.pdf.model.PdfDocument;
import com.inet.shared.utils.MemoryStream;

public class ListBoxField extends FormField {
    /**
     * Shared by all instances, so generated names run "list0", "list1" and so on unless a field
     * name is given.
     */
    private static int count = 0;
    private StyledFontKey fontLayout;
    private String value;

    public ListBoxField(PdfDocument document, String options[], InteractiveContext container, String fieldName) {
        // LIST gets flags 0 from FieldFlags, so the field has no /Ff entry.
        super(document, options, FormField2.FieldType.LIST, fieldName!=null ? fieldName : FormField2.FieldType.LIST.getFieldName()+count++,
                FieldFlags.getFlagsForType(FormField2.FieldType.LIST), container);
    }

    @Override
    public void layoutWidget(double x, double y, double width, double height, DocStyle docStyle, StyledFontKey font) {
        this.fontLayout = font;
        Annotation annotation = getDocument().getIdRegistry().createAnnotation( x, y-height, width, height, docStyle, font);  
        // A null on-state name is never used here, because a single stream is written as a plain
        // reference without a state name.
        AnnotationDict appearances = getDocument().getIdRegistry().createAnnotationDict(null, 1, "N");
        // The appearance stream covers the full widget size, with an empty stream name.
        AppearanceStream appearanceStream = getDocument().getIdRegistry().createAppearanceStream("", width, height, docStyle, font); 
        appearanceStream.setPainter( new BackgroundPainter());
        appearances.addAppearance(appearanceStream);
        annotation.addAppearance(appearances);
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
        int length = (options!=null) ? options.length : 0;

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
        // Unlike ComboBoxField, the font is registered under its plain name, without the suffix
        // that disables embedding.
        byte fontRef[] = getDocument().getResources().addFont(fontName, 0, 240, "", null).getIndirectBytes();
        fontName = fontName.replace(" ", "");  // resource name without spaces
        // Example: "Times New Roman" gives "/DA(/TimesNewRoman 0 Tf 0 g)", where size 0 asks the
        // viewer to size the text automatically.
        os.writeASCII("/DA"+"(/"+fontName+" 0 Tf 0 g)");
        os.writeASCII("/DR<</Font<</"+fontName+" ");
        os.write(fontRef);
        os.writeASCII(">>>>");
    }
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
