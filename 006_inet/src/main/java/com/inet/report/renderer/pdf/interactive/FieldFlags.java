package com.inet.report.renderer.pdf.interactive;

/**
 * FieldFlags provides utility methods for managing PDF form field flags.
 * <p>
 * In PDF documents, form fields can have various flags that control their
 * behavior and appearance. This class centralizes the flag definitions and
 * provides methods to retrieve the appropriate flags based on field type.
 * </p>
 *
 */
public class FieldFlags {

    /**
     * Each value is written as /Ff. Types without a case, such as LIST and SIGNATURE, get 0 and so
     * no /Ff entry.
     */
    public static int getFieldFlags(FormField.FieldType type){
        switch (type) {
            case TEXT:       return   4096; // 12 - multiline
            case CHECKBOX:   return      0;
            case BUTTON:     return  65540;
            case COMBOBOX:   return 2490368;
            case RADIOBUTTONS: return 49152; // 15 no toggle to off, 16 radio
        }
        return 0;
    }

    public static int getAnnotationFlags() {
        return 4;
    }

}
