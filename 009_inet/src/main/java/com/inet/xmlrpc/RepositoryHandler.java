package com.inet.xmlrpc;

import com.inet.report.repository.Folder;
import com.inet.report.repository.Repository;
import com.inet.report.repository.Resource;

import java.util.List;

public class RepositoryHandler implements InetXmlRpcRepository {

  private final Repository repository;

  /**
   * Creates a new <code>RepositoryHandler</code> to handle the queries related
   * to the repository.
   *
   * @param repository
   */
  public RepositoryHandler(Repository repository) {
    this.repository = repository;
  }

  @Override
  public String[] listResources(String folder) {
    if (repository == null) {
      throw new IllegalStateException("no repository active!!");
    }
    Folder resolved = resolveFolder(folder);
    List<Resource> resources = resolved.getResources();
    String[] resourcenames = new String[resources.size()];
    int idx = 0;
    for (Resource resource : resources) {
      resourcenames[idx++] = resource.getName();
    }
    return resourcenames;
  }

  /**
   * Resolves a folder path relative to the root folder of the repository.
   *
   * @param folder path with "/" or "\" as separator, empty for the root folder
   * @return the resolved folder
   */
  private Folder resolveFolder(String folder) {
    folder = folder.replaceAll("\\\\", "/");
    String[] folders = folder.split("/");
    Folder repoFolder = repository.getRootFolder();
    if (folder.length() == 0) {
      return repoFolder;
    }
    for (String s : folders) {
      if (repoFolder == null) {
        throw new IllegalArgumentException("folder location unknown!!!");
      }
      repoFolder = repoFolder.getSubFolder(s);
    }
    if (repoFolder == null) {
      throw new IllegalArgumentException("folder location unknown!!!");
    }
    return repoFolder;
  }

  @Override
  public String getHandlerName() {
    return "repository";
  }

  @Override
  public String[] listFolders(String folder) {
    if (repository == null) {
      throw new IllegalStateException("no repository active!!");
    }
    Folder resolved = resolveFolder(folder);
    List<Folder> reportfolders = resolved.getFolders();
    String[] foldernames = new String[reportfolders.size()];
    int idx = 0;
    for (Folder folder2 : reportfolders) {
      foldernames[idx++] = folder2.getName();
    }
    return foldernames;
  }
}
