package com.inet.report.renderer.pdf.interactive;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * TODO: this is a useful class. It should collect all possible flags for each field type and provide the ability to
 * query which combination of flags is suitable in which case.
 *
 */
public class PDFFieldPropertiesValue
{

    /*
     * PDF flags for all fields (group fields and actual fields) are encoded as one
     * 32bit positive integer. Bits are counted from 1 => bit 1 has the value 1, bit 32 has the value 2^31
     */
    static final int DEFAULT_FLAG           = 0;
    /**
     * Bits are counted from 1, so bit n has the value 2^(n-1); for example, bit 13 has the value
     * 0x1000.
     */
    static final int READONLY               = 1;    //bit 1
    static final int REQUIRED               = 2;    //bit 2
    static final int NO_EXPORT              = 4;    //bit 3

    /*
     * text field specific
     */
    static final int MULTILINE              = 0x1000; //bit 13
    static final int PASSWORD               = 0x2000; //bit 14
    static final int FILE_SELECT            = 0x100000; //bit 21
    static final int DONT_SPELL_CHECK       = 0x400000; //bit 23
    static final int DONT_SCROLL            = 0x800000; //bit 24
    static final int COMB                   = 0x1000000; //bit 25
    static final int RICH_TEXT              = 0x2000000; //bit 26

    /*
     * button and choice specific
     */

    static final int NO_TOGGLE_TO_OFF       = 0x4000; // radio  buttons
    static final int RADIO_BUTTON           = 0x8000; // radio buttons
    static final int PUSH_BUTTON            = 0x10000; // push buttons
    static final int COMBO                  = 0x20000;
    static final int EDIT                   = 0x40000;
    static final int SORT                   = 0x80000;
    static final int MULTISELECT            = 0x200000;
    static final int COMMIT_ON_SEL_CHANGE   = 0x4000000;

    /*
     * submit action specific
     */
    static final int EXPORT_FORMAT_HTML     = 0x4;
    static final int GET_METHOD             = 0x8;
    static final int SUBMIT_PDF             = 0x100;


    /*
     * Actions: set some flags for how the action should export the result..
     * for submitAction at least. This static method will not be used now.
     */
    @SuppressWarnings("unused")
    private static boolean isValidUrl( String url )
    {
        try
        {
            new URL( url );
            return true;
        }
        catch( MalformedURLException e )
        {
            return false;
        }
    }

    /**
     * Get the default flags vor this fieldType.
     * TODO: add further configuration for these default flags.
     * @param fieldType the fieldtype
     * @return the flags
     */
    public static int getDefaultFlags( PDFField.FieldType fieldType )
    {
        // Types that are not listed (LIST, SIGNATURE, SUBFIELD, ACROFORM) get 0, which causes /Ff
        // to be omitted.
        switch(fieldType)
        {
            case TEXT:
                return MULTILINE;
            case BUTTON:
                // A push button holds no value, so it is also marked as not exported on submit.
                return PUSH_BUTTON | NO_EXPORT;
            case COMBOBOX:
                return COMBO | EDIT | MULTISELECT;
            case RADIOBUTTONS:
                // NO_TOGGLE_TO_OFF keeps one button selected once any has been chosen, so clicking
                // the selected button does not clear it.
                return NO_TOGGLE_TO_OFF | RADIO_BUTTON;
            case CHECKBOX:
                return DEFAULT_FLAG;
            default:
                return DEFAULT_FLAG;
        }
    }

    /**
     * Defines the standard flags for the submit action
     * @return the flags
     */
    public static int getDefaultActionFlags()
    {
        return EXPORT_FORMAT_HTML;
    }

}
