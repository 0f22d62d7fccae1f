/*
 * Sends the results of an executed report task by mail. The action method exports the task's
 * reports into a fresh temporary directory, can zip them into one archive, reads each file into an
 * in-memory data source and passes recipients, subject, text and headers to the static sendMail.
 * sendMail takes the SMTP and POP3 settings from the Scheduler's runtime properties and the
 * authentication mode from Scheduler. When any step fails, action probes the mail server to decide
 * which execution error to record on the task. executionDate is set at the start of each run and
 * is read by formatDateSuffix, so the suffix is only valid during action.
 */
package com.inet.report.schedule;

import com.inet.report.Engine;
import com.inet.report.mail.MailAuthenticationMethod;
import com.inet.report.mail.MailServerProbe;
import com.inet.report.mail.MailServerProbeResult;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.Random;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

/**
 * A schedule action which sends the results of report tasks by mail.
 */
public class EmailAction extends ScheduleAction {

    /**
     * Kept as the raw address string and only parsed into InternetAddress values by
     * SchedulerValidator.parseAddresses when a mail is sent; the same holds for cc and bcc.
     */
    private String toAddress;

    private String ccAddress;

    private String bccAddress;

    private String subject;

    private String message;

    /**
     * Defaults to true, so reports are exported into the temporary directory and attached unless
     * this is switched off.
     */
    private boolean attachReport = true;

    /**
     * Only the stored preference; action works on a local copy that it forces to true for html or
     * svg exports without changing this field.
     */
    private boolean zipAttachment;

    /**
     * Together with appendTime, picks which FileAction format builds the suffix passed to the
     * report export.
     */
    private boolean appendDate;

    private boolean appendTime;

    /**
     * Transient, so it is not kept when the action is serialized; it only holds the start time of
     * the current run.
     */
    private transient Date executionDate;

    /**
     * Returns whether the exported report shall be attached to the mail.
     * 
     * @return true if the report is attached
     */
    @Deprecated
    public boolean isAttachReport() {
        return attachReport;
    }

    /**
     * Setzt whether the exported report shall be attached to the mail.
     * 
     * @param attachReport true if the report is to be attached
     */
    @Deprecated
    public void setAttachReport( boolean attachReport ) {
        this.attachReport = attachReport;
    }

    /**
     * Returns the string representation of the bcc addresses.
     * 
     * @return the string with the addresses
     */
    public String getBc() {
        return bccAddress;
    }

    /**
     * Setzt the bcc addresses.
     * 
     * @param bccAddress a string containing all bcc addresses separated by comma
     */
    public void setBc( String bccAddress ) {
        this.bccAddress = bccAddress;
    }

    /**
     * Returns the string representation of the cc addresses.
     * 
     * @return the string with the addresses
     */
    public String getCc() {
        return ccAddress;
    }

    /**
     * Setzt the cc addresses.
     * 
     * @param ccAddress a string containing all cc addresses separated by comma
     */
    public void setCc( String ccAddress ) {
        this.ccAddress = ccAddress;
    }

    /**
     * Returns the text message of the report mail.
     * 
     * @return the report mail message
     */
    public String getMessage() {
        return message;
    }

    /**
     * Setzt the text message of the report mail.
     * 
     * @param msg the report mail message
     */
    public void setMessage( String msg ) {
        this.message = msg;
    }

    /**
     * Returns the subject value of the report mail.
     * 
     * @return the report mail subject
     */
    public String getSubject() {
        return subject;
    }

    /**
     * Setzt the subject value of the report mail.
     * 
     * @param subject the report mail subject
     */
    public void setSubject( String subject ) {
        this.subject = subject;
    }

    /**
     * Returns the addresses of the report mail.
     * 
     * @return the report mail addresses
     */
    public String getTo() {
        return toAddress;
    }

