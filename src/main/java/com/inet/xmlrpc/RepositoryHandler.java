package com.inet.xmlrpc;

import com.inet.report.repository.CCFolder;
import com.inet.report.repository.CCResource;
import com.inet.report.repository.Repository;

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
    CCFolder resolved = resolveFolder(folder);
    List<CCResource> resources = resolved.getResources();
    String[] resourcenames = new String[resources.size()];
    int idx = 0;
    for (CCResource resource : resources) {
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
  private CCFolder resolveFolder(String folder) {
    folder = folder.replaceAll("\\\\", "/");
    String[] folders = folder.split("/");
    CCFolder repoFolder = repository.getRoot();
    if (folder.length() == 0) {
      return repoFolder;
    }
    for (String s : folders) {
      if (repoFolder == null) {
        throw new IllegalArgumentException("folder location unknown!!!");
      }
      repoFolder = repoFolder.getFolder(s);
    }
    if (repoFolder == null) {
      throw new IllegalArgumentException("folder location unknown!!!");
    }
    return repoFolder;
  }

  @Override
  public String getRpcContext() {
    return "repository";
  }

  @Override
  public String[] listFolders(String folder) {
    if (repository == null) {
      throw new IllegalStateException("no repository active!!");
    }
    CCFolder resolved = resolveFolder(folder);
    List<CCFolder> reportfolders = resolved.getFolders();
    String[] foldernames = new String[reportfolders.size()];
    int idx = 0;
    for (CCFolder folder2 : reportfolders) {
      foldernames[idx++] = folder2.getName();
    }
    return foldernames;
  }
}
