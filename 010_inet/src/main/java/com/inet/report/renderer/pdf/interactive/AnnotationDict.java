/*
 * Builds the appearance entry of a widget annotation. Callers add appearance streams with
 * addAppearance, and writeContent or writeAppearances then emits them under the state key given at
 * construction. One stream is written as a plain reference. Several streams are written as a
 * sub-dictionary keyed by state name: the stream named "On" takes the normalized on-state name and
 * every other stream is keyed "Off".
 */
package com.inet.report.renderer.pdf.interactive;

import com.inet.report.renderer.pdf.model.AppearanceStream;
import com.inet.report.renderer.pdf.model.DictionaryObject;
import com.inet.report.renderer.pdf.model.PdfDocument;
import com.inet.report.renderer.pdf.model.PdfObject;
import com.inet.shared.utils.MemoryStream;

import java.util.ArrayList;
import java.util.List;

public class AnnotationDict extends DictionaryObject {

    /**
     * Created lazily on the first addAppearance, so it and getAppearances stay null until a stream
     * is added.
     */
    private List<AppearanceStream> appearances;
    private String stateName = "N";
    private String onStateName;

    public AnnotationDict(PdfDocument document, String onStateName, String stateName) {
        super(document, PdfObject.ObjectKind.DIRECT);
        this.onStateName = onStateName;
        this.stateName = stateName;
    }

    @Override
    protected void writeContent(MemoryStream os) {
        // With no streams nothing is written, not even the state key.
        if(appearances==null||appearances.size()==0)
            return;
        os.writeASCII("/"+stateName);        
        // Example: one stream numbered 12 under key N gives "/N 12 0 R".
        if(appearances.size()==1){
            os.write(' ');
            os.writeIntAsString(appearances.get(0).getObjectNumber());
            os.writeASCII(" 0 R");
        } else {
            // Example: streams "On" numbered 12 and "Off" numbered 13, with on-state name "Option
            // A", give "/N<</OptionA 12 0 R/Off 13 0 R>>".
            os.writeASCII("<<");
            for(int i=0;i<appearances.size();i++){
                os.write('/');
                AppearanceStream stream = appearances.get(i);
                if(stream.getName().equals("On"))
                    os.writeASCII(normalize(onStateName));
                else
                    os.writeASCII("Off");
                os.write(' ');
                os.writeIntAsString(appearances.get(i).getObjectNumber());
                os.writeASCII(" 0 R");
            }
            os.writeASCII(">>");
        }
    }

    public void addAppearance(AppearanceStream formAppearance) {
        if (appearances == null) {
            appearances = new ArrayList<AppearanceStream>();
        }
        appearances.add(formAppearance);
    }

    public List<AppearanceStream> getAppearances() {
        return appearances;
    }

    public void writeAppearances( MemoryStream ms ) {
        writeContent( ms );
    }

    public String getOnStateName() {
        return onStateName;
    }

    /**
     * Removes every whitespace character so the name can stand as a PDF name, e.g. "Option A"
     * becomes "OptionA"; null or blank input gives "Yes".
     */
    private String normalize(String origName) {
        if (origName == null || origName.trim().length() == 0) 
            return "Yes";
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < origName.length(); i++) {
            char c = origName.charAt(i);
            if (!Character.isWhitespace(c))
                builder.append(c);
        }
        return builder.toString();
    }
}
