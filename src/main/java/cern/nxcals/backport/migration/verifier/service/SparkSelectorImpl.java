/*
 * Builds NXCALS datasets with DataQuery, each scoped to the metadata system and its from–to range,
 * either by variable name or by the key values of an entity fetched from EntityService. getData
 * collects the selected columns of rows whose value is not null to the driver and maps each row
 * through the caller's mapper into a set. The count methods count the dataset without collecting
 * rows. sparkSession.get() is called for every query.
 */
package cern.nxcals.backport.migration.verifier.service;

import cern.nxcals.api.domain.Entity;
import cern.nxcals.api.extraction.data.builders.DataQuery;
import cern.nxcals.api.extraction.data.builders.fluent.EntityAliasStage;
import cern.nxcals.api.extraction.data.builders.fluent.KeyValueStage;
import cern.nxcals.api.extraction.data.builders.fluent.TimeStartStage;
import cern.nxcals.api.extraction.data.builders.fluent.VariableAliasStage;
import cern.nxcals.api.extraction.metadata.EntityService;
import cern.nxcals.api.extraction.metadata.queries.Entities;
import cern.nxcals.backport.migration.verifier.domain.DataContainer;
import cern.nxcals.backport.migration.verifier.domain.Metadata;
import cern.nxcals.backport.migration.verifier.domain.Variable;
import cern.nxcals.common.SystemFields;
import cern.nxcals.common.utils.Lazy;

import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.NonNull;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SparkSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class SparkSelectorImpl implements SparkSelector {
    private static final Logger log = LoggerFactory.getLogger(SparkSelectorImpl.class);

    @NonNull
    private final Lazy<SparkSession> sparkSession;
    @NonNull
    private final EntityService entityService;

    @Override
    public Set<DataContainer> getData(Metadata metadata, Variable variable, Function<Row, DataContainer> mapper,
            String column, String... columns) {
        Dataset<Row> ds = getDataForVariable(variable, metadata);
        // Only getData drops rows whose value column is null, so count(metadata, variable) can be
        // larger than the size of the set returned here; collectAsList loads every matching row
        // into driver memory.
        List<Row> rows = ds.select(column, columns).where(ds.col(SystemFields.NXC_EXTR_VALUE.getValue()).isNotNull()).collectAsList();
        log.trace("Got {} rows for {}", rows.size(), variable.getVariableName());

        // Rows that map to equal containers collapse into a single element of the set.
        return rows.stream().map(mapper).collect(Collectors.toSet());
    }

    @Override
    public long count(Metadata metadata, Variable variable) {
        return createDatasetFor(variable, metadata).count();
    }

    @Override
    public long count(Metadata md) {
        // An unknown entity id throws IllegalStateException rather than producing a zero count.
        Entity entity = entityService.findOne(Entities.suchThat().id().eq(md.getEntityId())).orElseThrow(
                () -> new IllegalStateException("no entity found with id " + md.getEntityId()));
        return DataQuery.builder(sparkSession.get()).byEntities().system(md.getSystemName()).startTime(md.getFrom())
                .endTime(md.getTo()).entity().keyValues(entity.getEntityKeyValues()).buildDataset().count();
    }

    private Dataset<Row> getDataForVariable(Variable variable, Metadata metadata) {
        return createDatasetFor(variable, metadata);
    }

    private Dataset<Row> createDatasetFor(Variable variable, Metadata metadata) {
        return DataQuery.builder(sparkSession.get()).byVariables().system(metadata.getSystemName()).startTime(metadata.getFrom())
                .endTime(metadata.getTo()).variable(variable.getVariableName()).buildDataset();
    }

    public SparkSelectorImpl(@NonNull Lazy<SparkSession> sparkSession, @NonNull EntityService entityService) {
        this.sparkSession = sparkSession;
        this.entityService = entityService;
    }
}
