/*
 * Maps each field type to the /Ff bits that FormField2 writes, e.g. 4096 for text, 65540 for push
 * buttons and 49152 for radio groups. Check boxes, lists, signatures and the container types get
 * 0.
 */
package com.inet.report.renderer.pdf.interactive;

public class FieldFlags {

    public static int getFlagsForType(FormField2.FieldType type) {
        switch (type) {
            case TEXT:
                return 1 << 12;    //Multiline
            case BUTTON:
                return 1<<16 | 1<<2;    /*Bit 17 (Pushbutton) | Bit 3 (NoExport)*/
            case CHECKBOX:
                    return 0;   
            case COMBOBOX:
                    // Sets bits 18, 19 and 22 of the field flags, together 2490368.
                    return 1 << 17 | 1<<18 | 1<<21; 
            case RADIOBUTTONS:
                return 1<<15 | 1<<14; /*Bit 16 (Radio) | Bit 15 (NoToggleToOff) */
            default:
                return 0;
        }
    }

    /**
     * Bit 3, value 4; push buttons pass it to their action.
     */
    public static int getDefaultFlags() {
        return 1 << 2;
    }
}
