/*
 * Describes one variable to verify, together with its source data type and target field type.
 * Equality and hash code use only variableId, so two objects with the same id but different names
 * or types count as equal.
 */
package cern.nxcals.backport.migration.verifier.domain;

import cern.accsoft.cals.extr.domain.core.constants.VariableDataType;
import cern.nxcals.backport.common.model.NxcalsFieldType;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@EqualsAndHashCode(of = "variableId")
@ToString
public class Variable {
    private final long variableId;
    private final String variableName;
    private final long elementId;
    private final String rdbSource;
    private final VariableDataType variableDataType;
    private final NxcalsFieldType fieldType;

    public Variable(long variableId, String variableName, long elementId, String rdbSource, VariableDataType variableDataType, NxcalsFieldType fieldType) {
        this.variableId = variableId;
        this.variableName = variableName;
        this.elementId = elementId;
        this.rdbSource = rdbSource;
        this.variableDataType = variableDataType;
        this.fieldType = fieldType;
    }
}
