package com.inet.report.renderer.pdf.interactive;

/**
 * Default field flags for the form field types.
 */
public class FieldFlags {

    //--------------------------------------------------------------------------
    //  Static Utility methods
    //--------------------------------------------------------------------------
    
    /**
     * Get the default value for a field
     * @param fieldType the type of field
     * @return the flags for the field type
     *
     */
    public static int getFlagsFor( FormField2.FieldType fieldType ) {
        switch( fieldType ) {
            case TEXT:
                // 1 << 12 = 4096.
                return 0x1 << 12;
            case BUTTON:
                // 0x10000 + 0x4 = 65540.
                return 0x10000 + 0x4;
            case COMBOBOX:
                // 0x00260000 = 2490368.
                return 0x00260000;
            case RADIOBUTTONS: 
                // 0xc000 = 49152.
                return 0x0000c000;
            // CHECKBOX and every type not listed, including LIST, get 0, so no /Ff is written.
            case CHECKBOX:
            default:
                return 0;
        } 
    }

    /**
     * Get the default flag value used for push button actions
     * @return the default value
     *
     */
    public static int getDefaultFlagValue() {
        // PushButton passes this to createAction when it has options.
        return 4;
    }

}
