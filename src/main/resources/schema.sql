-- Repository tables read and written by the verifier, and one WinCC OA archive table named in
-- mig_verifier_custom_checks.rdb_source; run at each connection, so every statement is repeatable.
create table if not exists mig_entities (
    entity_id number primary key,
    system varchar2(100) not null,
    schema_id number,
    partition_id number,
    mig_type varchar2(50)
);

create table if not exists mig_entity_variables (
    variable_name varchar2(500) primary key,
    entity_id number not null references mig_entities (entity_id),
    logging_variable_id number,
    datatype varchar2(30),
    nxcals_field_type varchar2(30)
);

create table if not exists mig_verifier_custom_checks (
    id number primary key,
    instance_id number not null,
    variable_name varchar2(500) not null,
    logging_variable_id number,
    element_id number,
    rdb_source varchar2(128),
    verification_utc_start timestamp(9) not null,
    verification_utc_end timestamp(9) not null,
    is_verified char(1) default 'N' not null,
    cals_records number,
    nxcals_records number,
    not_equal_records number,
    error_message varchar2(4000),
    started_at_utc timestamp(9),
    ended_at_utc timestamp(9)
);

create table if not exists mig_verifier_entity_checks (
    entity_id number not null references mig_entities (entity_id),
    verification_utc_start timestamp(9) not null,
    verification_utc_end timestamp(9) not null,
    is_verified char(1) default 'N' not null,
    error_message varchar2(4000),
    primary key (entity_id, verification_utc_start)
);

create table if not exists winccoa_data (
    element_id number not null,
    ts timestamp(9) not null,
    value_number double precision
);
