/*
 * Attaches up to two documents to an existing comparison. The request's path is first offered to
 * the registered LoadDocumentByPath loaders. If one accepts it, the request is finished and any
 * attachments are ignored. Otherwise the multipart parts "attachment0" and "attachment1" are
 * saved, and the second goes to the side opposite the first. Quota and invalid-document failures
 * are turned into ComparisonException with matching error codes.
 */
package com.inet.pdfc.webgui.server.handler;

import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.plugin.persistence.PersistenceFactory;
import com.inet.pdfc.plugin.persistence.QuotaExceededException;
import com.inet.pdfc.webgui.i18n.ComparisonErrorCode;
import com.inet.pdfc.webgui.server.ComparisonException;
import com.inet.pdfc.webgui.server.events.data.DocumentAttachment;
import com.inet.pdfc.webgui.server.model.UploadDocumentRequest;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.ServiceMethod;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;

/**
 * The {@link ServiceMethod} handler for a document upload request.
 */
public class UploadDocumentMethod extends ServiceMethod<UploadDocumentRequest, Void> {

  @Override
  public String getMethodName() {
    return "uploaddocument";
  }

  @Override
  public short getMethodType() {
    return 1;
  }

  /**
   * The handler for the upload-request.
   *
   * @param request HttpServletRequest
   * @param response HttpServletResponse
   * @param uploadRequest The request data of the upload.
   * @return Void not used
   * @throws IOException if any error happens
   */
  public Void uploadDocument(HttpServletRequest request, HttpServletResponse response,
                             UploadDocumentRequest uploadRequest) throws IOException {

    PersistenceFactory pf = ServerPluginManager.getInstance().getSingleInstance(PersistenceFactory.class);
    ComparePersistence comparePersistence = pf.getPersistence(uploadRequest.getGuid());
    if (comparePersistence == null) {
      throw new ComparisonException(ComparisonErrorCode.comparisonIDnotFound, uploadRequest.getGuid());
    }

    DocumentAttachment[] attachments = uploadRequest.getAttachments();
    String path = uploadRequest.getPath();
    boolean isBase = uploadRequest.isFirst();

    try {
      // An IOException from a loader is swallowed when attachments are present, so the upload
      // falls back to those parts.
      if (setDocumentByPath(path, isBase, comparePersistence)) {
        return null; // all done for path. ignore attachments.
      }
    } catch (IOException e) {
      if (attachments == null || attachments.length == 0) {
        // only throw exception if no file will be uploaded at all
        if (path.contains("/")) {
          path = path.substring(path.lastIndexOf('/') + 1);
        }
        if (path.contains("\\")) {
          path = path.substring(path.lastIndexOf('\\') + 1);
        }
        throw new ComparisonException(ComparisonErrorCode.fileUpload, path);
      }
    } catch (QuotaExceededException e) {
      // A quota error from a loader is always thrown, even when attachments could still be
      // uploaded.
      throw new ComparisonException(ComparisonErrorCode.fileUploadQuotyExceeded);
    }

    if (attachments != null) {
      // At most two attachments are handled, and extra array entries are ignored. The part name
      // comes from the array index.
      for (int i = 0; i < Math.min(2, attachments.length); i++) {
        DocumentAttachment attachment = attachments[i];
        try (InputStream old = request.getPart("attachment" + i).getInputStream()) {
          try {
            if (i == 1) {
              // only flip baseDocument flag for second document
              isBase = !isBase;
            }
            comparePersistence.saveDocument(attachment.getName(), attachment.getLastModified(), old, isBase, true);
          } catch (QuotaExceededException e) {
            throw new ComparisonException(ComparisonErrorCode.fileUploadQuotyExceeded);
          } catch (IllegalArgumentException e) {
            throw new ComparisonException(ComparisonErrorCode.fileUpload, attachment.getName());
          }
        } catch (ServletException e) {
          // A ServletException from getPart is wrapped so it fits the method's IOException
          // signature.
          throw new IOException(e);
        }
      }
    }


    return null;
  }

  /**
   * Loads a document from the given path. Returns true if it was loaded or false otherwise.
   */
  protected boolean setDocumentByPath(String path, boolean isBase, ComparePersistence comparePersistence) throws IOException, QuotaExceededException {
    // Loaders are tried in the order the plugin manager returns them, and the first that returns
    // true ends the search. With no loaders registered the result is false.
    for (LoadDocumentByPath loader : ServerPluginManager.getInstance().get(LoadDocumentByPath.class)) {
      if (loader.setDocumentByPath(path, isBase, comparePersistence)) {
        return true;
      }
    }
    return false;
  }

  @Override
  public Void invoke(HttpServletRequest request, HttpServletResponse response, UploadDocumentRequest data) throws IOException {
    return uploadDocument(request, response, data);
  }
}
