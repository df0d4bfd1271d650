package com.melnelor.schedule;

import java.util.HashMap;
import java.util.Map;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = "spring.quartz",ignoreUnknownFields=true)
public class QuartzProperties  {
    /**
     *  prefix of properties
     */
    public static final String PREFIX="spring.quartz";

    public static final String PROPERTY_ENABLE=PREFIX+
            ".enabled";

    public static final String DEFAULT_CONFIG_LOCATION = "classpath:/quartz.properties";

    /**
     * whether enable spring quartz integration or not. default is true
     */
    private boolean enabled = true;

    private Map<String,String> properties=new HashMap<>();

    /**
     * whether override properties from local configuration file over those setting by properties parameter. default is true
     */
    private boolean overrideLocationProperties=true;

    /**
     * the resource id of quartz properties file. default is classpath:/quartz.properties
     */
    private String configLocation= DEFAULT_CONFIG_LOCATION;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    public void setProperties(Map<String, String> properties) {
        this.properties = properties;
    }

    public boolean isOverrideLocationProperties() {
        return overrideLocationProperties;
    }

    public void setOverrideLocationProperties(boolean overrideLocationProperties) {
        this.overrideLocationProperties = overrideLocationProperties;
    }

    public String getConfigLocation() {
        return configLocation;
    }

    public void setConfigLocation(String configLocation) {
        this.configLocation = configLocation;
    }
}
