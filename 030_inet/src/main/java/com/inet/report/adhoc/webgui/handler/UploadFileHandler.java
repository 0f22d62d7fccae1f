/*
 * Handles the "adhoc.uploadfile" service call, which copies a previously selected file path,
 * multipart attachments, or both into the per-session file store and answers with a SelectOption
 * for the last file stored. invoke and process only forward to the static uploadFiles. That method
 * first requires a logged-in user and the ADHOC permission, then checks the path against the first
 * responsible FileSystemService and the attachments against the upload-enabled setting. Every
 * check runs before any data is read. The path is stored before the attachments, so when both are
 * stored the returned option names the last attachment.
 */
package com.inet.report.adhoc.webgui.handler;

import com.inet.authentication.AccessForbiddenException;
import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.field.SelectOption;
import com.inet.http.ClientMessageException;
import com.inet.http.upload.AttachmentDescription;
import com.inet.id.GUID;
import com.inet.lib.util.EncodingFunctions;
import com.inet.lib.util.StringFunctions;
import com.inet.permissions.AccessDeniedException;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.remote.gui.angular.filechooser.FileSystemService;
import com.inet.report.adhoc.AdHocServerPlugin;
import com.inet.report.adhoc.webgui.AdHocWebGuiPermissions;
import com.inet.report.adhoc.webgui.handler.data.UploadFileRequest;
import com.inet.report.adhoc.server.dataview.file.FileSessionListener;
import com.inet.report.adhoc.server.renderer.RendererMessages;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.Part;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.SuppressFBWarnings;

/**
 * Handler to upload a selected file or attached files.
 */
@SuppressWarnings("nls")
public class UploadFileHandler extends ServiceMethod<UploadFileRequest, SelectOption>
{

    /**
     * Size threshold for attachments, queried each time attachments are uploaded; it also appears
     * in the "too large" message.
     */
    private static final ConfigValue<Integer> uploadSizeLimit = new ConfigValue<>(ConfigKey.ADHOC_UPLOAD_SIZELIMIT);

    /**
     * Applies only to attachments; a selected file path is still read when this is false.
     */
    private static final ConfigValue<Boolean> uploadEnabled = new ConfigValue<>(ConfigKey.ADHOC_UPLOAD_ENABLED);

    /**
     * Creates a new instance
     */
    public UploadFileHandler()
    {
    }

    /**
     * Uploads the file path or the attachments of the given request.
     * 
     * @param request the servlet request
     * @param response the servlet response
     * @param data the upload request
     * @return the option of the last stored file or null
     * @throws IOException if an I/O error occurs
     */
    public SelectOption process(@Nonnull HttpServletRequest request,
                                @Nonnull HttpServletResponse response,
                                UploadFileRequest data)
        throws IOException
    {
        // Pulls the path and attachment list out of the request body; either may be missing, and
        // with neither present null is returned.
        return uploadFiles(request, data.getFilePath(), data.getAttachments());
    }

