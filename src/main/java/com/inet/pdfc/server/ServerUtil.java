package com.inet.pdfc.server;

import com.inet.pdfc.config.Settings;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.presenter.BasePresenter;
import com.inet.pdfc.presenter.DifferencesPDFPresenter;
import com.inet.pdfc.presenter.DifferencesPNGPresenter;
import com.inet.pdfc.presenter.ExportPresenter;
import com.inet.pdfc.presenter.ReportPresenter;
import com.inet.pdfc.results.ResultModel;
import com.inet.pdfc.server.model.ExportSetting;
import com.inet.pdfc.server.model.ExportSetting.ExportFormat;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Helpers of the comparison server to export stored comparisons.
 */
public class ServerUtil
{
    /**
     * Returns a file name for an export of a comparison: its title, else the names of the two documents, with the
     * given suffix. Characters that are not allowed in file names are replaced by '_'.
     *
     * @param persistence the comparison
     * @param suffix the suffix with the dot, e.g. ".pdf"
     * @return the file name
     */
    @Nonnull
    public static String getFileName( @Nonnull ComparePersistence persistence, @Nonnull String suffix )
    {
        String name = persistence.getMetaProperty( "title" );
        if( name == null || name.trim().isEmpty() )
        {
            String first = baseName( persistence.getMetaProperty( "first.name" ) );
            String second = baseName( persistence.getMetaProperty( "second.name" ) );
            name = first == null || second == null ? "comparison" : first + "_" + second;
        }
        return name.trim().replaceAll( "[\\\\/:*?\"<>|\\p{Cntrl}]", "_" ) + suffix;
    }

    /**
     * Returns a document name without the extension.
     *
     * @param name the name or null
     * @return the name without extension, null if empty
     */
    @Nullable
    private static String baseName( @Nullable String name )
    {
        if( name == null || name.trim().isEmpty() )
        {
            return null;
        }
        name = name.trim();
        int dot = name.lastIndexOf( '.' );
        return dot > 0 ? name.substring( 0, dot ) : name;
    }

    /**
     * Exports the result of a stored comparison into a stream: the pages with their differences as PDF or PNG, or a
     * report in one of the report formats.
     *
     * @param persistence the comparison
     * @param out the stream to write to, it is not closed
     * @param setting the options of the export
     * @param settings the visibility settings (which differences and which export options are on) or null for those
     *            of the comparison
     * @throws IOException if the result can not be read or the export fails
     */
    public static void exportComparePersistence( @Nonnull ComparePersistence persistence, @Nonnull OutputStream out,
                                                 @Nonnull ExportSetting setting, @Nullable Settings settings ) throws IOException
    {
        ResultModel model = persistence.getResult();
        if( model == null )
        {
            throw new IOException( "The comparison " + persistence.getGUID() + " has no result." );
        }
        if( settings != null )
        {
            model.setSetting( settings );
        }
        BasePresenter presenter;
        ExportFormat format = setting.getExportFormat();
        switch( format )
        {
            case PDF:
                DifferencesPDFPresenter pdf = new DifferencesPDFPresenter( out );
                pdf.setPassword( setting.getOwnerPass() );
                pdf.setReplaceSystemFonts( setting.isReplaceSystemFonts() );
                if( setting.getPageWidth() > 0 && setting.getPageHeight() > 0 )
                {
                    pdf.setPagelayout( setting.getPageWidth(), setting.getPageHeight(), 10, 10, 10, 10 );
                }
                pdf.setPrintRange( setting.getStartPage(), setting.getEndPage() );
                pdf.setPaintSides( paintSides( setting ) );
                presenter = pdf;
                break;
            case PNG:
                DifferencesPNGPresenter png = new DifferencesPNGPresenter( new File( System.getProperty( "java.io.tmpdir" ) ) )
                {
                    @Override
                    protected OutputStream getExportStream()
                    {
                        return out;
                    }
                };
                if( setting.getPageWidth() > 0 && setting.getPageHeight() > 0 )
                {
                    png.setSize( setting.getPageWidth(), setting.getPageHeight() );
                }
                png.setPrintRange( setting.getStartPage(), setting.getEndPage() );
                png.setPaintSides( paintSides( setting ) );
                presenter = png;
                break;
            default:
                ReportPresenter report = new ReportPresenter( setting.isReportDetailed(), setting.isReportAppendSetting(), format.getFormat(), out );
                report.setPassword( setting.getOwnerPass() );
                presenter = report;
        }
        try
        {
            presenter.executeImmediately( model );
        }
        catch( IOException | RuntimeException e )
        {
            throw e;
        }
        catch( Exception e )
        {
            throw new IOException( e );
        }
    }

    /**
     * Returns the sides to paint of an export.
     *
     * @param setting the options of the export
     * @return the bitmask of {@link ExportPresenter}
     */
    private static byte paintSides( @Nonnull ExportSetting setting )
    {
        switch( setting.getExportPage() )
        {
            case FIRST:
                return ExportPresenter.PAINT_LEFT;
            case SECOND:
                return ExportPresenter.PAINT_RIGHT;
            default:
                return ExportPresenter.PAINT_BOTH;
        }
    }
}
