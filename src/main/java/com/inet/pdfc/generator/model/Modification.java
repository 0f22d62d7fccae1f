package com.inet.pdfc.generator.model;

import com.inet.annotations.JsonData;
import com.inet.annotations.PublicApi;
import com.inet.pdfc.config.ColorSetting;
import com.inet.pdfc.generator.model.DiffGroup.GroupType;
import com.inet.pdfc.generator.model.diff.AttributeDifference;
import com.inet.pdfc.i18n.Msg;
import com.inet.pdfc.model.ElementType;
import com.inet.pdfc.model.PagedElement;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Holds a single modification.
 */
@JsonData
@PublicApi
public class Modification implements Serializable 
{
    /**
     * The constant names form part of the message keys the formatters build, as in
     * "Modification.<name>.singular", so renaming a constant changes which resource string is
     * looked up.
     */
    @PublicApi
    public static enum ModificationType implements ColorSetting
    {
        add,
        remove,
        replace,
        attributeDifference,
        /** ModificationType for validation errors. */
        validationError,
        /** ModificationType for changes to the document metadata. */
        metadataChanged;
        
        @Override
        public String getTyp()
        {
            // Every constant returns the same group name.
            return "ModificationType";
        }
        
        public String getLocalizedName()
        {
            // The localized name is looked up under the translation key with "Settings." in front
            // of it.
            return Msg.getMsg("Settings." + getTranslationKey());
        }
    }
    
    private static final long serialVersionUID = 8764787070296351309L;
    
    /**
     * This stays null when the constructor gets a null source type, because no case of the switch
     * runs then.
     */
    private ModificationType type;
    
    @Nonnull
    private List<PagedElement> affectedFirst;
    
    @Nonnull
    private List<PagedElement> affectedSecond;
    
    private List<AttributeDifference<?>> changes;
    
    private GroupType sourceType;
    
    /**
     * When set, both formatters show only the first element of each side, use the singular message
     * and leave the attribute changes out.
     */
    private boolean shouldPageElementMerge = false;
    
    /**
     * Visibility flag of this modification. It is not serialized.
     */
    private transient boolean visible = true;
    
    /**
     * No-argument constructor for deserialization.
     */
    private Modification()
    {
    }
    
    /**
     * Creates a new {@link Modification} representing a list of affected elements.
     * 
     * @param sourceType
     *            of the modification (See DiffGroup).
     * @param affectedFirst
     *            the affected elements of the first document, for a remove modification the removed elements.
     * @param affectedSecond
     *            the affected elements of the second document, for an add modification the added elements.
     * @param changes
     *            can be null if no change was detected or if this modification represents a add or remove change.
     */
    @SuppressWarnings( "unchecked" )
    public Modification( GroupType sourceType, List<? extends PagedElement> affectedFirst, List<? extends PagedElement> affectedSecond,
            List<? extends AttributeDifference<?>> changes )
    {

        // Null lists are replaced by empty mutable lists, so both affected lists are never null
        // after construction, as getAffectedElements promises.
        if( affectedFirst == null )
        {
            affectedFirst = new ArrayList<>();
        }
        if( affectedSecond == null )
        {
            affectedSecond = new ArrayList<>();
        }
        // A null source type skips every check below and leaves the modification type null.
        if( sourceType != null )
        {
            switch( sourceType )
            {
                case AddedOrRemoved:
                    // An added-or-removed group needs exactly one non-empty side and no attribute
                    // changes. For example, two elements in the first list and none in the second
                    // give a remove.
                    if( affectedFirst.size() > 0 && affectedSecond.size() > 0 )
                    {
                        throw new IllegalArgumentException(
                                "Cannot create a single modification for add AND remove. Create two distinct modifications instead!" );
                    }
                    if( affectedFirst.size() == 0 && affectedSecond.size() == 0 )
                    {
                        throw new IllegalArgumentException(
                                "Cannot create an AddOrRemoved modification without any added or removed elements!" );
                    }
                    if( changes != null && !changes.isEmpty() )
                    {
                        throw new IllegalArgumentException(
                                "Attribute changes are not allow for type 'add' or 'remove' modifications!" );
                    }
                    // A non-empty first side means the elements exist only in the first document,
                    // so this is a remove; otherwise it is an add.
                    type = affectedFirst.size() > 0 ? ModificationType.remove : ModificationType.add;
                    break;
                // Replaced and validation-error groups accept any element lists and any changes
                // list, including null.
                case Replaced:
                    type = ModificationType.replace;
                    break;
                case ValidationError:
                    type = ModificationType.validationError;
                    break;
                case MetadataChanged:
                    // A null or empty changes list throws here.
                    if( changes != null && !changes.isEmpty() )
                    {
                        type = ModificationType.metadataChanged;
                    }
                    else
                    {
                        throw new IllegalArgumentException(
                                "A 'metadata change' modification requires a list of attribute changes!" );
                    }
                    break;
                // Every other group type becomes an attribute difference and needs at least one
                // change; a null or empty list throws.
                default:
                    if( changes != null && !changes.isEmpty() )
                    {
                        type = ModificationType.attributeDifference;
                    }
                    else
                    {
                        throw new IllegalArgumentException(
                                "A 'attribute change' modification requires a list of attribute changes!" );
                    }
                    break;
            }
        }
        this.sourceType = sourceType;
        this.affectedFirst = (List<PagedElement>)affectedFirst;
        this.affectedSecond = (List<PagedElement>)affectedSecond;
        this.changes = (List<AttributeDifference<?>>)changes;
    }
    
