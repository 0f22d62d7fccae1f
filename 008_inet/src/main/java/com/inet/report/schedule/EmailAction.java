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
 * A schedule triggered action which sends an e-mail, optionally with the
 * reports of the current execution attached, to configurable receivers.
 * 
 */
public class EmailAction extends ScheduleAction {
	private String to;

	private String cc;

	private String bc;

	private String subject;

	private String message;

	private boolean attachReport = false;

	private boolean zipAttachment = false;

	/**
	 * Splits the input on ';' into addresses. Returns null for null, blank or token-free input. A
	 * malformed entry throws AddressException.
	 */
	private static InternetAddress[] parseAddresses(String addresses) throws AddressException {
		if (addresses == null || addresses.trim().length() == 0) {
			return null;
		}
		StringTokenizer stk = new StringTokenizer(addresses, ";");
		ArrayList list = new ArrayList();
		while (stk.hasMoreTokens()) {
			list.add(stk.nextToken());
		}
		int size = list.size();
		if (size == 0) {
			return null;
		}
		InternetAddress[] parsedAddr = new InternetAddress[size];
		for (int i = 0; i < size; i++) {
			parsedAddr[i] = new InternetAddress((String) list.get(i));
		}
		return parsedAddr;
	}

	/**
	 * @return true if all reports of current execution should be attached to
	 *         the e-mail
	 */
	public boolean isAttachReport() {
		return attachReport;
	}

	/**
	 * @param b
	 *            true if all reports of current execution should be attached to
	 *            the e-mail
	 */
	public void setAttachReport(boolean b) {
		attachReport = b;
	}

	/**
	 * @return BC receivers
	 */
	public String getBc() {
		return bc;
	}

	/**
	 * @param string
	 *            sets the BC receivers for the e-mail
	 */
	public void setBc(String string) {
		bc = string;
	}

	/**
	 * @return CC receivers
	 */
	public String getCc() {
		return cc;
	}

	/**
	 * @param string
	 *            sets the CC receivers for the e-mail
	 */
	public void setCc(String string) {
		cc = string;
	}

	/**
	 * @return the message to send
	 */
	public String getMessage() {
		return message;
	}

	/**
	 * @param string
	 *            sets the message of the e-mail
	 */
	public void setMessage(String string) {
		message = string;
	}

	/**
	 * @return the subject of the e-mail
	 */
	public String getSubject() {
		return subject;
	}

	/**
	 * @param string
	 *            sets the subject of the e-mail
	 */
	public void setSubject(String string) {
		subject = string;
	}

	/**
	 * @return the receivers
	 */
	public String getTo() {
		return to;
	}

	/**
	 * @param string
	 *            sets the receivers of the e-mail
	 */
	public void setTo(String string) {
		to = string;
	}

	/**
	 * @see com.inet.report.schedule.ScheduleAction#getErrorMessages()
	 */
	@Override
	public String[] getErrorMessages() {
		ArrayList errors = new ArrayList();
		if (getTo() == null || getTo().equals("")) {
			errors.add(ScheduleUtils.localize("emailaction.err.no_to"));
		}
		if (getMessage() == null || getMessage().equals("")) {
			errors.add(ScheduleUtils.localize("emailaction.err.no_message"));
		}
		if (getSubject() == null || getSubject().equals("")) {
			errors.add(ScheduleUtils.localize("emailaction.err.no_subject"));
		}

		// Parsing is done only to validate. A null or blank cc or bc yields null without error.
		try {
			parseAddresses(getTo());
		} catch (AddressException e) {
			String message = ScheduleUtils.localizeWithArgs("emailaction.err.bad_to", new Object[] { getTo() });

			errors.add(message + e.getMessage());
		}
		try {
			parseAddresses(getCc());
		} catch (AddressException e) {
			String message = ScheduleUtils.localizeWithArgs("emailaction.err.bad_cc", new Object[] { getCc() });
			errors.add(message + e.getMessage());
		}
		try {
			parseAddresses(getBc());
		} catch (AddressException e) {
			String message = ScheduleUtils.localizeWithArgs("emailaction.err.bad_bc", new Object[] { getBc() });
			errors.add(message + e.getMessage());
		}

		String[] answer = new String[errors.size()];
		return (String[]) errors.toArray(answer);
	}

