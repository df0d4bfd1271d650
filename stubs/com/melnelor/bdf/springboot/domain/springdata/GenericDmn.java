// Stand-in for the maker's framework class of the same name, which no registry serves.
package com.melnelor.bdf.springboot.domain.springdata;

public interface GenericDmn<T, ID> {

    /** The entity with that guid, or null. */
    T getByGuid(String guid);

    /** The entity with that guid; refuses an unknown guid. */
    T loadByGuid(String guid);

    T save(T entity);

    void deleteByGuid(String guid);
}
