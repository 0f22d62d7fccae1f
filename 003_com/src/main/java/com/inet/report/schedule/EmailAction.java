package com.inet.report.schedule;

import com.inet.report.Engine;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Properties;
import java.util.Random;
import java.util.StringTokenizer;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

/**
 * The EmailAction sends a mail containing reports as attachment. Many properties of this mail can be configured, such
 * as the subject, recipients, etc.
 */
public class EmailAction extends ScheduleAction
{

    /**
     * Each address field holds semicolon-separated addresses as entered; they are parsed only at
     * validation and at send time.
     */
    private String toAddresses, ccAddresses, bccAddresses, subject, message;

    private boolean attachReport;

    private boolean zipAttachment;

    /**
     * Transforms a ; separated string of mail adresses into an array of e-mail addresses.
     */
    private static InternetAddress[] parseAddresses( String addresses )
        throws AddressException
    {
        // Null, empty or blank input yields null rather than an empty array; callers treat null as
        // no recipients.
        if( addresses != null && addresses.trim().length() != 0 )
        {
            ArrayList result = new ArrayList();
            // Tokens are not trimmed, so text around each semicolon is passed unchanged to
            // InternetAddress.
            StringTokenizer st = new StringTokenizer( addresses, ";" );
            while( st.hasMoreTokens() )
                result.add( st.nextToken() );
            int s = result.size();

            // Reached for input made only of semicolons, which produces no tokens.
            if( s == 0 )
            {
                return null;
            }

            InternetAddress[] addrs = new InternetAddress[s];
            for( int i = 0; i < s; i++ )
            {
                addrs[i] = new InternetAddress( (String)result.get( i ) );
            }
            return addrs;
        }
        else
            return null;
    }

    /**
     * Queries the value of the attach report property. This value determines if the reports are attached to the email.
     */
    public boolean isAttachReport()
    {
        return attachReport;
    }

    /**
     * Sets the value of the attach report property. See isAttachReport().
     */
    public void setAttachReport( boolean attachReport )
    {
        this.attachReport = attachReport;
    }

    /**
     * Queries the E-Mail addresses, that are set as BCs ('blind copy') recipients. As these mails are not written in
     * the message header, BC-recipients are not indicated in the received email.
     */
    public String getBc()
    {
        return bccAddresses;
    }

    /**
     * Sets the E-Mail addresses, that are set as BCs ('blind copy') recipients. {@link #getBc} for more information
     */
    public void setBc( String bccAddresses )
    {
        this.bccAddresses = bccAddresses;
    }

    /**
     * Queries the E-Mail addresses, that are set as CCs ('carbon copy') recipients. CCs will be written into the mail
     * header, so recipients can see all other CC-recipients of this mail.
     */
    public String getCc()
    {
        return ccAddresses;
    }

    /**
     * Sets the E-Mail addresses, that are set as CCs ('carbon copy') recipients. {@link #getCc} for more information
     */
    public void setCc( String ccAddresses )
    {
        this.ccAddresses = ccAddresses;
    }

    /**
     * Queries the message of this mail. This text is sent as the mail's body.
     */
    public String getMessage()
    {
        return message;
    }

    /**
     * Sets the Message; see {@link #getMessage} for more information
     */
    public void setMessage( String message )
    {
        this.message = message;
    }

    /**
     * Queries the subject of this mail
     */
    public String getSubject()
    {
        return subject;
    }

    /**
     * Sets the mail subject
     */
    public void setSubject( String subject )
    {
        this.subject = subject;
    }

    /**
     * Queries the receiving e-mail addresses of this mail
     */
    public String getTo()
    {
        return toAddresses;
    }

    /**
     * Sets the E-Mail addresses to send this mail to.<br>
     * To set more than one EMail address, seperate the addresses with a ; (semicolon).
     */
    public void setTo( String toAddresses )
    {
        this.toAddresses = toAddresses;
    }

    /**
     * Returns a list of error messages of this class
     */
    public String[] getErrorMessages()
    {
        ArrayList result = new ArrayList();
        // A To address is required, but CC and BCC may be empty. Each problem adds its own message
        // so that all of them are reported together.
        if( getTo() == null || getTo().equals( "" ) )
            result.add( Messages.getMsg( "emailaction.err.no_to" ) );

        if( getMessage() == null || getMessage().equals( "" ) )
            result.add( Messages.getMsg( "emailaction.err.no_message" ) );

        if( getSubject() == null || getSubject().equals( "" ) )
            result.add( Messages.getMsg( "emailaction.err.no_subject" ) );

        try
        {
            // Parsing is done only to detect malformed addresses; the result is discarded.
            parseAddresses( getTo() );
        }
        catch( AddressException e )
        {
            result.add( Messages.getMsg( "emailaction.err.bad_to", new Object[] { getTo() } ) + e.getMessage() );
        }
        try
        {
            parseAddresses( getCc() );
        }
        catch( AddressException e )
        {
            result.add( Messages.getMsg( "emailaction.err.bad_cc", new Object[] { getCc() } ) + e.getMessage() );
        }
        try
        {
            parseAddresses( getBc() );
        }
        catch( AddressException e )
        {
            result.add( Messages.getMsg( "emailaction.err.bad_bc", new Object[] { getBc() } ) + e.getMessage() );
        }
        return (String[])result.toArray( new String[result.size()] );
    }

