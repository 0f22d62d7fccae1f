package com.inet.report.adhoc.webgui.handler;

import com.inet.classloader.I18nMessages;
import com.inet.http.upload.AttachmentDescription;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.report.adhoc.AdHocServerPlugin;
import com.inet.report.adhoc.server.ai.AdHocAiAssistant;
import com.inet.report.adhoc.server.api.model.AdHocReport;
import com.inet.report.adhoc.webgui.handler.data.AdHocReportDescription;
import com.inet.report.adhoc.webgui.handler.data.AiInputRequest;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Service class that passes user input to the AI assistant.
 */
public class AiInputHandler extends ServiceMethod<AiInputRequest, Void>
{
  private final I18nMessages messages;
  {
    messages = new I18nMessages( "com.inet.report.adhoc.webgui.i18n.LanguageResources", AdHocServerPlugin.class );
  }

  /**
   * Uploads the given files, if any, and enqueues the input for the AI assistant.
   *
   * @param req
   *          the http request
   * @param resp
   *          the response
   * @param param
   *          the client input data
   * @return always null
   * @throws IOException
   *           if the request cannot be handled
   */
  public Void submitInput( @Nonnull HttpServletRequest req, @Nonnull HttpServletResponse resp, AiInputRequest param )
      throws IOException
  {
    AdHocReport report = null;
    AdHocReportDescription reportDescription = param.getReport();
    if( reportDescription != null )
    {
      report = reportDescription.convertToAdHocReport();
    }

    String queueId = param.getClientId();

    String input = param.getInput();
    String filePath = param.getFilePath();
    List<AttachmentDescription> attachments = param.getAttachments();


    // When a file path or attachments are given, the files are uploaded and the user's typed input
    // is replaced by a localized message naming the uploaded source.
    if( filePath != null || attachments != null )
    {
      String label = UploadFileHandler.uploadFiles( req, filePath, attachments ).getLabel();
      input = messages.getMsg( "adhoc.ai.message.datasourceupload", label );
    }

    // The client id serves as the assistant's queue id, so replies go to the requesting client;
    // report stays null when no report description was sent.
    AdHocAiAssistant assistant = new AdHocAiAssistant( req, queueId, report );
    assistant.enqueuePrompt( input );
    return null;
  }

  @Override
  public String getMethodName()
  {
    return "adhoc.ai.input";
  }

  @Override
  public short getMethodType()
  {
    return 1;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Void invoke( @Nonnull HttpServletRequest req, @Nonnull HttpServletResponse resp, AiInputRequest param ) throws IOException
  {
    return submitInput( req, resp, param );
  }
}
