// Stand-in for the old extraction client's data service: nothing calls a member of it.
package cern.accsoft.cals.extr.client.service;

public interface TimeseriesDataService {
}
