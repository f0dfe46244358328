/*
 * Builds a new domain with the given id and name and empty lists.
 */
package com.caltavel.user;

public final class DomainFactory {
    
    public static Domain createDomain(String id, String name) {
        return new Domain(id,name);
    }
}