    /**
     * returns a unique path of a possible temp directory for the email attachments.
     *
     * @return a path
     */
    private static String createTempDirectoryPath()
    {
        String tempdir;
        try
        {
            // Reading the system property can be refused by a security manager, in which case the
            // path falls back to one relative to the root.
            tempdir = System.getProperty( "java.io.tmpdir" );
        }
        catch( Throwable e )
        {
            tempdir = "";
        }
        long time = System.currentTimeMillis();
        // Current time in hex plus a random int in hex gives a directory name that is unlikely to
        // collide between concurrent runs.
        String path = tempdir + "/" + Long.toHexString( time ) + Integer.toHexString( new Random().nextInt() );
        path += "/";
        return path;
    }

    /**
     * Sends a mail with attachments.
     *
     * @param toAddresses specifies the addresses to send the mail to
     * @param ccAddresses specifies the addresses to send the mail to as 'carbon copies' (cc)
     * @param bcAddresses specifies the addresses to send the mail to as 'blind carbon copies' (bc)
     * @param subject is the subject of the mail
     * @param messageText is the mail's text
     * @param messageSubType is the subtype of the mail's text
     * @param attachmentParts is an array of data sources to attach to the mail
     * @param headerProperties is a list of additional properties to add to the mail header
     */
    public static void sendMail( InternetAddress[] toAddresses, InternetAddress[] ccAddresses,
        InternetAddress[] bcAddresses, String subject, String messageText, String messageSubType,
        DataSource[] attachmentParts, Properties headerProperties ) throws Exception
    {
        Scheduler s = Scheduler.getInstance();
        String from = s.getScheduleRuntimeProperty( "sender" );
        String smtpHost = s.getScheduleRuntimeProperty( "smtphost" );
        String pop3Host = s.getScheduleRuntimeProperty( "pop3host" );
        String username = s.getScheduleRuntimeProperty( "user" );
        String password = s.getScheduleRuntimeProperty( "password" );
        String smtpPort = s.getScheduleRuntimeProperty( "smtpport" );
        String pop3Port = s.getScheduleRuntimeProperty( "pop3port" );
        // Blank or missing ports fall back to the standard SMTP port 25 and POP3 port 110.
        if( smtpPort == null || smtpPort.trim().length() == 0 )
            smtpPort = "25"; // default
        if( pop3Port == null || pop3Port.trim().length() == 0 )
            pop3Port = "110"; // default

        // The sender comes from the scheduler runtime properties; only its first address is used.
        // A missing sender makes this null, and setFrom then fails.
        InternetAddress[] fromAddresses = parseAddresses( from );
        // set the basic properties
        Properties prop = System.getProperties();

        // These settings are written into the JVM-wide system properties, so they are visible to
        // every mail session in the process.
        prop.put( "mail.smtp.host", smtpHost );
        prop.put( "mail.smtp.port", smtpPort );
        prop.put( "mail.pop3.port", pop3Port );

        // authentication modes: 1 = SMTP, 2 = POP3, 3 = both
        if( Scheduler.getEmailAuthMode() == 1
            || Scheduler.getEmailAuthMode() == 3 )
        {
            if( Messages.isDebug() )
                Messages.debug( Messages.getMsg( "debug.emailaction.using_smtp_auth" ) );
            prop.put( "mail.smtp.auth", "true" ); // use authenticated SMTP
        }
        // The session is created after the SMTP auth flag is set, so the flag takes effect for
        // this session.
        Session mailSession = Session.getInstance( prop, null );
        if( Scheduler.getEmailAuthMode() == 2
            || Scheduler.getEmailAuthMode() == 3 )
        {
            if( Messages.isDebug() )
                Messages.debug( Messages.getMsg( "debug.emailaction.using_pop3_auth" ) );
            try
            {
                if( pop3Host != null && pop3Host.trim().length() > 0 )
                {
                    // POP3 login before SMTP is used as a form of authentication. A failure here
                    // is only logged, and sending still proceeds.
                    Store pop3Store = mailSession.getStore( "pop3" );
                    pop3Store.connect( pop3Host, username, password );
                    pop3Store.close();
                }
            }
            catch( Throwable t )
            {
                if( Messages.isWarn() )
                {
                    Messages.warn( "emailaction.pop3_ignore" );
                    Messages.warn( t );
                }
            }
        }

        MimeMessage msg = new MimeMessage( mailSession );

        if( Messages.isParanoid() )
            Messages.paranoid( Messages.formatWithArg( "paranoid.emailaction.set_from_address", from ) );

        msg.setFrom( fromAddresses[0] );
        msg.setSubject( subject, "UTF-8" );
        msg.addRecipients( Message.RecipientType.TO, toAddresses );
        if( ccAddresses != null )
            msg.addRecipients( Message.RecipientType.CC, ccAddresses );
        if( bcAddresses != null )
            msg.addRecipients( Message.RecipientType.BCC, bcAddresses );

        if( headerProperties != null )
        {
            Object[] keys = headerProperties.keySet().toArray();
            for( int i = 0; i < keys.length; i++ )
                msg.setHeader( (String)keys[i], headerProperties.getProperty( (String)keys[i] ) );
        }

        Multipart mp = new MimeMultipart();

        // part 1: Body
        msg.setContent( mp );

        MimeBodyPart p = new MimeBodyPart();
        p.setText( messageText, "UTF-8", messageSubType );

        mp.addBodyPart( p );
        msg.saveChanges();

        if( attachmentParts != null )
        {
            for( int i = 0; i < attachmentParts.length; i++ )

            {
                if( Messages.isParanoid() )
                    Messages.paranoid( Messages.formatWithArg( "paranoid.emailaction.add_file_to_attachment",
                        attachmentParts[i].getName() ) );
                // part 2: Attachment
                p = new MimeBodyPart();
                p.setDataHandler( new DataHandler( attachmentParts[i] ) );
                p.setFileName( attachmentParts[i].getName() );
                p.setDisposition( MimeBodyPart.ATTACHMENT );

                mp.addBodyPart( p );
            }
        }
        // Called again so the headers reflect the attachments added after the first save.
        msg.saveChanges();

        // finally: send the Mail
        if( Messages.isParanoid() )
            Messages.paranoid( Messages.getMsg( "paranoid.emailaction.send_message" ) );
        // Mode 0 sends without credentials; any other mode connects explicitly with the configured
        // user and password.
        if( Scheduler.getEmailAuthMode() == 0 )
        {
            Transport.send( msg, msg.getAllRecipients() );
        }
        else
        {
            Transport trSmtp = mailSession.getTransport( "smtp" );
            trSmtp.connect( smtpHost, username, password );
            trSmtp.sendMessage( msg, msg.getAllRecipients() );
            // Not reached if sending throws, so the transport then stays open.
            trSmtp.close();
        }
    }

