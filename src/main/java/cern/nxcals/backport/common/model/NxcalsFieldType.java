package cern.nxcals.backport.common.model;

/**
 * The kind of field a variable's value has in NXCALS.
 */
public enum NxcalsFieldType {
    FLOATING_POINT
}
