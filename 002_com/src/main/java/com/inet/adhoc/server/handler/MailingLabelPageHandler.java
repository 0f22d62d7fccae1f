/*
 * Connects the mailing-label settings in ReportProperties with a MailingLabel UI page. createPage
 * reads label size, gaps, margins and fill order from the engine, then offers either a matching
 * predefined label or a custom one. fillEngine writes a chosen MailingLabelVO back, or switches
 * label layout off when no VO is given. isMailingLabelReport is the test both sides share:
 * multi-column formatting must be on, and label width and height must both be positive.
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

public class MailingLabelPageHandler implements PageHandler
{

    @Override
    public Page createPage( Engine engine, PageInfo info )
    {
        // An empty report never gets a label page.
        if( info.isEmptyReport() )
        {
            return null;
        }

        // If the properties cannot be read, reportProperties stays null and the method returns
        // null below.
        ReportProperties reportProperties = null;
        try
        {
            reportProperties = engine.getReportProperties();
        }
        catch( ReportException ex )
        {
            if( BaseUtils.gk() )
            {
                BaseUtils.warning( ex );
            }
        }

        if( isMailingLabelReport( engine ) && reportProperties != null )
        {
            Page lablePage = new Page( PageType.MailingLabel );

            int labelWidth = reportProperties.getLabelWidth();
            int labelHeight = reportProperties.getLabelHeight();
            int hGap = reportProperties.getHorizontal();
            int vGap = reportProperties.getVertical();
            Insets margins = new Insets( reportProperties.getMarginTop(), reportProperties.getMarginLeft(),
                                         reportProperties.getMarginBottom(), reportProperties.getMarginRight() );
            // This VO, with an empty name, is only used to compare dimensions with the predefined
            // labels.
            MailingLabelVO vo = new MailingLabelVO( "", labelWidth, labelHeight, hGap, vGap, margins );
            MailingLabelVO labelForPageSetup = null;
            //try to find the correct label
            for( int i = 0; i < MailingLabelVO.MAILIG_LABELS.length; i++ )
            {
                // The first predefined label with equal dimensions wins; the fill order is set on
                // its copy below.
                if( vo.equalDimension( MailingLabelVO.MAILIG_LABELS[i] ) )
                {
                    labelForPageSetup = MailingLabelVO.MAILIG_LABELS[i].copy();
                    break;
                }
            }
            //create a custom mailing label if we cold not find a one in the predefined labels
            if( labelForPageSetup == null )
            {
                // No predefined label matched, so the current values are offered under the name
                // key mailingLabels.custom.
                labelForPageSetup = new MailingLabelVO( "mailingLabels.custom", labelWidth, labelHeight, hGap, vGap,
                                                        margins );
            }
            // isAcrossThenDown is carried over as rightDown, so the page shows the report's fill
            // order.
            labelForPageSetup.setRightDown( reportProperties.isAcrossThenDown() );
            lablePage.setUserChoices( labelForPageSetup );
            return lablePage;
        }
        return null;
    }

    @Override
    public Engine fillEngine( Engine engine, VO pageVO, PageInfo info, DataInfo dataInfo ) throws ReportException
    {
        ReportProperties reportProperties = engine.getReportProperties();
        MailingLabelVO labelVO = (MailingLabelVO)pageVO;
        // A null VO turns label layout off; with width and height set to 0, isMailingLabelReport
        // returns false for this engine afterwards.
        if( pageVO == null )
        {
            reportProperties.setFormatWithMultipleColumns( false );
            reportProperties.setLabelWidth( 0 );
            reportProperties.setLabelHeight( 0 );
        }
        else
        {
            if( BaseUtils.isDebug() )
            {
                BaseUtils.debug( "[AdHoc] set mailing label properties" );
            }
            // Margins are first reset to 0 and then taken from the VO's Insets. Width, height and
            // gaps are cast to int before storing. Group formatting with multiple columns and form
            // printing are turned off.
            reportProperties.setFormatWithMultipleColumns( true );
            reportProperties.setMarginTop( 0 );
            reportProperties.setMarginBottom( 0 );
            reportProperties.setMarginLeft( 0 );
            reportProperties.setMarginRight( 0 );
            Insets margins = labelVO.getMargins();
            reportProperties.setMarginTop( margins.top );
            reportProperties.setMarginBottom( margins.bottom );
            reportProperties.setMarginLeft( margins.left );
            reportProperties.setMarginRight( margins.right );
            reportProperties.setLabelWidth( (int)labelVO.getWidth() );
            reportProperties.setLabelHeight( (int)labelVO.getHeight() );
            reportProperties.setHorizontal( (int)labelVO.getHGap() );
            reportProperties.setVertical( (int)labelVO.getVGap() );
            reportProperties.setAcrossThenDown( labelVO.isRightDown() );
            reportProperties.setFormatGroupsWithMultipleColumn( false );
            reportProperties.setFormPrint( false );
            reportProperties.setLabelName( labelVO.getName() );
        }
        return engine;
    }

    /**
     * Checks whether the specified engine supports multi column.
     * 
     * @param engine
     *            the engine
     * @return <code>true</code> if the report can be displayed as a mailing label report, otherwise <code>false</code>
     */
    public static boolean isMailingLabelReport( Engine engine )
    {
        try
        {
            ReportProperties reportProperties = engine.getReportProperties();
            // All three checks are needed; e.g. multi-column formatting on with a label height of
            // 0 does not count as a label report.
            return reportProperties.isFormatWithMultipleColumns() && reportProperties.getLabelWidth() > 0
                && reportProperties.getLabelHeight() > 0;
        }
        catch( ReportException ex )
        {
            if( BaseUtils.gk() )
            {
                BaseUtils.warning( ex );
            }
            // If the properties cannot be read, the report is treated as not a label report.
            return false;
        }
    }

}
