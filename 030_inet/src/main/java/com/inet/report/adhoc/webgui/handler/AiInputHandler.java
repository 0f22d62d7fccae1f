package com.inet.report.adhoc.webgui.handler;

import com.inet.classloader.I18nMessages;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.report.adhoc.AdHocServerPlugin;
import com.inet.report.adhoc.server.ai.AdHocAiSession;
import com.inet.report.adhoc.server.api.model.AdHocReport;
import com.inet.report.adhoc.webgui.handler.data.AdHocReportDescription;
import com.inet.report.adhoc.webgui.handler.data.AiInputRequest;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Adds a new prompt to the AI chat conversation.
 */
public class AiInputHandler extends ServiceMethod<AiInputRequest, Void> {

    /**
     * Messages are loaded from the web GUI language resources with the plugin's class loader.
     */
    private final I18nMessages i18nMessages = new I18nMessages("com.inet.report.adhoc.webgui.i18n.LanguageResources",
            AdHocServerPlugin.class);

    /**
     * {@inheritDoc}
     */
    @Override
    public String getMethodName() {
        return "adhoc.ai.input";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public short getMethodType() {
        return 1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Void invoke(@Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response, AiInputRequest param) throws IOException {
        return handleInput(request, response, (AiInputRequest)param);
    }

    /**
     * Append a user message and let the AI reply.
     *
     * @param request {@link HttpServletRequest}
     * @param response {@link HttpServletResponse}
     * @param param the request data that is received from the client
     * @return always null
     * @throws IOException in case of an error parsing or sending the request data
     */
    public Void handleInput( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response,
                             AiInputRequest param ) throws IOException {
        AdHocReport report = null;
        AdHocReportDescription reportData = param.getReport();
        // Without report data, the session is created with a null report.
        if(reportData != null) {
            report = reportData.convertToAdHocReport();
        }
        String clientId = param.getClientId();
        String input = param.getInput();
        String path = param.getFilePath();
        List<String> fileContents = param.getAttachments();

        // attachments
        if(path != null || fileContents != null) {
            String label = UploadFileHandler.uploadFiles(request, path, fileContents).getLabel();
            input = i18nMessages.getMsg("adhoc.ai.message.datasourceupload", label);
        }

        // let AI reply
        new AdHocAiSession(request, clientId, report).enqueuePrompt(input);

        // The HTTP response carries nothing.
        return null;
    }
}
