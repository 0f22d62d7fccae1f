/*
 * Export task that renders a stored comparison as PNG images. getFileResults runs a
 * DifferencesPNGPresenter, which writes into a temporary file. If that file opens as a zip
 * archive, each entry becomes its own file result; otherwise the file is delivered as a single
 * PNG. An opened zip is kept so that repeated calls reuse it, and the first IOException is
 * remembered and rethrown. release closes the zip and deletes the temporary file.
 */
package com.inet.pdfc.taskplanner.result;

import com.inet.id.GUID;
import com.inet.pdfc.config.DefaultSetting;
import com.inet.pdfc.config.Settings;
import com.inet.pdfc.config.Settings.EXPORT;
import com.inet.pdfc.config.Settings.OPTION;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.presenter.DifferencesPNGPresenter;
import com.inet.pdfc.results.ResultModel;
import com.inet.pdfc.results.ResultPage;
import com.inet.pdfc.taskplanner.job.AbstractComparisonJob;
import com.inet.pdfc.taskplanner.utils.ExportFileNames;
import com.inet.pdfc.util.Pair;
import com.inet.plugin.fs.ZipResourceFile;
import com.inet.taskplanner.server.api.result.FileResult;
import com.inet.taskplanner.server.api.result.LocalFileResult;
import com.inet.taskplanner.server.api.result.ResourceFileResult;

import java.awt.Color;
import java.awt.Dimension;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import javax.annotation.SuppressFBWarnings;

/**
 * Export the result model as png
 */
public class PngExportResult implements ExportResultContainer.ExportTask {

    /**
     * Set only when the export turned out to be a zip archive; both the reuse check and release
     * depend on it.
     */
    private ZipFile     zipFile;
    /**
     * Assigned inside the presenter's getExportStream callback, so it is only known after the
     * presenter has run.
     */
    private File        tempZip;
    private GUID        guid;
    private IOException error;
    private boolean     onlyPagesWithDiffs;

    public PngExportResult( GUID guid, boolean onlyPagesWithDiffs ) {
        this.guid = guid;
        this.onlyPagesWithDiffs = onlyPagesWithDiffs;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDescription() {
        return "Image Export of GUID " + guid;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<FileResult> getFileResults() throws Exception {
        // Only the zip case is cached; after a single PNG, zipFile stays null, so the next call
        // renders again.
        if( zipFile != null ) {
            return toFileResults( zipFile );
        }
        if( error != null ) {
            throw error;
        }
        try {
            File dirFile = Files.createTempDirectory( "PDFC_Export_" ).toFile();
            ComparePersistence persistence = AbstractComparisonJob.getPersistenceFactory().getPersistence( guid );
            DifferencesPNGPresenter presenter = new DifferencesPNGPresenter( dirFile ) {

                @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "A temporary file is being created using information that was previously checked.")
                @Override
                protected OutputStream getExportStream() throws IOException {
                    String prefix = getDefaultExportName( "export" );
                    tempZip = File.createTempFile( prefix, ".zip" );
                    return new FileOutputStream( tempZip );
                }
            };
            // A fresh DefaultSetting is used instead of the comparison's own settings; header,
            // footer and scaling to page height are always switched on.
            Settings setting = new DefaultSetting();
            setting.setEnabled( onlyPagesWithDiffs, OPTION.ONLYPAGESWITHDIFFS );
            setting.setEnabled( true, EXPORT.FOOTER, EXPORT.HEADER, EXPORT.SCALETOPAGEHEIGHT );

            // The canvas is sized so the largest left and right pages fit side by side.
            Dimension size = computeExportSize( persistence );
            presenter.setSize( size.width, size.height );
            presenter.setBackgroundColor( Color.WHITE );
            ResultModel resultModel = persistence.getResult();
            if( resultModel != null ) {
                // This local shadows the field and holds the model's current option, which the
                // finally block writes back, so the stored model keeps that value even if the
                // export throws.
                boolean onlyPagesWithDiffs = resultModel.isVisible( OPTION.ONLYPAGESWITHDIFFS );
                try {
                    persistence.executeImmediatelyPresenters( setting, presenter );
                } finally {
                    Settings settings2 = resultModel.getSettings();
                    settings2.setEnabled( onlyPagesWithDiffs, OPTION.ONLYPAGESWITHDIFFS );
                    resultModel.setSetting( settings2 );
                }
            }

            try {
                // A ZipException here means the presenter wrote a plain PNG rather than an
                // archive.
                zipFile = new ZipFile( tempZip );
            } catch( ZipException ex ) {
                // the export is not a zip archive but a single png
                List<FileResult> results = new ArrayList<>();
                results.add( new LocalFileResult( tempZip, true ) {

                    /**
                     * {@inheritDoc}
                     */
                    @Override
                    public String getFileName() {
                        // Overrides the name of the temporary file with the standard export name
                        // and a png extension.
                        return ExportFileNames.getExportFilename( guid, "export", "png" );
                    }
                } );
                return results;
            }
        } catch( IOException ex ) {
            error = ex;
            throw ex;
        }
        return toFileResults( zipFile );
    }

    /**
     * compute the export size from the largest pdf pages
     *
     * @param persistence the persistence
     * @return the computed dimension
     * @throws IOException if export is not possible
     */
    static Dimension computeExportSize( ComparePersistence persistence ) throws IOException {
        ResultModel model = persistence.getResult();
        // The pair is keyed by side: true is the left document, false the right. Each side starts
        // at 0x0 and grows to its largest page width and height.
        Pair exportSize = new Pair( new Dimension(), new Dimension() );
        for( boolean left : new boolean[]{true, false} ) {
            Dimension currentSize = (Dimension)exportSize.get( left );
            for( int i = 0, count = model.getPageCount( left ); i < count; i++ ) {
                ResultPage page = model.getPage( i, left );
                currentSize.width = Math.max( currentSize.width, page.getWidth() );
                currentSize.height = Math.max( currentSize.height, page.getHeight() );
            }
        }
        // For example, if the left side has 600x800 and the right side 500x850, the width is
        // 10+600+20+500 = 1130 and the height is 10+850+20 = 880.
        return new Dimension( 10 + ((Dimension)exportSize.get( true )).width + 20 + ((Dimension)exportSize.get( false )).width,
                10 + Math.max( ((Dimension)exportSize.get( true )).height, ((Dimension)exportSize.get( false )).height ) + 20 );
    }

    private static List<FileResult> toFileResults( ZipFile zipFile ) throws IOException {
        List<FileResult> result = new ArrayList<>();
        // Every entry wraps the same ZipFile, so the results can only be read until release closes
        // it.
        zipFile.stream().forEach( zipEntry -> result.add( new ResourceFileResult( new ZipResourceFile( zipFile, zipEntry ) ) ) );
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void release() {
        if( zipFile != null ) {
            try {
                zipFile.close();
            } catch( IOException e ) {
                // ignore
            }
            // After a single PNG export, zipFile is null, so release does nothing.
            tempZip.delete();
        }
    }
}
