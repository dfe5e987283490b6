-- The old logging database's numeric data; run at each connection, so it is repeatable.
create table if not exists data_numeric (
    variable_id number not null,
    utc_stamp timestamp(9) not null,
    value double precision
);
