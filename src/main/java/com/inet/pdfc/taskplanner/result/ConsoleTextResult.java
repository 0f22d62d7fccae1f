package com.inet.pdfc.taskplanner.result;

import com.inet.id.GUID;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.presenter.ConsolePresenter;
import com.inet.pdfc.taskplanner.job.AbstractComparisonJob;
import com.inet.pdfc.taskplanner.utils.ExportFileNames;
import com.inet.taskplanner.server.api.result.FileResult;
import com.inet.taskplanner.server.api.result.ResultFlavor;
import com.inet.taskplanner.server.api.result.TextResult;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A {@link FileResult} and {@link TextResult} with the result of the comparison
 * as report text.
 */
public class ConsoleTextResult implements FileResult, TextResult {

    /**
     * The result flavors supported by {@link TextResult}.
     */
    public final static List<ResultFlavor> TEXT_FLAVORS = Arrays.asList( ResultFlavor.TEXT );

    /**
     * The result flavors supported by {@link FileResult}.
     */
    public final static List<ResultFlavor> FILE_FLAVORS = Arrays.asList( ResultFlavor.FILE );

    private GUID guid;

    private String text;

    private IOException error;

    private OutputType outputType;

    /**
     * The output flavors supported by {@link ConsoleTextResult}.
     */
    public enum OutputType {
        /**
         * Returns the content as text
         */
        text,
        /**
         * Returns the content as file
         */
        file,
        /**
         * Returns the content as file and text
         */
        textAndFile
    };

    /**
     * @param guid the comparison result
     * @param outputType the output format
     */
    public ConsoleTextResult( GUID guid, OutputType outputType ) {
        this.guid = guid;
        this.outputType = outputType;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<ResultFlavor> getFlavors() {
        // textAndFile falls to default and returns a fresh list holding FILE then TEXT.
        switch( outputType ) {
            case file:
                return FILE_FLAVORS;
            case text:
                return TEXT_FLAVORS;
            default:
                List<ResultFlavor> flavors = new ArrayList<>();
                flavors.addAll( FILE_FLAVORS );
                flavors.addAll( TEXT_FLAVORS );
                return flavors;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public InputStream getTextContent() throws IOException {
        // Encoded as UTF-8, matching the byte count reported by getFileSize.
        return new ByteArrayInputStream( getText().getBytes( StandardCharsets.UTF_8 ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getFileContentType() throws Exception {
        return "text/plain";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getFileSize() throws Exception {
        // size in bytes of the UTF-8 content delivered by getFileContent
        return getText().getBytes( StandardCharsets.UTF_8 ).length;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getFileName() {
        return ExportFileNames.getExportFilename( guid, "text", "txt" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public InputStream getFileContent() throws Exception {
        // File and text flavors deliver identical content.
        return getTextContent();
    }

    /**
     * Create a report text with the ConsolePresenter
     *
     * @return the report text
     * @throws IOException IO error
     */
    public String getText() throws IOException {
        if( text != null ) {
            return text;
        }
        if( error != null ) {
            throw error;
        }
        try {
            ComparePersistence persistence = AbstractComparisonJob.getPersistenceFactory().getPersistence( guid );
            ConsolePresenter presenter = new ConsolePresenter();
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter( sw );
            // The presenter writes into this in-memory writer, so the text is collected rather
            // than printed.
            presenter.setLogWriter( pw );
            persistence.executeImmediatelyPresenters( persistence.getResult().getSettings(), presenter );
            // onFinish must run before reading the buffer so the presenter's final output is
            // included.
            presenter.onFinish();
            text = sw.toString();
        } catch( IOException ex ) {
            error = ex;
            throw ex;
        }
        return text;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getTextContentType() throws Exception {
        return "text/plain";
    }

    /**
     * {@inheritDoc}
     * <br>
     * Removes the persistence if the comparison has no title.
     */
    @Override
    public void cleanup() throws IOException {
        ComparePersistence persistence = AbstractComparisonJob.getPersistenceFactory().getPersistence( guid );
        if( persistence != null ) {
            String title = persistence.getMetaData().getProperty( "title" );
            // Untitled comparisons are deleted; titled ones are kept.
            if( title == null ) {
                AbstractComparisonJob.getPersistenceFactory().remove( guid, true );
            }
        }
    }
}
