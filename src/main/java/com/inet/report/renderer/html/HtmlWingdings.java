/*
 * Translates Wingdings character codes into HTML so that symbol glyphs can be shown by their
 * Unicode code point instead of by the font. A static initializer fills a lookup table once, when
 * the class loads. After that, getUnicode only reads the table, and it has no other state. Each
 * lookup either returns a hexadecimal numeric character reference or returns null for a code the
 * table does not cover.
 */
package com.inet.report.renderer.html;

import java.util.HashMap;

/**
 * Mapping for symbol characters in the Wingdings font.
 */
public class HtmlWingdings {
    /**
     * Keys are Wingdings codes from 32 to 254, and values are bare hex digits without the "&#x"
     * prefix. Values of five digits, such as the one for 36, name code points above U+FFFF. An
     * HTML reference names a whole code point, so these need no surrogate-pair handling.
     */
    private final static HashMap<Integer,String> UNICODEMAP = new HashMap<Integer,String>();
    static {
        // The keys are not contiguous. For example, 39, 43 and 150 to 157 have no entry, so
        // getUnicode returns null for them.
        UNICODEMAP.put( 32 , "0020");
        UNICODEMAP.put( 33 , "270F");
        UNICODEMAP.put( 34 , "2702");
        UNICODEMAP.put( 35 , "2701");
        UNICODEMAP.put( 36 , "1F453");
        UNICODEMAP.put( 37 , "1F514");
        UNICODEMAP.put( 38 , "1F4D6");
        UNICODEMAP.put( 40 , "260E");
        UNICODEMAP.put( 41 , "2706");
        UNICODEMAP.put( 42 , "2709");
        UNICODEMAP.put( 44 , "1F4EA");
        UNICODEMAP.put( 45 , "1F4EB");
        UNICODEMAP.put( 46 , "1F4EC");
        UNICODEMAP.put( 47 , "1F4ED");
        UNICODEMAP.put( 48 , "1F4C1");
        UNICODEMAP.put( 49 , "1F4C2");
        UNICODEMAP.put( 50 , "1F4C4");
        UNICODEMAP.put( 54 , "231B");
        UNICODEMAP.put( 55 , "2328");
        UNICODEMAP.put( 58 , "1F4BB");
        UNICODEMAP.put( 60 , "1F4BE");
        UNICODEMAP.put( 62 , "2707");
        UNICODEMAP.put( 63 , "270D");
        UNICODEMAP.put( 65 , "270C");
        UNICODEMAP.put( 66 , "1F44C");
        UNICODEMAP.put( 67 , "1F44D");
        UNICODEMAP.put( 68 , "1F44E");
        UNICODEMAP.put( 69 , "261C");
        UNICODEMAP.put( 70 , "261E");
        UNICODEMAP.put( 71 , "261D");
        UNICODEMAP.put( 72 , "261F");
        UNICODEMAP.put( 73 , "270B");
        UNICODEMAP.put( 74 , "263A");
        UNICODEMAP.put( 75 , "1F610");
        UNICODEMAP.put( 76 , "2639");
        UNICODEMAP.put( 77 , "1F4A3");
        UNICODEMAP.put( 78 , "2620");
        UNICODEMAP.put( 79 , "2690");
        UNICODEMAP.put( 80 , "1F6A9");
        UNICODEMAP.put( 81 , "2708");
        UNICODEMAP.put( 82 , "263C");
        UNICODEMAP.put( 83 , "1F4A7");
        UNICODEMAP.put( 84 , "2744");
        UNICODEMAP.put( 86 , "271E");
        UNICODEMAP.put( 88 , "2720");
        UNICODEMAP.put( 89 , "2721");
        UNICODEMAP.put( 90 , "262A");
        UNICODEMAP.put( 91 , "262F");
        UNICODEMAP.put( 92 , "0950");
        UNICODEMAP.put( 93 , "2638");
        UNICODEMAP.put( 94 , "2648");
        UNICODEMAP.put( 95 , "2649");
        UNICODEMAP.put( 96 , "264A");
        UNICODEMAP.put( 97 , "264B");
        UNICODEMAP.put( 98 , "264C");
        UNICODEMAP.put( 99 , "264D");
        UNICODEMAP.put(100 , "264E");
        UNICODEMAP.put(101 , "264F");
        UNICODEMAP.put(102 , "2650");
        UNICODEMAP.put(103 , "2651");
        UNICODEMAP.put(104 , "2652");
        UNICODEMAP.put(105 , "2653");
        // Values need not be unique: 106 and 107 both map to the same digits, as do 160 and 167.
        // The table is only ever read from key to value, so shared values cause no conflict.
        UNICODEMAP.put(106 , "0026");
        UNICODEMAP.put(107 , "0026");
        UNICODEMAP.put(108 , "25CF");
        UNICODEMAP.put(109 , "274D");
        UNICODEMAP.put(110 , "25A0");
        UNICODEMAP.put(111 , "25A1");
        UNICODEMAP.put(113 , "2751");
        UNICODEMAP.put(114 , "2752");
        UNICODEMAP.put(115 , "2B27");
        UNICODEMAP.put(116 , "29EB");
        UNICODEMAP.put(117 , "25C6");
        UNICODEMAP.put(118 , "2756");
        UNICODEMAP.put(119 , "2B25");
        UNICODEMAP.put(120 , "2327");
        UNICODEMAP.put(121 , "2353");
        UNICODEMAP.put(122 , "2318");
        UNICODEMAP.put(123 , "2740");
        UNICODEMAP.put(124 , "273F");
        UNICODEMAP.put(125 , "275D");
        UNICODEMAP.put(126 , "275E");
        UNICODEMAP.put(127 , "25AF");
        // The run from 128 to 149 is a set of consecutive keys whose values also step by one in
        // hex. For example, 129 maps to 2460 and 138 to 2469.
        UNICODEMAP.put(128 , "24EA");
        UNICODEMAP.put(129 , "2460");
        UNICODEMAP.put(130 , "2461");
        UNICODEMAP.put(131 , "2462");
        UNICODEMAP.put(132 , "2463");
        UNICODEMAP.put(133 , "2464");
        UNICODEMAP.put(134 , "2465");
        UNICODEMAP.put(135 , "2466");
        UNICODEMAP.put(136 , "2467");
        UNICODEMAP.put(137 , "2468");
        UNICODEMAP.put(138 , "2469");
        UNICODEMAP.put(139 , "24FF");
        UNICODEMAP.put(140 , "2776");
        UNICODEMAP.put(141 , "2777");
        UNICODEMAP.put(142 , "2778");
        UNICODEMAP.put(143 , "2779");
        UNICODEMAP.put(144 , "277A");
        UNICODEMAP.put(145 , "277B");
        UNICODEMAP.put(146 , "277C");
        UNICODEMAP.put(147 , "277D");
        UNICODEMAP.put(148 , "277E");
        UNICODEMAP.put(149 , "277F");
        UNICODEMAP.put(158 , "00B7");
        UNICODEMAP.put(159 , "2022");
        UNICODEMAP.put(160 , "25AA");
        UNICODEMAP.put(161 , "25CB");
        UNICODEMAP.put(162 , "2B55");
        UNICODEMAP.put(164 , "25C9");
        UNICODEMAP.put(165 , "25CE");
        UNICODEMAP.put(167 , "25AA");
        UNICODEMAP.put(168 , "25FB");
        UNICODEMAP.put(170 , "2726");
        UNICODEMAP.put(171 , "2605");
        UNICODEMAP.put(172 , "2736");
        UNICODEMAP.put(173 , "2734");
        UNICODEMAP.put(174 , "2739");
        UNICODEMAP.put(175 , "2735");
        UNICODEMAP.put(177 , "2316");
        UNICODEMAP.put(178 , "27E1");
        UNICODEMAP.put(179 , "2311");
        UNICODEMAP.put(181 , "272A");
        UNICODEMAP.put(182 , "2730");
        UNICODEMAP.put(183 , "1F550");
        UNICODEMAP.put(184 , "1F551");
        UNICODEMAP.put(185 , "1F552");
        UNICODEMAP.put(186 , "1F553");
        UNICODEMAP.put(187 , "1F554");
        UNICODEMAP.put(188 , "1F555");
        UNICODEMAP.put(189 , "1F556");
        UNICODEMAP.put(190 , "1F557");
        UNICODEMAP.put(191 , "1F558");
        UNICODEMAP.put(192 , "1F559");
        UNICODEMAP.put(193 , "1F55A");
        UNICODEMAP.put(194 , "1F55B");
        // Codes 195 to 212 have no entries, so the table jumps straight from 194 to 213.
        UNICODEMAP.put(213 , "232B");
        UNICODEMAP.put(214 , "2326");
        UNICODEMAP.put(216 , "27A2");
        UNICODEMAP.put(220 , "27B2");
        UNICODEMAP.put(232 , "2794");
        UNICODEMAP.put(239 , "21E6");
        UNICODEMAP.put(240 , "21E8");
        UNICODEMAP.put(241 , "21E7");
        UNICODEMAP.put(242 , "21E9");
        UNICODEMAP.put(243 , "2B04");
        UNICODEMAP.put(244 , "21F3");
        UNICODEMAP.put(245 , "2B00");
        UNICODEMAP.put(246 , "2B01");
        UNICODEMAP.put(247 , "2B03");
        UNICODEMAP.put(248 , "2B02");
        UNICODEMAP.put(249 , "25AD");
        UNICODEMAP.put(250 , "25AB");
        UNICODEMAP.put(251 , "2717");
        UNICODEMAP.put(252 , "2713");
        UNICODEMAP.put(253 , "2612");
        UNICODEMAP.put(254 , "2611");
    }

    /**
     * Converts a character code into a HTML element.
     * @param ichar character code
     * @return HTML element, null if not supported
     */
    public static String getUnicode( Integer ichar ) {
        // The lookup compares Integer keys with equals, so any Integer holding the same value
        // finds the entry. A null argument is also accepted: HashMap.get(null) returns null here
        // because no null key is stored.
        String unicode = UNICODEMAP.get(ichar);
        // Only a mapped code gets the reference wrapper. The hex digits go into the output
        // unchanged, without padding or case conversion.
        if (unicode != null) {
            // Builds a hexadecimal numeric character reference, for example code 34 gives
            // "&#x2702;", which the browser resolves regardless of the page's font.
            return "&#x"+unicode+";";
        }
        // unicode is null on this path, so null is the "not supported" result, and a caller must
        // check for it before writing the value.
        return unicode;
    }

}
