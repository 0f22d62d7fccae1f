/*
 * Declares an internal contract that renders a ResultModel into a BufferedImage, with a separate
 * engine initialization step.
 */
package com.inet.pdfc.presenter;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.results.ResultModel;

import java.awt.image.BufferedImage;

import javax.annotation.Nonnull;

@InternalApi
public interface Preview {
    void initEngine() throws Exception;

    /**
     * The result must not be null; both methods may throw any exception.
     */
    BufferedImage getPreview(@Nonnull ResultModel result, boolean resetResults) throws Exception;
}
