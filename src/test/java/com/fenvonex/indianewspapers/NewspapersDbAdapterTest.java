/*
 * Checks the newspapers database end to end under Robolectric, both through the content provider
 * reached via the app's ContentResolver and through NewspapersDbAdapter's own methods. The keys
 * and intOf helpers read results back as stored rows, picked by newspaper_key and sorted by a
 * chosen column, so assertions test what was written rather than what a method returned. Each test
 * expects no database at first, so the first query or adapter open builds the 104-row built-in
 * list; the upgrade tests write an older file before that. The static sort mode is the only state
 * shared between tests and is reset after each one.
 */
package com.fenvonex.indianewspapers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NewspapersDbAdapterTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();

    /**
     * Newspaper.m is static, so a test that switches to "usage" or "order" would otherwise leak
     * that mode into later tests, which assume "az".
     */
    @After
    public void resetSortMode() {
        Newspaper.m = "az";
    }

    /**
     * reopen() is chained and its result returned, so it yields the opened adapter; the upgrade
     * tests call this only to open the database file before checking rows.
     */
    private NewspapersDbAdapter adapter() {
        return new NewspapersDbAdapter(context).reopen();
    }

    // The keys of the rows that match through the provider, in the given sort order.
    private List<String> keys(String selection, String sortOrder) {
        return keys(resolver.query(NewspapersDbAdapter.DATABASE_URI, new String[]{"newspaper_key"}, selection, null, sortOrder));
    }

    /**
     * Consumes the cursor to its end and closes it; a cursor with no rows gives an empty list,
     * which the tests use to prove a row is gone.
     */
    private List<String> keys(Cursor c) {
        List<String> keys = new ArrayList<>();
        while (c.moveToNext()) {
            keys.add(c.getString(c.getColumnIndex("newspaper_key")));
        }
        c.close();
        return keys;
    }

    /**
     * Reads only the first matching row, which is enough because keys are unique; callers pass
     * only keys known to exist, since with no row moveToFirst fails and getInt cannot read.
     */
    private int intOf(String column, String key) {
        Cursor c = resolver.query(NewspapersDbAdapter.DATABASE_URI, new String[]{column}, "newspaper_key=?", new String[]{key}, null);
        c.moveToFirst();
        int value = c.getInt(0);
        c.close();
        return value;
    }

    /**
     * Builds a complete user-added row with every not-null column filled, counters and flags at 0
     * and order 1, so any one column can be dropped to test refusal.
     */
    private ContentValues userRow(String key, String name) {
        ContentValues values = new ContentValues();
        values.put("newspaper_key", key);
        values.put("newspaper_name", name);
        values.put("newspaper_url", "https://" + key);
        values.put("newspaper_web_url", "https://" + key);
        values.put("newspaper_type", "news");
        values.put("newspaper_addedby", "user");
        values.put("counter", 0);
        values.put("newspaper_is_favorite", 0);
        values.put("newspaper_is_deleted", 0);
        values.put("newspaper_order", 1);
        return values;
    }

    @Test
    public void providerQueryCreatesTheBuiltInListNumberedByName() {
        // The raw provider query returns removed rows too, so all 104 built-in rows are counted
        // here.
        List<String> byOrder = keys(null, "newspaper_order");
        assertEquals(104, byOrder.size());
        // Every built-in newspaper has its own key, so key-based changes reach only that one.
        assertEquals(byOrder.size(), new HashSet<>(byOrder).size());
        assertEquals(Arrays.asList("91mobiles", "aajtak", "abpananda", "amarujala"), byOrder.subList(0, 4));
        // The first 20 keys agree whether sorted by stored order or by name ignoring case, showing
        // the built-in rows are numbered alphabetically.
        assertEquals(byOrder.subList(0, 20), keys(null, "newspaper_name COLLATE NOCASE").subList(0, 20));
        // Opens the file directly, outside the adapter, to read the schema version it was stamped
        // with.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath("newspapersdata.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        assertEquals(67, db.getVersion());
        db.close();
    }

    @Test
    public void providerInsertTakesTheTopAndRefusesAnIncompleteRow() {
        resolver.insert(NewspapersDbAdapter.DATABASE_URI, userRow("mine", "My Paper"));
        // The inserted row takes order 1 and every existing row moves down one, so 91mobiles is
        // now second.
        assertEquals(Arrays.asList("mine", "91mobiles", "aajtak"), keys(null, "newspaper_order").subList(0, 3));

        ContentValues incomplete = userRow("broken", "Broken");
        incomplete.remove("newspaper_name");
        // With newspaper_name missing the provider throws rather than returning a result, so no
        // partial row can be stored.
        assertThrows(SQLException.class, () -> resolver.insert(NewspapersDbAdapter.DATABASE_URI, incomplete));
    }

    @Test
    public void providerUpdateActionsMoveWriteAndRestore() {
        // Action 1 as the first call after the provider starts.
        ContentValues up = new ContentValues();
        // Action 1 moves the row whose key is carried in "_id" up one place from the given order:
        // amarujala at 4 swaps with abpananda at 3.
        up.put("action", 1);
        up.put("_id", "amarujala");
        up.put("newspaper_order", 4);
        resolver.update(NewspapersDbAdapter.DATABASE_URI, up, null, null);
        assertEquals(Arrays.asList("91mobiles", "aajtak", "amarujala", "abpananda"), keys(null, "newspaper_order").subList(0, 4));

        ContentValues down = new ContentValues();
        // Action 2 moves down one place: 91mobiles at 1 swaps with aajtak at 2.
        down.put("action", 2);
        down.put("_id", "91mobiles");
        down.put("newspaper_order", 1);
        resolver.update(NewspapersDbAdapter.DATABASE_URI, down, null, null);
        assertEquals(Arrays.asList("aajtak", "91mobiles", "amarujala"), keys(null, "newspaper_order").subList(0, 3));

        ContentValues write = new ContentValues();
        // Action 3 writes the given values to the rows matched by the selection, so only dawn's
        // counter changes and digit stays 0.
        write.put("action", 3);
        write.put("counter", 7);
        resolver.update(NewspapersDbAdapter.DATABASE_URI, write, "newspaper_key=?", new String[]{"dawn"});
        assertEquals(7, intOf("counter", "dawn"));
        assertEquals(0, intOf("counter", "digit"));

        ContentValues restore = new ContentValues();
        // Action 4 puts the selected row at the given order and shifts the rows at or after it
        // down one, so aajtak and 91mobiles each drop a place.
        restore.put("action", 4);
        restore.put("newspaper_order", 1);
        resolver.update(NewspapersDbAdapter.DATABASE_URI, restore, "newspaper_key=?", new String[]{"dawn"});
        assertEquals(Arrays.asList("dawn", "aajtak", "91mobiles"), keys(null, "newspaper_order").subList(0, 3));
    }

    @Test
    public void providerDeleteFlagsAppRowsAndDeletesUserRows() {
        // The first call after the provider starts.
        resolver.delete(NewspapersDbAdapter.DATABASE_URI, "dawn", null);
        // dawn is an app row, so the delete only flags it, and the rows after it close the gap,
        // leaving deccanchronicle at 20.
        assertEquals(1, intOf("newspaper_is_deleted", "dawn"));
        assertEquals(20, intOf("newspaper_order", "deccanchronicle"));

        resolver.insert(NewspapersDbAdapter.DATABASE_URI, userRow("mine", "My Paper"));
        resolver.delete(NewspapersDbAdapter.DATABASE_URI, "mine", null);
        // A user row is removed outright, and the gap it left at the top closes, returning
        // 91mobiles to order 1.
        assertTrue(keys("newspaper_key='mine'", null).isEmpty());
        assertEquals(1, intOf("newspaper_order", "91mobiles"));
    }

    @Test
    public void listsByTypeInEachSortModeWithoutRemovedRows() {
        NewspapersDbAdapter adapter = adapter();
        adapter.setFavorite("abpananda", true);
        adapter.setFavorite("amarujala", true);
        adapter.setFavorite("aajtak", true);
        adapter.removeNewspaper("aajtak");
        // After aajtak's removal closes its gap amarujala sits at 3, and direction 1 swaps it up
        // with abpananda.
        adapter.moveNewspaper("amarujala", 3, 1);
        adapter.incrementCounter("amarujala");
        adapter.incrementCounter("digit");

        List<String> all = keys(adapter.getNewspapersWithType("all"));
        // "all" leaves out the removed aajtak, giving 103 rows; in "az" mode abpananda precedes
        // amarujala by name even though it now comes later in stored order.
        assertEquals(103, all.size());
        assertEquals(Arrays.asList("91mobiles", "abpananda", "amarujala"), all.subList(0, 3));
        // Favorites skip removed rows, so aajtak is missing although it was marked.
        assertEquals(Arrays.asList("abpananda", "amarujala"), keys(adapter.getNewspapersWithType("favorites")));
        assertEquals(Arrays.asList("91mobiles", "androidadvices"), keys(adapter.getNewspapersWithType("tech")).subList(0, 2));

        Newspaper.m = "usage";
        // In "usage" mode higher counters come first, so the two rows counted once lead, ahead of
        // 91mobiles at 0.
        assertEquals(Arrays.asList("amarujala", "digit", "91mobiles"), keys(adapter.getNewspapersWithType("all")).subList(0, 3));
        assertEquals(Arrays.asList("amarujala", "abpananda"), keys(adapter.getNewspapersWithType("favorites")));
        assertEquals(Arrays.asList("digit", "91mobiles"), keys(adapter.getNewspapersWithType("tech")).subList(0, 2));

        Newspaper.m = "order";
        // Any mode other than "az" or "usage" follows stored order, where the earlier move put
        // amarujala ahead of abpananda.
        assertEquals(Arrays.asList("91mobiles", "amarujala", "abpananda"), keys(adapter.getNewspapersWithType("all")).subList(0, 3));
        assertEquals(Arrays.asList("amarujala", "abpananda"), keys(adapter.getNewspapersWithType("favorites")));
        // The tech filter returns the same 14 rows whatever the sort mode.
        assertEquals(14, keys(adapter.getNewspapersWithType("tech")).size());
    }

    @Test
    public void favoritesAreMarkedUnmarkedAndRemovedOnesDoNotCount() {
        NewspapersDbAdapter adapter = adapter();
        assertFalse(adapter.hasFavorites());
        adapter.setFavorite("ndtv", true);
        assertTrue(adapter.hasFavorites());
        adapter.setFavorite("ndtv", false);
        assertFalse(adapter.hasFavorites());

        adapter.setFavorite("dawn", true);
        adapter.removeNewspaper("dawn");
        // A favorite that has been removed no longer counts, so hasFavorites turns false again.
        assertFalse(adapter.hasFavorites());
    }

    @Test
    public void countersAddUpPerNewspaperAndInAll() {
        NewspapersDbAdapter adapter = adapter();
        adapter.incrementCounter("dawn");
        adapter.incrementCounter("dawn");
        adapter.incrementCounter("ndtv");
        assertEquals(2, intOf("counter", "dawn"));
        // The total sums counters across all rows: 2 for dawn plus 1 for ndtv gives 3.
        assertEquals(3, adapter.getTotalCounter());
    }

    @Test
    public void removeDeletesUserRowsFlagsAppRowsAndClosesTheGap() {
        resolver.insert(NewspapersDbAdapter.DATABASE_URI, userRow("mine", "My Paper"));
        NewspapersDbAdapter adapter = adapter();
        // Order numbers are read through the provider after the adapter writes, so both paths
        // share one database file.
        adapter.removeNewspaper("mine");
        assertTrue(keys("newspaper_key='mine'", null).isEmpty());
        assertEquals(1, intOf("newspaper_order", "91mobiles"));

        adapter.removeNewspaper("dawn");
        assertEquals(1, intOf("newspaper_is_deleted", "dawn"));
        assertEquals(20, intOf("newspaper_order", "deccanchronicle"));
    }

    @Test
    public void moveSwapsWithTheNeighbourButNotPastEitherEnd() {
        NewspapersDbAdapter adapter = adapter();
        // Moving the first row up or the last row (order 104) down changes nothing.
        adapter.moveNewspaper("91mobiles", 1, 1);
        adapter.moveNewspaper("zeenews", 104, 2);
        assertEquals(1, intOf("newspaper_order", "91mobiles"));
        assertEquals(104, intOf("newspaper_order", "zeenews"));

        adapter.moveNewspaper("abpananda", 3, 1);
        // yourstory at 103 swaps down with zeenews, so the list ends zeenews, yourstory.
        adapter.moveNewspaper("yourstory", 103, 2);
        assertEquals(Arrays.asList("91mobiles", "abpananda", "aajtak"), keys(null, "newspaper_order").subList(0, 3));
        assertEquals(Arrays.asList("zeenews", "yourstory"), keys(null, "newspaper_order").subList(102, 104));
    }

    @Test
    public void changeOrderDragsUpDownAndToTheLastPlace() {
        NewspapersDbAdapter adapter = adapter();
        // Dragging from 5 to 2 moves anandabazar to 2 and pushes the rows at 2 to 4 down one.
        assertTrue(adapter.changeOrder(context, 5, 2));
        assertEquals(Arrays.asList("91mobiles", "anandabazar", "aajtak", "abpananda", "amarujala", "andhrajyothy"),
                keys(null, "newspaper_order").subList(0, 6));
        // Dragging from 2 to 4 moves anandabazar to 4 and pulls the rows at 3 and 4 up one.
        assertTrue(adapter.changeOrder(context, 2, 4));
        assertEquals(Arrays.asList("91mobiles", "aajtak", "abpananda", "anandabazar", "amarujala", "andhrajyothy"),
                keys(null, "newspaper_order").subList(0, 6));
        // Dragging the first row to 104 makes it last and moves every other row up one, so zeenews
        // drops to 103.
        assertTrue(adapter.changeOrder(context, 1, 104));
        assertEquals(104, intOf("newspaper_order", "91mobiles"));
        assertEquals(103, intOf("newspaper_order", "zeenews"));

        List<String> after = keys(null, "newspaper_order");
        // After the drags the first ten orders still run 1 to 10 with no gaps or repeats.
        for (int i = 0; i < 10; i++) {
            assertEquals(i + 1, intOf("newspaper_order", after.get(i)));
        }
        // The first change notification goes to DATABASE_URI, so observers of the provider see
        // drag changes.
        assertEquals(NewspapersDbAdapter.DATABASE_URI, shadowOf(resolver).getNotifiedUris().get(0).uri);
    }

    @Test
    public void upsertInsertsUpdatesAndRestoresThroughTheProvider() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        NewspapersDbAdapter adapter = adapter();
        adapter.removeNewspaper("ndtv");
        int dawnOrder = intOf("newspaper_order", "dawn");

        // Each entry is a comma-separated list of column=value pairs, and the activity is passed
        // to the adapter with them.
        String result = adapter.upsertNewspapers(activity, new ArrayList<>(Arrays.asList(
                "newspaper_key=fresh,newspaper_name=Fresh News,newspaper_url=https://fresh,newspaper_web_url=https://fresh,newspaper_type=news",
                "newspaper_key=dawn,newspaper_name=Dawn Daily,newspaper_url=https://dawn,newspaper_web_url=https://dawn,newspaper_type=news",
                "newspaper_key=ndtv,newspaper_name=NDTV,newspaper_url=https://ndtv,newspaper_web_url=https://ndtv,newspaper_type=news")));

        // Only inserted or restored rows are named in the result; dawn already existed and was
        // merely updated, so it is left out.
        assertEquals("Fresh News, NDTV", result);
        // Each new or restored row is placed at the top in turn, so ndtv, handled last, ends first
        // and fresh second.
        assertEquals(Arrays.asList("ndtv", "fresh", "91mobiles"), keys(null, "newspaper_order").subList(0, 3));
        assertEquals(0, intOf("newspaper_is_deleted", "ndtv"));
        assertEquals(1, intOf("newspaper_is_favorite", "fresh"));
        assertEquals(Arrays.asList("fresh"), keys("newspaper_addedby='app' AND newspaper_key='fresh'", null));
        // dawnOrder was read after ndtv's removal closed its gap, and dawn then moved down once
        // for each of the two rows placed above it.
        assertEquals(dawnOrder + 2, intOf("newspaper_order", "dawn"));
        assertEquals(Arrays.asList("dawn"), keys("newspaper_name='Dawn Daily'", null));
    }

    // Writes newspapersdata.db as an older version of the app left it.
    private void oldDatabase(int version, String create, String... rows) {
        SQLiteDatabase db = context.openOrCreateDatabase("newspapersdata.db", 0, null);
        db.execSQL(create);
        for (String row : rows) {
            db.execSQL("INSERT INTO newspapers VALUES " + row);
        }
        // The version is set last so the adapter treats the file as that older version and
        // upgrades it instead of creating it.
        db.setVersion(version);
        db.close();
    }

    /**
     * Matches the columns the current code uses; the version 7 test gives its own table without
     * web url, favorite, deleted or order.
     */
    private static final String SCHEMA = "create table newspapers (_id integer primary key autoincrement, newspaper_key text not null, newspaper_name text not null, newspaper_url text not null, newspaper_web_url text not null, newspaper_type text not null, newspaper_is_favorite integer, newspaper_is_deleted integer, newspaper_order integer, newspaper_addedby text not null, counter INTEGER)";

    @Test
    public void upgradeKeepsUserRowsAndCarriesFlagsPerKey() {
        oldDatabase(66, SCHEMA,
                "(1, 'dawn', 'Dawn', 'u', 'w', 'news', 1, 0, 2, 'app', 5)",
                "(2, 'ndtv', 'NDTV', 'u', 'w', 'news', 1, 1, 1, 'app', 0)",
                "(3, 'gone', 'Gone', 'u', 'w', 'news', 0, 0, 3, 'app', 9)",
                "(4, 'mine', 'Mine', 'u', 'w', 'news', 0, 0, 4, 'user', 1)");
        adapter();

        // Surviving old rows keep their old relative order (ndtv 1, dawn 2, mine 4) ahead of the
        // built-in list; ndtv is listed although it is flagged removed.
        assertEquals(Arrays.asList("ndtv", "dawn", "mine", "91mobiles"), keys(null, "newspaper_order").subList(0, 4));
        // 105 rows are the 104 built-in ones plus the user row mine; the app row gone, not in the
        // built-in list, is dropped.
        assertEquals(105, keys(null, null).size());
        assertTrue(keys("newspaper_key='gone'", null).isEmpty());
        assertEquals(5, intOf("counter", "dawn"));
        assertEquals(1, intOf("newspaper_is_favorite", "dawn"));
        assertEquals(1, intOf("newspaper_is_deleted", "ndtv"));
        assertEquals(1, intOf("counter", "mine"));
        // ndtvkhabar follows ndtv in the built-in list and is new to this database.
        assertEquals(0, intOf("newspaper_is_deleted", "ndtvkhabar"));
        assertEquals(0, intOf("newspaper_is_favorite", "ndtvkhabar"));
    }

    @Test
    public void upgradeFromVersion19ClearsFavorites() {
        oldDatabase(19, SCHEMA, "(1, 'dawn', 'Dawn', 'u', 'w', 'news', 1, 0, 1, 'app', 5)");
        // Upgrading from version 19 clears favorites but keeps counters.
        adapter();
        assertEquals(0, intOf("newspaper_is_favorite", "dawn"));
        assertEquals(5, intOf("counter", "dawn"));
    }

    @Test
    public void upgradeFromVersion7AddsTheLaterColumns() {
        oldDatabase(7, "create table newspapers (_id integer primary key autoincrement, newspaper_key text not null, newspaper_name text not null, newspaper_url text not null, newspaper_type text not null, newspaper_addedby text not null, counter INTEGER)",
                "(1, 'dawn', 'Dawn', 'u', 'news', 'app', 3)",
                "(2, 'mine', 'Mine', 'https://mine', 'news', 'user', 2)");
        adapter();

        // Upgrading from version 7 puts the user row mine first, then dawn, then the built-in
        // list.
        assertEquals(Arrays.asList("mine", "dawn", "91mobiles"), keys(null, "newspaper_order").subList(0, 3));
        assertEquals(3, intOf("counter", "dawn"));
        assertEquals(1, intOf("newspaper_is_favorite", "mine"));
        // The added web url column takes mine's old url, and its deleted flag starts at 0.
        assertEquals(Arrays.asList("mine"), keys("newspaper_web_url='https://mine' AND newspaper_is_deleted=0", null));
    }

    @Test
    public void lookUpsAnswerForAKeyAndThrowWhereTheCodeDoes() {
        resolver.insert(NewspapersDbAdapter.DATABASE_URI, userRow("mine", "My Paper"));
        NewspapersDbAdapter adapter = adapter();
        adapter.removeNewspaper("dawn");

        // exists is true for a row that is only flagged removed.
        assertTrue(adapter.exists("dawn"));
        assertFalse(adapter.exists("nope"));
        assertTrue(adapter.isDeleted("dawn"));
        assertFalse(adapter.isDeleted("ndtv"));
        assertTrue(adapter.isUserAdded("mine"));
        assertFalse(adapter.isUserAdded("ndtv"));
        // isUserAdded reads a row that is not there for an unknown key and throws instead of
        // answering false.
        assertThrows(CursorIndexOutOfBoundsException.class, () -> adapter.isUserAdded("nope"));

        assertEquals(-5, NewspapersDbAdapter.toIntChecked(-5L));
        // 2147483648 is one past the largest int, so the checked narrowing refuses it; -5 fits and
        // passes through.
        assertThrows(IllegalArgumentException.class, () -> NewspapersDbAdapter.toIntChecked(2147483648L));
    }
}
