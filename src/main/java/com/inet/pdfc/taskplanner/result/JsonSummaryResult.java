/*
 * Serves as a file the JSON summary built by a supplied JsonSummaryPresenter. No comparison GUID
 * is held, so the presenter provides both the file name and the content. The UTF-8 bytes are kept
 * only through a weak reference and are rebuilt from the presenter after they are collected. Any
 * exception from building them is remembered and rethrown on later calls.
 */
package com.inet.pdfc.taskplanner.result;

import com.inet.error.ErrorCode;
import com.inet.pdfc.presenter.JsonSummaryPresenter;
import com.inet.taskplanner.server.api.result.FileResult;
import com.inet.taskplanner.server.api.result.ResultFlavor;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * A {@link FileResult} containing the JSON summary description.
 */
public class JsonSummaryResult implements FileResult {

    /**
     * The result flavors supported by this result.
     */
    public static final List<ResultFlavor> FLAVORS = Arrays.asList(ResultFlavor.FILE);

    /**
     * Holds any exception from getJson, not only an IOException.
     */
    private Exception             error;
    private WeakReference<byte[]> cachedBytes = new WeakReference<>(null);
    private JsonSummaryPresenter  presenter;

    /**
     * @param jsonSummaryPresenter the json summary presenter
     */
    public JsonSummaryResult(JsonSummaryPresenter jsonSummaryPresenter) {
        this.presenter = jsonSummaryPresenter;
    }

    @Override
    public List<ResultFlavor> getFlavors() {
        return FLAVORS;
    }

    @Override
    public String getFileContentType() throws Exception {
        return "text/plain";
    }

    @Override
    public long getFileSize() throws Exception {
        return loadBytes().length;
    }

    @Nonnull
    @Override
    public String getFileName() {
        return presenter.getExportFileName();
    }

    @Nonnull
    @Override
    public InputStream getFileContent() throws Exception {
        byte[] content = loadBytes();
        return new ByteArrayInputStream(content);
    }

    private @Nonnull byte[] loadBytes() throws IOException {
        byte[] bytes = cachedBytes.get();
        if (bytes != null) {
            return bytes;
        }
        if (error != null) {
            // Goes through ErrorCode.throwAny because the stored exception may be of any type,
            // while this method declares only IOException.
            ErrorCode.throwAny(error);
        }
        try {
            // Encoded as UTF-8, independent of the platform default charset.
            bytes = presenter.getJson().getBytes( StandardCharsets.UTF_8 );
            cachedBytes = new WeakReference<>(bytes);
            return bytes;
        } catch (Exception ex) {
            error = ex;
            // Java's precise rethrow allows rethrowing the caught Exception here, because the try
            // body can only throw what loadBytes declares.
            throw ex;
        }
    }

    /**
     * No GUID or persistence is held, so there is nothing to remove.
     */
    @Override
    public void cleanup() throws IOException {
        // have no context
    }

}
