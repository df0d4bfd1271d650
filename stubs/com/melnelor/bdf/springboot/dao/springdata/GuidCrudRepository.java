// Stand-in for the maker's framework class of the same name, which no registry serves.
package com.melnelor.bdf.springboot.dao.springdata;

import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.NoRepositoryBean;

@NoRepositoryBean
public interface GuidCrudRepository<T, ID> extends CrudRepository<T, ID> {

    T findByGuid(String guid);

    void deleteByGuid(String guid);
}
