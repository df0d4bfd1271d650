package com.melnelor.schedule;

import org.springframework.scheduling.quartz.SpringBeanJobFactory;

/**
 * Job factory of the scheduler: once given the ApplicationContext, SpringBeanJobFactory
 * creates each job through the context's bean factory, which autowires it.
 */
public class AutowiringSpringBeanJobFactory extends SpringBeanJobFactory {
}
