package com.inet.report.adhoc.webgui.handler.freedesign;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.error.ErrorCode;
import com.inet.http.ClientMessageException;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.report.adhoc.AdHocServerPlugin;
import com.inet.report.adhoc.designer.DesignerSessionManager;
import com.inet.report.adhoc.designer.ReportDesignerSession;
import com.inet.report.adhoc.designer.events.CreateElementEvent;
import com.inet.report.adhoc.webgui.handler.freedesign.data.FreedesignCreatePictureRequest;
import com.inet.report.encode.Decoder;
import com.inet.report.encode.DecoderFactory;
import com.inet.report.encode.ErrDecoder;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.Part;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Inserts a picture into a parent element. The multipart upload carries the picture data
 * plus the parent ID and target geometry; the method returns no content.
 */
public class FreedesignCreatePictureMethod extends ServiceMethod<FreedesignCreatePictureRequest, Void> {

    /**
     * The limit is read on each call, so a changed configuration applies to the next upload.
     */
    private static final ConfigValue<Integer> uploadSizeLimit = new ConfigValue<>(ConfigKey.ADHOC_UPLOAD_SIZELIMIT);

    /**
     * Validates the request, verifies that the session is still active, checks the
     * upload size limit, decodes the image bytes, and inserts a new picture element
     * at the requested position.
     *
     * @param req     the current HTTP request containing the multipart body
     * @param resp    the current HTTP response
     * @param request the picture request containing the session ID, client ID, and geometry
     * @return always {@code null}
     * @throws IOException if an I/O error occurs while reading the uploaded file
     */
    public Void createPicture(@Nonnull HttpServletRequest req, @Nonnull HttpServletResponse resp, @Nullable FreedesignCreatePictureRequest request) throws IOException {
        // The position may be 0 but not negative. Width and height must be at least 1.
        if (request == null || request.getSessionId() == null || request.getSessionId().isEmpty()
                || request.getClientId() == null || request.getClientId().isEmpty()
                || request.getParentId() == null || request.getParentId().isEmpty()
                || request.getX() < 0 || request.getY() < 0
                || request.getWidth() <= 0 || request.getHeight() <= 0) {
            throw new ClientMessageException(AdHocServerPlugin.CLIENT_MSG.getMsg("adhoc.freedesign.error.invalidrequest"));
        }

        // Session lookup happens before the upload is read, so an expired session is reported
        // without reading the file.
        ReportDesignerSession session;
        try {
            session = DesignerSessionManager.getInstance().get(request.getSessionId());
        } catch (IllegalArgumentException e) {
            throw new ClientMessageException(AdHocServerPlugin.CLIENT_MSG.getMsg("adhoc.freedesign.error.sessionexpired"));
        }

        List<?> attachments = request.getAttachments();
        Part attachmentPart;
        try {
            // The picture is always read from the part named attachment0. Exactly one attachment
            // is accepted.
            attachmentPart = req.getPart("attachment0");
        } catch (ServletException e) {
            throw ErrorCode.throwAny(e);
        }
        if (attachments == null || attachments.size() != 1 || attachmentPart == null || attachmentPart.getSize() <= 0) {
            throw new ClientMessageException(AdHocServerPlugin.CLIENT_MSG.getMsg("adhoc.freedesign.error.invalidrequest"));
        }
        // the configured limit is in kilobytes
        long sizeLimitKb = uploadSizeLimit.get();
        // The limit is multiplied by 1024 in long arithmetic. For example, a limit of 500 allows
        // up to 512000 bytes, and the message reports the limit in kilobytes.
        if (attachmentPart.getSize() > sizeLimitKb * 1024) {
            throw new ClientMessageException(AdHocServerPlugin.CLIENT_MSG.getMsg("adhoc.freedesign.picture.toolarge", sizeLimitKb));
        }
        byte[] data;
        try (InputStream in = attachmentPart.getInputStream()) {
            data = in.readAllBytes();
        }
        // The decoder is only used to check that the bytes are a readable image. The raw bytes,
        // not a decoded image, go into the event.
        Decoder decoder = DecoderFactory.getDecoder(data, 0, data.length);
        if (decoder == null || decoder instanceof ErrDecoder) {
            throw new ClientMessageException(AdHocServerPlugin.CLIENT_MSG.getMsg("adhoc.freedesign.picture.invalid"));
        }
        try {
            // Unlike the websocket events, this call applies the event under the client ID from
            // the request.
            session.applyEvent(request.getClientId(), new CreateElementEvent(request.getParentId(), request.getX(), request.getY(), request.getWidth(), request.getHeight(), data));
        } catch (Throwable t) {
            // A session that expires while the event is applied gets the same client message as an
            // unknown session ID. Any other failure is rethrown unchanged.
            if (FreedesignSessionUtil.isSessionExpired(t)) {
                throw new ClientMessageException(AdHocServerPlugin.CLIENT_MSG.getMsg("adhoc.freedesign.error.sessionexpired"));
            }
            throw ErrorCode.throwAny(t);
        }

        return null;
    }

    @Override
    public String getMethodName() {
        return "adhoc.freedesign.createpicture";
    }

    @Override
    public short getMethodType() {
        return 1;
    }

    @Override
    public Void invoke(@Nonnull HttpServletRequest req, @Nonnull HttpServletResponse resp, @Nullable FreedesignCreatePictureRequest data) throws IOException {
        return createPicture(req, resp, data);
    }
}
