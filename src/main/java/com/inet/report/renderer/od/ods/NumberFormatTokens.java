package com.inet.report.renderer.od.ods;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Transform a date format from the {@link SimpleDateFormat} to tokens for the ODF format.
 */
class NumberFormatTokens {

    /**
     * Transform the date format to a list of pattern token.
     * 
     * @param pattern all token will be parsed and included to the returned list.
     * @return the list of token
     */
    static List<Token2> parsePattern(SimpleDateFormat pattern) {
        // Splits the pattern into runs of one repeated character. Example: "dd.MM.yyyy" gives dd,
        // ".", MM, ".", yyyy.
        String docFormat = pattern.toPattern();
        char lastChar = 0;
        List<Token2> tokens = new ArrayList<Token2>();
        Token2 token = null;
        boolean quote = false;
        char c;
        int type = -1;

        for (int i = 0; i < docFormat.length(); i++) {
            c = docFormat.charAt(i);
            // token ends
            if (lastChar != 0 && c != lastChar && !quote) {
                // A change of character ends the current token unless inside quotes, so quoted
                // text stays one token. lastChar 0 marks the first character.
                tokens.add(token);
                token = null;
            }
            // toggle quoted text
            if (c == '\'') {
                // The quote characters themselves are appended to the text token, not dropped.
                quote = !quote;
            }
            type = tokenCodeOf(c);
            // Quoted characters and non-letters such as '.', ':' or ' ' form text tokens of type
            // 1020. Two different non-letters in a row become two tokens.
            if (quote || type < 0) {
                if (token == null) {
                    token = new Token2(1020);
                }
            } else {
                if (token == null) {
                    token = new Token2(type);
                }
            }
            token.appendChar(c);
            lastChar = c;
        }
        // The last token is still open after the loop. The pattern must be non-empty, otherwise
        // null is added here.
        tokens.add(token);
        // replace the token types, tokens without a mapping are dropped
        List<Token2> newTokens = new ArrayList<Token2>();
        for (Token2 t : tokens) {
            type = t.getTokenType();
            int size = t.getSize();
            // Letter runs are recoded by letter and run length. Letters without a case here (k, S,
            // D, F, w, W, K, z) are dropped together with their text. Example: "dd" becomes 1009,
            // "d" 1008, "yyyy" 1017, "yy" 1016, "MMM" 1014.
            switch (type) {
            case 1020:
                newTokens.add(t); // text token
                break;
            case 0:
                if (size >= 4) {
                    t.setTokenType(1019);
                } else {
                    t.setTokenType(1018);
                }
                newTokens.add(t);
                break;
            case 1:
                if (size > 2) {
                    t.setTokenType(1017);
                } else {
                    t.setTokenType(1016);
                }
                newTokens.add(t);
                break;
            case 2:
                if (size > 3) {
                    t.setTokenType(1015);
                } else if (size == 3) {
                    t.setTokenType(1014);
                } else if (size == 2) {
                    t.setTokenType(1013);
                } else if (size == 1) {
                    t.setTokenType(1012);
                }
                newTokens.add(t);
                break;
            case 3:
                if (size > 1) {
                    t.setTokenType(1009);
                } else {
                    t.setTokenType(1008);
                }
                newTokens.add(t);
                break;
            // 'H' (0-23) and 'h' (1-12) receive the same codes.
            case 5:
            case 16:
                if (size > 1) {
                    t.setTokenType(1002);
                } else {
                    t.setTokenType(1001);
                }
                newTokens.add(t);
                break;
            case 6:
                if (size > 1) {
                    t.setTokenType(1004);
                } else {
                    t.setTokenType(1003);
                }
                newTokens.add(t);
                break;
            case 7:
                if (size > 1) {
                    t.setTokenType(1006);
                } else {
                    t.setTokenType(1005);
                }
                newTokens.add(t);
                break;
            case 9:
                if (size > 3) {
                    t.setTokenType(1011);
                } else {
                    t.setTokenType(1010);
                }
                newTokens.add(t);
                break;
            case 14:
                t.setTokenType(1007);
                newTokens.add(t);
                break;
            }

        }
        return newTokens;
    }

    /**
     * Letters not listed, e.g. 'u' or 'X', return -1 and are written as literal text.
     */
    private static int tokenCodeOf(char cToken) {
        switch (cToken) {
        case 'G':
            return 0;
        case 'y':
            return 1;
        case 'M':
            return 2;
        case 'd':
            return 3;
        case 'k':
            return 4;
        case 'H':
            return 5;
        case 'm':
            return 6;
        case 's':
            return 7;
        case 'S':
            return 8;
        case 'E':
            return 9;
        case 'D':
            return 10;
        case 'F':
            return 11;
        case 'w':
            return 12;
        case 'W':
            return 13;
        case 'a':
            return 14;
        case 'K':
            return 15;
        case 'h':
            return 16;
        case 'z':
            return 17;
        default:
            return -1;
        }

    }

    /**
     * A pattern token.
     */
    static class Token2 {
        /**
         * Starts as the letter code from tokenCodeOf, or 1020 for text. parsePattern then replaces
         * it in place with the output code.
         */
        private int tokenType;

        private StringBuilder text;

        /**
         * Creates a new instance with the token parameters provided.
         * 
         * @param tokenType the type of this token.
         */
        Token2(int tokenType) {
            this(tokenType, null);
        }

        /**
         * Creates a new instance with the parameters provided.
         * 
         * @param tokenType the type of this token.
         * @param text the text to belong to this specific token.
         */
        Token2(int tokenType, String text) {
            this.text = new StringBuilder();
            this.tokenType = tokenType;
            if (text != null) {
                this.text.append(text);
            }
        }

        /**
         * Returns the token's type.
         * 
         * @return the token's type
         */
        int getTokenType() {
            return tokenType;
        }

        /**
         * Sets the token type to the one provided.
         * 
         * @param type the token type to set.
         */
        void setTokenType(int type) {
            this.tokenType = type;
        }

        /**
         * Returns the token text value.
         * 
         * @return the token text value
         */
        String getText() {
            if (text != null) {
                return text.toString();
            }
            return null;
        }

        /**
         * Returns the length of this token.
         * 
         * @return the length of this token
         */
        int getSize() {
            return text.length();
        }

        /**
         * Appends the character provided to the last position of this token so far.
         * 
         * @param c the character to be added.
         */
        void appendChar(char c) {
            text.append(c);
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            // StringBuilder has no content-based equals or hashCode, so both compare the text as a
            // String. This lets token lists from separate parses compare equal inside the styles'
            // equals.
            result = prime * result + ((text == null) ? 0 : text.toString().hashCode());
            result = prime * result + tokenType;
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            Token2 other = (Token2)obj;
            if (text == null) {
                if (other.text != null)
                    return false;
            } else if (other.text == null) {
                if (text != null)
                    return false;
            } else if (!text.toString().equals(other.text.toString())) {
                return false;
            }
            if (tokenType != other.tokenType)
                return false;
            return true;
        }

    }
}
