/*
 * Holds the URL of one located resource, set once at construction and read back.
 */
package com.selnolia.api.resourceLocator;

import java.net.URL;

/**
 * One located resource.
 */
public class ResourceEntry {

    private URL _url = null;

    public ResourceEntry( URL url ) {
        _url = url;
    }

    public URL getUrl() {
        return _url;
    }

}
