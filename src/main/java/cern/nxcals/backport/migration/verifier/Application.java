/*
 * Builds and starts the Spring context with scheduling on, and a listener writes the process id to
 * a file. Once run returns, it fetches the Processor bean and calls startProcessing.
 */
package cern.nxcals.backport.migration.verifier;

import cern.nxcals.backport.migration.verifier.service.Processor;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.context.ApplicationPidFileWriter;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 * Main Spring boot application.
 */
@SpringBootApplication
@EnableScheduling
public class Application {
    public static void main(String[] args) {
        SpringApplication app = new SpringApplication(Application.class);
        app.addListeners(new ApplicationPidFileWriter());
        ConfigurableApplicationContext context = app.run(args);
        // The Processor is looked up only after the context has fully started, so every
        // configuration bean exists before processing begins.
        Processor processor = context.getBean(Processor.class);
        processor.startProcessing();
    }
}
