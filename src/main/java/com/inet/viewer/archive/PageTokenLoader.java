package com.inet.viewer.archive;

import com.inet.viewer.Loader;
import com.inet.viewer.ViewerException;

/**
 * Loader that extracts the version, an error, the prompt state and the highest font ID from the page data.
 * <p/>
 *
 */
class PageTokenLoader extends Loader {

    private String version;
    private ViewerException error;

    private boolean tokensRead;
    private boolean promptsFound;
    private int maxValue = -1;

    /**
     * Create a new loader for the given page data.
     *
     * @param data the byte data for the page
     */
    PageTokenLoader(byte[] data) {
        this.data = data;
    }

    /**
     * Reads the information from the token array and sets it to the fields of this class. This will have proper values
     * within the data for tokens.
     */
    protected void readTokens() {
        // The flag is set before parsing, so the getters below can be used even if parsing stopped
        // early at an error token.
        tokensRead = true;
        super.readTokens();
    }

    protected boolean load(int token) {
        switch (token) {
            case 0: // version
                version = readString();
                break;
            case 1: // error
                error = readError();
                // Returning false ends token reading, so tokens after an error, such as prompts or
                // fonts, are not evaluated for this page.
                return false; // stop immediately

            case 10: { // font entries
                int count = 0;
                // Each record starts with an int and its byte size. Jumping to coff + csize skips
                // the fields not read here, so records with extra data are still walked correctly
                // up to the end of this token.
                while (this.offset < oldOffset + tokenSize) {
                    readInt();
                    int csize = readInt();
                    int coff = this.offset;
                    readString();
                    readInt();
                    readInt();
                    int w = readInt();
                    int h = readInt();
                    // Only records with positive width and height count toward the maximum. The
                    // maximum is taken over the width field, and it stays -1 if no such record
                    // exists.
                    if (w > 0 && h > 0) {
                        maxValue = Math.max(maxValue, w);
                    }
                    this.offset = coff + csize;
                    count++;
                }
                break;
            }

            case 80: // prompts
                // Prompts count as present whenever readPrompts gives a non-null result, even if
                // it is empty.
                promptsFound = readPrompts() != null;
                break;

            default:
                // ignore all other tokens
                break;
        }
        return true;
    }

    String getCCVersion() {
        if (!tokensRead) {
            throw new IllegalStateException("must first call readTokens()");
        }
        return version;
    }

    ViewerException getError() {
        if (!tokensRead) {
            throw new IllegalStateException("must first call readTokens()");
        }

        return error;
    }

    /**
     * Whether the page data contains prompts.
     *
     * @return true if prompts were found
     */
    boolean hasPrompts() {
        if (!tokensRead) {
            throw new IllegalStateException("must first call readTokens()");
        }

        return promptsFound;
    }

    /**
     * Get the highest font ID referenced in the page.
     *
     * @return the highest font ID or -1 if none was found
     */
    int getMaxValue() {
        if (!tokensRead) {
            throw new IllegalStateException("must first call readTokens()");
        }
        return maxValue;
    }

}