	/**
	 * Builds a unique directory path from the current time and a random int. The directory itself
	 * is not created here. If the property cannot be read, the path starts at the root.
	 */
	private static String createTempDirectory() {
		String tmpdir;
		try {
			tmpdir = System.getProperty("java.io.tmpdir");
		} catch (Throwable t) {
			tmpdir = "";
		}
		long time = System.currentTimeMillis();
		String filesep = "/";
		String dirname = tmpdir + filesep;
		String randomString = Long.toHexString(time) + Integer.toHexString(new Random().nextInt());

		dirname += randomString + filesep;
		return dirname;
	}

	/**
	 * Sends a mail with the specified content and attachments
	 * 
	 * @param receivers
	 *            receivers of the mail
	 * @param ccReceivers
	 *            CC receivers of the mail
	 * @param bcReceivers
	 *            BC receivers of the mail
	 * @param subject
	 *            subject of the mail
	 * @param message
	 *            message body
	 * @param subtype
	 *            text subtype of the message
	 * @param attachments
	 *            array of attachments
	 * @param headers
	 *            optional headers or <code>null</code>
	 * @throws Exception
	 *             if an error occurs
	 */
	public static void sendMail(InternetAddress[] receivers, InternetAddress[] ccReceivers,
			InternetAddress[] bcReceivers, String subject, String message, String subtype, DataSource[] attachments,
			Properties headers) throws Exception {
		Scheduler scheduler = Scheduler.getInstance();
		String sender = scheduler.getScheduleRuntimeProperty("sender");
		String smtphost = scheduler.getScheduleRuntimeProperty("smtphost");
		String pop3host = scheduler.getScheduleRuntimeProperty("pop3host");
		String user = scheduler.getScheduleRuntimeProperty("user");
		String password = scheduler.getScheduleRuntimeProperty("password");

		String smtpport = scheduler.getScheduleRuntimeProperty("smtpport");
		String pop3port = scheduler.getScheduleRuntimeProperty("pop3port");
		// Blank or missing ports fall back to the standard SMTP port 25 and POP3 port 110.
		if (smtpport == null || smtpport.trim().length() == 0) {
			smtpport = "25";
		}
		if (pop3port == null || pop3port.trim().length() == 0) {
			pop3port = "110";
		}

		InternetAddress frominetadrr[] = parseAddresses(sender);

		// These are the JVM-wide system properties, so the mail settings written here stay visible
		// to the whole process.
		Properties props = System.getProperties();

		props.put("mail.smtp.host", smtphost);
		props.put("mail.smtp.port", smtpport);
		props.put("mail.pop3.port", pop3port);

		// 1: SMTP authentication, 3: SMTP and POP3 authentication
		if (Scheduler.getMailAuthentication() == 1
				|| Scheduler.getMailAuthentication() == 3) {
			if (ScheduleUtils.isDebug()) {
				ScheduleUtils.debug(ScheduleUtils.localize("debug.emailaction.using_smtp_auth"));
			}
			props.put("mail.smtp.auth", "true");
		}
		Session sess = Session.getInstance(props, null);

		// 2: POP3 authentication, 3: SMTP and POP3 authentication
		if (Scheduler.getMailAuthentication() == 2
				|| Scheduler.getMailAuthentication() == 3) { // POP3 before SMTP
			if (ScheduleUtils.isDebug()) {
				ScheduleUtils.debug(ScheduleUtils.localize("debug.emailaction.using_pop3_auth"));
			}
			try {
				if (pop3host != null && pop3host.trim().length() > 0) {
					Store store = sess.getStore("pop3");
					store.connect(pop3host, user, password);
					store.close();
				}
			} catch (Throwable t) {
				if (ScheduleUtils.isWarning()) {
					ScheduleUtils.warning("emailaction.pop3_ignore");
					ScheduleUtils.warning(t);
				}
			}
		}
		Transport transport = sess.getTransport("smtp");
		transport.connect(smtphost, user, password);

		MimeMessage msg = new MimeMessage(sess);
		if (ScheduleUtils.isParanoid()) {
			ScheduleUtils.paranoid(ScheduleUtils.localizeWithArg("paranoid.emailaction.set_from_address", sender));
		}
		// A missing sender property makes frominetadrr null, which fails here with an exception
		// caught by action().
		msg.setFrom(frominetadrr[0]);

		msg.setSubject(subject, "UTF-8");

		msg.addRecipients(Message.RecipientType.TO, receivers);
		if (ccReceivers != null) {
			msg.addRecipients(Message.RecipientType.CC, ccReceivers);
		}
		if (bcReceivers != null) {
			msg.addRecipients(Message.RecipientType.BCC, bcReceivers);
		}

		if (headers != null) {
			Object hk[] = headers.keySet().toArray();
			for (int i = 0; i < hk.length; i++) {
				msg.setHeader((String) hk[i], headers.getProperty((String) hk[i]));
			}
		}

		Multipart multipart = new MimeMultipart();
		// The first body part holds the text; attachments follow as additional parts.
		msg.setContent(multipart);

		MimeBodyPart mbp = new MimeBodyPart();
		mbp.setText(message, "UTF-8", subtype);
		multipart.addBodyPart(mbp);

		msg.saveChanges();

		if (attachments != null) {
			for (int i = 0; i < attachments.length; i++) {
				if (ScheduleUtils.isParanoid()) {
					ScheduleUtils.paranoid(ScheduleUtils.localizeWithArg("paranoid.emailaction.add_file_to_attachment",
							attachments[i].getName()));
				}
				mbp = new MimeBodyPart();
				mbp.setDataHandler(new DataHandler(attachments[i]));
				mbp.setFileName(attachments[i].getName());
				mbp.setDisposition("attachment");
				multipart.addBodyPart(mbp);
			}
		}

		msg.saveChanges();

		if (ScheduleUtils.isParanoid()) {
			ScheduleUtils.paranoid(ScheduleUtils.localize("paranoid.emailaction.send_message"));
		}
		// Sends to all TO, CC and BCC recipients. The transport is not closed if sending throws.
		transport.sendMessage(msg, msg.getAllRecipients());
		transport.close();
	}

