package com.inet.pdfc.util;

/**
 * String wrapper with encryption. The encryption is not strong but makes it hard to read.
 */
public class EncodedString {

    /** The wrapped text */
    private final String value;

    /**
     * Create an EncodedString with an empty value
     */
    public EncodedString() {
        this.value = "";
    }

    /**
     * Create an EncodedString
     *
     * @param value of the string
     */
    public EncodedString(String value) {
        if (value == null) {
            this.value = "";
        } else {
            this.value = value;
        }
    }

    /**
     * Get the unencrypted value
     * 
     * @return the unencrypted value.
     */
    public String decode() {
        if (value.length() == 0) {
            return value;
        }
        char[] chars = value.toCharArray();
        // A leading '~' selects a second format: the text is read backwards with each char lowered
        // by one. encode() never produces this format.
        if (value.charAt(0) == '~') { // reversed format with shifted characters
            char[] charsNew = new char[chars.length];
            int pos = 0;
            for (int i = chars.length - 1; i >= 0; i--) {
                charsNew[pos++] = (char)(chars[i] - 1);
            }
            return String.valueOf(charsNew);
        }

        // Each char is XORed with the decoded char before it, and the first with the starting key.
        // This undoes encode(), which XORs each char with the previous plain char.
        char lastChar = 71;
        for (int i = 0; i < chars.length; i++) {
            char c = chars[i];
            c ^= lastChar;
            lastChar = c;
            chars[i] = c;
        }
        return String.valueOf(chars);
    }

    /**
     * Get the encrypted value
     * 
     * @return the encrypted value.
     */
    public String encode() {
        char[] chars = value.toCharArray();
        // lastChar holds the previous plain char, not the encoded one, so decode() can chain from
        // the chars it has already restored.
        char lastChar = 71;
        for (int i = 0; i < chars.length; i++) {
            char c = chars[i];
            chars[i] ^= lastChar;
            lastChar = c;
        }

        return String.valueOf(chars);
    }

}