    @SuppressFBWarnings(value = { "PATH_TRAVERSAL_IN", "URLCONNECTION_SSRF_FD" }, justification = "Path resolution of previouly selected path. Connection opened to user selected files after authorization")
    public static SelectOption uploadFiles(@Nonnull HttpServletRequest request,
                                           String filePath,
                                           List<AttachmentDescription> attachments)
    {
        UserAccount userAccount = UserManager.getInstance().getCurrentUserAccount();
        if (userAccount == null)
        {
            // Runs before any other check, because userAccount.getID() is needed later to own the
            // stored files.
            throw new IllegalStateException("No user is logged in.");
        }
        // The general ADHOC permission is checked before any path or attachment is inspected.
        if (!SystemPermissionChecker.checkAccess(AdHocWebGuiPermissions.ADHOC))
        {
            throw new AccessDeniedException(AdHocWebGuiPermissions.ADHOC);
        }
        // Stored files are keyed by this session ID together with the user ID, so an upload
        // belongs to the current HTTP session.
        @Nonnull
        String sessionID = request.getSession().getId();

        boolean hasFilePath = !StringFunctions.isEmpty(filePath);
        if (hasFilePath)
        { // check access to the file
            boolean access = false;
            // Only the first service that declares itself responsible decides; the break stops the
            // search, so its required permission is the only one checked.
            for (FileSystemService fsService : ServerPluginManager.getInstance().get(FileSystemService.class))
            {
                if (fsService.isResponsible(filePath))
                {
                    // A responsible service with no required permission still grants access.
                    access = true;
                    Permission requiredPermission = fsService.getRequiredPermission();
                    if (requiredPermission != null && !SystemPermissionChecker.checkAccess(requiredPermission))
                    {
                        throw new AccessDeniedException(requiredPermission);
                    }
                    break;
                }
            }
            // No service claimed the path, so it is refused before any attempt to open it.
            if (!access)
            {
                throw new AccessForbiddenException(
                        RendererMessages.MSG.getMsg("uploadedfile.accessNotPossible", filePath)); //$NON-NLS-1$
            }
        }

        // A null list and an empty list both mean no attachments.
        boolean hasAttachment = (attachments != null && !attachments.isEmpty());
        if (hasAttachment && !uploadEnabled.get())
        {
            throw new AccessForbiddenException(RendererMessages.MSG.getMsg("uploadedfile.uploadIsNotEnabled")); //$NON-NLS-1$
        }

        SelectOption result = null;
        if (hasFilePath)
        {
            try
            {
                // The path is tried as URL first and used as file path otherwise.
                URL selectedFile = null;
                try
                {
                    // A string with a known scheme parses as a URL; a plain path such as
                    // "/tmp/sales.csv" throws MalformedURLException and becomes
                    // file:/tmp/sales.csv in the catch block.
                    selectedFile = new URL(filePath);
                }
                catch (MalformedURLException e)
                {
                    // A malformed URL is a normal file path, so treat it like this.
                    selectedFile = new File(filePath).toURI().toURL();
                }
                // try-with-resources closes the stream after the store call has consumed it.
                try (InputStream in = selectedFile.openStream())
                {
                    // The name is the last segment of the URL path, passed through decodeUrlPath
                    // because File.toURI percent-encodes characters such as spaces.
                    String selectedFileName = EncodingFunctions.decodeUrlPath(new File(selectedFile.getFile()).getName());
                    result = storeUploadedFile(sessionID, userAccount.getID(), selectedFileName, in);
                }
            }
            catch (Throwable e)
            {
                // Any failure, including I/O errors from opening the URL, is logged and reported
                // to the client as a user-friendly message.
                AdHocServerPlugin.LOGGER.error(e);
                throw new ClientMessageException(StringFunctions.getUserFriendlyErrorMessage(e));
            }
        }
        if (hasAttachment)
        {
            long maxMbFileSize = uploadSizeLimit.get();
            // With a configured value of 10 the threshold is 10240, which is compared against
            // Part.getSize().
            long maxFileSize = maxMbFileSize * 1024l;
            if (attachments != null)
            {
                // Attachment i is read from the multipart part named "attachment" + i, so the
                // description list and the part names must share the same order.
                for (int i = 0; i < attachments.size(); i++)
                {
                    AttachmentDescription attachmentDescription = attachments.get(i);

                    try
                    {
                        Part uploadedFile = request.getPart("attachment" + i); //$NON-NLS-1$
                        // A missing part is skipped without error, and the result then keeps its
                        // previous value.
                        if (uploadedFile != null)
                        {
                            if (uploadedFile.getSize() > maxFileSize)
                            {
                                // Thrown inside the try block on purpose; the
                                // ClientMessageException catch below rethrows it unchanged so the
                                // client sees this message.
                                throw new ClientMessageException(
                                        RendererMessages.MSG.getMsg("uploadedfile.tooLargeFile",
                                                                    attachmentDescription.getName(),
                                                                    maxMbFileSize)); //$NON-NLS-1$
                            }
                            try (InputStream in = uploadedFile.getInputStream())
                            {
                                result = storeUploadedFile(sessionID, userAccount.getID(), attachmentDescription.getName(),
                                                           in);
                            }
                        }
                    }
                    catch (ClientMessageException e)
                    {
                        // This catch must stay ahead of the Throwable catch, or the size message
                        // would be logged as an error and rewritten.
                        AdHocServerPlugin.LOGGER.debug(e);
                        throw e;
                    }
                    catch (Throwable e)
                    {
                        AdHocServerPlugin.LOGGER.error(e);
                        throw new ClientMessageException(StringFunctions.getUserFriendlyErrorMessage(e));
                    }
                }
            }
        }
        return result;
    }

    private static SelectOption storeUploadedFile(@Nonnull String sessionID,
                                                  @Nonnull GUID userID,
                                                  @Nonnull String fileName,
                                                  @Nonnull InputStream in)
        throws IOException
    {
        // storeFile reads the whole stream; the callers close it afterwards.
        FileSessionListener.StoredFile storedFile = FileSessionListener.getInstance().storeFile(sessionID, userID, fileName, in);

        String storedName = storedFile.getName();
        String displayName = storedFile.getPrefix();
        // The option value is the stored prefix, a colon and the stored file ID; the label is the
        // stored name.
        return new SelectOption(displayName + (":" + storedFile.getID().toString()), storedName); //$NON-NLS-1$
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getMethodName()
    {
        return "adhoc.uploadfile";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public short getMethodType()
    {
        return 1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SelectOption invoke(@Nonnull HttpServletRequest request,
                         @Nonnull HttpServletResponse response,
                         UploadFileRequest object)
        throws IOException
    {
        // All calls go through process and uploadFiles, so the user, permission and upload checks
        // always apply.
        return process(request, response, (UploadFileRequest)object);
    }
}
