/*
 * Maps a field type to the integer written as its /Ff entry; LIST, CHECKBOX and every other type
 * get 0, which FormField leaves out.
 */
package com.inet.report.renderer.pdf.interactive;

public class FieldFlags {

    public static int getFlagsForType( FormField.FieldType fieldType ) {
        switch( fieldType ) {
            case TEXT: {
                return 1 << 12;
            }
            case BUTTON: {
                // 65536 + 4 = 65540.
                return 1 << 16 | 1 << 2;
            }
            case COMBOBOX: {
                // 2097152 + 262144 + 131072 = 2490368.
                return 1 << 21 | 1 << 18 | 1 << 17;
            }
            case RADIOBUTTONS: {
                return 1 << 15 | 1 << 14;
            }
            case CHECKBOX: {
                return 0;
            }
            default: {
                return 0;
            }
        }
    }

    public static int getDefaultFlags() {
        return 1 << 2;
    }

}
