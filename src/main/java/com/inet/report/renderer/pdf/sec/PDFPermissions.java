package com.inet.report.renderer.pdf.sec;

/**
 * This is a class that contains PDF permissions flags for the ACL (access control list).
 */
public class PDFPermissions {

    /**
     * Bit Representation of the base PDF permissions.
     */
    static final int BASE_PERMISSIONS = 0xfffff0c0;

    /**
     * Bit Representation for the Permission {@literal Print}.
     */
    static final int ALLOW_PRINT = 0x04;

    /**
     * Bit Representation for the Permission {@literal Modify}.
     */
    static final int ALLOW_MODIFY = 0x08;

    /**
     * Bit Representation for the Permission {@literal Copy}.
     */
    static final int ALLOW_COPY = 0x10;

    /**
     * Bit Representation for the Permission {@literal Modify Annotation}.
     */
    static final int ALLOW_MODIFY_ANNOTATIONS = 0x20;

    /**
     * Bit Representation for the Permission {@literal Fill Of Fields}.
     */
    static final int ALLOW_FILL_FIELDS = 0x100;

    /**
     * Bit Representation for the Permission {@literal Extract Content}.
     */
    static final int ALLOW_EXTRACT = 0x200;

    /**
     * Bit Representation for the Permission {@literal Assemble}.
     */
    static final int ALLOW_ASSEMBLE = 0x400;

    /**
     * Bit Representation for the Permission {@literal Print Representation}.
     */
    static final int ALLOW_REPRESENTATION = 0x800;

    /**
     * Gets the permission.<br>
     * If all permissions are requested the int value of all flags must be
     * combined.
     * @param allowPrint is print allowed
     * @param allowCopy is copy allowed
     * @param allowRepresentation is allow representation
     * @param allowExtract is extract allowed
     * @param allowModify is modify allowed
     * @param allowModifyAnnotations is modify Annotations allowed
     * @param allowFillFields is fill fields allowed
     * @param allowAssemble is assemble allowed
     * @return the permission
     *
     * @see PDFPermissions#ALLOW_PRINT
     * @see PDFPermissions#ALLOW_COPY
     * @see PDFPermissions#ALLOW_REPRESENTATION
     * @see PDFPermissions#ALLOW_EXTRACT
     * @see PDFPermissions#ALLOW_MODIFY
     * @see PDFPermissions#ALLOW_MODIFY_ANNOTATIONS
     * @see PDFPermissions#ALLOW_FILL_FIELDS
     * @see PDFPermissions#ALLOW_ASSEMBLE
     */
    public static int getPermissions( final boolean allowPrint, final boolean allowCopy, final boolean allowRepresentation,
                                      final boolean allowExtract, final boolean allowModify,
                                      final boolean allowModifyAnnotations, final boolean allowFillFields, final boolean allowAssemble) {
        int perm = BASE_PERMISSIONS;
        if( allowPrint )
        {
            perm |= ALLOW_PRINT;
        }
        if( allowCopy )
        {
            perm |= ALLOW_COPY;
        }
        if( allowRepresentation )
        {
            perm |= ALLOW_REPRESENTATION;
        }
        if( allowExtract )
        {
            perm |= ALLOW_EXTRACT;
        }
        if( allowModify )
        {
            perm |= ALLOW_MODIFY;
        }
        if( allowModifyAnnotations )
        {
            perm |= ALLOW_MODIFY_ANNOTATIONS;
        }
        if( allowFillFields )
        {
            perm |= ALLOW_FILL_FIELDS;
        }
        if( allowAssemble )
        {
            perm |= ALLOW_ASSEMBLE;
        }
        return perm;
    }

    /**
     * Gets the default permission.
     * @return {@code getPermissions(PDFPermissions.ALLOW_PRINT | PDFPermissions.ALLOW_COPY |
     *               PDFPermissions.ALLOW_REPRESENTATION | PDFPermissions.ALLOW_FILL_FIELDS |
     *               PDFPermissions.ALLOW_EXTRACT)}
     */
    public static int getDefaultPermissions() {
        return getPermissions(
            true,
            true,
            true,
            true,
            false,
            false,
            true,
            false);
    }

}
