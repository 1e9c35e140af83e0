package com.obvotec.agylia.agylia.services.CloudContent;

import com.obvotec.agylia.agylia.Data.Attachment;
import com.obvotec.agylia.agylia.Data.Catalogue.CatalogueItem;

/**
 * Hears the launch URL CloudContentService asked for: of an attachment, of a catalogue item or of
 * a named file.
 */
public interface CloudContentCallback {
    /**
     * Each method also receives the whole answer, so a caller can reach courseUrl, packageUrl or
     * the user-file parts as well as the launch URL.
     */
    void onAttachmentLaunchUrl(Attachment attachment, String name, String url, String host, ContentRequestResponse requestResponse);

    void onItemLaunchUrl(CatalogueItem item, ContentRequestResponse requestResponse);

    void onNameLaunchUrl(String name, String url, ContentRequestResponse requestResponse);
}
