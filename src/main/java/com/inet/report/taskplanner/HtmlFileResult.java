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
 * A simple result storing HTML code. It implements {@link FileResult} interface to be exposed as downloadable file as
 * well as the {@link StringTextResult} to be used as inline render source.
 */
public class HtmlFileResult extends StringTextResult implements FileResult {

	private String fileName;
	private String content;
	private String contentType;

	/**
	 * Create result object from content.
	 * 
	 * @param fileName    the file name for the downloadable file
	 * @param content     the html content
	 * @param contentType the content type for the downloadable file
	 */
	public HtmlFileResult( String fileName, String content, String contentType ) {
		super( content, contentType );
		this.fileName = fileName;
		this.content = content;
		this.contentType = contentType;
	}

	@Override
	public long getFileSize() throws Exception {
		// Size is the UTF-8 byte count, not the character count, so it matches the stream from
		// getFileContent; e.g. "é" is 1 char but 2 bytes.
		return content.getBytes( StandardCharsets.UTF_8 ).length;
	}

	@Override
	public InputStream getFileContent() throws Exception {
		// Encodes the content again on every call, so each caller gets a fresh stream positioned
		// at the start.
		return new ByteArrayInputStream( content.getBytes( StandardCharsets.UTF_8 ) );
	}

	@Override
	public String getFileContentType() throws Exception {
		return contentType;
	}

	@Override
	public String getFileName() {
		return fileName;
	}

	@Override
	public List<ResultFlavor> getFlavors() {
		// Offers both flavors so the same result can be rendered inline as text or delivered as a
		// file.
		return Arrays.asList( ResultFlavor.TEXT, ResultFlavor.FILE );
	}

	@Override
    public String getTextContentType() throws Exception {
		// Always HTML for inline rendering, independent of the contentType given for the
		// downloadable file.
		return "text/html";
	}

}
