/*
 * Root of the structure tree. It is a StructElement with no parent whose dictionary adds the tree
 * type, an optional ParentTree reference and a RoleMap ahead of its kids. Role lists the kinds of
 * element the builder creates. Each constant's name is written as an element's structure type, and
 * the RoleMap maps that name to a standard tag.
 */
package com.inet.report.renderer.pdf.model.structure;

import com.inet.report.renderer.pdf.model.PdfDocument;
import com.inet.report.renderer.pdf.model.PdfObject.ObjectKind;
import com.inet.shared.utils.MemoryStream;

/**
 * Is an root object for structure tree.
 * 
 */
public class StructTreeRoot extends StructElement
{

    /**
     * Role of a element.
     *
     */
    public static enum Role
    {
        /**
         * Several roles share a tag such as Div, P or L. The RoleMap is keyed by constant name, so
         * each name stays a distinct key.
         */
        SUBR( "Part" ), SECT( "Sect" ), PARA( "P" ), IMAGE( "Figure" ), LINK( "Link" ), LINKED_CONTENT( "Div" ),
        FORM_FIELD( "Div" ), CHECK_BOX( "Div" ), FORM( "Div" ), CAPTION( "Caption" ), TEXT_BOX( "P" ),
        RADIO_BTN_GROUP( "Div" ), RADIO_BTN( "Div" ), LIST( "L" ), LISTITEM( "LI" ), COMBO_BOX( "L" ),
        SIGNATURE( "Div" ), GRAPHICS( "Div" ), BUTTON( "Div" );

        private String tag;

        private Role( String tag )
        {
            this.tag = tag;
        }

        /**
         * Writes one /NAME/Tag pair per constant, for example /PARA/P, using toString, which for
         * this enum returns the constant name.
         */
        static void writeRoleMap( MemoryStream stream )
        {
            for ( Role r : Role.values() )
            {
                stream.write( '/' );
                stream.writeASCII( r.toString() );
                stream.write( '/' );
                stream.writeASCII( r.tag );
            }
        }
    }

    private ParentTree parentTree;

    /**
     * Creates a new object.
     * 
     * @param document The pdf document which uses the structure tree root.
     */
    public StructTreeRoot( PdfDocument document )
    {
        super( document, null, ObjectKind.INDIRECT_FOOT );

    }

    @Override
    protected void writeContent( MemoryStream stream )
    {
        stream.writeASCII( "/Type/StructTreeRoot" );
        // The builder's constructor sets the ParentTree; if none is set, the entry is left out.
        if ( parentTree != null )
        {
            stream.writeASCII( "/ParentTree " );
            stream.write( parentTree.getReference() );
        }
        stream.writeASCII( "/RoleMap<<" );
        Role.writeRoleMap( stream );
        stream.writeASCII( ">>" );

        // The superclass appends the /K kids after the root's own entries.
        super.writeContent( stream );
    }

    /**
     * @param table Sets the ParentTree of the structure tree.
     */
    public void setParentTree( ParentTree table )
    {
        parentTree = table;
    }

}
