/*
 * Scheduled action that mails the rendered reports of an executed task. action optionally writes
 * the task's reports to temporary files, zips them when asked or when any instance was exported as
 * HTML or SVG, wraps each file as an in-memory data source and hands everything to sendMail.
 * sendMail reads the mail settings from the scheduler's runtime properties, optionally
 * authenticates through SMTP and a POP3 login, builds a multipart message with the text first and
 * the attachments after it, and sends it to all recipients. Failures in action are logged and
 * recorded on the task instead of being thrown.
 */
package com.inet.report.schedule;

import com.inet.report.Engine;
import com.inet.report.list.StringList;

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

public class EmailAction extends ScheduleAction
{
    private String to;
    private String cc;
    private String bcc;
    private String subject;
    private String message;
    /**
     * When true, action creates temporary report files and attaches them; otherwise the mail
     * carries only the text part.
     */
    private boolean attachReport;
    /**
     * Only a preference: action zips anyway when an HTML or SVG export is present, without
     * changing this field.
     */
    private boolean zipAttachment;
    
    /**
     * Splits on semicolons, skipping empty tokens, and parses each token as an InternetAddress;
     * null or blank input, or input made only of semicolons, yields null rather than an empty
     * array, and the first malformed token throws AddressException.
     */
    private static InternetAddress[] parseAddresses(final String s) throws AddressException {
        if (s == null || s.trim().length() == 0) {
            return null;
        }
        final ArrayList<String> list = new ArrayList<String>();
        final StringTokenizer stringTokenizer = new StringTokenizer(s, ";");
        while (stringTokenizer.hasMoreTokens()) {
            list.add(stringTokenizer.nextToken());
        }
        int size;
        if ((size = list.size()) == 0) {
            return null;
        }
        final InternetAddress[] array = new InternetAddress[size];
        for (int i = 0; i < size; ++i) {
            array[i] = new InternetAddress(list.get(i));
        }
        return array;
    }
    
    public boolean isAttachReport() {
        return this.attachReport;
    }
    
    public void setAttachReport(final boolean attachReport) {
        this.attachReport = attachReport;
    }
    
    public String getBc() {
        return this.bcc;
    }
    
    public void setBc(final String bcc) {
        this.bcc = bcc;
    }
    
    public String getCc() {
        return this.cc;
    }
    
    public void setCc(final String cc) {
        this.cc = cc;
    }
    
    public String getMessage() {
        return this.message;
    }
    
    public void setMessage(final String message) {
        this.message = message;
    }
    
    public String getSubject() {
        return this.subject;
    }
    
    public void setSubject(final String subject) {
        this.subject = subject;
    }
    
    public String getTo() {
        return this.to;
    }
    
    public void setTo(final String to) {
        this.to = to;
    }
    
    /**
     * Returns an empty array when the action is complete. A missing recipient adds only the no_to
     * message, since parseAddresses returns null for it without throwing; bad-address messages end
     * with the parser's own message.
     */
    public String[] getErrorMessages() {
        final StringList list = new StringList();
        if (this.getTo() == null || this.getTo().equals("")) {
            list.add(ScheduleUtils.getString("emailaction.err.no_to"));
        }
        if (this.getMessage() == null || this.getMessage().equals("")) {
            list.add(ScheduleUtils.getString("emailaction.err.no_message"));
        }
        if (this.getSubject() == null || this.getSubject().equals("")) {
            list.add(ScheduleUtils.getString("emailaction.err.no_subject"));
        }
        try {
            parseAddresses(this.getTo());
        }
        catch (AddressException e) {
            list.add(ScheduleUtils.getString("emailaction.err.bad_to", new Object[] { this.getTo() }) + e.getMessage());
        }
        try {
            parseAddresses(this.getCc());
        }
        catch (AddressException e) {
            list.add(ScheduleUtils.getString("emailaction.err.bad_cc", new Object[] { this.getCc() }) + e.getMessage());
        }
        try {
            parseAddresses(this.getBc());
        }
        catch (AddressException e) {
            list.add(ScheduleUtils.getString("emailaction.err.bad_bc", new Object[] { this.getBc() }) + e.getMessage());
        }
        return list.toArray();
    }
    
