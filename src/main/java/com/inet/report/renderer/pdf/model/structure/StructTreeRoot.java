package com.inet.report.renderer.pdf.model.structure;

import com.inet.report.renderer.pdf.model.PDFContext;
import com.inet.report.renderer.pdf.model.PDFObject;
import com.inet.report.util.MemoryStream;

/**
 * The root of the structure tree.
 *
 * /K idObj or /K [idObj1 idObj2 idObj3]
 */
public class StructTreeRoot extends NodeContainer {

    /**
     * Optional; without it no /ParentTree key is written.
     */
    private ParentTree parentTree;

    public StructTreeRoot( PDFContext context ) {
        // No parent, and written with the trailing objects after every element is known.
        super( context, null, PDFObject.Type.INDIRECT_FOOT );
    }

    @Override
    protected void writeInternal0( MemoryStream stream ) {
        stream.writeASCII( "/Type/StructTreeRoot" );
        if( parentTree != null ) {
            stream.writeASCII( "/ParentTree " );
            stream.write( parentTree.getObjectID() );
        }
        stream.writeASCII( "/RoleMap<<" );
        // Every role is mapped, so custom names like SECT can be used as /S values.
        RoleMap.writeAllRoles( stream );
        stream.writeASCII( ">>" );
        super.writeInternal0( stream );
    }

    public void setParentTree( ParentTree parentTree ) {
        this.parentTree = parentTree;
    }

    /**
     * The Role Map is a dictionary that maps the names of structure types
     * used in the document's structure tree to standard structure types.
     */
    public enum RoleMap {
        // Standard structure types for PDF document
        SUBR( "Part" ),
        SECT( "Sect" ),
        PARA( "P" ),
        IMAGE( "Figure" ),
        LINK( "Link" ),
        // Standard structure types for Annotations
        LINKED_CONTENT( "Div" ),
        // Standard for formField
        FORM_FIELD( "Div" ),
        CHECK_BOX( "Div" ),
        FORM( "Div" ),
        CAPTION( "Caption" ),
        TEXT_BOX( "P" ),
        RADIO_BTN_GROUP( "Div" ),
        RADIO_BTN( "Div" ),
        LIST( "L" ),
        LISTITEM( "LI" ),
        COMBO_BOX( "L" ),
        SIGNATURE( "Div" ),
        GRAPHICS( "Div" ),
        BUTTON( "Div" );

        private String standardName;

        RoleMap( String standardName ) {
            this.standardName = standardName;
        }

        static void writeAllRoles( MemoryStream stream ) {
            // Writes pairs like "/SECT/Sect"; several roles may map to the same standard type.
            for( RoleMap value : values() ) {
                stream.write( '/' );
                stream.writeASCII( value.toString() );

                stream.write( '/' );
                stream.writeASCII( value.standardName );

            }
        }
    }
}
