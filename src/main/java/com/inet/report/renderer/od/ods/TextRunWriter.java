/*
 * Writes one run of a scanned string into an XML stream, either as a text:s element counting
 * spaces or as the plain characters between two indexes. Mode 0 means no run, 1 a space run and 2
 * a text run; offset marks where the current run began.
 */
package com.inet.report.renderer.od.ods;

import com.inet.report.BaseUtils;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public class TextRunWriter {

    private static TextRunWriter instance = null;

    private int offset;
    private int mode;
    private String text;

    /**
     * All callers share one lazily created instance, and each call resets mode and offset but
     * keeps the last text.
     */
    public static TextRunWriter getInstance(){
        if(instance == null){
          instance = new TextRunWriter();
        }
        instance.reset();
        return instance;
    }

    
    void setText(String text) {
        this.text=text;
    }
    
    void setOffset(int of){
        this.offset = of;
    }
    
    void setSpaceMode(){
        this.mode=1;
    }
    
    boolean isSpaceMode(){
        return this.mode==1;
    }

    void setTextMode(){
        this.mode=2;
    }
    
    boolean isTextMode(){
        return this.mode==2;
    }

    boolean isNoneMode(){
        return this.mode==0;
    }

    /**
     * i is the exclusive end of the run: with offset 3 and i 7, a space run writes text:c="4" and
     * a text run writes characters 3 to 6. In mode 0 nothing is written, and stream errors are
     * printed, not thrown.
     */
    void writeRun(XMLStreamWriter writer, int i){
        // space-run
        if (this.mode==1) {
            try {
                writer.writeStartElement("text:s");
                writer.writeAttribute("text:c", String.valueOf(i - this.offset));
                writer.writeEndElement();
            } catch (XMLStreamException e) {
                BaseUtils.printStackTrace(e);
            }
        // text-run
        }else if(this.mode==2){
            try {
                writer.writeCharacters(this.text.substring(this.offset, i));
            } catch (XMLStreamException e) {
                BaseUtils.printStackTrace(e);
            }
        }
    }

    public void reset(){
        this.mode = 0;
        this.offset = 0;
    }
}
