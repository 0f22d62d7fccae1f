/*
 * Checks what the user entered when a file dialog is confirmed and records the outcome in
 * StateInformation. resolveSelection returns null when the choice is accepted, a {message, title}
 * pair for an error, or an empty array when the user declined to overwrite. onSuccess hands that
 * result to showResult. showResult disposes the dialog on null, shows an error box for a pair and
 * does nothing for the empty array, so the dialog stays open for another try. Open dialogs take
 * the selected files or look up a typed name, while save dialogs validate the name and create an
 * empty file.
 */
package com.inet.report.filechooser.buttonbar;

import com.inet.guilib.AsyncCallback;
import com.inet.lib.io.SuffixFilter;
import com.inet.report.filechooser.i18n.Msg;
import com.inet.report.filechooser.model.IFile;
import com.inet.report.filechooser.model.IFolder;
import com.inet.report.filechooser.search.SearchFolder;
import com.inet.report.filechooser.utils.NameValidator;

import java.io.ByteArrayInputStream;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

    class ConfirmTask extends AsyncCallback<String[], Void> {
        
        /**
         * The confirming action whose bar, state holder, targets, filter model and dialog every
         * step reads.
         */
        final ConfirmAction owner;
        
        ConfirmTask( ConfirmAction owner )
        {
            this.owner = owner;
        }
        
        public String [] resolveSelection() throws Exception
        {
            // The user result is set to 1 up front and reset to 0 on every early return, so it
            // stays 1 only when the method returns null.
            owner.stateInfo.setUserResult( 1 );
            IFolder folder = owner.bar.selection.getFolder();
            if( folder instanceof SearchFolder ) {
                // use the base folder for the next call
                folder = ( (SearchFolder)folder ).getBaseFolder();
            }
            // The last folder is stored before any check, so it is kept even when the confirmation
            // ends with an error.
            owner.stateInfo.setLastFolder( folder );

            if( owner.bar.type == JFileChooser.OPEN_DIALOG ) {
                // suche nach open
                IFile files[] = owner.bar.selection.getFiles();

                // When at least one file is selected in the list, those files are taken as they
                // are and the typed name is not looked at.
                if( files != null && files.length > 0 ) {
                    owner.stateInfo.setSelectedFiles( files );
                } else {
                    // freier dateiname
                    Object returnCode  = owner.bar.resolveSaveTarget( owner.targets, folder == null ? null : owner.bar.toUrlFromPath( folder.getAbsolutePath() ) );
                    // A String array from resolveSaveTarget is already a {message, title} error
                    // pair and is passed straight through.
                    if( returnCode instanceof String [] ) {
                        owner.stateInfo.setUserResult( 0 );
                        return (String [])returnCode;
                    }

                    String fileName = "";
                    IFile fileToOpen = null;

                    // The array holds a String or IFile in slot 0 and an IFolder or null in slot
                    // 1. An IFile also replaces the folder with its parent.
                    if( returnCode instanceof Object[] ) {
                        Object o[] = (Object [])returnCode;
                        for( int i = 0; i < o.length; i++ ) {
                            if( o[i] instanceof String ) {
                                fileName = (String)o[i];
                            } else if( o[i] instanceof IFile ) {
                                fileToOpen = (IFile)o[i];
                                folder = fileToOpen.getParent();
                            } else if( o[i] instanceof IFolder ) {
                                folder = (IFolder)o[i];
                            }
                        }
                    }

                    IFile file = null;
                    // Neither a name nor a file was resolved, for example when a typed path names
                    // the matched folder itself.
                    if( fileName.length() == 0 && fileToOpen == null ) {
                        owner.stateInfo.setUserResult( 0 );
                        return new String[] { Msg.getMsg( "save.error.nofilename.msg" ),
                                             Msg.getMsg( "save.error.nofilename.title" ) };

                    }

                    // Lookup order: with no folder, only a resolved file can be used; a resolved
                    // file with no name wins; otherwise the name is looked up in the folder.
                    // Typing "report" in /data therefore leads to folder.getFile("report").
                    file = folder == null ? fileToOpen : ( fileName.length() == 0 && fileToOpen != null ? fileToOpen : folder.getFile( fileName ) );

                    if( file == null && folder != null ) {
                        FileFilter ff = owner.filterModel.getSelectedFilter();
                        // indexOf('.') <= 0 means the name has no dot or only a leading one, as in
                        // "report" or ".cfg". Only then may the selected SuffixFilter correct it
                        // before a second lookup.
                        if( fileName.indexOf( '.' ) <= 0 && ff instanceof SuffixFilter ) {
                            SuffixFilter suffixFilter = (SuffixFilter)ff;
                            fileName = suffixFilter.correctFile( new File( fileName ) ).getName();
                        }
                        file = folder.getFile( fileName );
                    }

                    if( file == null ) {
                        owner.stateInfo.setUserResult( 0 );
                        return new String[] { Msg.getMsg( "save.error.filenotfound.msg" ),
                                             Msg.getMsg( "save.error.filenotfound.title" ) };
                    }
                    owner.stateInfo.setSelectedFiles( new IFile[] { file } );
                }
            } else {
                // Save dialogs always go through the typed name and ignore any files selected in
                // the list.
                Object returnCode  = owner.bar.resolveSaveTarget( owner.targets, folder == null ? null : owner.bar.toUrlFromPath( folder.getAbsolutePath() ) );
                if( returnCode instanceof String [] ) {
                    owner.stateInfo.setUserResult( 0 );
                    return (String [])returnCode;
                }

                String fileName = "";

                // Only names and folders are taken here. An IFile in the array matches neither
                // test, so fileName stays empty and the no-filename pair below is returned.
                if( returnCode instanceof Object[] ) {
                    Object o[] = (Object [])returnCode;
                    for( int i = 0; i < o.length; i++ ) {
                        if( o[i] instanceof String ) {
                            fileName = (String)o[i];
                        } else if( o[i] instanceof IFolder ) {
                            folder = (IFolder)o[i];
                        }
                    }
                }

                if( fileName.length() == 0 ) {
                    owner.stateInfo.setUserResult( 0 );
                    return new String[] { Msg.getMsg( "save.error.nofilename.msg" ),
                                         Msg.getMsg( "save.error.nofilename.title" ) };
                }

                // Dateinamen validieren !
                String errorMessage = ( new NameValidator( null,false )).checkFileName( fileName );

                // NameValidator returns null for an acceptable name, otherwise a message that is
                // shown under the create-file title.
                if( errorMessage != null ) {
                        owner.stateInfo.setUserResult( 0 );
                        return new String[] { errorMessage,
                                             Msg.getMsg( "save.error.createfile.title" ) };
                }

                FileFilter ff = owner.filterModel.getSelectedFilter();
                // Unlike the open path, the suffix correction runs before the first lookup, so
                // "report" is checked for overwriting under its corrected name.
                if( fileName.indexOf( '.' ) <= 0 && ff instanceof SuffixFilter ) {
                    SuffixFilter suffixFilter = (SuffixFilter)ff;
                    fileName = suffixFilter.correctFile( new File( fileName ) ).getName();
                }
                // suche nach speichern
                IFile file = folder == null ? null : folder.getFile( fileName );
                // Only an existing file is checked, and only when the dialog was built with
                // confirmOverwrite.
                if( file != null && file.exists() && owner.confirmOverwrite ) {
                    // bit 2 of the rights is the write right
                    if( ( file.getRights() & 2 ) <= 0 ) {
                        owner.stateInfo.setUserResult( 0 );
                        return new String[] { Msg.getMsg( "save.error.nowriteright.msg", fileName ),
                                             Msg.getMsg( "save.error.nowriteright.title" ) };
                    }
                    int newFile = JOptionPane.showConfirmDialog( SwingUtilities.getWindowAncestor( owner.bar ), Msg.getMsg( "save.error.overwrite.msg", fileName ),
                                                      Msg.getMsg( "save.error.overwrite.title" ), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE );
                    // Any answer except YES (0), including closing the box, returns an empty
                    // array. No error is shown and the dialog stays open.
                    if( newFile != 0 ) {
                        owner.stateInfo.setUserResult( 0 );
                        return new String[0];
                    }
                }

                // create empty file
                try {
                    // The folder is null when neither the current selection nor resolveSaveTarget
                    // supplied one.
                    if( folder == null ) {
                        owner.stateInfo.setUserResult( 0 );
                        return new String[] { Msg.getMsg( "save.error.directorynotfound.msg" ),
                                             Msg.getMsg( "save.error.directorynotfound.title" ) };
                    }
                    // An empty file is created under the final name. Any Throwable from this step,
                    // runtime errors included, becomes a create-file error pair carrying its
                    // message.
                    file = folder.createFile( fileName, new ByteArrayInputStream( new byte[0] ) );
                } catch( Throwable ex ) {
                    owner.stateInfo.setUserResult( 0 );
                    return new String[] { Msg.getMsg( "save.error.createfile.msg", ex.getMessage() ),
                                         Msg.getMsg( "save.error.createfile.title" ) };
                }
                owner.stateInfo.setSelectedFiles( new IFile[] { file } );
            }
            // Null tells showResult that the choice is complete and the dialog can close.
            return null;
        }
        
        /**
         * Routes the outcome: null disposes the dialog, and a two-element array is shown as
         * message and title in an error box. Other lengths, such as the empty array after a
         * declined overwrite, show nothing.
         */
        public void showResult(String [] result)
        {
            super.onSuccess( result );
            if( result == null )
            {
                owner.dialog.dispose();
                return;
            }
            if( result.length == 2) {
                JOptionPane.showMessageDialog( SwingUtilities.getWindowAncestor( owner.bar ), result[0], result[1], JOptionPane.ERROR_MESSAGE );
            }
        }
        
        @Override
        public void onFailure( Throwable t )
        {
            // Exceptions thrown out of resolveSelection end here. The dialog stays open and only
            // the exception message is shown.
            super.onFailure( t );
            t.printStackTrace();
            JOptionPane.showMessageDialog( SwingUtilities.getWindowAncestor( owner.bar ), t.getMessage(), Msg.getMsg( "gui.label.error" ), JOptionPane.ERROR_MESSAGE );
        }
        
        @Override
        public void onSuccess( String [] result )
        {
            // Delegates to showResult, which also calls super.onSuccess so the base callback still
            // sees the result.
            showResult( result );
        }

        @Override
        public String [] call() throws Exception
        {
            // The String array returned here follows the null / pair / empty-array rules that
            // showResult acts on.
            return resolveSelection();
        }

    }
