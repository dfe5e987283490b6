/*
 * Abstracts Spark queries on NXCALS: it maps selected columns of a variable's rows into
 * containers, and counts rows for a variable or an entity within the metadata time range.
 */
package cern.nxcals.backport.migration.verifier.service;

import cern.nxcals.backport.migration.verifier.domain.DataContainer;
import cern.nxcals.backport.migration.verifier.domain.Metadata;
import cern.nxcals.backport.migration.verifier.domain.Variable;

import java.util.Set;
import java.util.function.Function;

import org.apache.spark.sql.Row;

interface SparkSelector {
    /**
     * The first column plus varargs mirror Dataset.select, so at least one column is required.
     */
    Set<DataContainer> getData(Metadata metadata, Variable variable, Function<Row, DataContainer> mapper, String column,
            String... columns);

    long count(Metadata metadata, Variable variable);

    long count(Metadata md);
}
