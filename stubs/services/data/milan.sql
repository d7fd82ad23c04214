-- Sample Milan stops, a route and its stops for the stand-in storage service.
INSERT INTO stops VALUES ('11001', '901', 'DUOMO', 45.4642, 9.1900);
INSERT INTO stops VALUES ('11002', '902', 'CORDUSIO', 45.4655, 9.1865);
INSERT INTO stops VALUES ('11003', '903', 'CAIROLI', 45.4680, 9.1830);
INSERT INTO routes VALUES ('1_1', '1', 'ROSERIO', 1);
INSERT INTO route_stops VALUES ('1_1', 1, '11001');
INSERT INTO route_stops VALUES ('1_1', 2, '11002');
INSERT INTO route_stops VALUES ('1_1', 3, '11003');
