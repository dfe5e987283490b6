// Plain stand-in for the Kerberos sign-in: no sign-in is done. It gives the bean "kerberos" that the
// Spark session waits for, and one session modifier that changes nothing (Spring refuses an empty list).
package cern.nxcals.common.config;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class AuthenticationContext {
    private static final Logger log = LoggerFactory.getLogger(AuthenticationContext.class);

    @Bean
    public Object kerberos() {
        log.info("Kerberos sign-in stand-in: no sign-in is done");
        return new Object();
    }

    @Bean
    public SparkSessionModifier noSessionChange() {
        return session -> log.debug("Session {} left as it is", session);
    }
}
