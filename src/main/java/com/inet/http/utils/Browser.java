package com.inet.http.utils;

import com.inet.classloader.I18nMessages;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Enumeration of supported browsers
 *
 */
public enum Browser {
    /**
     * A Mozilla Firefox browser
     */
    Firefox,
    /**
     * A Google Chrome browser
     */
    Chrome,
    /**
     * A Microsoft Internet Explorer browser
     */
    IE,
    /**
     * A Microsoft Edge browser
     */
    Edge,
    /**
     * A Opera browser
     */
    Opera,
    /**
     * A Apple Safari browser
     */
    Safari,
    /**
     * A any browser with a Java applet
     */
    Java,
    /**
     * A Helpdesk mobile app
     */
    HdMobile,
    /**
     * A Helpdesk application
     */
    HdApplication,
    /**
     * A PDFCNetViewer HttpClient
     */
    PDFCNetViewer,
    /**
     * A PDFCNunit HttpClient
     */
    PDFCNUnit,
    /**
     * A Designer
     */
    Designer,
    /**
     * A Microsoft Webdav client
     */
    Webdav,

    /** A PenTest Client */
    PenTest,

    /**
     * Unknown browser
     */
    Unknown;

    public static final I18nMessages I18N = new I18nMessages("com.inet.http.i18n.Http", Browser.class);

    /**
     * Get the translated name of this browser to display in the WebUI.
     *
     * @return the display name
     */
    public String getDisplayName() {
        // The resource key is "browser." plus the lowercased constant name, e.g. HdMobile gives
        // "browser.hdmobile". Renaming a constant needs a matching key.
        return I18N.getMsg("browser." + name().toLowerCase());
    }

    /**
     * Parse the browser from a user agent string.
     *
     * @param agentStr user agent string
     * @return the detected Browser and default to {@link #Unknown} if it is not detectable
     */
    @Nonnull
    public static Browser parseBrowser(@Nullable String agentStr) {
        if (agentStr == null) {
            return Browser.Unknown;
        }
        // This lowercases once, so every token tested below must be written in lowercase. The
        // conversion uses the default locale.
        agentStr = agentStr.toLowerCase();
        // Product-specific tokens are tested first, so they win over any generic browser token in
        // the same string.
        if (agentStr.contains("pdfcnetviewer")) {
            return Browser.PDFCNetViewer;
        }
        if (agentStr.contains("pdfcnunit")) {
            return Browser.PDFCNUnit;
        }
        if (agentStr.contains("i-net designer")) {
            return Browser.Designer;
        }
        // Order matters. Edge and Opera user agents also contain "chrome/" and "safari/", and
        // Chrome's contains "safari/". The more specific tokens must therefore be tested before
        // the generic ones, or they would never match.
        if (agentStr.contains("helpdesk mobile")) {
            return Browser.HdMobile;
        } else if (agentStr.contains("i-net helpdesk")) {
            return Browser.HdApplication;
        } else if (agentStr.contains("edge/")) {
            return Browser.Edge;
        } else if (agentStr.contains("edg/")) {
            return Browser.Edge;
        } else if (agentStr.contains("trident/")) {
            return Browser.IE;
        } else if (agentStr.contains("firefox/")) {
            return Browser.Firefox;
        } else if (agentStr.contains("opr/")) {
            return Browser.Opera;
        } else if (agentStr.contains("chrome/")) {
            return Browser.Chrome;
        } else if (agentStr.contains("safari/")) {
            return Browser.Safari;
        } else if (agentStr.contains("java")) {
            return Browser.Java;
        } else if (agentStr.contains("microsoft-webdav-miniredir")) {
            return Browser.Webdav;
        } else if (agentStr.contains("pentest")) {
            return Browser.PenTest;
        }
        return Browser.Unknown;
    }

}
