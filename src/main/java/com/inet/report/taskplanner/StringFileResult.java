/*
 * Wraps an in-memory string so the same content can be delivered both as text and as a file. The
 * superclass receives the content and type for the text flavor. This class keeps its own copies to
 * build the file view, encoding them as UTF-8 on each call.
 */
package com.inet.report.taskplanner;

import com.inet.taskplanner.server.api.result.FileResult;
import com.inet.taskplanner.server.api.result.ResultFlavor;
import com.inet.taskplanner.server.api.result.StringTextResult;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

/**
 * A simple {@link FileResult} based on a {@link String}.
 */
public class StringFileResult extends StringTextResult implements FileResult {

    private String fileName;
    private String content;
    private String contentType;

    /**
     * @param fileName the file name of this result
     * @param content the string content
     * @param contentType the mime type
     */
    public StringFileResult(String fileName, String content, String contentType) {
        super(content, contentType);
        this.fileName = fileName;
        this.content = content;
        this.contentType = contentType;
    }

    /** {@inheritDoc} */
    @Override
    public long getFileSize() throws Exception {
        // The size is the UTF-8 byte length, not the character count; for example "ä" counts as 2
        // bytes, which matches what getFileContent streams.
        return content.getBytes(StandardCharsets.UTF_8).length;
    }

    /** {@inheritDoc} */
    @Override
    public InputStream getFileContent() throws Exception {
        // Each call returns a new stream, so the content can be read any number of times.
        return new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8));
    }

    /** {@inheritDoc} */
    @Override
    public String getFileContentType() throws Exception {
        return contentType;
    }

    /** {@inheritDoc} */
    @Override
    public String getFileName() {
        return fileName;
    }

    /** {@inheritDoc} */
    @Override
    public List<ResultFlavor> getFlavors() {
        // Both flavors are offered, with TEXT listed before FILE.
        return Arrays.asList(ResultFlavor.TEXT, ResultFlavor.FILE);
    }

    /** {@inheritDoc} */
    @Override
    public String getTextContentType() throws Exception {
        // The text flavor always reports "text/html" whatever contentType the constructor got,
        // while getFileContentType returns that given type.
        return "text/html";
    }
}
