/*
 * Holds one decoded HTML page both as a text result and as a file result, which the job names
 * under the report title.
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
 * Result of an HTML page held as a string, offered as text and as file.
 */
public class HtmlPageResult extends StringTextResult implements FileResult {

    private String fileName;
    private String content;
    private String contentType;

    /**
     * Creates a new HtmlPageResult instance.
     */
    public HtmlPageResult( String fileName, String content, String contentType ) {
        // The string is also kept here because the file methods encode it themselves.
        super( content, contentType );
        this.fileName = fileName;
        this.content = content;
        this.contentType = contentType;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getFileSize() throws Exception {
        // Size is the UTF-8 byte count, computed on each call and matching what getFileContent
        // returns; a non-ASCII character counts as several bytes.
        return content.getBytes( StandardCharsets.UTF_8 ).length;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public InputStream getFileContent() throws Exception {
        return new ByteArrayInputStream( content.getBytes( StandardCharsets.UTF_8 ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getFileContentType() throws Exception {
        return contentType;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getFileName() {
        return fileName;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<ResultFlavor> getFlavors() {
        return Arrays.asList( ResultFlavor.TEXT, ResultFlavor.FILE );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getTextContentType() throws Exception {
        // The text type is always plain "text/html", while the file type is whatever the
        // constructor got, such as "text/html; charset=utf-8".
        return "text/html";
    }
}
