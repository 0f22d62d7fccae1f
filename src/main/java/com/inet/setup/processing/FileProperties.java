package com.inet.setup.processing;

/**
 * A file that goes into an archive the setup builds: its name in the archive and the absolute path it is read from.
 */
public class FileProperties
{
    private final String fileName;

    private final String absPath;

    /**
     * @param fileName the name (or path below the archive folder) of the entry
     * @param absPath the absolute path of the file to read
     */
    public FileProperties( String fileName, String absPath )
    {
        this.fileName = fileName;
        this.absPath = absPath;
    }

    /**
     * @return the name of the entry
     */
    public String getFileName()
    {
        return fileName;
    }

    /**
     * @return the absolute path of the file
     */
    public String getAbsPath()
    {
        return absPath;
    }
}
