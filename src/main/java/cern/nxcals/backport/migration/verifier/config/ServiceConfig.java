/*
 * Exposes the CALS extraction services and the NXCALS entity metadata service as Spring beans. The
 * CALS metadata and timeseries services come from one shared builder, configured with a fixed
 * application and client id and the LDB_PRO data location. The entity service is made separately,
 * by the NXCALS client factory.
 */
package cern.nxcals.backport.migration.verifier.config;

import cern.accsoft.cals.extr.client.service.MetaDataService;
import cern.accsoft.cals.extr.client.service.ServiceBuilder;
import cern.accsoft.cals.extr.client.service.TimeseriesDataService;
import cern.accsoft.cals.extr.domain.core.datasource.DataLocationPreferences;
import cern.nxcals.api.extraction.metadata.EntityService;
import cern.nxcals.api.extraction.metadata.ServiceClientFactory;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class ServiceConfig {
    
    private static final String APPLICATION_ID = "TIMBER";
    private static final String CLIENT_ID = "TIMBER";
    
    /**
     * The builder is created once, when the class loads, and both CALS service beans are made from
     * it.
     */
    private static final ServiceBuilder builder = 
            ServiceBuilder.getInstance(APPLICATION_ID, CLIENT_ID, DataLocationPreferences.LDB_PRO);
    
    @Bean
    public MetaDataService metadataService() {
        return builder.createMetaService();
    }

    @Bean
    public TimeseriesDataService timeseriesDataService() {
        return builder.createTimeseriesService();
    }

    /**
     * This service does not use the builder or the LDB_PRO preference. It is configured by
     * ServiceClientFactory itself.
     */
    @Bean
    public EntityService entityService() {
        return ServiceClientFactory.createEntityService();
    }
}
