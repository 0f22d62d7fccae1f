/*
 * Combines eight allow flags into the PDF permission integer that EncryptionDictionary writes as
 * /P, setting one bit per granted right on top of a fixed base.
 */
package com.inet.report.renderer.pdf.sec;

public class PermissionFlags {

    public static int buildPermissions(boolean allowPrinting, boolean allowCopyContent, boolean allowHighResolutionPrinting, boolean allowScreenReaders, boolean allowModifyContent, boolean allowModifyAnnotations, boolean allowFillingForms, boolean allowAssemblingDocument ) {
        // The base sets 0xC0 and every bit above 0xFFF while clearing all rights; e.g. printing
        // plus copying gives 0xFFFFF0D4, which is -3884 as an int.
        int permissions = 0xFFFFF0C0;
        if( allowPrinting ) {
            permissions |= 0x4;
        }
        if( allowCopyContent ) {
            permissions |= 0x10;
        }
        if( allowHighResolutionPrinting ) {
            permissions |= 0x800;
        }
        if( allowScreenReaders ) {
            permissions |= 0x200;
        }

        if( allowModifyContent ) {
            permissions |= 0x8;
        }
        if( allowModifyAnnotations ) {
            permissions |= 0x20;
        }
        if( allowFillingForms ) {
            permissions |= 0x100;
        }
        if( allowAssemblingDocument ) {
            permissions |= 0x400;
        }
        return permissions;
    }

}
