package com.inet.shared.http.upload;

import com.inet.annotations.JsonData;

/**
 * Describe the attachment type such as signature, email related embedded image, or other attachments.
 *
 */
@JsonData
public enum AttachmentType
{
    EmbeddedImage, Attachment, Signature, Unknown;
}
