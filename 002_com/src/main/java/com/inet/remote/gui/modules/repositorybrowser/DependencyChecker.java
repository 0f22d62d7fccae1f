package com.inet.remote.gui.modules.repositorybrowser;

import com.bradmcevoy.common.Path;
import com.bradmcevoy.http.MiltonUtils;

import eu.medsea.mimeutil.MimeUtil;

import org.apache.commons.logging.Log;
import org.apache.lucene.index.IndexReader;
import org.compass.core.Compass;
import org.slf4j.Logger;

class DependencyChecker {
    /**
     * Fails with an error if one of the libraries needed by the repository is missing from the classpath.
     */
    static void checkDependencies() {
        // Touching each class forces it to load, so a missing library raises NoClassDefFoundError,
        // an Error rather than an Exception, which is why the caller catches Throwable.
        IndexReader.class.getName();
        Compass.class.getName();
        Log.class.getName();
        Path.class.getName();
        MiltonUtils.class.getName();
        MimeUtil.class.getName();
        Logger.class.getName();
    }
}