    /**
     * Setzt the addresses of the report mail.
     * 
     * @param to the report mail addresses
     */
    public void setTo( String to ) {
        this.toAddress = to;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String[] getErrorMessages() {
        // The validator returns an untyped List of messages, which is copied into a String array
        // of the same size.
        List messages = SchedulerValidator.validateEmailAction( subject, message, toAddress, ccAddress, bccAddress );
        return (String[])messages.toArray( new String[messages.size()] );
    }

    /**
     * Builds a unique path for a temporary directory.
     * 
     * @return the name of the directory with a trailing '/'.
     */
    private static String createTempDirectoryPath() {
        // If reading the property throws, dir becomes empty and the path starts at the file system
        // root.
        String dir;
        try {
            dir = System.getProperty( "java.io.tmpdir" );
        } catch ( Throwable ex ) {
            dir = "";
        }
        long millisecs = System.currentTimeMillis();
        // The current time and a random int, both in hex, make the name unique per call; for
        // example, 255 ms and a random value of -1 give "ff" + "ffffffff". The directory itself is
        // not created here.
        String filename = dir + '/' + Long.toHexString( millisecs ) + Integer.toHexString( new Random().nextInt() );
        return filename + '/';
    }

    /**
     * Sends mails to recipients with attachments.
     * 
     * @param addressTo addresses
     * @param addressCc addresses
     * @param addressBcc addresses
     * @param subject subject of mail
     * @param message message in mail
     * @param formatMessage the MIME subtype of the message text (e.g. plain)
     * @param attachments containing all attachments
     * @param additionalHeaders email headers
     * @throws Exception exception is thrown in case of problems
     */
    public static void sendMail( InternetAddress[] addressTo, InternetAddress[] addressCc, InternetAddress[] addressBcc, String subject, String message, String formatMessage, DataSource[] attachments, Properties additionalHeaders ) throws Exception {
        Scheduler sc = Scheduler.getInstance();
        String sender = sc.getScheduleRuntimeProperty( "sender" );
        String smtp = sc.getScheduleRuntimeProperty( "smtphost" );
        String popHost = sc.getScheduleRuntimeProperty( "pop3host" );
        String user = sc.getScheduleRuntimeProperty( "user" );
        String password = sc.getScheduleRuntimeProperty( "password" );
        String smtpPort = sc.getScheduleRuntimeProperty( "smtpport" );
        String popPort = sc.getScheduleRuntimeProperty( "pop3port" );
        // A missing or blank port falls back to 25 for SMTP and 110 for POP3.
        if ( smtpPort == null || smtpPort.trim().length() == 0 ) {
            smtpPort = "25";
        }
        if ( popPort == null || popPort.trim().length() == 0 ) {
            popPort = "110";
        }

        // The sender goes through the same parser as the recipients; only the first parsed address
        // becomes the From header, and From is not set if none is parsed.
        InternetAddress[] addressFrom = SchedulerValidator.parseAddresses( sender );
        // add smtp
        Properties props = System.getProperties();
        props.put( "mail.smtp.host", smtp );
        props.put( "mail.smtp.port", smtpPort );
        props.put( "mail.pop3.port", popPort );

        // authentication mode: 0 = none, 1 = SMTP, 2 = POP3, 3 = SMTP and POP3
        if ( Scheduler.getAuthenticationMode() == 1 || Scheduler.getAuthenticationMode() == 3 ) {
            if ( ScheduleUtils.isDebug() )
                ScheduleUtils.debug( ScheduleUtils.getMsg( "debug.emailaction.using_smtp_auth" ) );
            props.put( "mail.smtp.auth", "true" );
        }
        Session session = Session.getInstance( props, null );
        // In modes 2 and 3, a POP3 login is opened and closed before sending. It is skipped when
        // no POP3 host is set, and any failure is only logged as a warning, so sending still goes
        // ahead.
        if ( Scheduler.getAuthenticationMode() == 2 || Scheduler.getAuthenticationMode() == 3 ) {
            if ( ScheduleUtils.isDebug() ) ScheduleUtils.debug( ScheduleUtils.getMsg( "debug.emailaction.using_pop3_auth" ) );
            try {
                String host = popHost;
                if ( host != null && host.trim().length() > 0 ) {
                    Store store = session.getStore( "pop3" );
                    store.connect( host, user, password );
                    store.close();
                }
            } catch ( Throwable th ) {
                if ( ScheduleUtils.isWarn() ) {
                    ScheduleUtils.warn( ScheduleUtils.getMsg( "emailaction.pop3_ignore" ) );
                    ScheduleUtils.warn( th );
                }
            }
        }
        MimeMessage msg = new MimeMessage( session );
        if ( ScheduleUtils.isParanoid() ) ScheduleUtils.paranoid( ScheduleUtils.getMsg( "paranoid.emailaction.set_from_address", sender ) );
        if ( addressFrom != null && addressFrom.length > 0 ) msg.setFrom( addressFrom[0] );
        // The subject is encoded as UTF-8, so non-ASCII subjects survive.
        msg.setSubject( subject, "UTF-8" );

        // add to
        msg.addRecipients( Message.RecipientType.TO, addressTo );

        // add cc
        if ( addressCc != null ) msg.addRecipients( Message.RecipientType.CC, addressCc );

        // and bcc recipients
        if ( addressBcc != null ) msg.addRecipients( Message.RecipientType.BCC, addressBcc );

        // add headers
        if ( additionalHeaders != null ) {

            Object[] keys = additionalHeaders.keySet().toArray();
            for ( int i = 0; i < keys.length; i++ ) {
                // setHeader replaces any earlier header of the same name, so these values override
                // the message's own headers.
                msg.setHeader( (String)keys[i], additionalHeaders.getProperty( (String)keys[i] ) );
            }
        }
        // The text is always the first body part; with formatMessage "plain" it becomes text/plain
        // in UTF-8.
        Multipart multipart = new MimeMultipart();
        // puts message to mail
        msg.setContent( multipart );
        MimeBodyPart messagePart = new MimeBodyPart();
        messagePart.setText( message, "UTF-8", formatMessage );
        multipart.addBodyPart( messagePart );
        msg.saveChanges();

        // add the attachments to the mail
        if ( attachments != null ) {
            // Each attachment becomes its own part, named after its data source so the recipient
            // sees that file name.
            for ( int i = 0; i < attachments.length; i++ ) {
                if ( ScheduleUtils.isParanoid() ) ScheduleUtils.paranoid( ScheduleUtils.getMsg( "paranoid.emailaction.add_file_to_attachment", attachments[i].getName() ) );
                MimeBodyPart messagePart2 = new MimeBodyPart();
                messagePart2.setDataHandler( new DataHandler( attachments[i] ) );
                messagePart2.setFileName( attachments[i].getName() );
                messagePart2.setDisposition( Part.ATTACHMENT );
                multipart.addBodyPart( messagePart2 );
            }
        }
        // Called again after the attachments are added so the message headers match the final
        // multipart content.
        msg.saveChanges();

        // send the mail
        if ( ScheduleUtils.isParanoid() ) ScheduleUtils.paranoid( ScheduleUtils.getMsg( "paranoid.emailaction.send_message" ) );
        // Mode 0 uses the static send with the session settings. Any other mode opens an SMTP
        // transport with the configured host, user and password.
        if ( Scheduler.getAuthenticationMode() == 0 )
            Transport.send( msg, msg.getAllRecipients() );
        else {
            Transport ts = session.getTransport( "smtp" );
            ts.connect( smtp, user, password );
            ts.sendMessage( msg, msg.getAllRecipients() );
            ts.close();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void action( ExecutedTask task ) {
        // Must come first: formatDateSuffix, called during the export below, formats this date.
        executionDate = new Date();
        try {
            Properties additionalHeaders = new Properties();
            additionalHeaders.put( "X-i-net-software-product", "i-net Clear Reports" );
            additionalHeaders.put( "X-i-net-software-product-version", Engine.getVersion() );
            additionalHeaders.put( "X-i-net-software-sender", "i-net Clear Reports Scheduler" );
            // A new unique directory per run keeps concurrent executions from mixing their
            // exported files.
            String tempDir = createTempDirectoryPath();
            ArrayList reportFiles = new ArrayList();
            File tempFileZip = null;
            // A local copy, so forcing zip for html or svg does not change the stored setting.
            boolean zipAttachment = this.zipAttachment;
            if ( ScheduleUtils.isDebug() ) ScheduleUtils.debug( ScheduleUtils.getMsg( "debug.emailaction.temp_files_for_attachment" ) );
            if ( attachReport ) {
                // Returns the paths of the exported files; they are read as Strings when the data
                // sources are built.
                reportFiles = ScheduleUtils.exportReportFiles( task, tempDir, formatDateSuffix() );
            }
            // An invalid task, or one that already has execution errors, ends the run here without
            // sending a mail.
            if ( !task.getTask().isValid() || task.getTask().getExecutionErrors().length > 0 ) return;
            // These exceptions are caught below and end up as execution errors on the task.
            if ( getMessage() == null ) throw new ScheduleException( ScheduleUtils.getMsg( "emailaction.err.no_message" ), "" );
            if ( getSubject() == null ) throw new ScheduleException( ScheduleUtils.getMsg( "emailaction.err.no_subject" ), "" );
            if ( hasHtmlOrSvgReport( task ) ) {
                // html and svg exports are always sent zipped
                zipAttachment = true;
            }
            if ( zipAttachment ) {
                if ( ScheduleUtils.isDebug() ) ScheduleUtils.debug( ScheduleUtils.getMsg( "debug.emailaction.zip_temp_files" ) );
                // deleteOnExit is a fallback in case the explicit delete after sending does not
                // run.
                tempFileZip = File.createTempFile( "email_reports", ".zip" );
                tempFileZip.deleteOnExit();
                // The whole temporary directory goes into one archive, and the list is replaced by
                // its path. If zipping fails the list stays empty and the mail is sent without
                // attachments.
                boolean success = ScheduleUtils.zipDirectory( tempDir, tempFileZip );
                reportFiles.clear();
                if ( success ) {
                    reportFiles.add( tempFileZip.getAbsolutePath() );
                }
            }
            if ( ScheduleUtils.isDebug() ) ScheduleUtils.debug( ScheduleUtils.getMsg( "debug.emailaction.create_datasources" ) );
            DataSource[] ds = new DataSource[reportFiles.size()];
            for ( int i = 0; i < reportFiles.size(); i++ ) {
                // Zipped mail always names its single attachment "reports.zip"; otherwise each
                // attachment keeps its file name.
                ds[i] = createDataSource( (String)reportFiles.get( i ), zipAttachment ? "reports.zip" : null );
            }
            if ( ScheduleUtils.isDebug() ) ScheduleUtils.debug( ScheduleUtils.getMsg( "debug.emailaction.call_sendmail" ) );
            sendMail( SchedulerValidator.parseAddresses( getTo() ), SchedulerValidator.parseAddresses( getCc() ), SchedulerValidator.parseAddresses( getBc() ), getSubject(), getMessage(), "plain", ds, additionalHeaders );
            // Cleanup only runs after a successful send; a zip file that cannot be deleted only
            // causes a warning.
            if ( attachReport ) {
                if ( ScheduleUtils.isDebug() ) ScheduleUtils.debug( ScheduleUtils.getMsg( "debug.emailaction.delete_temp_files" ) );
                ScheduleUtils.deleteDirectory( tempDir );
                if ( zipAttachment ) {
                    if ( ScheduleUtils.isDebug() ) ScheduleUtils.debug( ScheduleUtils.getMsg( "debug.emailaction.delete_zip_file" ) );
                    if ( !tempFileZip.delete() ) {
                        if ( ScheduleUtils.isWarn() ) ScheduleUtils.warn( ScheduleUtils.getMsg( "scheduleutils.could_not_delete_file", tempFileZip.getAbsolutePath() ) );
                    } else {
                        if ( ScheduleUtils.isParanoid() ) ScheduleUtils.paranoid( ScheduleUtils.getMsg( "scheduleutils.temp_file_deleted", tempFileZip.getAbsolutePath() ) );
                    }
                }
            }
        } catch ( Exception ex ) {
            if ( ScheduleUtils.isError() ) {
                ScheduleUtils.error( ScheduleUtils.getMsg( "emailaction.err.during_execution" ) );
                ScheduleUtils.error( ex );
            }
            // The settings are read again, unmodified, to check whether the failure came from the
            // mail configuration.
            Scheduler sc = Scheduler.getInstance();
            String sender = sc.getScheduleRuntimeProperty( "sender" );
            String smtp = sc.getScheduleRuntimeProperty( "smtphost" );
            String popHost = sc.getScheduleRuntimeProperty( "pop3host" );
            String user = sc.getScheduleRuntimeProperty( "user" );
            String password = sc.getScheduleRuntimeProperty( "password" );
            String smtpPort = sc.getScheduleRuntimeProperty( "smtpport" );
            String popPort = sc.getScheduleRuntimeProperty( "pop3port" );
            // Starts as a failure, so an invalid sender address or a missing or non-numeric port,
            // which makes Integer.valueOf throw, is reported as invalid mail settings.
            MailServerProbeResult result = MailServerProbeResult.INTERNAL_FAILURE;
            try {
                new InternetAddress( sender );// check for valid sender address
                result = new MailServerProbe()
                                               .setSmtpHost( smtp )
                                               .setSmtpPort( Integer.valueOf( smtpPort ) )
                                               .setAuthenticationMethod( MailAuthenticationMethod.fromID( Scheduler.getAuthenticationMode() ) )
                                               .setUser( user )
                                               .setPassword( password )
                                               .setPop3Host( popHost )
                                               .setPop3Port( Integer.valueOf( popPort ) )
                                               .probe();
            } catch ( Exception e ) {
                ScheduleUtils.error( ex );
            }
            // A failed probe gives a generic invalid-settings error; a good probe means the
            // settings work, so the actual failure detail is reported instead.
            if ( result != MailServerProbeResult.OK ) {
                task.getTask().addExecutionError( "EmailAction", ScheduleUtils.getMsg( "scheduleutils.invalidEmailSettings" ) );
            } else {
                Throwable cause = ex;
                // Walks the cause chain and stops at the first IOException with a non-empty
                // message, or at the last cause. For example, an exception wrapping a
                // SocketException "Connection reset" reports "java.net.SocketException: Connection
                // reset".
                while ( cause.getCause() != null && (!( cause instanceof IOException ) || cause.getMessage() == null || cause.getMessage().isEmpty()) ) {
                    cause = cause.getCause();
                }
                task.getTask().addExecutionError( "EmailAction", cause.getClass().getName() + ": " + cause.getMessage() );
            }
        }
    }

    /**
     * Checks whether any report instance of the task is exported as html or svg.
     * 
     * @param task the executed task
     * @return true if an html or svg export exists
     */
    private static boolean hasHtmlOrSvgReport( ExecutedTask task ) {
        // Checks every instance of every report; the first export format starting with "htm" or
        // "svg", such as "html", returns true. Instances with no format are skipped.
        for ( int i = 0; i < task.getReportCount(); i++ ) {
            ExecutedReport eReport = task.getReport( i );
            for ( int j = 0; j < eReport.getInstanceCount(); j++ ) {
                String outFormat = eReport.getInstance( j ).getProperties().getProperty( "export_fmt" );
                if ( outFormat != null && (outFormat.startsWith( "htm" ) || outFormat.startsWith( "svg" )) ) { return true; }
            }
        }
        return false;
    }

    public boolean isZipAttachment() {
        return zipAttachment;
    }

    public void setZipAttachment( boolean zipAttachment ) {
        this.zipAttachment = zipAttachment;
    }

    public boolean isAppendDate() {
        return appendDate;
    }

    public void setAppendDate( boolean appendDate ) {
        this.appendDate = appendDate;
    }

    public boolean isAppendTime() {
        return appendTime;
    }

    public void setAppendTime( boolean appendTime ) {
        this.appendTime = appendTime;
    }

    /**
     * Returns null when neither flag is set, which means no suffix. With both flags set, the
     * combined date and time format is used.
     */
    private String formatDateSuffix() {
        String dateTimeSuffix = null;
        if ( appendDate ) {
            if ( appendTime ) {
                dateTimeSuffix = FileAction.dateTimeFormat.format( executionDate );
            } else {
                dateTimeSuffix = FileAction.dateFormat.format( executionDate );
            }
        } else {
            if ( appendTime ) {
                dateTimeSuffix = FileAction.timeFormat.format( executionDate );
            }
        }
        if ( dateTimeSuffix != null ) {
            // Characters that are not allowed in file names become '_'; for example, a time of
            // "12:30" gives "12_30".
            dateTimeSuffix = dateTimeSuffix.replace( '*', '_' ).replace( '?', '_' ).replace( ':', '_' ).replace( '*', '_' ).replace( '<', '_' ).replace( '>', '_' );
        }
        return dateTimeSuffix;
    }

    /**
     * The whole file is read into memory, so the data source does not depend on the file, and the
     * temporary files can be deleted after sending. The content type is always the generic
     * "application/x-unknown".
     */
    private static DataSource createDataSource( String reportFile, String newFileName ) throws Exception {
        File f = new File( reportFile );

        String actualRFileName = newFileName == null ? f.getName() : newFileName;
        FileInputStream fin = new FileInputStream( reportFile );

        ByteArrayDataSource source = new ByteArrayDataSource( fin, "application/x-unknown" );
        source.setName( actualRFileName );

        fin.close();
        return source;
    }

    /**
     * Returns a string representation of EmailAction.
     * 
     * @return a string representation of EmailAction
     */
    @Override
    public String toString() {
        // The base class's text is added on a new line only when it is not empty.
        boolean hasbase = super.toString().length() > 0;

        StringBuffer s = new StringBuffer();
        s.append( "[EmailAction] " );

        s.append( "to=" );
        s.append( toAddress );

        s.append( ", bcc=" );
        s.append( bccAddress );

        s.append( ", cc=" );
        s.append( ccAddress );

        s.append( ", subject=" );
        s.append( subject );

        s.append( ", attachreport(s)=" );
        s.append( attachReport );

        s.append( ", zipattachment=" );
        s.append( zipAttachment );

        s.append( ", message=" );
        s.append( message );

        s.append( hasbase ? ( "\n" + super.toString() ) : "" );

        return s.toString();
    }
}
