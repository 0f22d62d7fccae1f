/*
 * Converts between an engine's label report properties and a MailingLabelVO. createPage builds a
 * MailingLabel page only when the report is not empty and isMailingLabelEngine holds. It matches
 * the stored dimensions against the predefined MAILIG_LABELS and falls back to a custom label.
 * fillEngine writes a chosen label back into the properties, or switches label output off when the
 * VO is null.
 */
package com.inet.adhoc.server.handler;

import com.inet.adhoc.base.model.MailingLabelVO;
import com.inet.adhoc.base.model.VO;
import com.inet.adhoc.base.page.Page;
import com.inet.adhoc.base.page.PageType;
import com.inet.report.BaseUtils;
import com.inet.report.Engine;
import com.inet.report.ReportException;
import com.inet.report.ReportProperties;

import java.awt.Insets;

/**
 * Helper class to handle the mailing labels UI
 */
public class MailingLabelPageHandler implements PageHandler
{
    /**
     * {@inheritDoc}
     */
    @Override
    public Page createPage( Engine engine, ReportState reportState )
    {
        if( reportState.isEmptyReport() )
        {
            return null;
        }

        ReportProperties props = null;
        try
        {
            props = engine.getReportProperties();
        }
        catch( ReportException e )
        {
            if( BaseUtils.ht() )
            {
                BaseUtils.c( e );
            }
        }

        // A null props means getReportProperties failed, and in that case no page is built either.
        boolean mailingLabelFormat = isMailingLabelEngine( engine );
        if( !mailingLabelFormat || props == null )
        {
            return null;
        }

        Page page = new Page( PageType.MailingLabel );

        int width = props.getLabelWidth();
        int height = props.getLabelHeight();
        int xgap = props.getHorizontal();
        int ygap = props.getVertical();
        Insets margins = new Insets( props.getMarginTop(), props.getMarginLeft(), props.getMarginBottom(),
                                     props.getMarginRight() );
        // This VO serves only for the dimension comparison, so its name is left empty.
        MailingLabelVO mailingLabel = new MailingLabelVO( "", width, height, xgap, ygap, margins );

        MailingLabelVO pageMailingLabel = null;
        // The loop stops at the first predefined label with equal dimensions, and the page carries
        // that entry's copy().
        for( int i = 0; i < MailingLabelVO.MAILIG_LABELS.length; i++ )
        {
            if( mailingLabel.equalDimension( MailingLabelVO.MAILIG_LABELS[i] ) )
            {
                pageMailingLabel = MailingLabelVO.MAILIG_LABELS[i].copy();
                break;
            }
        }
        // When nothing matches, the label is named with the key mailingLabels.custom and uses the
        // engine's own values.
        if( pageMailingLabel == null )
        {
            pageMailingLabel = new MailingLabelVO( "mailingLabels.custom", width, height, xgap, ygap, margins );
        }

        // The across-then-down flag is not part of the dimension match, so it is always taken from
        // the engine.
        pageMailingLabel.setRightDown( props.isAcrossThenDown() );

        page.setUserChoices( pageMailingLabel );

        return page;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Engine fillEngine( Engine engine, VO VO, ReportState reportState, PageSettings settings )
                            throws ReportException
    {
        ReportProperties props = engine.getReportProperties();
        MailingLabelVO mailingLabel = (MailingLabelVO)VO;
        // A null VO clears the multiple-column format and sets label width and height to 0, so
        // isMailingLabelEngine returns false afterwards.
        if( mailingLabel == null )
        {
            props.setFormatWithMultipleColumns( false );
            props.setLabelWidth( 0 );
            props.setLabelHeight( 0 );
        }
        else
        {
            if( BaseUtils.isDebug() )
            {
                BaseUtils.debug( "[AdHoc] set mailing label properties" ); //$NON-NLS-1$
            }
            props.setFormatWithMultipleColumns( true );
            props.setMarginTop( 0 );
            props.setMarginBottom( 0 );
            props.setMarginLeft( 0 );
            props.setMarginRight( 0 );

            Insets margins = mailingLabel.getMargins();
            props.setMarginTop( margins.top );
            props.setMarginBottom( margins.bottom );
            props.setMarginLeft( margins.left );
            props.setMarginRight( margins.right );

            // The VO's width, height and gaps are cast to int, so fractional values are truncated.
            props.setLabelWidth( (int)mailingLabel.getWidth() );
            props.setLabelHeight( (int)mailingLabel.getHeight() );
            props.setHorizontal( (int)mailingLabel.getHGap() );
            props.setVertical( (int)mailingLabel.getVGap() );
            props.setAcrossThenDown( mailingLabel.isRightDown() );

            props.setFormatGroupsWithMultipleColumn( false );
            props.setFormPrint( false );
            props.setLabelName( mailingLabel.getName() );
            props.setLabelFormat( "User-Defined Label" ); //$NON-NLS-1$
        }

        return engine;
    }

    /**
     * Checks if it is a mailing labels report
     *
     * @param engine the engine
     * @return <code>true</code> if it is a mailing labels report
     */
    public static boolean isMailingLabelEngine( Engine engine )
    {
        try
        {
            ReportProperties props = engine.getReportProperties();
            // All three conditions must hold: multiple-column format on, and label width and
            // height both positive. Any ReportException gives false.
            return ( props.isFormatWithMultipleColumns() && props.getLabelWidth() > 0 && props.getLabelHeight() > 0 );
        }
        catch( ReportException e )
        {

            if( BaseUtils.ht() )
            {
                BaseUtils.c( e );
            }
            return false;
        }
    }
}