    /**
     * After connecting to the e-mail server, this action will send a mail with attached reports to the recipients, as
     * set in the EmailAction object.
     */
    public void action( final ExecutedTask task )
    {

        try
        {

            // These are additional properties that will be included in the mail
            // header.
            Properties headerProperties = new Properties();
            headerProperties.put( "i-net: product", "Acme Reporting" );
            headerProperties.put( "i-net: version", Engine.getVersion() );
            headerProperties.put( "i-net: sender", "Acme Task Runner" );

            // temp files and zip file handling
            String exportDirectoryName = createTempDirectoryPath();
            ArrayList filePaths = new ArrayList();
            // Works on a local copy so that forcing zip for HTML or SVG output does not change the
            // configured property.
            boolean zippedReports = this.zipAttachment;
            File zipFile = null;
            if( attachReport )
            {
                if( Messages.isDebug() )
                    Messages.debug( Messages.getMsg( "debug.emailaction.temp_files_for_attachment" ) );
                filePaths = Messages.exportReports( task, exportDirectoryName, null );
                // HTML and SVG exports can produce several files per report, so they are always
                // bundled into a zip.
                if( hasHtmlOrSvgExport( task ) )
                    zippedReports = true;
                if( zippedReports )
                {
                    if( Messages.isDebug() )
                        Messages.debug( Messages.getMsg( "debug.emailaction.zip_temp_files" ) );
                    zipFile = File.createTempFile( "email_reports", ".zip" );
                    zipFile.deleteOnExit();
                    boolean zipResult = Messages.zipDirectory( exportDirectoryName, zipFile );
                    // remove the files and add the zip file, only if the zip was successful
                    filePaths.clear();
                    if( zipResult )
                        filePaths.add( zipFile.getAbsolutePath() );
                }
            }

            if( Messages.isDebug() )
                Messages.debug( Messages.getMsg( "debug.emailaction.create_datasources" ) );
            DataSource[] attachments = new DataSource[filePaths.size()];
            for( int i = 0; i < filePaths.size(); i++ )
                attachments[i] =
                    createDataSource( (String)filePaths.get( i ), ( zippedReports ? "reports.zip" : null ) );

            if( Messages.isDebug() )
                Messages.debug( Messages.getMsg( "debug.emailaction.call_sendmail" ) );
            // Without attachReport the attachments array is empty and only the text body is sent.
            sendMail( parseAddresses( getTo() ), parseAddresses( getCc() ), parseAddresses( getBc() ), getSubject(),
                getMessage(), "plain", attachments, headerProperties );

            if( attachReport )
            {
                if( Messages.isDebug() )
                    Messages.debug( Messages.getMsg( "debug.emailaction.delete_temp_files" ) );

                // Cleanup runs only after a successful send; if any step throws, the temp
                // directory and zip file remain until exit.
                Messages.deleteDirectory( exportDirectoryName );

                // cleanup
                if( zippedReports )
                {
                    if( Messages.isDebug() )
                        Messages.debug( Messages.getMsg( "debug.emailaction.delete_zip_file" ) );

                    if( !zipFile.delete() )
                    {
                        if( Messages.isWarn() )
                            Messages.warn( Messages.getMsg( "scheduleutils.could_not_delete_file", new Object[] { zipFile
                                .getAbsolutePath() } ) );
                    }
                    else
                    {
                        if( Messages.isParanoid() )
                            Messages.paranoid( Messages.getMsg( "scheduleutils.temp_file_deleted", new Object[] { zipFile
                                .getAbsolutePath() } ) );
                    }
                }
            }
        }
        catch( Exception e )
        {
            if( Messages.isError() )
            {
                Messages.error( Messages.getMsg( "emailaction.err.during_execution" ) );
                Messages.error( e );
            }
            // Errors are recorded on the task rather than rethrown, so the other actions of the
            // task still run.
            task.getTask().addExecutionError( "EmailAction", e.getMessage() );
            return;
        }
    }

