/*
 * Wires Quartz into Spring with three beans: a job factory given the application context, a
 * scheduler factory that keeps jobs in the application DataSource and starts with the context, and
 * the Properties it is configured with. Those properties are read from a file resource and merged
 * with the spring.quartz map, or are null when QuartzProperties is absent or disabled. A static
 * helper builds cron trigger factories with random names.
 */
package com.melnelor.schedule;

import java.io.IOException;
import java.util.Properties;
import java.util.UUID;

import javax.sql.DataSource;

import org.quartz.CronTrigger;
import org.quartz.JobDetail;
import org.quartz.spi.JobFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.PropertiesFactoryBean;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.quartz.CronTriggerFactoryBean;
import org.springframework.scheduling.quartz.SchedulerFactoryBean;

@Configuration
@EnableConfigurationProperties(QuartzProperties.class)
public class QuartzAutoConfiguration {
    protected static Logger log = LoggerFactory.getLogger(QuartzAutoConfiguration.class);


    @Bean
    public JobFactory jobFactory(ApplicationContext applicationContext) {
        AutowiringSpringBeanJobFactory jobFactory = new AutowiringSpringBeanJobFactory();
        jobFactory.setApplicationContext(applicationContext);
        return jobFactory;
    }

    /**
     * Registered under a fixed name; overwriteExistingJobs lets jobs registered again with the
     * same key replace the stored ones instead of failing.
     */
    @Bean(name = "DASCSchedulerFactoryBean")
    public SchedulerFactoryBean schedulerFactoryBean(ApplicationContext applicationContext, DataSource dataSource,
                                                     JobFactory jobFactory, @Autowired(required = false) QuartzProperties springProperties) throws IOException {
        SchedulerFactoryBean factory = new SchedulerFactoryBean();
        factory.setOverwriteExistingJobs(true);
        factory.setAutoStartup(true);
        factory.setDataSource(dataSource);
        factory.setJobFactory(jobFactory);
        // A direct call to a @Bean method goes through the configuration proxy, so this receives
        // the same Properties bean rather than loading the file a second time.
        factory.setQuartzProperties(quartzProperties(applicationContext, springProperties));
        return factory;
    }

    @Bean
    public Properties quartzProperties(ApplicationContext applicationContext, @Autowired(required = false) QuartzProperties springProperties) throws IOException {
        PropertiesFactoryBean propertiesFactoryBean = new PropertiesFactoryBean();
        if (null!=springProperties&&springProperties.isEnabled()) {
            String location = springProperties.getConfigLocation();
            // A null or blank location, e.g. "  ", falls back to the classpath default file.
            if(null==location||location.trim().length()==0){
                location = QuartzProperties.DEFAULT_CONFIG_LOCATION;
            }
            log.info("load quartz properties from {} ", location);
            propertiesFactoryBean.setLocation(applicationContext.getResource(location));
            Properties properties=new Properties();
            properties.putAll(springProperties.getProperties());
            propertiesFactoryBean.setProperties(properties);
            // With localOverride true, the map entries win over keys of the same name read from
            // the file; with false, the file wins.
            propertiesFactoryBean.setLocalOverride(springProperties.isOverrideLocationProperties());
            // The factory is built by hand, not by the container, so it must be initialised here
            // before getObject can return the merged Properties.
            propertiesFactoryBean.afterPropertiesSet();
            return propertiesFactoryBean.getObject();
        }else{
            log.warn("no spring quartz properties found starting with '{}', or {} has been set to false",QuartzProperties.PREFIX,QuartzProperties.PROPERTY_ENABLE);

        }
        return null;
    }

    public static CronTriggerFactoryBean createCronTrigger(JobDetail jobDetail, String cronExpression) {
        CronTriggerFactoryBean factoryBean = new CronTriggerFactoryBean();
        factoryBean.setJobDetail(jobDetail);
        factoryBean.setCronExpression(cronExpression);
        // If a fire time is missed, the trigger fires once immediately and then resumes its cron
        // schedule.
        factoryBean.setMisfireInstruction(CronTrigger.MISFIRE_INSTRUCTION_FIRE_ONCE_NOW);
        factoryBean.setName(UUID.randomUUID().toString());
        return factoryBean;
    }

}