    /**
     * Concatenates the current time in hex with a random int in hex and a trailing slash; for
     * example millis 255 and random 16 give "ff10/". A negative random int prints as eight hex
     * digits because toHexString treats it as unsigned.
     */
    private static String createTempDirName() {
        final long currentTimeMillis = System.currentTimeMillis();
        final String timeHex = Long.toHexString(currentTimeMillis);
        final String randomHex = Integer.toHexString(new Random().nextInt());
        final String s = timeHex + randomHex;
        return s + "/";
    }
    
    /**
     * Throws on any connect, parse or send failure and leaves reporting to the caller. The sender
     * property must parse to at least one address, because the first one becomes From.
     */
    public static void sendMail(final InternetAddress[] toAddresses, final InternetAddress[] ccAddresses, final InternetAddress[] bccAddresses, final String subject, final String text, final String subtype, final DataSource[] attachments, final Properties headers) throws Exception {
        final Scheduler instance;
        final String sender = (instance = Scheduler.getInstance()).getScheduleRuntimeProperty("sender");
        final String smtpHost = instance.getScheduleRuntimeProperty("smtphost");
        final String pop3Host = instance.getScheduleRuntimeProperty("pop3host");
        final String user = instance.getScheduleRuntimeProperty("user");
        final String password = instance.getScheduleRuntimeProperty("password");
        String smtpPort = instance.getScheduleRuntimeProperty("smtpport");
        String pop3Port = instance.getScheduleRuntimeProperty("pop3port");
        // Blank or missing ports fall back to the standard SMTP port 25 and POP3 port 110.
        if (smtpPort == null || smtpPort.trim().length() == 0) {
            smtpPort = "25";
        }
        if (pop3Port == null || pop3Port.trim().length() == 0) {
            pop3Port = "110";
        }
        final InternetAddress[] fromAddresses = parseAddresses(sender);
        final Properties mailProperties;
        (mailProperties = System.getProperties()).put("mail.smtp.host", smtpHost);
        mailProperties.put("mail.smtp.port", smtpPort);
        mailProperties.put("mail.pop3.port", pop3Port);
        // Auth modes 1 and 3 turn on SMTP authentication; modes 2 and 3 add the POP3 login below,
        // so mode 3 uses both.
        if (Scheduler.getEmailAuthMode() == 1 || Scheduler.getEmailAuthMode() == 3) {
            if (ScheduleUtils.isDebugEnabled()) {
                ScheduleUtils.debug(ScheduleUtils.getString("debug.emailaction.using_smtp_auth"));
            }
            mailProperties.put("mail.smtp.auth", "true");
        }
        final Session session = Session.getInstance(mailProperties, null);
        if (Scheduler.getEmailAuthMode() == 2 || Scheduler.getEmailAuthMode() == 3) {
            if (ScheduleUtils.isDebugEnabled()) {
                ScheduleUtils.debug(ScheduleUtils.getString("debug.emailaction.using_pop3_auth"));
            }
            // POP3 login before SMTP; failures are only logged
            try {
                final String host = pop3Host;
                if (pop3Host != null && host.trim().length() > 0) {
                    final Store store;
                    (store = session.getStore("pop3")).connect(host, user, password);
                    store.close();
                }
            }
            catch (Throwable t) {
                if (ScheduleUtils.isWarningEnabled()) {
                    ScheduleUtils.warn("emailaction.pop3_ignore");
                    ScheduleUtils.warn(t);
                }
            }
        }
        final Transport transport;
        (transport = session.getTransport("smtp")).connect(smtpHost, user, password);
        final MimeMessage mimeMessage = new MimeMessage(session);
        if (ScheduleUtils.isParanoidEnabled()) {
            ScheduleUtils.paranoid(ScheduleUtils.getString("paranoid.emailaction.set_from_address", sender));
        }
        // Only the first parsed sender address becomes From; any further semicolon-separated
        // senders are ignored.
        mimeMessage.setFrom(fromAddresses[0]);
        mimeMessage.setSubject(subject, "UTF-8");
        mimeMessage.addRecipients(Message.RecipientType.TO, toAddresses);
        if (ccAddresses != null) {
            mimeMessage.addRecipients(Message.RecipientType.CC, ccAddresses);
        }
        if (bccAddresses != null) {
            mimeMessage.addRecipients(Message.RecipientType.BCC, bccAddresses);
        }
        // Each header property is set with setHeader, so it replaces any header of the same name
        // rather than adding a second one.
        if (headers != null) {
            final Object[] headerNames = headers.keySet().toArray();
            for (int i = 0; i < headerNames.length; ++i) {
                mimeMessage.setHeader((String)headerNames[i], headers.getProperty((String)headerNames[i]));
            }
        }
        // The text body is always the first part; attachments follow in array order.
        final Multipart multipart = new MimeMultipart();
        mimeMessage.setContent(multipart);
        final MimeBodyPart mimeBodyPart;
        (mimeBodyPart = new MimeBodyPart()).setText(text, "UTF-8", subtype);
        multipart.addBodyPart(mimeBodyPart);
        mimeMessage.saveChanges();
        if (attachments != null) {
            for (int j = 0; j < attachments.length; ++j) {
                if (ScheduleUtils.isParanoidEnabled()) {
                    ScheduleUtils.paranoid(ScheduleUtils.getString("paranoid.emailaction.add_file_to_attachment", attachments[j].getName()));
                }
                final MimeBodyPart attachmentPart;
                (attachmentPart = new MimeBodyPart()).setDataHandler(new DataHandler(attachments[j]));
                attachmentPart.setFileName(attachments[j].getName());
                attachmentPart.setDisposition("attachment");
                multipart.addBodyPart(attachmentPart);
            }
        }
        mimeMessage.saveChanges();
        if (ScheduleUtils.isParanoidEnabled()) {
            ScheduleUtils.paranoid(ScheduleUtils.getString("paranoid.emailaction.send_message"));
        }
        // Recipients are taken from the message, so TO, CC and BCC addresses all receive it in one
        // send.
        transport.sendMessage(mimeMessage, mimeMessage.getAllRecipients());
        transport.close();
    }
    
