package com.inet.html.image;

import java.awt.image.ImageObserver;

/**
 * Gets told about the loading and the frames of an image that is fetched by the {@link ImageCache}.
 */
public interface AnimationObserver extends ImageObserver {
    // the updates arrive by imageUpdate
}
