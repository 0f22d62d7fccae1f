/*
 * Serves the "adhoc.uploadfile" service method, which brings files into the current HTTP session
 * in one of two ways: by reading a path or URL that a file system service claims, or by taking
 * multipart attachments from the request. invoke hands the request to handleUpload, which unpacks
 * the path and attachment list and calls the static uploadFiles. uploadFiles runs all login,
 * permission and configuration checks before reading any data. It then passes each input stream to
 * storeFile, which adds it to UploadedFileCache under the session ID and user ID. Any failure
 * while reading or storing reaches the client as a ClientMessageException.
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
import com.inet.report.adhoc.server.dataview.file.UploadedFileCache;
import com.inet.report.adhoc.server.renderer.RendererHelper;
import com.inet.report.adhoc.webgui.AdHocModule;
import com.inet.report.adhoc.webgui.handler.data.UploadFileRequest;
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

public class UploadFileHandler extends ServiceMethod<UploadFileRequest, SelectOption>
{
    private static final ConfigValue<Integer> uploadSizeLimit = new ConfigValue(ConfigKey.ADHOC_UPLOAD_SIZELIMIT);
    /**
     * This setting gates only attachments; fetching a file path does not depend on it.
     */
    private static final ConfigValue<Boolean> uploadEnabled = new ConfigValue(ConfigKey.ADHOC_UPLOAD_ENABLED);

    /**
     * Both the path and the attachment list may be absent, and in that case uploadFiles returns
     * null.
     */
    public SelectOption handleUpload(@Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response, UploadFileRequest uploadRequest) throws IOException
    {
        return uploadFiles(request, uploadRequest.getFilePath(), uploadRequest.getAttachments());
    }

    /**
     * Uploads/fetches file(s) for the current session.
     *
     * @param request the current request
     * @param filePath the file to fetch
     * @param attachments the attachments to store
     * @return the last uploaded file
     */
    @SuppressFBWarnings(value = {"PATH_TRAVERSAL_IN", "URLCONNECTION_SSRF_FD"}, justification = "Path resolution of previouly selected path. Connection opened to user selected files after authorization")
    public static SelectOption uploadFiles(@Nonnull HttpServletRequest request, String filePath, List<AttachmentDescription> attachments)
    {
        // A missing user is reported as an IllegalStateException rather than an
        // AccessDeniedException, and this check comes before any permission check.
        UserAccount currentUserAccount = UserManager.getInstance().getCurrentUserAccount();
        if(currentUserAccount == null)
        {
            throw new IllegalStateException("No user is logged in.");
        }

        // The general ad hoc service permission is required on every call, even when neither a
        // path nor attachments are given.
        if(!SystemPermissionChecker.checkAccess(AdHocModule.servicePermission))
        {
            throw new AccessDeniedException(AdHocModule.servicePermission);
        }

        // The session ID, together with the user ID, is the key under which storeFile registers
        // each file in UploadedFileCache.
        @Nonnull
        String sessionId = request.getSession().getId();

        boolean hasFilePath = !StringFunctions.isEmpty(filePath);
        if (hasFilePath)
        {
            boolean found = false;
            // Only the first service whose isResponsible accepts the path is consulted. Its
            // required permission must be held if it has one, and a null permission means no extra
            // check is made.
            for (FileSystemService fileSystemService : ServerPluginManager.getInstance().get(FileSystemService.class))
            {
                if (fileSystemService.isResponsible(filePath))
                {
                    found = true;
                    Permission permission = fileSystemService.getRequiredPermission();
                    if (permission != null)
                    {
                        if(!SystemPermissionChecker.checkAccess(permission))
                        {
                            throw new AccessDeniedException(permission);
                        }
                    }
                    break;
                }
            }
            // A path that no registered service claims is refused here, so no stream is opened for
            // it.
            if(!found)
            {
                throw new AccessForbiddenException(RendererHelper.messages.getMsg("uploadedfile.accessNotPossible", filePath));
            }
        }

        boolean hasAttachments = attachments != null && !attachments.isEmpty();
        // This check runs before the path is fetched, so a request that mixes a path and
        // attachments while uploads are disabled fails without reading anything.
        if (hasAttachments && !uploadEnabled.get())
        {
            throw new AccessForbiddenException(RendererHelper.messages.getMsg("uploadedfile.uploadIsNotEnabled"));
        }

        // Holds the most recently stored file. Attachments are processed after the path, so when
        // both are given the option for the last stored attachment is returned.
        SelectOption uploadedFile = null;
        if (hasFilePath)
        {
            try
            {
                URL fileURL;
                // A value without a valid URL scheme, such as data/sales.csv, makes new URL throw
                // MalformedURLException. It is then opened as a local file through its file: URI.
                try
                {
                    fileURL = new URL(filePath);
                }
                catch (MalformedURLException e)
                {
                    fileURL = new File(filePath).toURI().toURL();
                }
                try (InputStream in = fileURL.openStream())
                {
                    // The stored name is the last path segment of the URL, for example sales.csv
                    // from .../data/sales.csv, passed through EncodingFunctions.decodeUrlPath.
                    String filename = EncodingFunctions.decodeUrlPath(new File(fileURL.getFile()).getName());
                    uploadedFile = storeFile(sessionId, currentUserAccount.getID(), filename, in);
                }
            }
            catch (Throwable e)
            {
                AdHocServerPlugin.LOGGER.error(e);
                throw new ClientMessageException(StringFunctions.getUserFriendlyErrorMessage(e));
            }
        }

        if (hasAttachments)
        {
            long sizeLimitMB = uploadSizeLimit.get();
            long sizeLimitBytes = sizeLimitMB * 1024;

            if (attachments != null)
            {
                // Attachment i is read from the multipart part named "attachment" plus i, so list
                // position and part name must match: the third description pairs with the part
                // attachment2.
                for (int i = 0; i < attachments.size(); i++)
                {
                    AttachmentDescription attachment = attachments.get(i);
                    try
                    {
                        Part file = request.getPart("attachment" + i);
                        // A description without a matching part is skipped silently and stores no
                        // file.
                        if (file != null)
                        {
                            // An oversized part aborts the whole loop, and files already stored
                            // from earlier attachments stay in the cache.
                            if (file.getSize() > sizeLimitBytes)
                            {
                                throw new ClientMessageException(RendererHelper.messages.getMsg("uploadedfile.tooLargeFile", attachment.getName(), sizeLimitMB));
                            }
                            try (InputStream in = file.getInputStream())
                            {
                                uploadedFile = storeFile(sessionId, currentUserAccount.getID(), attachment.getName(), in);
                            }
                        }
                    }
                    catch(ClientMessageException e)
                    {
                        AdHocServerPlugin.LOGGER.debug(e);
                        throw e;
                    }
                    catch(Throwable e)
                    {
                        AdHocServerPlugin.LOGGER.error(e);
                        throw new ClientMessageException(StringFunctions.getUserFriendlyErrorMessage(e));
                    }
                }
            }
        }
        // This is null when neither the path nor any attachment part produced a stored file.
        return uploadedFile;
    }

    /**
     * Registers the stream in UploadedFileCache and turns the resulting entry into an option whose
     * value joins the entry's data view name and ID with a colon and whose label is the entry's
     * name. The caller owns the stream and closes it in try-with-resources.
     */
    private static SelectOption storeFile(@Nonnull String sessionID, @Nonnull GUID userID, @Nonnull String name, @Nonnull InputStream data) throws IOException
    {
        UploadedFileCache.UploadedFileEntry entry = UploadedFileCache.getInstance().addFile(sessionID, userID, name, data);
        String displayName = entry.getName();
        String dataViewName = entry.getDataViewName();
        return new SelectOption(dataViewName + ':' + entry.getID().toString(), displayName);
    }

    /**
     * Returns the name under which clients call this service method.
     */
    @Override
    public String getMethodName()
    {
        return "adhoc.uploadfile";
    }

    @Override
    public short getMethodType()
    {
        return 1;
    }

    /**
     * Overrides ServiceMethod's invoke and only forwards to handleUpload.
     */
    @Override
    public SelectOption invoke(@Nonnull HttpServletRequest httpRequest, @Nonnull HttpServletResponse response, UploadFileRequest request) throws IOException
    {
        return handleUpload(httpRequest, response, request);
    }
}