    @Override
    public void action(final ExecutedTask executedTask) {
        try {
            final Properties properties;
            (properties = new Properties()).put("Acme: product", "Acme Reports");
            properties.put("Acme: version", Engine.getVersion());
            properties.put("Acme: sender", "Acme Scheduler");
            // Each run gets its own directory name, which both createTempFiles and the later
            // cleanup use.
            final String tempDirName = createTempDirName();
            StringList createTempFiles;
            boolean zipAttachment = this.zipAttachment;
            if (this.attachReport) {
                if (ScheduleUtils.isDebugEnabled()) {
                    ScheduleUtils.debug(ScheduleUtils.getString("debug.emailaction.temp_files_for_attachment"));
                }
                createTempFiles = ScheduleUtils.createTempFiles(executedTask, tempDirName, null);
                // Any instance exported as HTML or SVG forces zipping for this run only, since the
                // local copy is changed and not the field.
                if (hasHtmlOrSvgReport(executedTask)) {
                    zipAttachment = true;
                }
                if (zipAttachment) {
                    if (ScheduleUtils.isDebugEnabled()) {
                        ScheduleUtils.debug(ScheduleUtils.getString("debug.emailaction.zip_temp_files"));
                    }
                    final boolean zipTempFiles = ScheduleUtils.zipTempFiles(tempDirName);
                    // The individual file names are dropped; if zipping failed, the mail goes out
                    // with no attachments at all.
                    createTempFiles.clear();
                    if (zipTempFiles) {
                        // The archive is referred to by a relative name, so it is read from and
                        // later deleted in the current working directory.
                        createTempFiles.add("reports" + ".zip");
                    }
                }
            }
            else {
                createTempFiles = new StringList();
            }
            if (ScheduleUtils.isDebugEnabled()) {
                ScheduleUtils.debug(ScheduleUtils.getString("debug.emailaction.create_datasources"));
            }
            // Each listed file is read completely into a byte array data source, so the file
            // contents are fixed before sendMail runs.
            final DataSource[] array = new DataSource[createTempFiles.size()];
            for (int i = 0; i < createTempFiles.size(); ++i) {
                array[i] = createFileDataSource(createTempFiles.get(i));
            }
            if (ScheduleUtils.isDebugEnabled()) {
                ScheduleUtils.debug(ScheduleUtils.getString("debug.emailaction.call_sendmail"));
            }
            sendMail(parseAddresses(this.getTo()), parseAddresses(this.getCc()), parseAddresses(this.getBc()), this.getSubject(), this.getMessage(), "plain", array, properties);
            if (this.attachReport) {
                if (ScheduleUtils.isDebugEnabled()) {
                    ScheduleUtils.debug(ScheduleUtils.getString("debug.emailaction.delete_temp_files"));
                }
                // Cleanup runs only after a successful send, since any exception jumps to the
                // catch block.
                ScheduleUtils.deleteTempFiles(tempDirName);
                if (zipAttachment) {
                    if (ScheduleUtils.isDebugEnabled()) {
                        ScheduleUtils.debug(ScheduleUtils.getString("debug.emailaction.delete_zip_file"));
                    }
                    final File file;
                    if (!(file = new File("reports" + ".zip")).delete() && ScheduleUtils.isWarningEnabled()) {
                        ScheduleUtils.warn(ScheduleUtils.getString("scheduleutils.could_not_delete_file", new Object[] { file.getAbsolutePath() }));
                    }
                }
            }
        }
        catch (Exception ex) {
            // The exception is not rethrown: it is logged when error logging is on and is always
            // added to the task as an EmailAction execution error.
            if (ScheduleUtils.isErrorEnabled()) {
                ScheduleUtils.error(ScheduleUtils.getString("emailaction.err.during_execution"));
                ScheduleUtils.error(ex);
            }
            executedTask.getTask().addExecutionError("EmailAction", ex.getMessage());
        }
    }
    
