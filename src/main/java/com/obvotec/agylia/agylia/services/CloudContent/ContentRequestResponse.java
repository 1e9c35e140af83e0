package com.obvotec.agylia.agylia.services.CloudContent;

import com.obvotec.agylia.agylia.Data.Catalogue.CatalogueItem;

import java.util.List;

/**
 * Answer of RequestContent: signed URLs of the requested path (launchUrl), of the item's course
 * start (courseUrl) and of its package, and the parts a user file's URL is made of
 * (https://<hosts[0]>/<host>/<ref><user>/<path>?access_token=<token>).
 */
public final class ContentRequestResponse {
    /**
     * Gson fills every field from the answer; any field the server leaves out is null.
     */
    private String launchUrl;
    private String courseUrl;
    private String packageUrl;
    /**
     * A null or empty list leaves no hosts[0] for a user file's URL, so callers must check it
     * before indexing.
     */
    private List<String> hosts;
    private String ref;
    /**
     * Goes in a user file's query string as access_token, apart from the API key in the request
     * header.
     */
    private String token;

    public String getLaunchUrl() {
        return launchUrl;
    }

    public String getCourseUrl() {
        return courseUrl;
    }

    /** The URL to download the item's package (or its own file) from; the answer was asked for that item. */
    public String getPackageUrl(CatalogueItem item) {
        return packageUrl;
    }

    public List<String> getHosts() {
        return hosts;
    }

    public String getRef() {
        return ref;
    }

    public String getToken() {
        return token;
    }
}
