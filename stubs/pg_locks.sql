-- Stand-in for the product database's pg_locks, whose sessionid column PostgreSQL calls pid.
-- The driver's advisory-lock query reads pg_locks.sessionid; this view gives it under that name,
-- and the database's search_path puts public before pg_catalog so that the view is found first.
-- Apply to the test database: psql -v ON_ERROR_STOP=1 -d test -f stubs/pg_locks.sql
CREATE OR REPLACE VIEW public.pg_locks AS
    SELECT l.*, l.pid AS sessionid FROM pg_catalog.pg_locks l;
DO $$
BEGIN
    EXECUTE format('ALTER DATABASE %I SET search_path = "$user", public, pg_catalog', current_database());
END
$$;
