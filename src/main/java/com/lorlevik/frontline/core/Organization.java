/*
 * Holds an organization's id and name in final public fields.
 */
package com.lorlevik.frontline.core;

public class Organization {

    public final String id;
    public final String name;

    public Organization(String id, String name) {
        this.id = id;
        this.name = name;
    }
}
