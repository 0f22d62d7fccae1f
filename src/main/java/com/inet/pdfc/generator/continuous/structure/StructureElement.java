package com.inet.pdfc.generator.continuous.structure;

import com.inet.annotations.InternalApi;
import com.inet.annotations.JsonData;
import com.inet.pdfc.i18n.Msg;
import com.inet.pdfc.model.DrawableElement;
import com.inet.pdfc.model.DrawableElementXY;
import com.inet.pdfc.model.ElementID;
import com.inet.pdfc.model.ElementType;
import com.inet.pdfc.model.TagElement;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A container DrawableElement, which holds other DrawableElements, to be
 * contained in a semantic "Structure"/"Part" of the PDF document.
 * <br>
 * Use {@link #serialize(List)} or {@link #unpack(List)} to get the flat list of the contained elements.
 */
@JsonData
@InternalApi
public class StructureElement extends DrawableElementXY
{

    /**
     * The Bounding-Box of this StructureElement.
     */
    private Rectangle2D bounds;

    /**
     * The List of Elements contained in this StructureElement. This could be
     * either Links, Notes, Info-Boxes, ...
     */
    @Nonnull
    private List<@Nonnull DrawableElement> children;

    /**
     * The type of structure contained in this Element
     */
    @Nonnull
    private ElementType type;

    /**
     * Optional tag of this structure; serialize emits it into the flat list only when it carries
     * non-blank actual or alternative text.
     */
    @Nullable
    private TagElement tagElement;

    /**
     * Creates a new Structure Element
     *
     * @param type The ElementType. This Constructor should only be called for Structural Elements
     * @param bounds The rectangular bounds of the StructureElement
     * @param children A List of Elements contained within this StructureElement
     * @param pageNumber The page number, on which the Structure is located
     * @param id The {@link ElementID}
     */
    public StructureElement( @Nonnull ElementType type, Rectangle2D bounds, @Nullable List<@Nonnull DrawableElement> children, int pageNumber, @Nonnull ElementID id )
    {
        // When bounds are given, the element's position is its top-left corner; with null bounds
        // the position stays at whatever the superclass sets.
        super( pageNumber, id );
        this.type = type;
        this.bounds = bounds;
        // A null list becomes an empty mutable list, so getChildren and serialize never see null.
        // A given list is kept as is, not copied.
        this.children = children != null ? children : new ArrayList<>();

        if( bounds != null )
        {
            setX( bounds.getMinX() );
            setY( bounds.getY() );
        }
    }

    public StructureElement( @Nonnull ElementType type, Rectangle2D bounds, @Nullable List<@Nonnull DrawableElement> children, int pageNumber, @Nonnull ElementID id, @Nullable TagElement tagElement )
    {
        this( type, bounds, children, pageNumber, id );
        this.tagElement = tagElement;
    }

    public TagElement getTagElement()
    {
        return tagElement;
    }

    /**
     * @return The bounds of this structure.
     *
     * @see com.inet.pdfc.model.DrawableElement#getBounds()
     */
    @Override
    public Rectangle2D getBounds()
    {
        return bounds;
    }

    /**
     * Set the current bounding box of this StructureElement
     *
     * @param bounds Bounds to set
     */
    public void setBounds( @Nonnull Rectangle2D bounds )
    {
        // Bounds, position and the tag's bounds are kept in step here; the constructor does not
        // push bounds to the tag.
        this.bounds = bounds;
        setX( bounds.getX() );
        setY( bounds.getY() );
        if (tagElement != null)
          tagElement.setBounds(bounds);
    }

    /**
     * Get the Elements contained in this StructureElement
     *
     * @return An ArrayList containing the Elements contained in this
     *         StructureElement. This Array and its contents should be treated as
     *         immutable.
     */
    public @Nonnull
    List<@Nonnull DrawableElement> getChildren()
    {
        return children;
    }

    /**
     * Sets the children of this Element
     * @param children the new children
     */
    public void setChildren( @Nonnull List<@Nonnull DrawableElement> children )
    {
        this.children = children;
    }

    /**
     * Serializes the DrawableElements withing this StructureElement
     *
     * @param result The iterable for the DrawableElement have to add to
     */
    public void serialize( @Nonnull List<@Nonnull DrawableElement> result )
    {
        // Depth-first, in child order: a nested structure contributes its tag (if it has text)
        // before its own children, and the structure itself is never added.
        for( DrawableElement d : children )
        {
            if( d instanceof StructureElement )
            {
                StructureElement structureElement = (StructureElement)d;
                TagElement tag = structureElement.getTagElement();
                if (tag != null)
                {
                    String actualText = tag.getActualText();
                    String altText = tag.getAltText();
                    // A tag with only blank text is skipped, but its structure's children are
                    // still flattened.
                    if ((actualText != null && !actualText.isBlank()) || (altText != null && !altText.isBlank()))
                        result.add( tag );
                }
                structureElement.serialize( result );
            }
            else
                result.add( d );
        }
    }

    /**
     * Check who a List of Elements has Structural Elements in it.
     *
     * @param elements The List of Elements to be checked for structures
     * @return true if the List directly contains a structural StructureElement.
     */
    public static boolean hasStructures( @Nonnull List<@Nonnull DrawableElement> elements )
    {
        for( DrawableElement d : elements )
        {
            // Both checks are needed: a structural type alone does not prove the element is a
            // StructureElement, and only those hold children.
            if( d.getType().isStructuralType() )
                if( d instanceof StructureElement )
                    return true;
        }
        return false;
    }

    /**
     * Reconstructs the original flat DrawableElement List from a structured List
     *
     * @param structuredData unpacks the given structure based on all intermediate {@link StructureElement}s.
     * @return The unpacked structure List
     *
     * @throws StackOverflowError if the tree is to deep
     */
    public static @Nonnull List<@Nonnull DrawableElement> unpack( @Nonnull List<@Nonnull DrawableElement> structuredData )
    {
        ArrayList<@Nonnull DrawableElement> res = new ArrayList<>( 2 * structuredData.size() ); // good chance on underestimating that value
        // A throwaway Page wrapper reuses serialize, so only the elements inside structuredData
        // are emitted, not the wrapper. The list is not copied.
        new StructureElement( ElementType.Page, null, structuredData, 0, ElementID.DUMMY ).serialize( res );
        return res;
    }

    /**
     * Iterates all elements, including the structures and their nested children
     *
     * @param structuredData to iterate
     * @param consumer called for each {@link DrawableElement}
     */
    public static void foreach( @Nonnull List<@Nonnull DrawableElement> structuredData, @Nonnull Consumer<@Nonnull DrawableElement> consumer )
    {
        for( DrawableElement e : structuredData )
        {
            // Unlike unpack, the consumer also sees every structure element itself, before its
            // children.
            consumer.accept( e );
            if( e.getType().isStructuralType() )
            {
                if( e instanceof StructureElement )
                    StructureElement.foreach( ((StructureElement)e).getChildren(), consumer );
            }
        }
    }

    @Override
    public @Nonnull String toString()
    {
        return this.getType() + ": " + children.size() + " children";
    }

    /**
     * {@inheritDoc}
     *
     * @see com.inet.pdfc.model.DrawableElement#getLabel()
     */
    @Override
    public String getLabel()
    {
        return Msg.getMsg( "ElementType." + getType() );
    }

    /**
     * {@inheritDoc}
     *
     * @see com.inet.pdfc.model.DrawableElement#getCompareHash()
     */
    @Override
    public int getCompareHash()
    {
        // Every structure returns the same constant, so structures never differ by compare hash.
        return 7; // Not comparable
    }

    @Override
    public ElementType getType()
    {
        return type;
    }

}
