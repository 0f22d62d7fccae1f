/*
 * A field node that holds kid fields and writes their object references after the base entries.
 * The key is "/Fields[" here and "/Kids[" in RadioButtonGroup, so the same list serves a top-level
 * form and a field group.
 */
package com.inet.report.renderer.pdf.interactive;

import com.inet.report.renderer.pdf.model.PdfDocument;
import com.inet.shared.utils.MemoryStream;

import java.util.ArrayList;
import java.util.List;

public class InteractiveContext extends FormField2 {

    private List<FormField2> kids;

    public InteractiveContext(PdfDocument document, String[] options, FieldType type, String name, int flags, InteractiveContext parent) {
        super(document, options, type, name, flags, parent);
        kids = new ArrayList<FormField2>();
    }

    @Override
    public List<FormField2> getKids() {
        return kids;
    }

    public void addKid(FormField2 kid) {
        kids.add(kid);
    }

    @Override
    protected void writeContent(MemoryStream os) {
        super.writeContent( os );
        os.writeASCII(getKidsKey());
        // Example: kids numbered 12 and 13 give "/Fields[12 0 R 13 0 R ]".
        for (int i = 0; i < kids.size(); i ++) {
            os.writeIntAsString(kids.get(i).getObjectNumber());
            os.writeASCII(" 0 R ");
        }
        os.write(']');
        os.write('\n');
    }
    
    protected String getKidsKey(){
        return "/Fields[";
    }
}
