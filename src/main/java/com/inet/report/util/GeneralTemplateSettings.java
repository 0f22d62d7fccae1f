/*
 * Public-field holder for a template's header, footer, path, resource class, language bundle and
 * the placeholders to HTML-encode.
 */
package com.inet.report.util;

/**
 * Bundles general information about a template.
 *
 */
public class GeneralTemplateSettings {

    public String header = null;

    public String footer = null;

    public String templatePath = null;

    public Class classToLoadResources;

    public String[] placeholderForHTMLEncoding = null;

    public String[] placeholderStartsWithForHTMLEncoding = null;

    public LanguageBundle languageBundle = null;

}
