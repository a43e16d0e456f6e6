-- Sample map of the stand-in host: junction 1001 where road link 100 meets links 200 (straight on) and 300 (right),
-- three junctions for the error paths, the EJV and SaR files, and the road links with their lanes.
create table RDFPL_JUNCTION_VIEW (CONDITION_ID bigint primary key, LAT double, LON double, Z double,
	JV_FILE_NAME varchar(64), SAR_FILE_NAME varchar(64));
insert into RDFPL_JUNCTION_VIEW values
	(1001, 52.5, 13.4, 0, 'EJV_1.svg', 'SAR_1.svg'),
	(1002, 52.52, 13.42, 0, 'EJV_1.svg', null),
	(1003, 52.48, 13.42, 0, null, 'SAR_1.svg'),
	(1004, 52.52, 13.38, 0, 'EJV_9.svg', null);
create table RDFPL_JVSAR_FILES (FILE_NAME varchar(64), FILE_PATH varchar(255));
insert into RDFPL_JVSAR_FILES values
	('EJV_1.SVG', 'ASPECT_RATIO_16x9/JV_DRIVER/EJV_1.svg'),
	('EJV_1.SVG', 'ASPECT_RATIO_16x9/JV_BIRD/EJV_1.svg'),
	('EJV_1.SVG', 'ASPECT_RATIO_4x3/JV_DRIVER/EJV_1.svg'),
	('SAR_1.SVG', 'ASPECT_RATIO_16x9/SR_SIGNS/SAR_1.svg');
-- SHAPE: latitude, longitude and z of each shape point, from the reference node on
create table RDFPL_ROAD_LINK (LINK_PVID bigint primary key, SHAPE varchar(1000));
insert into RDFPL_ROAD_LINK values
	(100, '52.49 13.4 0, 52.495 13.4 0, 52.5 13.4 0'),
	(200, '52.5 13.4 0, 52.51 13.4 0'),
	(300, '52.5 13.4 0, 52.5 13.41 0');
create table RDFPL_LANE (LANE_PVID bigint primary key, LINK_PVID bigint);
insert into RDFPL_LANE values (201, 200), (202, 200), (301, 300);
