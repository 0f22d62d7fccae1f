/*
 * Wraps an HTML string so the task planner can use it both as text and as a downloadable file; the
 * file size and content are computed from the stored text encoded as UTF-8 on each call.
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
 * HTML result that is provided as text and as file.
 */
public class HtmlFileResult extends StringTextResult implements FileResult {

    private String name;

    private String text;

    private String mimeType;

    public HtmlFileResult( String name, String text, String mimeType ) {
        super( text, mimeType );
        this.name = name;
        this.text = text;
        this.mimeType = mimeType;
    }

    @Override
    public long getFileSize() throws Exception {
        // The size is the UTF-8 byte count, not the character count, so it matches what
        // getFileContent streams; for example "é" counts as 2.
        return text.getBytes( StandardCharsets.UTF_8 ).length;
    }

    @Override
    public InputStream getFileContent() throws Exception {
        return new ByteArrayInputStream( text.getBytes( StandardCharsets.UTF_8 ) );
    }

    @Override
    public String getFileContentType() throws Exception {
        return mimeType;
    }

    @Override
    public String getFileName() {
        return name;
    }

    @Override
    public List<ResultFlavor> getFlavors() {
        return Arrays.asList( ResultFlavor.TEXT, ResultFlavor.FILE );
    }

    @Override
    public String getTextContentType() throws Exception {
        // This value is fixed and does not depend on the mimeType passed to the constructor, which
        // only affects the file content type.
        return "text/html";
    }

}
