package com.inet.pdfc.error;

import com.inet.annotations.InternalApi;
import com.inet.error.ErrorCode;
import com.inet.error.ErrorCodeHelper;

/**
 * An error code for PDF-Compare
 *
 */
@InternalApi
public enum PdfcErrorCode implements ErrorCode {
    /**
     * The numbers look like HTTP status codes with a 100 or 101 prefix; they should stay unique
     * and unchanged, since they are exposed as error codes.
     */
    requiresPassword(100401),
    incorrectPassword(100403),
    noCorrespondingFileFound(100404),
    cannotReadDocument(100415),
    generalError(100500),
    noParserAtAll(100503),
    noParserForFile(100504),
    savedValueNoLongerExists(101010),
    spawnNotImplemented(101012),
    cannotCreateFileOrFolder(101013),
    insufficientTempSpace(101101),
    errorWhileWritingCache(101102),
    errorWhileReadingCache(101103),
    errorWhileFetchingPage(101200),
    quotaExceed(101295),
    errorWhileComparing(101600),
    errorWhilePresenting(101700),
    ;

    private int errorCodeNumber;

    static {
        // Registers the constants once on class load so the helper can resolve them.
        ErrorCodeHelper.register(PdfcErrorCode.class);
    }

    /**
     * Prototype to initialize the error code with the given number
     *
     * @param errorCodeNumber the error code given as number
     */
    PdfcErrorCode(int errorCodeNumber) {
        this.errorCodeNumber = errorCodeNumber;
    }

    /**
     * Read the error code number
     *
     * @return the error code number
     */
    public int getErrorCodeNumber() {
        return this.errorCodeNumber;
    }

}
