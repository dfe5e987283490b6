// Stand-in for the old extraction client's service factory: it hands out the two plain services.
package cern.accsoft.cals.extr.client.service;

import cern.accsoft.cals.extr.domain.core.datasource.DataLocationPreferences;

public final class ServiceBuilder {
    private ServiceBuilder() {
    }

    public static ServiceBuilder getInstance(String applicationId, String clientId,
            DataLocationPreferences location) {
        return new ServiceBuilder();
    }

    public MetaDataService createMetaService() {
        return new MetaDataService() {
        };
    }

    public TimeseriesDataService createTimeseriesService() {
        return new TimeseriesDataService() {
        };
    }
}
