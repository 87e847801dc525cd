package com.lanretro.spoc.client.endpoint;

import java.util.Collection;

/**
 *  Class which encapsulates the response collection to include the
 *  server response code.
 *
 */
public class SpocEndpointResponse {

    private Collection<SpocEntity> spocCollection;
    private Integer response;

    /**
     * The int is boxed, so getResponseCode never returns null. The collection is stored as given.
     */
    public SpocEndpointResponse(Collection<SpocEntity> collection, int response) {
        this.spocCollection = collection;
        this.response = response;
    }

    public Collection<SpocEntity> getCollection() {
        return spocCollection;
    }

    public Integer getResponseCode() {
        return response;
    }

}