	/**
	 * @see com.inet.report.schedule.ScheduleAction#action(com.inet.report.schedule.ExecutedTask)
	 */
	@Override
	public void action(ExecutedTask evt) {
		try {
			Properties headers = new Properties();
			headers.put("i-net: product", "i-net Crystal-Clear");
			headers.put("i-net: version", Engine.getVersion());
			headers.put("i-net: sender", "i-net Scheduler");

			String tempdir = createTempDirectory();
			ArrayList attachments = new ArrayList();
			// append all filenames of rendered results
			File zipfile = null;
			// A local copy is used so that forcing a zip for HTML or SVG output does not change
			// the configured property.
			boolean zipAttachment = this.zipAttachment;
			if (attachReport) {
				if (ScheduleUtils.isDebug()) {
					ScheduleUtils.debug(ScheduleUtils.localize("debug.emailaction.temp_files_for_attachment"));
				}
				attachments = ScheduleUtils.exportToDirectory(evt, tempdir, null);

				// HTML and SVG exports may consist of several files, so they are always zipped
				// together.
				if (hasHtmlOrSvgReport(evt)) {
					zipAttachment = true;
				}
				if (zipAttachment) {
					if (ScheduleUtils.isDebug()) {
						ScheduleUtils.debug(ScheduleUtils.localize("debug.emailaction.zip_temp_files"));
					}
					zipfile = File.createTempFile("email_reports", ".zip");
					zipfile.deleteOnExit();
					boolean zipped = ScheduleUtils.zipDirectory(tempdir, zipfile);
					// If zipping fails, the mail goes out with no attachments.
					attachments.clear();
					if (zipped) {
						attachments.add(zipfile.getAbsolutePath());
					}
				}
			}
			if (ScheduleUtils.isDebug()) {
				ScheduleUtils.debug(ScheduleUtils.localize("debug.emailaction.create_datasources"));
			}
			DataSource[] attachmentSources = new DataSource[attachments.size()];
			for (int i = 0; i < attachments.size(); i++) {
				// With zipping enabled, the single archive is named reports.zip in the mail.
				attachmentSources[i] = createDataSource((String) attachments.get(i), zipAttachment ? "reports.zip"
						: null);

			}

			if (ScheduleUtils.isDebug()) {
				ScheduleUtils.debug(ScheduleUtils.localize("debug.emailaction.call_sendmail"));
			}
			sendMail(parseAddresses(getTo()), parseAddresses(getCc()), parseAddresses(getBc()), getSubject(),
					getMessage(), "plain", attachmentSources, headers);
			if (attachReport) {
				if (ScheduleUtils.isDebug()) {
					ScheduleUtils.debug(ScheduleUtils.localize("debug.emailaction.delete_temp_files"));
				}
				// Temporary files are removed only after a successful send. On an exception they
				// are left behind, apart from the deleteOnExit zip.
				ScheduleUtils.deleteDirectory(tempdir);

				if (zipAttachment) {
					if (ScheduleUtils.isDebug()) {
						ScheduleUtils.debug(ScheduleUtils.localize("debug.emailaction.delete_zip_file"));
					}
					if (!zipfile.delete()) {
						if (ScheduleUtils.isWarning()) {
							ScheduleUtils.warning(ScheduleUtils.localizeWithArgs("scheduleutils.could_not_delete_file",
									new Object[] { zipfile.getAbsolutePath() }));
						}
					} else {
						if (ScheduleUtils.isParanoid()) {
							ScheduleUtils.paranoid(ScheduleUtils.localizeWithArgs("scheduleutils.temp_file_deleted",
									new Object[] { zipfile.getAbsolutePath() }));
						}
					}
				}
			}
		} catch (Exception e) {
			if (ScheduleUtils.isError()) {
				ScheduleUtils.error(ScheduleUtils.localize("emailaction.err.during_execution"));
				ScheduleUtils.error(e);
			}
			// Failures are recorded on the task instead of being thrown to the scheduler.
			evt.getTask().addExecutionError("EmailAction", e.getMessage());
		}
	}

