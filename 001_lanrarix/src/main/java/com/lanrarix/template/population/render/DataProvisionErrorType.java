/*
 * Models a fixed set of four fetch error kinds as named constants. The private constructor means
 * no other values can be created. Equality and hashing depend only on the name, so two types with
 * the same name compare equal and hash alike.
 */
package com.lanrarix.template.population.render;

import com.lanrarix.util.Equivalence;

class DataProvisionErrorType {

    public static DataProvisionErrorType ERROR_NOT_FOUND = new DataProvisionErrorType("Not Found");
    public static DataProvisionErrorType ERROR_FETCH_EXCEPTION = new DataProvisionErrorType("Fetch Exception");
    public static DataProvisionErrorType ERROR_NULL_DEREFERENCE = new DataProvisionErrorType("Null Dereference");
    public static DataProvisionErrorType ERROR_RENDERER_FAILED = new DataProvisionErrorType("Renderer Failed");

    private final String name;

    private DataProvisionErrorType(String name) {
        this.name = name;
    }

    /**
     * Same object, or another DataProvisionErrorType whose name Equivalence reports as equivalent.
     */
    public boolean equals(Object other) {
        return this == other
            || (other instanceof DataProvisionErrorType)
            && Equivalence.equivalentObjects(name, ((DataProvisionErrorType) other).name);
    }

    /**
     * Matches equals: equal names give equal hash codes, and a null name hashes to 0.
     */
    public int hashCode() {
        return name == null ? 0 : name.hashCode();
    }

}
