/*
 * Checks what the user chose when OK is pressed, records the outcome in StateInformation and
 * reports back to the dialog. call() takes selected files or the typed name in open mode, or
 * resolves, validates, suffixes, confirms and creates the target file in save mode. It returns
 * null on success or a {message, title} pair on error. onSuccess then either closes the dialog or
 * shows that pair.
 */
package com.inet.report.filechooser.buttonbar;

import com.inet.guilib.AsyncCallback;
import com.inet.lib.io.SuffixFilter;
import com.inet.report.filechooser.i18n.Messages;
import com.inet.report.filechooser.model.IFile;
import com.inet.report.filechooser.model.IFolder;
import com.inet.report.filechooser.search.SearchFolder;
import com.inet.report.filechooser.utils.AutoCompletion;

import java.io.ByteArrayInputStream;
import java.io.File;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

/**
 * Wraps selection check tasks
 */
class SelectionTask extends AsyncCallback<String[], Void> {

   final OkAction owner;
   
   /**
    * Instantiates a new selection task.
    */
   SelectionTask(OkAction owner) {
      this.owner = owner;
   }

   /**
    * (non-Javadoc)
    * 
    * @see com.inet.guilib.AsyncCallback#call()
    */
   public String[] call() throws Exception {
      // The result is set to approve first, and every error path resets it to 0 before it returns,
      // so only a null return leaves approval in place.
      owner.stateInformation.setUserResult(1); // approve
      IFolder lastFolder = owner.buttonBar.selection.getCurrentFolder();
      // A search-result folder is swapped for the folder that was searched, so later lookups use a
      // real folder.
      if (lastFolder instanceof SearchFolder) {
         lastFolder = ((SearchFolder)lastFolder).getSearchParent();
      }
      owner.stateInformation.setLastFolder(lastFolder);
      if (owner.buttonBar.type == 0) { // open dialog
         IFile[] selectedFiles = owner.buttonBar.selection.getSelectedFiles();
         // Files selected in the list take priority, and the typed name is only resolved when
         // nothing is selected.
         if (selectedFiles != null && selectedFiles.length > 0) {
            owner.stateInformation.setSelectedFiles(selectedFiles);
         } else {
            // resolveSaveTarget gives either a String[] error pair or an Object[] holding the file
            // name and a folder that may be null.
            Object result = owner.buttonBar.resolveSaveTarget(owner.locations,
                                                lastFolder == null ? null : owner.buttonBar.toUrl(lastFolder.getAbsolutePath()));
            if (result instanceof String[]) {//The defined location is not correct
               String[] msgInf = (String[])result;
               owner.stateInformation.setUserResult(0);
               return msgInf;
            }
            String filename = ""; //$NON-NLS-1$
            // The String[] case has already returned. Here a String element becomes the file name
            // and an IFolder replaces lastFolder, while a null second element keeps the current
            // folder.
            if (result instanceof Object[]) {
               for (Object elem : (Object[])result) {
                  if (elem instanceof String) {
                     filename = (String)elem;
                  } else if (elem instanceof IFolder) {
                     lastFolder = (IFolder)elem;
                  }
               }
            }
            if (filename.length() == 0) {
               owner.stateInformation.setUserResult(0);
               return new String[] {Messages.getMsg("save.error.nofilename.msg"),
                            Messages.getMsg("save.error.nofilename.title")}; //$NON-NLS$
            }
            IFile location = lastFolder == null ? null : lastFolder.getFile(filename);
            if (location == null && lastFolder != null) {
               FileFilter fileFilter = owner.filterModel.getSelectedFilter();
               // indexOf('.') <= 0 covers names with no dot or only a leading one, so "report" or
               // ".cfg" get the selected filter's suffix and "a.txt" does not. This retry only
               // runs after a lookup with the name as typed has failed.
               if (filename.indexOf('.') <= 0 && fileFilter instanceof SuffixFilter) {
                  SuffixFilter filter = (SuffixFilter)fileFilter;
                  filename = filter.correctFile(new File(filename)).getName();
               }
               location = lastFolder.getFile(filename);
            }
            // This also covers a null lastFolder, where no lookup was possible.
            if (location == null) {
               owner.stateInformation.setUserResult(0);
               return new String[] {Messages.getMsg("save.error.filenotfound.msg"),
                            Messages.getMsg("save.error.filenotfound.title")}; //$NON-NLS$
            }
            owner.stateInformation.setSelectedFiles(new IFile[] {location});
         }
      } else { // save dialog
         IFolder effectiveFolder = lastFolder;
         Object result = owner.buttonBar.resolveSaveTarget(owner.locations,
                                          lastFolder == null ? null : owner.buttonBar.toUrl(lastFolder.getAbsolutePath()));
         if (result instanceof String[]) {//The defined location is not correct
            String[] msgInf = (String[])result;
            owner.stateInformation.setUserResult(0);
            return msgInf;
         }
         String filename = ""; //$NON-NLS-1$
         if (result instanceof Object[]) {
            for (Object elem : (Object[])result) {
               if (elem instanceof String) {
                  filename = (String)elem;
               } else if (elem instanceof IFolder) {
                  effectiveFolder = (IFolder)elem;
               }
            }
         }
         if (filename.length() == 0) {
            owner.stateInformation.setUserResult(0);
            return new String[] {Messages.getMsg("save.error.nofilename.msg"),
                         Messages.getMsg("save.error.nofilename.title")}; //$NON-NLS$
         }
         // checkName returns an error message for a name it rejects, or null if the name is
         // accepted.
         AutoCompletion checker = new AutoCompletion(null, false);

         String msg = checker.checkName(filename);
         if (msg != null) {
            owner.stateInformation.setUserResult(0);
            return new String[] {msg,
                         Messages.getMsg("save.error.createfile.title")}; //$NON-NLS$
         }
         FileFilter fileFilter = owner.filterModel.getSelectedFilter();
         // Unlike open mode, the suffix is added before any lookup, so the created file always
         // carries the filter's extension.
         if (filename.indexOf('.') <= 0 && fileFilter instanceof SuffixFilter) {
            SuffixFilter filter = (SuffixFilter)fileFilter;
            filename = filter.correctFile(new File(filename)).getName();
         }
         IFile location = effectiveFolder == null ? null : effectiveFolder.getFile(filename);
         // The overwrite check only runs for a file that already exists, and only when
         // confirmOverwrite was requested.
         if (location != null && location.exists() && owner.confirmOverwrite) {
            // Bit 2 of the rights value is read as the write right. Without it, the save fails
            // with an error instead of a prompt.
            if ((location.getRights() & 2) > 0) { // write right
               int answer = JOptionPane.showConfirmDialog(SwingUtilities.getWindowAncestor(owner.buttonBar),
                      Messages.getMsg("save.error.overwrite.msg", filename), //$NON-NLS-1$
                      Messages.getMsg("save.error.overwrite.title"), //$NON-NLS-1$
                      JOptionPane.YES_NO_OPTION,
                      JOptionPane.QUESTION_MESSAGE);
               if (answer != JOptionPane.YES_OPTION) {
                  owner.stateInformation.setUserResult(0);
                  // An empty array makes onSuccess show nothing and skip dispose, so the dialog
                  // stays open for another choice.
                  return new String[0];
               }
            } else {
               owner.stateInformation.setUserResult(0);
               return new String[] {Messages.getMsg("save.error.nowriteright.msg", filename), //$NON-NLS-1$
                            Messages.getMsg("save.error.nowriteright.title")}; //$NON-NLS$     
            }
         }
         try {
            IFile file = null;
            if (effectiveFolder == null) {
               owner.stateInformation.setUserResult(0);
               return new String[] {Messages.getMsg("save.error.directorynotfound.msg"),
                            Messages.getMsg("save.error.directorynotfound.title")}; //$NON-NLS$
            }
            // The target is created with empty content. Any Throwable from createFile is turned
            // into an error pair below.
            file = effectiveFolder.createFile(filename, new ByteArrayInputStream(new byte[0]));
            location = file;
         } catch (Throwable e) {
            owner.stateInformation.setUserResult(0);
            return new String[] {Messages.getMsg("save.error.createfile.msg", e.getMessage()),
                         Messages.getMsg("save.error.createfile.title")}; //$NON-NLS$
         }
         owner.stateInformation.setSelectedFiles(new IFile[] {location});
      }
      // Null tells onSuccess that the choice is valid and the dialog can close.
      return null;
   }
   
   @Override
   public void onSuccess(String[] result) {
      super.onSuccess(result);
      if (result == null) {
         owner.dialog.dispose();
         return;
      }
      // Only {message, title} pairs are shown, so the empty array from a declined overwrite passes
      // silently.
      if (result.length == 2) {
         JOptionPane.showMessageDialog(SwingUtilities.getWindowAncestor(owner.buttonBar),
                             result[0],
                             result[1],
                             JOptionPane.ERROR_MESSAGE);
      }
   }
   
   @Override
   public void onFailure(Throwable cause) {
      // This handles exceptions that escape call(), showing the raw exception message under a
      // generic error title.
      super.onFailure(cause);
      cause.printStackTrace();
      JOptionPane.showMessageDialog(SwingUtilities.getWindowAncestor(owner.buttonBar),
                          cause.getMessage(),
                          Messages.getMsg("gui.label.error"),
                          JOptionPane.ERROR_MESSAGE);
   }
}
