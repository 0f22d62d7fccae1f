package com.inet.html.utils;

/**
 * Basic CSS rules / definitions
 */
public class CSSRules {

    /**
     * Check if element is a block element
     * @param elementFloat float of the element
     * @param elementPosition position of the element
     * @param display the display property
     * @return true if element is block element else inline element
     */
    public static boolean isBlock( int elementFloat, int elementPosition, int display ) {
        // Display codes 3, 4, 5, 6 and 8 are treated as block; any other code is block only when
        // out of flow.
        switch( display ) {
            case 3:
            case 4:
            case 5:
            case 6:
            case 8:
                return true;
        }
        return !isInFlow( elementFloat, elementPosition );
    }

    /**
     * Check if an element is in flow based on its float and position css attributes.
     * @param elementFloat float of the element
     * @param elementPosition position of the element
     * @return true if the Element is in Flow. In all other cases it is either floating or absolute
     */
    public static boolean isInFlow( int elementFloat, int elementPosition ) {
        // In flow means a position code below 2 and a float code of at most 1.
        return  ( elementPosition < 2 )
                && ( elementFloat <= 1 );
    }

    /**
     * Check if the element is floating based on its float and position css attributes.
     * @param elementFloat float of the element
     * @param elementPosition position of the element
     * @return true if the Element is floating
     */
    public static boolean isFloating( int elementFloat, int elementPosition ) {
        // True only for a position code below 2 with a float code above 1, the reverse
        // of isInFlow on the float test.
        return  ( elementPosition < 2 )
                && ( elementFloat > 1 );
    }

    /**
     * Converts the display attribute for elements that are positioned
     * absolute in the document.
     * @param display the original display value
     * @return the converted display value
     */
    public static byte convertDisplayOnNonFlow( byte display ) {
        switch( display ) {
            case 2:
            case 5:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
                // Every listed display code maps to 3; code 9 maps to 8 and all others stay
                // unchanged.
                return 3;
            case 9:
                return 8;
            default:
                return display;
        }
    }

}
