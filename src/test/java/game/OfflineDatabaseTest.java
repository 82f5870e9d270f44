/*
 * Sends Lua's offline database requests through OfflineDatabase.dispatch and checks the query
 * answers that reach Lua as events. Requests are fastjson text written with single quotes,
 * dispatched one at a time with game time in between so each request's thread finishes first. A
 * query answers with an event named after its key, carrying a JSON array of rows; the tests cover
 * creating, inserting, updating, deleting, filtering and querying a missing table.
 */
package game;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.Await;
import start.GameHost;

@RunWith(RobolectricTestRunner.class)
public class OfflineDatabaseTest {
    /** Lua's Go.dbHandle calls, each run on its own thread, so the game waits between them. */
    private static void dbHandle(String... requests) throws Exception {
        for (String json : requests) {
            // Each request runs on its own thread, so 300 ms of game time lets it finish before
            // the next request, which may depend on it, is sent.
            OfflineDatabase.dispatch(json);
            GameHost.feed(Arrays.asList("wait 300"));
        }
    }

    @Test
    public void luaCreatesInsertsUpdatesDeletesAndGetsTheQueryAsAnEvent() throws Exception {
        GameHost.launch();
        // Init, a fresh scores table, two inserts, an update of ann's row, a delete of bob's row,
        // then a query ordered by id.
        dbHandle("{'handle':'init','version':1,'create_sql':[]}",
                "{'handle':'createTable','sql':['drop table if exists scores','create table scores(id integer primary key, name text, score integer)']}",
                "{'handle':'insert','tableName':'scores','data':{'name':'ann','score':5}}",
                "{'handle':'insert','tableName':'scores','data':{'name':'bob','score':7}}",
                "{'handle':'update','tableName':'scores','data':{'content':{'score':'9','name':''},'where':'name = ?','whereArgs':'ann'}}",
                "{'handle':'delete','tableName':'scores','data':[{'where':'name = ?','whereArgs':'bob'}]}",
                "{'handle':'query','key':'scoreRows','tableName':'scores','params':{'orderBy':'id'}}");
        // Only ann's row remains, carrying the updated score as the string "9".
        assertEquals("event scoreRows [{\"id\":1,\"name\":\"ann\",\"score\":\"9\"}]", Await.lua("event scoreRows "));
    }

    @Test
    public void aQueryFilterSelectsColumnsAndRowsAndAFailedQueryStillAnswersLua() throws Exception {
        GameHost.launch();
        // selectionArgs "4,ann" is split at the comma to fill the two placeholders, and columns
        // limits each row to name.
        dbHandle("{'handle':'createTable','sql':['drop table if exists marks','create table marks(id integer primary key, name text, score integer)']}",
                "{'handle':'insert','tableName':'marks','data':{'name':'ann','score':5}}",
                "{'handle':'insert','tableName':'marks','data':{'name':'bob','score':7}}",
                "{'handle':'query','key':'highMarks','tableName':'marks','params':{'columns':'name','selection':'score > ? and name != ?','selectionArgs':'4,ann'}}",
                "{'handle':'query','key':'noTable','tableName':'missing','params':{}}");
        // bob (7 > 4 and not ann) is the only row that matches, returned with just its name.
        assertEquals("event highMarks [{\"name\":\"bob\"}]", Await.lua("event highMarks "));
        // A query on a table that does not exist still answers its key, with an empty array.
        assertEquals("event noTable []", Await.lua("event noTable "));
    }
}
