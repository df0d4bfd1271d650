/*
 * Lets objects that Spring does not manage fetch beans by type: Spring hands the context to this
 * component, which stores it statically for getBean.
 */
package com.melnelor.schedule.util;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/*
 * 静态持有ApplicationContext, 供非Spring管理的类通过getBean获取Bean
 */
@Component
public class SpringBeanFinder implements ApplicationContextAware {

    private static ApplicationContext applicationContext;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext)
            throws BeansException {
        SpringBeanFinder.applicationContext = applicationContext;
    }

    public static <T> T getBean(Class<T> clazz)
    {
        // Until Spring sets the context this throws NullPointerException; with no bean, or
        // several, of the type, the context's getBean throws.
        return applicationContext.getBean(clazz);
    }



}
