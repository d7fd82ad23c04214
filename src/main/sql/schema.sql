-- A city's stop database, as DatabaseManager reads it.
CREATE TABLE stops (stop_id TEXT PRIMARY KEY, stop_code TEXT, stop_name TEXT, stop_lat REAL, stop_lon REAL);
-- weekday: 1 weekday service, 2 holiday service.
CREATE TABLE routes (route_group TEXT PRIMARY KEY, route_short_name TEXT, headsign TEXT, weekday INTEGER);
CREATE TABLE route_stops (route_group TEXT, stop_sequence INTEGER, stop_id TEXT);