	private static boolean hasHtmlOrSvgReport(ExecutedTask evt) {
		for (int i = 0; i < evt.getReportCount(); i++) {
			ExecutedReport report = evt.getReport(i);
			for (int i2 = 0; i2 < report.getInstanceCount(); i2++) {
				Properties props = report.getInstance(i2).getProperties();
				String fmt = props.getProperty("export_fmt");
				if (fmt != null) {
					// Prefix matches cover variants such as htm and html.
					if (fmt.startsWith("htm") || fmt.startsWith("svg")) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Returns true if the attachments should be zipped in an archive.
	 * 
	 * @return true if the attachments should be zipped in an archive
	 */
	public boolean isZipAttachment() {
		return zipAttachment;
	}

	/**
	 * Defines if the attachments should be zipped in an archive.
	 * 
	 * @param b
	 *            if true the attachments will be zipped in an archive
	 */
	public void setZipAttachment(boolean b) {
		zipAttachment = b;
	}

	/**
	 * Creates a data source
	 * 
	 * @param filename
	 *            file to read the data source from
	 * @param realName
	 *            name of the resulting attachment or <code>null</code> to use the file name
	 * @return the data source
	 * @throws Exception
	 *             if an error occurs
	 */
	private static DataSource createDataSource(String filename, String realName) throws Exception {
		File f = new File(filename);
		if (realName == null) {
			realName = f.getName();
		}
		FileInputStream in = null;
		in = new FileInputStream(filename);
		// The whole file is read into memory, so the stream can be closed before sending.
		ByteArrayDataSource bads = new ByteArrayDataSource(in, "application/x-unknown");
		bads.setName(realName);
		in.close();
		return bads;
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		String superProps = super.toString();
		boolean has_super = (superProps.length() > 0);
		StringBuffer sb = new StringBuffer();
		sb.append("[EmailAction] ");
		sb.append("to=");
		sb.append(this.to);
		sb.append(", bcc=");
		sb.append(this.bc);
		sb.append(", cc=");
		sb.append(this.cc);
		sb.append(", subject=");
		sb.append(this.subject);
		sb.append(", attachreport(s)=");
		sb.append(this.attachReport);
		sb.append(", zipattachment=");
		sb.append(this.zipAttachment);
		sb.append(", message=");
		sb.append(this.message);
		sb.append((has_super) ? "\n" + super.toString() : "");
		return sb.toString();
	}

}
