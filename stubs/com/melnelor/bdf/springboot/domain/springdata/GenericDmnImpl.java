// Stand-in for the maker's framework class of the same name, which no registry serves.
package com.melnelor.bdf.springboot.domain.springdata;

import com.melnelor.bdf.base.common.exception.BusinessException;
import com.melnelor.bdf.springboot.dao.springdata.GuidCrudRepository;

/**
 * Passes each call to the subclass's repository; loadByGuid throws BusinessException when the guid
 * finds nothing.
 */
public abstract class GenericDmnImpl<T, ID> implements GenericDmn<T, ID> {

    public abstract String getEntityName();

    public abstract GuidCrudRepository<T, ID> getRepository();

    @Override
    public T getByGuid(String guid) {
        return getRepository().findByGuid(guid);
    }

    @Override
    public T loadByGuid(String guid) {
        T entity = getByGuid(guid);
        if (entity == null) {
            throw new BusinessException("{0}[{1}]不存在", new Object[]{getEntityName(), guid});
        }
        return entity;
    }

    @Override
    public T save(T entity) {
        return getRepository().save(entity);
    }

    @Override
    public void deleteByGuid(String guid) {
        getRepository().deleteByGuid(guid);
    }
}