    /**
     * Checks if the given task is rendered with SVG or a HTML format
     *
     * @param task the task to check
     * @return true if one instance renders SVG or HTML, otherwise false
     */
    private static boolean hasHtmlOrSvgExport( final ExecutedTask task )
    {
        for( int reportIndex = 0; reportIndex < task.getReportCount(); reportIndex++ )
        {
            ExecutedReport report = task.getReport( reportIndex );
            for( int instanceIndex = 0; instanceIndex < report.getInstanceCount(); instanceIndex++ )
            {
                String exportMode = report.getInstance( instanceIndex ).getProperties().getProperty( "export_fmt" );
                // Formats are matched by prefix, so any format name starting with htm or svg
                // counts.
                if( exportMode != null && ( exportMode.startsWith( "htm" ) || exportMode.startsWith( "svg" ) ) )
                    return true;
            }
        }
        return false;
    }

    /**
     * Queries the value of the export as ZIP property, which was set before for this EmailAction object.
     */
    public boolean isZipAttachment()
    {
        return zipAttachment;
    }

    /**
     * Sets, if the report should be compressed before being attached to the mail.
     */
    public void setZipAttachment( boolean zipAttachment )
    {
        this.zipAttachment = zipAttachment;
    }

    /**
     * Creates a ByteArrayDataSource with the content of the given file.
     *
     * @param fileName the file name pointing to a file on disk
     * @param alias the alias to use for the data source instead of the file name. If it is null, the file name itself
     *            is used.
     * @return a ByteArrayDataSource with the data from the file and the name set to the alias or the file name.
     * @throws Exception on any IO or Mail error
     */
    private static DataSource createDataSource( final String fileName, final String alias ) throws Exception
    {
        File tempFile = new File( fileName );
        String name = alias;
        if( alias == null )
            name = tempFile.getName();
        ByteArrayDataSource ds = null;
        FileInputStream fis = new FileInputStream( fileName );
        // the mime type is always generic, the alias is only used for the name
        ds = new ByteArrayDataSource( fis, "application/x-unknown" );
        ds.setName( name );
        fis.close();
        return ds;
    }

    public String toString()
    {
        boolean something = super.toString().length() > 0;
        StringBuffer sb = new StringBuffer();

        sb.append( "[EmailAction] " );
        sb.append( "to=" );
        sb.append( toAddresses );
        sb.append( ", bcc=" );
        sb.append( bccAddresses );
        sb.append( ", cc=" );
        sb.append( ccAddresses );
        sb.append( ", subject=" );
        sb.append( subject );
        sb.append( ", attachreport(s)=" );
        sb.append( attachReport );
        sb.append( ", zipattachment=" );
        sb.append( zipAttachment );
        sb.append( ", message=" );
        sb.append( message );

        sb.append( something ? ( "\n" + super.toString() ) : "" );

        return sb.toString();
    }

}
