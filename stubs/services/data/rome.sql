-- Sample Rome stops, routes (one of a single stop) and their stops for the stand-in storage service.
INSERT INTO stops VALUES ('70001', '7001', 'TERMINI', 41.9010, 12.5010);
INSERT INTO stops VALUES ('70002', '7002', 'REPUBBLICA', 41.9025, 12.4960);
INSERT INTO routes VALUES ('64_1', '64', 'SAN PIETRO', 1);
INSERT INTO routes VALUES ('C3_1', 'C3', '', 2);
INSERT INTO route_stops VALUES ('64_1', 1, '70001');
INSERT INTO route_stops VALUES ('64_1', 2, '70002');
INSERT INTO route_stops VALUES ('C3_1', 1, '70002');
