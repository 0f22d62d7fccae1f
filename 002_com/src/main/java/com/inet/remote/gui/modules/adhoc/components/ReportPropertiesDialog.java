/*
 * Shows a dialog with the product version, the layout name of the report page and the report file
 * name, plus a button to download zipped report data. The constructor builds the labels and sends
 * a ReportInfo request with the dialog itself as listener. That same actionPerformed then handles
 * both the response, which fills in the file name and the data, and the download button. The
 * download serves the stored bytes through an inner provider.
 */
package com.inet.remote.gui.modules.adhoc.components;

import com.inet.adhoc.base.model.AHCommand;
import com.inet.adhoc.base.model.ReportInfoVO;
import com.inet.adhoc.base.page.Page;
import com.inet.adhoc.base.page.PageType;
import com.inet.adhoc.io.IResponse;
import com.inet.adhoc.io.Request;
import com.inet.remote.gui.i18n.MessageBundle;
import com.inet.remote.gui.modules.adhoc.AdhocWorkspace;
import com.inet.remote.gui.modules.adhoc.page.ReportPage;
import com.inet.remote.gui.style.AdHocStyle;
import com.inet.report.BaseUtils;

import java.io.IOException;
import java.io.OutputStream;

import nextapp.echo2.app.Alignment;
import nextapp.echo2.app.ApplicationInstance;
import nextapp.echo2.app.Button;
import nextapp.echo2.app.Column;
import nextapp.echo2.app.Extent;
import nextapp.echo2.app.Grid;
import nextapp.echo2.app.Insets;
import nextapp.echo2.app.Label;
import nextapp.echo2.app.Row;
import nextapp.echo2.app.WindowPane;
import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;
import nextapp.echo2.app.filetransfer.Download;
import nextapp.echo2.app.filetransfer.DownloadProvider;
import nextapp.echo2.app.layout.ColumnLayoutData;

/**
 * Dialog containing generator properties.
 */
public class ReportPropertiesDialog extends WindowPane implements ActionListener
{

    /**
     * Also supplies the base of the downloaded file's name.
     */
    private Label fileNameLabel;

    /**
     * Null until the ReportInfo response arrives, and stays null if the response carries no zipped
     * data.
     */
    private byte[] data;

    private Button downloadButton;

    /**
     * Create a new <code>ReportPropertiesDialog</code>.
     *
     * @param server the workspace
     * @param lang the messages
     */
    public ReportPropertiesDialog( AdhocWorkspace server, MessageBundle lang )
    {
        setStyleName( AdHocStyle.windowDialog.getName() );
        setHeight( new Extent( 210 ) );
        setTitle( lang.getMsg( "Application.name" ) );

        ColumnLayoutData cd = new ColumnLayoutData();
        cd.setAlignment( new Alignment( 4, 4 ) );

        Label headingLabel = new Label( lang.getMsg( "Application.name" ) );
        headingLabel.setStyleName( AdHocStyle.labelOnPageBGheading1.getName() );
        headingLabel.setLayoutData( cd );

        Label versionLabel = new Label( lang.getMsg( "info.version" ) );
        versionLabel.setStyleName( AdHocStyle.labelOnPageBGBold.getName() );
        Label layoutNameLabel = new Label( lang.getMsg( "info.layout" ) );
        layoutNameLabel.setStyleName( AdHocStyle.labelOnPageBGBold.getName() );
        Label fileLabel = new Label( lang.getMsg( "info.file" ) );
        fileLabel.setStyleName( AdHocStyle.labelOnPageBGBold.getName() );

        Label version = new Label( BaseUtils.getVersion() );
        version.setStyleName( AdHocStyle.labelOnPageBG.getName() );
        // Assumes the workspace's Report page is a ReportPage and reads its layout name once, when
        // the dialog is built.
        Label layoutName = new Label( ( (ReportPage)server.getPage( PageType.Report ) ).getLayoutName() );
        layoutName.setStyleName( AdHocStyle.labelOnPageBG.getName() );
        fileNameLabel = new Label();
        fileNameLabel.setStyleName( AdHocStyle.labelOnPageBG.getName() );

        Column column = new Column();
        column.add( headingLabel );
        // Two columns, so the six labels form three caption and value rows.
        Grid grid = new Grid( 2 );
        grid.setInsets( new Insets( 5 ) );
        grid.add( versionLabel );
        grid.add( version );
        grid.add( layoutNameLabel );
        grid.add( layoutName );
        grid.add( fileLabel );
        grid.add( fileNameLabel );
        column.add( grid );

        downloadButton = new Button( lang.getMsg( "info.download" ) );
        downloadButton.setStyleName( AdHocStyle.buttonSmall.getName() );
        downloadButton.addActionListener( this );

        Row buttonRow = new Row();
        buttonRow.setInsets( new Insets( 5 ) );
        buttonRow.setLayoutData( cd );
        buttonRow.add( downloadButton );
        column.add( buttonRow );

        add( column );
        Page currentPage = new Page( PageType.CSVData, null, null );
        Request request = new Request( AHCommand.ReportInfo, currentPage, null );
        // Passing this makes the response arrive in actionPerformed, where it is told apart from
        // button clicks by its source.
        server.sendRequest( request, this, AHCommand.ReportInfo.name(), false );
    }

    @Override
    public void actionPerformed( ActionEvent ae )
    {
        // A download-button click starts a download and never reads a response.
        if( ae.getSource() == downloadButton )
        {
            ZipDownloadProvider scdp = new ZipDownloadProvider();
            // The provider reads data and the label only when the download runs, not when it is
            // queued.
            ApplicationInstance.getActive().enqueueCommand( new Download( scdp, true ) );
            return;
        }
        // Every source other than the download button is taken to be the ReportInfo response, and
        // its page's user choices to be a ReportInfoVO.
        ReportInfoVO vo =
            (ReportInfoVO)( (IResponse)ae.getSource() ).getCurrentPage().getUserChoices();
        fileNameLabel.setText( vo.getFileName() );
        data = vo.getZippedXmlData();
        // With no data there is nothing to offer, so the button is switched off.
        if( data == null )
        {
            downloadButton.setEnabled( false );
        }
    }

    /**
     * Serves the bytes held in data as a zip file.
     */
    private class ZipDownloadProvider implements DownloadProvider
    {

        @Override
        public String getContentType()
        {
            return "application/zip";
        }

        @Override
        public String getFileName()
        {
            // A file name of "report.xml" gives "report.xml_debug.zip".
            return fileNameLabel.getText() + "_debug.zip";
        }

        @Override
        public int getSize()
        {
            // Reports the exact byte count written by writeFile.
            return data.length;
        }

        @Override
        public void writeFile( OutputStream out ) throws IOException
        {
            // Writes the whole array in one call.
            out.write( data );
        }

    }

}
