/*
 * Turns the job results into one mail and sends it. When attachments are on, the file results of
 * every job are first read into in-memory data sources; then the receiver text is parsed and the
 * subject and body placeholders are resolved against all job results. An anonymous BaseEmail
 * subclass hands these prepared values back through its overrides, and send() builds and sends the
 * message. Any failure, from reading a file through sending, ends as a TaskExecutionException, and
 * progress moves to 100 only after send() returns.
 */
package com.inet.taskplanner.server.action;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.activation.DataSource;
import javax.annotation.Nonnull;
import javax.mail.internet.InternetAddress;
import javax.mail.util.ByteArrayDataSource;

import com.inet.logging.Logger;
import com.inet.report.mail.BaseEmail;
import com.inet.taskplanner.TaskPlannerServerPlugin;
import com.inet.taskplanner.server.api.action.PlaceholderResolver;
import com.inet.taskplanner.server.api.action.ResultAction;
import com.inet.taskplanner.server.api.error.TaskExecutionException;
import com.inet.taskplanner.server.api.job.JobResultContainer;
import com.inet.taskplanner.server.api.result.FileResult;
import com.inet.taskplanner.server.api.result.Result;
import com.inet.taskplanner.server.api.result.ResultFlavor;

/**
 * Sends a mail to the receivers through the SMTP server of the configuration ("mail.smtphost", "mail.smtpport" and the
 * other mail settings that {@link BaseEmail} reads), with the file results of all jobs attached if so set. Subject and
 * body may hold the placeholders of the jobs' runs, e.g. "{report.title}".
 */
public class EmailResultAction extends ResultAction
{
    private final String  receiver;

    private final String  subject;

    private final String  body;

    private final boolean attachFiles;

    /**
     * @param receiver the addresses, separated by "," or ";"
     * @param subject the subject
     * @param body the text of the mail
     * @param attachFiles true if the file results are attached
     */
    public EmailResultAction( @Nonnull String receiver, String subject, String body, boolean attachFiles )
    {
        this.receiver = receiver;
        // A null subject or body becomes an empty string, so the placeholder resolvers in handle
        // never get a null template.
        this.subject = subject == null ? "" : subject;
        this.body = body == null ? "" : body;
        this.attachFiles = attachFiles;
    }

    @Override
    public void handle( @Nonnull List<JobResultContainer> jobResults ) throws TaskExecutionException
    {
        try
        {
            List<DataSource> files = new ArrayList<>();
            for( JobResultContainer container : jobResults )
            {
                // With attachFiles false this loops over an empty list, so no file content is read
                // and the mail goes out without attachments.
                for( Result result : attachFiles ? container.getResults( ResultFlavor.FILE ) : new ArrayList<Result>() )
                {
                    FileResult file = (FileResult)result;
                    // ByteArrayDataSource copies the whole stream into memory, so closing it when
                    // this block ends does not affect the attachment.
                    try( InputStream in = file.getFileContent() )
                    {
                        String type = file.getFileContentType();
                        // A result with no content type is attached as generic binary data.
                        ByteArrayDataSource data = new ByteArrayDataSource( in, type == null ? "application/octet-stream" : type );
                        // Only the part after the last '/' is used as the attachment name, e.g.
                        // "out/report.pdf" becomes "report.pdf"; a name without '/' gives
                        // lastIndexOf -1 and stays whole.
                        data.setName( file.getFileName().substring( file.getFileName().lastIndexOf( '/' ) + 1 ) );
                        files.add( data );
                    }
                }
            }
            // InternetAddress.parse splits on commas only, so each ';' is turned into ',' first;
            // two receivers separated by ';' then give two addresses. An invalid address throws
            // here and is wrapped below.
            InternetAddress[] to = InternetAddress.parse( receiver.replace( ';', ',' ) );
            // Subject and body are resolved separately, each with the metadata of every job
            // result.
            String mailSubject = new PlaceholderResolver( subject ).addMetaData( jobResults ).resolve();
            String text = new PlaceholderResolver( body ).addMetaData( jobResults ).resolve();
            // The overrides return the effectively final locals above, so all the values are fixed
            // before send() runs.
            new BaseEmail()
            {
                @Override
                protected Logger getLogger()
                {
                    return TaskPlannerServerPlugin.LOGGER;
                }

                @Override
                protected String getSubject()
                {
                    return mailSubject;
                }

                @Override
                protected InternetAddress[] getTo()
                {
                    return to;
                }

                @Override
                protected String getMessage()
                {
                    return text;
                }

                @Override
                protected String getMessageMime()
                {
                    return "plain";
                }

                @Override
                protected DataSource[] getFiles()
                {
                    return files.toArray( new DataSource[0] );
                }
            }.send();
            setProgress( 100 );
        }
        catch( Exception ex )
        {
            // Checked I/O and mail exceptions alike are wrapped, so callers see a single exception
            // type.
            throw new TaskExecutionException( ex );
        }
    }
}