    /**
     * Returns at the first instance whose export_fmt starts with htm or svg; instances without
     * that property are skipped.
     */
    private static boolean hasHtmlOrSvgReport(final ExecutedTask executedTask) {
        for (int i = 0; i < executedTask.getReportCount(); ++i) {
            final ExecutedReport report = executedTask.getReport(i);
            for (int j = 0; j < report.getInstanceCount(); ++j) {
                final ExecutedInstance instance;
                final String property;
                if ((property = (instance = report.getInstance(j)).getProperties().getProperty("export_fmt")) != null && (property.startsWith("htm") || property.startsWith("svg"))) {
                    return true;
                }
            }
        }
        return false;
    }
    
    public boolean isZipAttachment() {
        return this.zipAttachment;
    }
    
    public void setZipAttachment(final boolean zipAttachment) {
        this.zipAttachment = zipAttachment;
    }
    
    /**
     * Reads the whole file with MIME type application/x-unknown and names the source after the
     * last path element, closing the stream even when reading fails.
     */
    private static DataSource createFileDataSource(final String s) throws Exception {
        final String name = new File(s).getName();
        final ByteArrayDataSource byteArrayDataSource;
        final FileInputStream in = new FileInputStream(s);
        try {
            (byteArrayDataSource = new ByteArrayDataSource(in, "application/x-unknown")).setName(name);
        }
        finally {
            in.close();
        }
        return byteArrayDataSource;
    }
    
    /**
     * Lists every field in a fixed order, followed by the base text on a new line when that text
     * is non-empty.
     */
    @Override
    public String toString() {
        final boolean hasSuperText = super.toString().length() > 0;
        final StringBuffer sb;
        (sb = new StringBuffer()).append("[EmailAction] ");
        sb.append("to=").append(this.to);
        sb.append(", bcc=").append(this.bcc);
        sb.append(", cc=").append(this.cc);
        sb.append(", subject=").append(this.subject);
        sb.append(", attachreport(s)=").append(this.attachReport);
        sb.append(", zipattachment=").append(this.zipAttachment);
        sb.append(", message=").append(this.message);
        sb.append(hasSuperText ? ("\n" + super.toString()) : "");
        return sb.toString();
    }
}
