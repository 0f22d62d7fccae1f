package com.inet.pdfc.presenter;

import com.inet.annotations.InternalApi;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Provides the target stream a report is written to. This interface is needed for third parties, adding more
 * formats to the report presenter.
 */
@InternalApi
public interface OutputStreamProvider {
    /**
     * Returns the stream the export is written to. It is the caller's responsibility to close it.
     *
     * @return A stream to write to
     * @throws IOException in case of read or write errors
     */
    OutputStream getExportStream() throws IOException;

}
