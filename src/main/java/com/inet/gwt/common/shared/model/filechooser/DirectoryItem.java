package com.inet.gwt.common.shared.model.filechooser;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.google.gwt.user.client.ui.Image;

import java.util.List;

/**
 * A node in the file chooser tree. Directories and files share this type; isDirectory tells them
 * apart.
 */
public interface DirectoryItem extends IsSerializable {

    public String getPath();

    public String getDisplayName();

    public boolean isDirectory();

    public boolean hasPermissionsFile();

    public DirectoryItem getParent();

    public boolean hasSubDirsLoaded();

    /** Instanciated Directory Items, ONLY for the directories! */
    public List<DirectoryItem> getSubDirs();

    /** Instanciated Directory Items, ONLY for the files! */
    public List<DirectoryItem> getFilenames();

    /**
     * Loads the children asynchronously and calls callback.run only on success. On failure the
     * callback is never called.
     */
    public void fetchSubDirs( Callback callback, String filter );

    public void fetchFilenames( Callback callback, String filter );

    public Image getIcon();

    /** Callback for retrieving files and directories */
    public interface Callback {

        public void run();
    }
}
