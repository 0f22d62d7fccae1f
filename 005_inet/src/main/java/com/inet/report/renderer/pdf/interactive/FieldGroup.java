package com.inet.report.renderer.pdf.interactive;

import com.inet.report.renderer.pdf.model.PdfDocument;
import com.inet.shared.utils.MemoryStream;

import java.util.ArrayList;
import java.util.List;

public class FieldGroup extends FormField2 {

    /**
     * Never null. Kids keep insertion order, which is the order they are written in.
     */
    private List<FormField2> kids = new ArrayList<FormField2>();

    /**
     * @param doc the PDF document
     * @param options the options
     * @param type the type
     * @param fieldName the name
     * @param flags the flags w.r.t the field type
     * @param parent the parent object, or null if root.
     */
    public FieldGroup( PdfDocument doc, String[] options, FieldType type, String fieldName, int flags, FieldGroup parent ) {
        super( doc, options, type, fieldName, flags, parent );
    }

    @Override
    public List<FormField2> getKids() {
        return kids;
    }

    /**
     * Add a kid to this parent.
     * @param kid the kid, a formfield of this parent.  
     *
     */
    public void addKid( FormField2 kid ) {
        // There is no duplicate check; a kid added twice is referenced twice.
        kids.add( kid );
    }

    @Override
    protected void writeContent( MemoryStream out ) {
        super.writeContent( out );
        // getKidsKey supplies the key and the opening bracket, and the ']' below closes it, e.g.
        // "/Fields[12 0 R 13 0 R ]".
        out.writeASCII( getKidsKey() );
        for( int i = 0; i < kids.size(); i++ ) {
            out.writeIntAsString( kids.get( i ).getObjectNumber() );
            out.writeASCII( " 0 R " ); //$NON-NLS-1$
        }
        out.write( ']' );
        out.write( '\n' );
    }

    /**
     * Gets the key to prefix the list of contained items.
     * @return a string, by default /Fields[
     */
    protected String getKidsKey() {
        // RadioButtons overrides this with "/Kids[".
        return "/Fields["; //$NON-NLS-1$
    }

}
