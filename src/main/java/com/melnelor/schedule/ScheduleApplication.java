/*
 * Starts Spring Boot; auto-configuration and component scanning begin from this package and its
 * subpackages.
 */
package com.melnelor.schedule;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class ScheduleApplication {
    public static void main(String[] args) {
        SpringApplication.run(ScheduleApplication.class, args);
    }
}