    /**
     * Creates a new {@link Modification} representing a change of a single element (e.g. a single image or line of
     * text).
     * 
     * @param sourceType
     *            of the modification (See DiffGroup).
     * @param affectedFirst
     *            the affected element of the first document, for a remove modification the removed element.
     * @param affectedSecond
     *            the affected element of the second document, for an add modification the added element.
     * @param changes
     *            can be empty if no change was detected.
     */
    public Modification( GroupType sourceType, PagedElement affectedFirst, PagedElement affectedSecond,
            List<? extends AttributeDifference<?>> changes )
    {

        // Each non-null element is wrapped in a mutable one-element list and a null element
        // becomes an empty list, so the list constructor's checks run first.
        this( sourceType, affectedFirst != null ? new ArrayList<>( Arrays.asList( affectedFirst ) ) : new ArrayList<>(),
              affectedSecond != null ? new ArrayList<>( Arrays.asList( affectedSecond ) ) : new ArrayList<>(),
              changes );

        // If either element is null, any non-null changes list is rejected, even an empty one. The
        // list constructor would accept an empty list in that case.
        if( affectedFirst != null && affectedSecond != null )
        {
            // fine
        }
        else
        {

            if( changes == null )
            {
                // fine
            }
            else
            {
                throw new IllegalArgumentException( "Cannot create a modification for null-elements!" );
            }
        }
    }
    
    /**
     * Sets whether the page elements of this modification should be merged.
     * 
     * @param shouldMerge true if the page elements should be merged
     */
    public void setShouldMerge( boolean shouldMerge ) {
        shouldPageElementMerge = shouldMerge;
    }
    
    /**
     * Returns whether the page elements of this modification should be merged.
     * 
     * @return true if the page elements should be merged
     */
    public boolean isShouldPageElementMerge() {
        return shouldPageElementMerge;
    }
    
    /**
     * Returns the type of this modification.
     * 
     * @return type of this modification.
     */
    public ModificationType getModificationType()
    {
        return type;
    }
    
    /**
     * Page numbers (indexed with 1) where this modification took place.
     * 
     * @param isFirstDocument
     *            if the values from the first document should be used.
     * @return the differencePages object or null if there are no pages.
     * 
     */
    public DifferencePages getDifferencePages( boolean isFirstDocument )
    {
        // Pages are reported 1-based as the smallest and largest page over all elements. For
        // example, page indices 4, 2 and 7 give DifferencePages(3, 8); an empty list gives null.
        List<PagedElement> pagedElements = getAffectedElements( isFirstDocument );
        DifferencePages output = null;
        if( pagedElements.size() > 0 )
        {
            int start = -1;
            int end = -1;
            for( PagedElement element : pagedElements )
            {
                int page = element.getPageIndex() + 1;
                // The first element sets both start and end; later elements only widen the range.
                if( start == -1 )
                {
                    start = page;
                    end = start;
                }
                if( page < start )
                {
                    start = page;
                }
                if( page > end )
                {
                    end = page;
                }
            }
            output = new DifferencePages( start, end );
        }
        return output;
    }
    
    /**
     * Returns the type of the diff group for which this difference was first detected.
     * 
     * @return the type of the diff group for which this difference was first detected.
     */
    public GroupType getSourceType()
    {

        return sourceType;
    }
    
    /**
     * The first or second (depending on the value given) element(s) of this change.
     * 
     * @param firstDocument
     *            true if the first element should be used. False if the second element is requested
     * @return the affected elements of the requested document. Will never be null.
     */
    public @Nonnull List<PagedElement> getAffectedElements( boolean firstDocument )
    {
        return firstDocument ? affectedFirst : affectedSecond;
    }
    
    /**
     * Gets the content type of this modification.
     * 
     * @return the content type of this modification. Will not be null.
     */
    public ElementType getContentType()
    {
        final ElementType type;
        // The first document takes precedence, and only its first element is checked. The result
        // is reduced to its base type, with Text used when both sides are empty.
        if( affectedFirst.size() > 0 )
        {
            type = affectedFirst.get( 0 ).getType();
        }
        else if( affectedSecond.size() > 0 )
        {
            type = affectedSecond.get( 0 ).getType();
        }
        else
        {
            // fallback if no elements are affected
            type = ElementType.Text;
        }
        
        return type.getBaseType();
    }
    
    /**
     * Lists all attribute changes of this modification.
     * 
     * @return a list of differences in the same order as they where added, can be null.
     */
    public List<AttributeDifference<?>> getAttributeDifferences()
    {

        return changes;
    }
    
    /**
     * Returns the change of the given type or null if this change is not available.
     * 
     * @param <T> the type of the attribute difference
     * @param type the class of the requested attribute difference
     * @return an attribute difference instance or null
     */
    public <T extends AttributeDifference<?>> @Nullable T getAttributeDifference(Class<T> type)
    {
        if( changes != null && changes.size() != 0)
        {
            for( AttributeDifference<?> all : changes )
            {
                // Classes must match exactly, so a subclass of the requested type is not returned;
                // the first match in list order wins.
                if( type == all.getClass() )
                {
                    return (T)all;
                }
            }
        }
        return null;
    }
    
    /**
     * Gets a human readable description of this change.
     * 
     * @return a human readable description. This is never null.
     */
    public @Nonnull String getMessage()
    {
        // A new plain formatter is used on every call, so this text never uses the GUI short form.
        ModificationFormatter f = new ModificationFormatter();
        return f.format(this);
    }
    
    /**
     * Returns the human readable description of this change.
     * 
     * @return the human readable description
     */
    @Override
    public String toString()
    {
        return getMessage();
    }
    
    /**
     * Returns whether the Modification is visible.
     *
     * @return true if the Modification is visible
     */
    public boolean isVisible()
    {
        return visible;
    }
    
    /**
     * Sets whether the Modification is visible.
     *
     * @param visible true if the Modification is visible
     */
    public void setVisible( boolean visible )
    {
        this.visible = visible;
    }
}
