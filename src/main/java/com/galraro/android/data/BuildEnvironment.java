package com.galraro.android.data;

/**
 * <p>Enumeration class for Build Environments. Once build option is chosen, the correct username and
 * password will be provided, as well as the correct URL's for the thumbor server and the APIs.</p>
 */

public enum BuildEnvironment {

    // Endpoint URLs
    /*--------------------------------------------------------------------------------------------*/
    //Development Endpoints
    DEVELOPMENT("Development",
            "api-client-nonprod@tenant.example",
            "<NONPROD_PASSWORD>",
            "https://devel-services.example/api/v2/application/thumbor",
            "https://devel-media.example/api/V1/",
            "https://devel-metadata.example/api/v2/groups/adbannersizes",
            "https://devel-services.example/api/v2/",
            "https://devel-metadata.example/api/v2/"
    ),

    //Staging Endpoints
    STAGING("STAGING",
            "api-client-nonprod@tenant.example",
            "<NONPROD_PASSWORD>",
            "https://staging-services.example/api/v2/application/thumbor",
            "https://staging-media.example/api/V1/",
            "https://staging-metadata.example/api/v2/groups/adbannersizes",
            "https://staging-services.example/api/v2/",
            "https://staging-metadata.example/api/v2/"
    ),


    //Production Endpoints
    PRODUCTION("PRODUCTION",
            "api-client-prod@tenant.example",
            "<PROD_PASSWORD>",
            "https://services.example/api/v2/application/thumbor",
            "https://media.example/api/V1/",
            "https://metadata.example/api/v2/groups/adbannersizes",
            "https://services.example/api/v2/",
            "https://metadata.example/api/v2/"
    );

    //Environment Configurations
    /*--------------------------------------------------------------------------------------------*/
    public static String GROUP_ID = "MD09"; //Group or Library identifier
    /**
     * Shared by all environments; both are public and mutable, so a change anywhere affects every
     * environment.
     */
    public static String SITE_ID = "242"; //Or Radio ID

    /**
     * Values are fixed when the enum constant is created and exposed only through getters.
     */
    private String name; // Endpoint Name
    private String username; // Media services username.
    private String auth; // Media services authorization.
    private String thumborURL; // Thumbor server for getting URL for image resizing.
    private String apiURL; //MediaServices API URL
    /**
     * The ad banner size URL points at the metadata host, not the services host.
     */
    private String adBannerSizeUrl;
    private String servicesApiURL;
    private String metadataApiURL;

    /**
     * The argument order must match each constant above; all are Strings, so a swap still compiles
     * and fails only at run time.
     */
    BuildEnvironment(String name, String username, String auth, String thumborURL, final String apiURL, final String adBannerSizeUrl, final String servicesApiURL, final String metadataApiURL) {
        this.name = name;
        this.username = username;
        this.auth = auth;
        this.thumborURL = thumborURL;
        this.apiURL = apiURL;
        this.adBannerSizeUrl = adBannerSizeUrl;
        this.servicesApiURL = servicesApiURL;
        this.metadataApiURL = metadataApiURL;
    }

    public String getName() {
        return name;
    }

    public String getUsername() {
        return username;
    }

    /**
     * Returns the credential paired with getUsername for media services.
     */
    public String getAuth() {
        return auth;
    }

    public String getThumborURL() {
        return thumborURL;
    }

    /**
     * The media API URL ends in an uppercase "V1", unlike the lowercase "v2" services and metadata
     * URLs.
     */
    public String getApiURL() {
        return apiURL;
    }

    public String getAdBannerSizeUrl() {
        return adBannerSizeUrl;
    }

    public String getServicesApiURL() {
        return servicesApiURL;
    }

    public String getMetadataApiURL() {
        return metadataApiURL;
    }

}
