// Stand-in for the maker's framework class of the same name, which no registry serves.
package com.melnelor.bdf.spring.data;

import org.springframework.data.domain.PageRequest;

public class PageUtil {

    /** The page index counts from 1. */
    public static PageRequest getPageRequest(int pageIndex, int pageSize) {
        return PageRequest.of(pageIndex - 1, pageSize);
    }
}
