-- The app's local database, shipped as the asset "renmeTro" that DataBaseHelper copies on first use.
-- Built by the Maven build: sqlite3 target/assets/renmeTro < src/main/sql/renmeTro.sql
-- The schedule below is made-up sample data.

PRAGMA user_version = 27;

CREATE TABLE stops (
	_id INTEGER PRIMARY KEY,
	name TEXT COLLATE NOCASE,
	latt REAL,
	log REAL
);

CREATE TABLE trips (
	_id INTEGER PRIMARY KEY,
	trip_id TEXT,
	route_id TEXT,
	trip_headsign TEXT,
	service_id TEXT
);

CREATE TABLE stopTimes (
	trip_id TEXT,
	arrival_time TEXT,
	departure_time TEXT,
	stop_id TEXT,
	stop_sequence INTEGER,
	pickup_type INTEGER,
	drop_off_type TEXT,
	stop_headsign TEXT,
	shape_dist_traveled TEXT,
	timepoint TEXT
);

CREATE INDEX stopTimes_stop_id ON stopTimes (stop_id);
CREATE INDEX trips_trip_id ON trips (trip_id);

CREATE TABLE calendar (
	service_id TEXT,
	start_date TEXT,
	end_date TEXT,
	monday INTEGER,
	tuesday INTEGER,
	wednesday INTEGER,
	thursday INTEGER,
	friday INTEGER,
	saturday INTEGER,
	sunday INTEGER
);

-- Service ids running today, worked out each time the view is read.
CREATE VIEW valid_service_ids AS
	SELECT service_id FROM calendar
	WHERE strftime('%Y%m%d', 'now', 'localtime') BETWEEN start_date AND end_date
	AND 1 = CASE cast(strftime('%w', 'now', 'localtime') AS integer)
		WHEN 0 THEN sunday
		WHEN 1 THEN monday
		WHEN 2 THEN tuesday
		WHEN 3 THEN wednesday
		WHEN 4 THEN thursday
		WHEN 5 THEN friday
		WHEN 6 THEN saturday
	END;

-- Column order matters: DataBaseHelper.upgradeToVersion3 reads these by position.
CREATE TABLE settings (
	_id INTEGER PRIMARY KEY AUTOINCREMENT,
	fieldname TEXT,
	value1 TEXT,
	value2 TEXT,
	value3 TEXT,
	checkInTime INTEGER,
	status INTEGER DEFAULT 1,
	value4 TEXT,
	value5 TEXT,
	value6 TEXT
);

BEGIN;

INSERT INTO stops (_id, name, latt, log) VALUES
	(1001, 'Mumford Terminal', 44.6763, -63.6083),
	(1002, 'Joseph Howe Dr', 44.6790, -63.6050),
	(1003, 'Quinpool Rd', 44.6812, -63.6010),
	(1004, 'Bayers Rd', 44.6735, -63.6120),
	(1005, 'Dutch Village Rd', 44.6700, -63.6040),
	(1006, 'Chebucto Rd', 44.6745, -63.6005);

INSERT INTO calendar VALUES ('WEEK', '20000101', '20991231', 1, 1, 1, 1, 1, 1, 1);

-- Each route runs one trip every 20 minutes, starting its first stop from 00:05 to 23:45.
CREATE TEMP TABLE routes (route_id TEXT, headsign TEXT);
INSERT INTO routes VALUES
	('1', 'Spring Garden'),
	('2', 'Fairview'),
	('7', 'Robie'),
	('80', 'Sackville');

-- The stops of each route in order; each next stop is reached 3 minutes later.
CREATE TEMP TABLE route_stops (route_id TEXT, stop_sequence INTEGER, stop_id TEXT);
INSERT INTO route_stops VALUES
	('1', 1, '1004'), ('1', 2, '1001'), ('1', 3, '1002'), ('1', 4, '1003'),
	('2', 1, '1005'), ('2', 2, '1001'), ('2', 3, '1006'),
	('7', 1, '1002'), ('7', 2, '1006'), ('7', 3, '1003'),
	('80', 1, '1004'), ('80', 2, '1001'), ('80', 3, '1005');

-- Start minutes of the day: 5, 25, 45, ... 1425 (23:45).
CREATE TEMP TABLE starts (minute INTEGER);
INSERT INTO starts
	WITH RECURSIVE counter(minute) AS (
		SELECT 5
		UNION ALL
		SELECT minute + 20 FROM counter WHERE minute + 20 <= 1425
	)
	SELECT minute FROM counter;

INSERT INTO trips (trip_id, route_id, trip_headsign, service_id)
	SELECT r.route_id || '-' || printf('%02d%02d', s.minute / 60, s.minute % 60),
		r.route_id, r.headsign, 'WEEK'
	FROM routes r, starts s
	ORDER BY r.rowid, s.minute;

INSERT INTO stopTimes (trip_id, arrival_time, departure_time, stop_id, stop_sequence,
		pickup_type, drop_off_type, timepoint)
	SELECT rs.route_id || '-' || printf('%02d%02d', s.minute / 60, s.minute % 60),
		printf('%02d:%02d:00', (s.minute + 3 * (rs.stop_sequence - 1)) / 60, (s.minute + 3 * (rs.stop_sequence - 1)) % 60),
		printf('%02d:%02d:00', (s.minute + 3 * (rs.stop_sequence - 1)) / 60, (s.minute + 3 * (rs.stop_sequence - 1)) % 60),
		rs.stop_id, rs.stop_sequence, 0, '0', '1'
	FROM route_stops rs, starts s
	ORDER BY rs.rowid, s.minute;

COMMIT;
