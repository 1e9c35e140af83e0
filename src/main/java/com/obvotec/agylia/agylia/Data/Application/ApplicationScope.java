/*
 * Plain settings for one deployment of the app, not stored in Realm: where and with which key it
 * reaches its server, its single sign-on details, optional features and its theme. There are only
 * getters, so the values come from whatever fills the fields.
 */
package com.obvotec.agylia.agylia.Data.Application;

public class ApplicationScope {
    private String name;
    private String host;
    private String apiKey;
    private String registration;
    private String ssoClient;
    private String ssoConnection;
    private String ssoTenant;
    private String ssoUPNKey;
    /**
     * A null flag counts as off, because CatalogueItem.isAccessibleTo restricts items only when
     * this is Boolean.TRUE.
     */
    private Boolean ecommerce;
    private String vimeoToken;
    private boolean showBio;
    private ApplicationTheme theme;

    public String getName() {
        return name;
    }

    public String getHost() {
        return host;
    }

    public String getApiKey() {
        return apiKey;
    }

    public String getRegistration() {
        return registration;
    }

    public String getSsoClient() {
        return ssoClient;
    }

    public String getSsoConnection() {
        return ssoConnection;
    }

    public String getSsoTenant() {
        return ssoTenant;
    }

    public String getSsoUPNKey() {
        return ssoUPNKey;
    }

    public Boolean getEcommerce() {
        return ecommerce;
    }

    public String getVimeoToken() {
        return vimeoToken;
    }

    public boolean getShowBio() {
        return showBio;
    }

    public ApplicationTheme getTheme() {
        return theme;
    }
}
