package com.valdelix.baselibrary.model;

public class Country {

    /**
     * ISO 3166 country code, e.g. "DE".
     */
    private String id;

    public Country(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
