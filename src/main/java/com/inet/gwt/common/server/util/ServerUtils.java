package com.inet.gwt.common.server.util;

import com.inet.gwt.common.server.i18n.Msg;
import com.inet.gwt.common.shared.ModuleException;
import com.inet.report.BaseUtils;
import com.inet.report.repository.Repository;
import com.inet.report.repository.RepositoryManager;

import java.net.URI;
import java.net.URISyntaxException;

public class ServerUtils {

    /**
     * Retrieves a repository to be used for the file chooser from repository manager.
     * <p>
     * If dir is null then the active repository is used.
     *
     * @param dir the location of the repository, or null for the active repository
     * @return repository to be used
     * @throws ModuleException if the location is invalid or no repository can be found
     */
    public static Repository getRepository(String dir) throws ModuleException {
        Repository repo = null;
        if (dir == null) {
            repo = RepositoryManager.getInstance().getActiveRepository();
        } else {
            try {
                // A non-null location is parsed as a URI and added through the repository manager.
                repo = RepositoryManager.getInstance().addRepository((new URI(dir)));
            } catch (URISyntaxException e) {
                // A malformed URI reports the same message as a repository that cannot be found.
                throw new ModuleException(Msg.getMsg("noRepo"));
            }
        }
        // Both paths can yield null; it is logged with the location and then turned into a
        // ModuleException.
        if (repo == null) {
            BaseUtils.error("Cannot locate repo for filechooser at location: " + dir);
            throw new ModuleException(Msg.getMsg("noRepo"));
        }
        return repo;
    }
}
