-- Stand-in content for the app's "chain" database (see stubs/server/stub/StubServer.java).
-- StubServer runs this text once per language into chain_<lang>.db and sets app6_version.filename.
-- getFilterCategories joins app6_category and app6_chain_main with unqualified name_ml, type and
-- marker_file3x, so name_ml/type exist only in app6_category and the marker columns only in app6_chain_main.

CREATE TABLE app6_version (version_id INTEGER, name TEXT, filename TEXT, value INTEGER, update_date TEXT);
INSERT INTO app6_version VALUES (1, 'chain', 'chain_<lang>.db', 2, '2024-05-01 00:00:00');

CREATE TABLE app6_category (category_id INTEGER, parent_id INTEGER, type INTEGER, name_ml TEXT, position INTEGER);
INSERT INTO app6_category VALUES (60, 0, 2, 'Convenience stores', 1);
INSERT INTO app6_category VALUES (70, 0, 2, 'Cafes', 2);

-- Chains of one category share a marker, so each category is listed once by getFilterCategories.
CREATE TABLE app6_chain_main (chain_id INTEGER, category_id INTEGER, chain_name_ml TEXT, marker_file TEXT, marker_file3x TEXT);
INSERT INTO app6_chain_main VALUES (1, 60, 'DailyMart', 'chain/store.png', 'chain/store_3x.png');
INSERT INTO app6_chain_main VALUES (2, 60, 'CornerMart', 'chain/store.png', 'chain/store_3x.png');
INSERT INTO app6_chain_main VALUES (3, 70, 'Bean House Coffee', 'chain/cafe.png', 'chain/cafe_3x.png');

-- A dozen stores within 0.005 degrees of Taipei Main Station (25.0478, 121.5170).
CREATE TABLE app6_chain_store (chain_id INTEGER, lat REAL, lng REAL);
INSERT INTO app6_chain_store VALUES (1, 25.0490, 121.5178);
INSERT INTO app6_chain_store VALUES (1, 25.0457, 121.5185);
INSERT INTO app6_chain_store VALUES (1, 25.0511, 121.5143);
INSERT INTO app6_chain_store VALUES (1, 25.0438, 121.5161);
INSERT INTO app6_chain_store VALUES (2, 25.0485, 121.5126);
INSERT INTO app6_chain_store VALUES (2, 25.0463, 121.5208);
INSERT INTO app6_chain_store VALUES (2, 25.0504, 121.5201);
INSERT INTO app6_chain_store VALUES (2, 25.0445, 121.5134);
INSERT INTO app6_chain_store VALUES (3, 25.0523, 121.5174);
INSERT INTO app6_chain_store VALUES (3, 25.0474, 121.5192);
INSERT INTO app6_chain_store VALUES (3, 25.0496, 121.5157);
INSERT INTO app6_chain_store VALUES (3, 25.0431, 121.5181);
