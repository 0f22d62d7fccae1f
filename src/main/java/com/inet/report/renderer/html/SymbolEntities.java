package com.inet.report.renderer.html;

import java.util.HashMap;

/**
 * A helper class which is used when trying to find a Unicode symbol character that corresponds to a particular
 * character in one of the symbol fonts (Wingdings).
 */
public class SymbolEntities
{

    /**
     * Keys are character codes in the symbol font; values are hexadecimal Unicode code points,
     * some of them above U+FFFF.
     */
    private final static HashMap<Integer, String> entityCodes = new HashMap<>();
    static
    {
        // Codes that are not in this table have no Unicode equivalent here, and getEntity returns
        // null for them.
        entityCodes.put( 32, "0020" ); // Space (U+0020)

        entityCodes.put( 33, "270F" ); // Lower Right Pencil (U+270F)
        entityCodes.put( 34, "2702" ); // Black Scissors (U+2702)
        entityCodes.put( 35, "2701" ); // Upper Blade Scissors (U+2701)
        entityCodes.put( 36, "1F453" ); // Eyeglasses (U+1F453)
        entityCodes.put( 37, "1F514" ); // Bell (U+1F514)
        entityCodes.put( 38, "1F4D6" ); // Open Book (U+1F4D6)
        entityCodes.put( 40, "260E" ); // Black Telephone (U+260E)
        entityCodes.put( 41, "2706" ); // Telephone Location Sign (U+2706)
        entityCodes.put( 42, "2709" ); // Envelope (U+2709)
        entityCodes.put( 44, "1F4EA" ); // Closed Mailbox with Lowered Flag (U+1F4EA)
        entityCodes.put( 45, "1F4EB" ); // Closed Mailbox with Raised Flag (U+1F4EB)
        entityCodes.put( 46, "1F4EC" ); // Open Mailbox with Raised Flag (U+1F4EC)
        entityCodes.put( 47, "1F4ED" ); // Open Mailbox with Lowered Flag (U+1F4ED)
        entityCodes.put( 48, "1F4C1" ); // File Folder (U+1F4C1)
        entityCodes.put( 49, "1F4C2" ); // Open File Folder (U+1F4C2)
        entityCodes.put( 50, "1F4C4" ); // Page Facing Up (U+1F4C4)
        entityCodes.put( 54, "231B" ); // Hourglass (U+231B)
        entityCodes.put( 55, "2328" ); // Keyboard (U+2328)
        entityCodes.put( 58, "1F4BB" ); // Personal Computer (U+1F4BB)
        entityCodes.put( 60, "1F4BE" ); // Floppy Disk (U+1F4BE)
        entityCodes.put( 62, "2707" ); // Tape Drive (U+2707)
        entityCodes.put( 63, "270D" ); // Writing Hand (U+270D)
        entityCodes.put( 65, "270C" ); // Victory Hand (U+270C)
        entityCodes.put( 66, "1F44C" ); // OK Hand Sign (U+1F44C)
        entityCodes.put( 67, "1F44D" ); // Thumbs Up Sign (U+1F44D)
        entityCodes.put( 68, "1F44E" ); // Thumbs Down Sign (U+1F44E)
        entityCodes.put( 69, "261C" ); // White Left Pointing Index (U+261C)
        entityCodes.put( 70, "261E" ); // White Right Pointing Index (U+261E)
        entityCodes.put( 71, "261D" ); // White Up Pointing Index (U+261D)
        entityCodes.put( 72, "261F" ); // White Down Pointing Index (U+261F)
        entityCodes.put( 73, "270B" ); // Raised Hand (U+270B)
        entityCodes.put( 74, "263A" ); // White Smiling Face (U+263A)
        entityCodes.put( 75, "1F610" ); // Neutral Face (U+1F610)
        entityCodes.put( 76, "2639" ); // White Frowning Face (U+2639)
        entityCodes.put( 77, "1F4A3" ); // Bomb (U+1F4A3)
        entityCodes.put( 78, "2620" ); // Skull and Crossbones (U+2620)
        entityCodes.put( 79, "2690" ); // White Flag (U+2690)
        entityCodes.put( 80, "1F6A9" ); // Triangular Flag on Post (U+1F6A9)
        entityCodes.put( 81, "2708" ); // Airplane (U+2708)
        entityCodes.put( 82, "263C" ); // White Sun with Rays (U+263C)
        entityCodes.put( 83, "1F4A7" ); // Droplet (U+1F4A7)
        entityCodes.put( 84, "2744" ); // Snowflake (U+2744)
        entityCodes.put( 86, "271E" ); // Shadowed White Latin Cross (U+271E)
        entityCodes.put( 88, "2720" ); // Maltese Cross (U+2720)
        entityCodes.put( 89, "2721" ); // Star of David (U+2721)
        entityCodes.put( 90, "262A" ); // Star and Crescent (U+262A)
        entityCodes.put( 91, "262F" ); // Yin Yang (U+262F)
        entityCodes.put( 92, "0950" ); // Devanagari Om (U+0950)
        entityCodes.put( 93, "2638" ); // Wheel of Dharma (U+2638)
        entityCodes.put( 94, "2648" ); // Aries (U+2648)
        entityCodes.put( 95, "2649" ); // Taurus (U+2649)
        entityCodes.put( 96, "264A" ); // Gemini (U+264A)
        entityCodes.put( 97, "264B" ); // Cancer (U+264B)
        entityCodes.put( 98, "264C" ); // Leo (U+264C)
        entityCodes.put( 99, "264D" ); // Virgo (U+264D)
        entityCodes.put( 100, "264E" ); // Libra (U+264E)
        entityCodes.put( 101, "264F" ); // Scorpio (U+264F)
        entityCodes.put( 102, "2650" ); // Sagittarius (U+2650)
        entityCodes.put( 103, "2651" ); // Capricorn (U+2651)
        entityCodes.put( 104, "2652" ); // Aquarius (U+2652)
        entityCodes.put( 105, "2653" ); // Pisces (U+2653)
        // Both 106 and 107 map to the ampersand.
        entityCodes.put( 106, "0026" ); // Ampersand (U+0026)
        entityCodes.put( 107, "0026" ); // Ampersand (U+0026)
        entityCodes.put( 108, "25CF" ); // Black Circle (U+25CF)
        entityCodes.put( 109, "274D" ); // Shadowed White Circle (U+274D)
        entityCodes.put( 110, "25A0" ); // Black Square (U+25A0)
        entityCodes.put( 111, "25A1" ); // White Square (U+25A1)
        entityCodes.put( 113, "2751" ); // Lower Right Shadowed White Square (U+2751)
        entityCodes.put( 114, "2752" ); // Upper Right Shadowed White Square (U+2752)
        entityCodes.put( 115, "2B27" ); // Black Medium Lozenge (U+2B27)
        entityCodes.put( 116, "29EB" ); // Black Lozenge (U+29EB)
        entityCodes.put( 117, "25C6" ); // Black Diamond (U+25C6)
        entityCodes.put( 118, "2756" ); // Black Diamond Minus White X (U+2756)
        entityCodes.put( 119, "2B25" ); // Black Medium Diamond (U+2B25)
        entityCodes.put( 120, "2327" ); // X in a Rectangle Box (U+2327)
        entityCodes.put( 121, "2353" ); // APL Functional Symbol Quad Up Caret (U+2353)
        entityCodes.put( 122, "2318" ); // Place of Interest Sign (U+2318)
        entityCodes.put( 123, "2740" ); // White Florette (U+2740)
        entityCodes.put( 124, "273F" ); // Black Florette (U+273F)
        entityCodes.put( 125, "275D" ); // Heavy Double Turned Comma Quotation Mark Ornament (U+275D)
        entityCodes.put( 126, "275E" ); // Heavy Double Comma Quotation Mark Ornament (U+275E)
        entityCodes.put( 127, "25AF" ); // White Vertical Rectangle (U+25AF)
        entityCodes.put( 128, "24EA" ); // Circled Digit Zero (U+24EA)
        entityCodes.put( 129, "2460" ); // Circled Digit One (U+2460)
        entityCodes.put( 130, "2461" ); // Circled Digit Two (U+2461)
        entityCodes.put( 131, "2462" ); // Circled Digit Three (U+2462)
        entityCodes.put( 132, "2463" ); // Circled Digit Four (U+2463)
        entityCodes.put( 133, "2464" ); // Circled Digit Five (U+2464)
        entityCodes.put( 134, "2465" ); // Circled Digit Six (U+2465)
        entityCodes.put( 135, "2466" ); // Circled Digit Seven (U+2466)
        entityCodes.put( 136, "2467" ); // Circled Digit Eight (U+2467)
        entityCodes.put( 137, "2468" ); // Circled Digit Nine (U+2468)
        entityCodes.put( 138, "2469" ); // Circled Number Ten (U+2469)
        entityCodes.put( 139, "24FF" ); // Negative Circled Digit Zero (U+24FF)
        entityCodes.put( 140, "2776" ); // Dingbat Negative Circled Digit One (U+2776)
        entityCodes.put( 141, "2777" ); // Dingbat Negative Circled Digit Two (U+2777)
        entityCodes.put( 142, "2778" ); // Dingbat Negative Circled Digit Three (U+2778)
        entityCodes.put( 143, "2779" ); // Dingbat Negative Circled Digit Four (U+2779)
        entityCodes.put( 144, "277A" ); // Dingbat Negative Circled Digit Five (U+277A)
        entityCodes.put( 145, "277B" ); // Dingbat Negative Circled Digit Six (U+277B)
        entityCodes.put( 146, "277C" ); // Dingbat Negative Circled Digit Seven (U+277C)
        entityCodes.put( 147, "277D" ); // Dingbat Negative Circled Digit Eight (U+277D)
        entityCodes.put( 148, "277E" ); // Dingbat Negative Circled Digit Nine (U+277E)
        entityCodes.put( 149, "277F" ); // Dingbat Negative Circled Number Ten (U+277F)
        // Codes from 150 to 157 are not in the table.
        entityCodes.put( 158, "00B7" ); // Middle Dot (U+00B7)
        entityCodes.put( 159, "2022" ); // Bullet (U+2022)
        entityCodes.put( 160, "25AA" ); // Black Small Square (U+25AA)
        entityCodes.put( 161, "25CB" ); // White Circle (U+25CB)
        entityCodes.put( 162, "2B55" ); // Heavy Large Circle (U+2B55)
        entityCodes.put( 164, "25C9" ); // Fisheye (U+25C9)
        entityCodes.put( 165, "25CE" ); // Bullseye (U+25CE)
        // 160 and 167 both map to the black small square.
        entityCodes.put( 167, "25AA" ); // Black Small Square (U+25AA)
        entityCodes.put( 168, "25FB" ); // White Medium Square (U+25FB)
        entityCodes.put( 170, "2726" ); // Black Four Pointed Star (U+2726)
        entityCodes.put( 171, "2605" ); // Black Star (U+2605)
        entityCodes.put( 172, "2736" ); // Six Pointed Black Star (U+2736)
        entityCodes.put( 173, "2734" ); // Eight Pointed Black Star (U+2734)
        entityCodes.put( 174, "2739" ); // Twelve Pointed Black Star (U+2739)
        entityCodes.put( 175, "2735" ); // Eight Pointed Pinwheel Star (U+2735)
        entityCodes.put( 177, "2316" ); // Position Indicator (U+2316)
        entityCodes.put( 178, "27E1" ); // White Concave-Sided Diamond (U+27E1)
        entityCodes.put( 179, "2311" ); // Square Lozenge (U+2311)
        entityCodes.put( 181, "272A" ); // Circled White Star (U+272A)
        entityCodes.put( 182, "2730" ); // Shadowed White Star (U+2730)
        entityCodes.put( 183, "1F550" ); // Clock Face One Oclock (U+1F550)
        entityCodes.put( 184, "1F551" ); // Clock Face Two Oclock (U+1F551)
        entityCodes.put( 185, "1F552" ); // Clock Face Three Oclock (U+1F552)
        entityCodes.put( 186, "1F553" ); // Clock Face Four Oclock (U+1F553)
        entityCodes.put( 187, "1F554" ); // Clock Face Five Oclock (U+1F554)
        entityCodes.put( 188, "1F555" ); // Clock Face Six Oclock (U+1F555)
        entityCodes.put( 189, "1F556" ); // Clock Face Seven Oclock (U+1F556)
        entityCodes.put( 190, "1F557" ); // Clock Face Eight Oclock (U+1F557)
        entityCodes.put( 191, "1F558" ); // Clock Face Nine Oclock (U+1F558)
        entityCodes.put( 192, "1F559" ); // Clock Face Ten Oclock (U+1F559)
        entityCodes.put( 193, "1F55A" ); // Clock Face Eleven Oclock (U+1F55A)
        entityCodes.put( 194, "1F55B" ); // Clock Face Twelve Oclock (U+1F55B)
        // Codes from 195 to 212 are not in the table.
        entityCodes.put( 213, "232B" ); // Erase to the Left (U+232B)
        entityCodes.put( 214, "2326" ); // Erase to the Right (U+2326)
        entityCodes.put( 216, "27A2" ); // Three-D Top-Lighted Rightwards Arrowhead (U+27A2)
        entityCodes.put( 220, "27B2" ); // Circled Heavy White Rightwards Arrow (U+27B2)
        entityCodes.put( 232, "2794" ); // Heavy Wide-Headed Rightwards Arrow (U+2794)
        entityCodes.put( 239, "21E6" ); // Leftwards White Arrow (U+21E6)
        entityCodes.put( 240, "21E8" ); // Rightwards White Arrow (U+21E8)
        entityCodes.put( 241, "21E7" ); // Upwards White Arrow (U+21E7)
        entityCodes.put( 242, "21E9" ); // Downwards White Arrow (U+21E9)
        entityCodes.put( 243, "2B04" ); // Left Right White Arrow (U+2B04)
        entityCodes.put( 244, "21F3" ); // Up Down White Arrow (U+21F3)
        entityCodes.put( 245, "2B00" ); // North East White Arrow (U+2B00)
        entityCodes.put( 246, "2B01" ); // North West White Arrow (U+2B01)
        entityCodes.put( 247, "2B03" ); // South West White Arrow (U+2B03)
        entityCodes.put( 248, "2B02" ); // South East White Arrow (U+2B02)
        entityCodes.put( 249, "25AD" ); // White Rectangle (U+25AD)
        entityCodes.put( 250, "25AB" ); // White Small Square (U+25AB)
        entityCodes.put( 251, "2717" ); // Ballot X (U+2717)
        entityCodes.put( 252, "2713" ); // Check Mark (U+2713)
        entityCodes.put( 253, "2612" ); // Ballot Box with X (U+2612)
        entityCodes.put( 254, "2611" ); // Ballot Box with Check (U+2611)
    }

    /**
     *  Get Unicode symbol character
     *
     * @param key input symbol character
     * @return String contains value of Unicode symbol character
     */
    public static String getEntity( Integer key )
    {
        String unicodeVal = entityCodes.get( key );
        if( unicodeVal != null )
        {
            unicodeVal = "&#x" + unicodeVal + ";";
        }
        return unicodeVal;
    }
}
