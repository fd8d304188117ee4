/*
 * Walks the Database actions over one SQLite file. Handles from openOrCreateDatabase and rawQuery
 * come back as strings and are passed to later actions. The cursor is moved and read by column
 * name or position with a declared type. Row ids from group_concat show that the rolled-back
 * insert left nothing and the committed one stayed.
 */
package com.runner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class DatabaseTest extends AppTest {
    private String db(String action, Object... args) throws Exception {
        return exec("Database", action, args);
    }

    @Test
    public void storesWalksAndRollsBack() throws Exception {
        // h is the database handle every later action takes.
        String h = db("openOrCreateDatabase", "t.db");
        db("execSQL", h, "CREATE TABLE T (ID INTEGER PRIMARY KEY, V REAL, W REAL, NAME TEXT)");
        db("execSQL", h, "INSERT INTO T VALUES (1, 1.5, 2, 'Ana')");
        db("execSQL", h, "INSERT OR REPLACE INTO T VALUES (?, ?, ?, ?)", new JSONArray("[2, 0.5, 3, \"Bia\"]"));
        // With handle "{}" and two newline-separated statements the call answers "1". Empty values
        // between commas are stored as NULL, while a comma pair inside quotes stays text, as row 4
        // shows.
        assertEquals("1", db("execSQL", "{}",
                "INSERT OR REPLACE INTO T VALUES (3,,,'Caio');\nINSERT OR REPLACE INTO T VALUES (4,,,'Davi,,Reis');"));

        // Parameters come as a JSON array of strings, and ID > "1" selects rows 2, 3 and 4 in
        // order.
        String c = db("rawQuery", h, "SELECT ID, NAME, V FROM T WHERE ID > ? ORDER BY ID", new JSONArray("[\"1\"]"));
        JSONObject row = new JSONObject(db("next", c));
        assertEquals("Bia", row.getString("NAME"));
        // Each row is JSON with its column names, in query order, under _metadata.
        assertEquals("[\"ID\",\"NAME\",\"V\"]", row.getJSONArray("_metadata").toString());
        assertEquals("Bia", db("field", c, "NAME", "string"));
        // Positions count from 1: position 1 is ID and position 3 is V.
        assertEquals("2", db("field", c, "1", "integer"));
        assertEquals("0.5", db("field", c, "3", "float"));
        assertEquals("3", db("getColumnCount", c));
        db("next", c);
        assertEquals("Caio", db("field", c, "NAME", "string"));
        // A NULL float reads back as "null".
        assertEquals("null", db("field", c, "V", "float"));
        // On row 3, last answers false while previous and first answer true. After first, the
        // cursor is on ID 2, and two calls to next reach row 4.
        assertEquals("false", db("last", c));
        assertEquals("true", db("previous", c));
        assertEquals("true", db("first", c));
        assertEquals("2", db("field", c, "ID", "integer"));
        db("next", c);
        db("next", c);
        assertEquals("Davi,,Reis", db("field", c, "NAME", "string"));
        assertEquals("true", db("hasdata", c));
        assertEquals("false", db("next", c));
        assertEquals("false", db("hasdata", c));

        db("beginTransaction", h);
        db("execSQL", h, "INSERT INTO T VALUES (5, 0, 0, 'x')");
        db("rollbackTransaction", h);
        db("beginTransaction", h);
        db("execSQL", h, "INSERT INTO T VALUES (6, 0, 0, 'y')");
        db("commitTransaction", h);
        c = db("rawQuery", h, "SELECT group_concat(ID) AS IDS FROM T");
        // Row 5 was rolled back and row 6 committed.
        assertEquals("1,2,3,4,6", new JSONObject(db("next", c)).getString("IDS"));
        assertTrue(Integer.parseInt(db("releaseMemory")) >= 0);
    }

    @Test
    public void unknownCursorIsReportedAsException() throws Exception {
        // An unknown cursor handle leaves a handleException call naming the class and the action.
        db("next", "12345");
        assertTrue(lastUrl().matches(".*handleException.*\"Database\",\"next\".*"));
    }
}
