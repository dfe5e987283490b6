insert into mig_verifier_custom_checks (id, instance_id, variable_name, logging_variable_id,
  element_id, rdb_source, verification_utc_start, verification_utc_end, is_verified) values
  (1, 1, 'VAR_A', 101, 1, 'winccoa_data', timestamp '2026-12-01 00:00:00', timestamp '2026-12-02 00:00:00', 'N'),
  (2, 1, 'VAR_B', 102, 2, 'winccoa_data', timestamp '2026-12-01 00:00:00', timestamp '2026-12-03 00:00:00', 'N');
insert into winccoa_data (element_id, ts, value_number) values
  (1, timestamp '2026-12-01 10:00:00', 1.5),
  (2, timestamp '2026-12-01 10:00:00', 3.0), (2, timestamp '2026-12-02 10:00:00', 4.0);
