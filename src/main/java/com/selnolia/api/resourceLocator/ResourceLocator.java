package com.selnolia.api.resourceLocator;

import java.net.URL;

/**
 * Locates resources by name on the class path; the first match on the class path wins.
 */
public class ResourceLocator {

    private static final ResourceLocator _default = new ResourceLocator();

    public static ResourceLocator getDefaultResourceLocator() {
        return _default;
    }

    /**
     * Returns null when there is no resource of that name.
     */
    public ResourceEntry getResourceEntry( String name ) {
        URL url = ResourceLocator.class.getClassLoader().getResource( name );
        return url == null ? null : new ResourceEntry( url );
    }

}
