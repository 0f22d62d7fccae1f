package com.inet.remote.gui.angular.filechooser;

import com.inet.annotations.JsonData;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A file or folder of a {@link FileSystemService}, as the file chooser of the web modules shows it.
 */
@JsonData
public class FSFile
{
    private String extensionName;

    private String path;

    private String name;

    private String id;

    private String iconId;

    private boolean folder;

    private boolean readOnly;

    /**
     * Creates an entry.
     *
     * @param extensionName the name of the file system, see {@link FileSystemService#getExtensionName()}
     * @param path the path of the file, with the prefix of the file system, for example "repo:/reports/a.rpt"
     * @param name the name to show
     * @param id a key of the file that is stable for the file system
     * @param iconId the key of the icon, see {@link FileSystemService#getFileImage(String)}
     * @param folder true for a folder
     * @param readOnly true if nothing can be saved to it
     */
    public FSFile( @Nonnull String extensionName, @Nonnull String path, @Nonnull String name, @Nullable String id, @Nullable String iconId,
                   boolean folder, boolean readOnly )
    {
        this.extensionName = extensionName;
        this.path = path;
        this.name = name;
        this.id = id;
        this.iconId = iconId;
        this.folder = folder;
        this.readOnly = readOnly;
    }

    /**
     * The name of the file system.
     *
     * @return the name
     */
    public String getExtensionName()
    {
        return extensionName;
    }

    /**
     * The path of the file, with the prefix of the file system.
     *
     * @return the path
     */
    public String getPath()
    {
        return path;
    }

    /**
     * The name to show.
     *
     * @return the name
     */
    public String getName()
    {
        return name;
    }

    /**
     * A key of the file that is stable for the file system.
     *
     * @return the key
     */
    public String getId()
    {
        return id;
    }

    /**
     * The key of the icon.
     *
     * @return the key
     */
    public String getIconId()
    {
        return iconId;
    }

    /**
     * Whether it is a folder.
     *
     * @return true for a folder
     */
    public boolean isFolder()
    {
        return folder;
    }

    /**
     * Whether nothing can be saved to it.
     *
     * @return true if read only
     */
    public boolean isReadOnly()
    {
        return readOnly;
    }
}
