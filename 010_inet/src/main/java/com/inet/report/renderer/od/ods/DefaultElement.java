/*
 * Serves as the base for ODS elements that have no style, by passing null to the parent
 * constructor.
 */
package com.inet.report.renderer.od.ods;

abstract class DefaultElement extends OdsElement
{
    DefaultElement( OdsXmlWriter writer )
    {
        super( writer, null );
    }
}
