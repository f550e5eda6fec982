/*
 * Stores a list of newspaper sites in one SQLite table and exposes it two ways: as a
 * ContentProvider, and as a helper object with direct query and edit methods. The nested helper
 * creates the table and fills it from a built-in list. On a version change it reinserts the
 * built-in rows, carrying over each one's counter, order, favorite and deleted values. Rows carry
 * a display order numbered from 1, which insert, move, drag and delete calls keep shifting.
 * User-added rows are removed outright, while built-in rows are only flagged deleted. The database
 * field is shared: reopen or any provider callback sets it, and the direct methods use whatever
 * was set last.
 */
package com.fenvonex.indianewspapers;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

@SuppressLint("ParserError")
public class NewspapersDbAdapter extends ContentProvider {
    /**
     * Authority URI; DATABASE_URI below is the one that changeOrder notifies and that
     * upsertNewspapers sends its resolver insert and update calls to.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://com.fenvonex.indianewspapers.NewspaperProvider");
    public static final Uri DATABASE_URI = Uri.withAppendedPath(CONTENT_URI, "newspapersdata.db");
    private static final UriMatcher URI_MATCHER;
    /**
     * Projection used by every list query below; it leaves out the deleted flag and the added-by
     * column, so callers cannot read those through these cursors.
     */
    public static final String[] COLUMNS;

    /**
     * Owns the schema, the built-in rows, upgrades, and the order-shifting SQL that the provider
     * methods call with their own database handle.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {
        /**
         * Each row holds five strings read by index in insertAll: key, name, url, web url and
         * type. The types used here are news, tech and sport. Row order here does not matter,
         * because onCreate renumbers by name and onUpgrade renumbers by the stored order.
         */
        public final String[][] NEWSPAPER_DATA = {
                {"91mobiles", "91mobiles", "https://www.91mobiles.com", "https://www.91mobiles.com", "tech"},
                {"aajtak", "Aaj Tak", "https://m.aajtak.in", "https://aajtak.intoday.in", "news"},
                {"abpananda", "ABP Ananda", "https://abpananda.abplive.in", "https://abpananda.abplive.in", "news"},
                {"amarujala", "Amar Ujala", "https://www.amarujala.com", "https://www.amarujala.com", "news"},
                {"anandabazar", "Anandabazar Patrika", "https://www.anandabazar.com", "https://www.anandabazar.com", "news"},
                {"andhrajyothy", "Andhra Jyothy", "https://www.andhrajyothy.com", "https://www.andhrajyothy.com", "news"},
                {"androidadvices", "Android Advices", "https://androidadvices.com", "https://androidadvices.com", "tech"},
                {"andhraprabha", "Andhra Prabha", "https://prabhanews.com", "https://prabhanews.com", "news"},
                {"assamtimes", "Assam Times", "https://assamtimes.org", "https://assamtimes.org", "news"},
                {"assamtribune", "Assam Tribune", "http://www.assamtribune.com", "http://www.assamtribune.com", "news"},
                {"bangaloremirror", "Bangalore Mirror", "https://bangaloremirror.indiatimes.com", "https://bangaloremirror.indiatimes.com", "news"},
                {"bbc", "BBC Hindi", "https://www.bbc.com/hindi", "https://www.bbc.com/hindi", "news"},
                {"bollyWoodhungama", "BollyWood Hungama", "https://www.bollywoodhungama.com", "https://www.bollywoodhungama.com", "news"},
                {"busstandard", "Business Standard", "https://wap.business-standard.com", "https://www.business-standard.com", "news"},
                {"ciol", "CIOL", "https://www.ciol.com", "https://www.ciol.com", "tech"},
                {"bhaskar", "Dainik Bhaskar", "https://www.bhaskar.com", "https://www.bhaskar.com", "news"},
                {"jagran", "Dainik Jagran", "https://m.jagran.com", "https://www.jagran.com", "news"},
                {"dainiknavajyoti", "Dainik Navajyoti", "http://www.dainiknavajyoti.net", "http://www.dainiknavajyoti.net", "news"},
                {"dawn", "Dawn", "https://www.dawn.com", "https://www.dawn.com", "news"},
                {"dqindia", "DATAQUEST", "https://www.dqindia.com", "https://www.dqindia.com", "tech"},
                {"deccanherald", "Deccan Herald", "https://m.deccanherald.com", "https://www.deccanherald.com", "news"},
                {"deccanchronicle", "Deccan Chronicle", "https://www.deccanchronicle.com", "https://www.deccanchronicle.com/", "news"},
                {"dailythanthi", "Dhina Thanthi", "https://www.dailythanthi.com", "https://www.dailythanthi.com", "news"},
                {"digit", "Digit", "https://www.digit.in", "https://www.digit.in", "tech"},
                {"dinakaran", "Dinakaran", "https://www.dinakaran.com", "https://www.dinakaran.com", "news"},
                {"dinamalar", "Dinamalar", "https://m.dinamalar.com", "https://www.dinamalar.com/", "news"},
                {"dinamani", "Dinamani", "https://www.dinamani.com", "https://www.dinamani.com", "news"},
                {"divyabhaskar", "Divya Bhaskar", "https://www.divyabhaskar.co.in", "https://www.divyabhaskar.co.in", "news"},
                {"dnaindia", "DNA India", "https://www.dnaindia.com/mobile", "https://www.dnaindia.com", "news"},
                {"eenadu", "Eenadu", "https://www.eenadu.net", "https://www.eenadu.net", "news"},
                {"espncricinfo", "ESPNcricinfo", "https://www.espncricinfo.com", "https://www.espncricinfo.com", "sport"},
                {"firstpost", "Firstpost", "https://www.firstpost.com", "https://www.firstpost.com", "news"},
                {"freepressjournal", "Free Press Journal", "https://www.freepressjournal.in", "https://www.freepressjournal.in", "news"},
                {"googlein", "Google News", "https://news.google.co.in", "https://news.google.co.in", "news"},
                {"greaterkashmir", "Greater Kashmir", "https://www.greaterkashmir.com", "https://www.greaterkashmir.com", "news"},
                {"gsmarena", "GSMArena", "https://www.gsmarena.com", "https://www.gsmarena.com", "tech"},
                {"gujaratsamachar", "Gujarat Samachar", "https://www.gujaratsamachar.com", "https://www.gujaratsamachar.com", "news"},
                {"livehindustan", "Hindustan", "https://m.livehindustan.com", "https://www.livehindustan.com", "news"},
                {"hindustantimes", "Hindustan Times", "https://m.hindustantimes.com", "https://www.hindustantimes.com", "news"},
                {"idiva", "IDiva", "https://m.idiva.com", "https://www.idiva.com", "news"},
                {"indiatoday", "India Today", "https://www.indiatoday.in", "https://www.indiatoday.in", "news"},
                {"indiatvnews", "India TV News", "https://www.indiatvnews.com", "https://www.indiatvnews.com", "news"},
                {"indianexpress", "Indian Express", "https://indianexpress.com", "https://indianexpress.com", "news"},
                {"jantakareporter", "Jantaka Reporter", "https://www.jantakareporter.com", "https://www.jantakareporter.com", "news"},
                {"kannadaprabha", "Kannada Prabha", "https://www.kannadaprabha.com", "https://www.kannadaprabha.com", "news"},
                {"koimoi", "Koimoi", "https://www.koimoi.com", "https://www.koimoi.com", "news"},
                {"liveurlifehere", "Liveurlifehere", "http://blog.liveurlifehere.com", "http://blog.liveurlifehere.com", "tech"},
                {"lokmat", "Lokmat", "https://www.lokmat.com", "https://www.lokmat.com", "news"},
                {"loksatta", "Loksatta", "https://www.loksatta.com", "https://www.loksatta.com", "news"},
                {"maharashtratimes", "Maharashtra Times", "https://m.maharashtratimes.com", "https://maharashtratimes.indiatimes.com", "news"},
                {"manoramaonline", "Malayala Manorama", "https://www.manoramaonline.com", "https://www.manoramaonline.com", "news"},
                {"mangalam", "Mangalam", "https://www.mangalam.com", "https://www.mangalam.com", "news"},
                {"mathrubhumi", "Mathrubhumi", "https://www.mathrubhumi.com", "https://www.mathrubhumi.com", "news"},
                {"midday", "Mid Day", "https://www.mid-day.com", "https://www.mid-day.com", "news"},
                {"mint", "Mint", "https://www.livemint.com", "https://www.livemint.com", "news"},
                {"moneycontrol", "Money Control", "https://www.moneycontrol.com", "https://www.moneycontrol.com", "news"},
                {"mumbaimirror", "Mumbai Mirror", "https://mumbaimirror.indiatimes.com", "https://mumbaimirror.indiatimes.com", "news"},
                {"msnindia", "MSN News India", "https://www.msn.com/en-in/news/", "https://www.msn.com/en-in/news/", "news"},
                {"ndtv", "NDTV", "https://www.ndtv.com", "https://www.ndtv.com", "news"},
                {"ndtvkhabar", "NDTV Khabar", "https://khabar.ndtv.com", "https://khabar.ndtv.com", "news"},
                {"news18", "News18", "https://www.news18.com", "https://www.news18.com", "news"},
                {"newsnowi", "NewsNow India", "https://www.newsnow.co.uk/h/World+News/Asia/India", "https://www.newsnow.co.uk/h/World+News/Asia/India", "news"},
                {"nextbigwhat", "NextBigWhat", "https://www.nextbigwhat.com", "https://www.nextbigwhat.com", "tech"},
                {"navbharattimes", "Navbharat Times", "https://m.navbharattimes.indiatimes.com", "https://navbharattimes.indiatimes.com", "news"},
                {"oneindia", "One India", "https://www.oneindia.com", "https://www.oneindia.com", "news"},
                {"oneindiahindi", "One India(Hindi)", "https://hindi.oneindia.com", "https://hindi.oneindia.com", "news"},
                {"oneindiakannada", "One India(Kannada)", "https://kannada.oneindia.com", "https://kannada.oneindia.com", "news"},
                {"oneindiamalayalam", "One India(Malayalam)", "https://malayalam.oneindia.com", "https://malayalam.oneindia.com", "news"},
                {"oneindiateluga", "One India(Telugu)", "https://telugu.oneindia.com", "https://telugu.oneindia.com", "news"},
                {"patrika", "Patrika", "https://www.patrika.com", "https://www.patrika.com", "news"},
                {"pcquest", "PCQuest", "https://www.pcquest.com", "https://www.pcquest.com", "tech"},
                {"pioneer", "Pioneer; The", "https://www.dailypioneer.com", "https://www.dailypioneer.com", "news"},
                {"prabhatkhabar", "Prabhat Khabar", "https://www.prabhatkhabar.com", "https://www.prabhatkhabar.com", "news"},
                {"prajavani", "Prajavani", "https://www.prajavani.net", "https://www.prajavani.net", "news"},
                {"punjabkesari", "Punjab Kesari", "https://m.punjabkesari.in", "https://www.punjabkesari.in", "news"},
                {"rajasthanpatrika", "Rajasthan Patrika", "http://m.patrika.com/", "http://www.patrika.com", "news"},
                {"rediffnews", "Rediff News", "https://m.rediff.com/news/", "https://www.rediff.com/news/", "news"},
                {"rediffsports", "Rediff Sports", "https://m.rediff.com/sports/", "https://www.rediff.com/sports/", "sport"},
                {"reuters", "Reuters", "https://in.mobile.reuters.com", "https://in.reuters.com", "news"},
                {"risingkashmir", "Rising Kashmir", "https://www.risingkashmir.com", "https://www.risingkashmir.com", "news"},
                {"sakal", "Sakal", "https://www.esakal.com", "https://www.esakal.com", "news"},
                {"sakshi", "Sakshi", "https://www.sakshi.com", "https://www.sakshi.com", "news"},
                {"samaylive", "Samay Live", "http://www.samaylive.com", "http://www.samaylive.com", "news"},
                {"sambad", "Sambad", "https://sambad.in", "https://sambad.in", "news"},
                {"sandesh", "Sandesh", "http://www.sandesh.com", "http://www.sandesh.com", "news"},
                {"sify", "Sify", "https://www.sify.com", "https://www.sify.com", "news"},
                {"sportskeeda", "Sports Keeda", "https://m.sportskeeda.com", "https://www.sportskeeda.com", "sport"},
                {"sulekha", "Sulekha", "https://www.sulekha.com", "https://www.sulekha.com", "news"},
                {"tech2", "Tech2", "https://www.firstpost.com/tech/", "https://www.firstpost.com/tech/", "tech"},
                {"techcrunch", "Tech Crunch", "https://techcrunch.com", "https://techcrunch.com", "tech"},
                {"techgig", "TechGig", "https://www.techgig.com", "https://www.techgig.com", "tech"},
                {"trakin", "Trak.in", "https://trak.in", "https://trak.in", "tech"},
                {"economictimes", "Economic Times; The", "https://m.economictimes.com", "https://economictimes.indiatimes.com", "news"},
                {"thehindubusinessline", "Hindu Business Line; The", "https://www.thehindubusinessline.com", "https://www.thehindubusinessline.com", "news"},
                {"thehindu", "Hindu; The", "https://www.thehindu.com", "https://www.thehindu.com", "news"},
                {"thehindutamil", "Hindu; The (Tamil)", "https://tamil.thehindu.com", "https://tamil.thehindu.com", "news"},
                {"expressbuzz", "New Indian Express; The", "https://www.newindianexpress.com", "https://www.newindianexpress.com", "news"},
                {"telegraphindia", "Telegraph; The", "https://www.telegraphindia.com", "https://www.telegraphindia.com", "news"},
                {"timesofindia", "Times of India; The", "https://m.timesofindia.com", "https://timesofindia.indiatimes.com", "news"},
                {"tribuneindia", "Tribune; The", "https://www.tribuneindia.com", "https://www.tribuneindia.com", "news"},
                {"vikatan", "Vikatan", "https://www.vikatan.com", "https://www.vikatan.com", "news"},
                {"yourstory", "YourStory", "https://www.yourstory.com", "https://www.yourstory.com", "tech"},
                {"wsji", "Wall Street Journal India", "https://www.wsj.com/india", "https://www.wsj.com/india", "news"},
                {"zeenews", "ZeeNews", "https://zeenews.india.com", "https://zeenews.india.com", "news"}};

        DatabaseHelper(Context context) {
            // Opens the database file under version 67; raising this number makes the framework
            // call onUpgrade on the next open, which reloads every built-in row.
            super(context, "newspapersdata.db", null, 67);
        }

        /**
         * Writes one row with every column set from the arguments and returns the row id from
         * SQLiteDatabase.insert, which is -1 when the insert fails.
         */
        public static long insertNewspaper(SQLiteDatabase db, String key, String name, String url, String webUrl, String type, String addedBy, int counter, int order, int isFavorite, int isDeleted) {
            key = escape(key);
            ContentValues contentValues = new ContentValues();
            contentValues.put("newspaper_key", key);
            contentValues.put("newspaper_name", name);
            contentValues.put("newspaper_url", url);
            contentValues.put("newspaper_web_url", webUrl);
            contentValues.put("newspaper_type", type);
            contentValues.put("newspaper_addedby", addedBy);
            contentValues.put("counter", counter);
            contentValues.put("newspaper_order", order);
            contentValues.put("newspaper_is_favorite", isFavorite);
            contentValues.put("newspaper_is_deleted", isDeleted);
            return db.insert("newspapers", null, contentValues);
        }

        /**
         * Reads the order of the row with this key; if no row matches, simpleQueryForLong throws
         * SQLiteDoneException.
         */
        private int getOrder(SQLiteDatabase db, String key) {
            SQLiteStatement statement = db.compileStatement("SELECT newspaper_order FROM newspapers WHERE newspaper_key = ?");
            statement.bindString(1, key);
            return toIntChecked(statement.simpleQueryForLong());
        }

        public static String escape(String in) {
            return in.replace("'", "'");
        }

        /**
         * The four maps come from onUpgrade and are filled together for the same keys, so a key
         * found in counters is also found in the other three; onCreate passes null for all four.
         */
        public void insertAll(SQLiteDatabase db, Map<String, Integer> counters, Map<String, Integer> orders,
                              Map<String, Integer> isDeleteds, Map<String, Integer> isFavorites) {
            int counter = 0;
            // Defaults for a built-in row with no saved state: no uses, order 9999 so it sorts
            // after every renumbered row, not favorite, not deleted.
            int order = 9999;
            int isFavorite = 0;
            int isDeleted = 0;
            try {
                int i = 0;
                while (i < NEWSPAPER_DATA.length) {
                    String key = NEWSPAPER_DATA[i][0];
                    String name = NEWSPAPER_DATA[i][1];
                    String url = NEWSPAPER_DATA[i][2];
                    String webUrl = NEWSPAPER_DATA[i][3];
                    String type = NEWSPAPER_DATA[i][4];
                    // A key found in the saved maps keeps its previous counter, order, favorite
                    // and deleted values; a key new to this version gets the defaults.
                    if (counters == null || counters.get(key) == null) {
                        counter = 0;
                        order = 9999;
                        isFavorite = 0;
                        isDeleted = 0;
                    } else {
                        counter = counters.get(key);
                        order = orders.get(key);
                        isFavorite = isFavorites.get(key);
                        isDeleted = isDeleteds.get(key);
                    }
                    Log.d("NewspapersDbAdapter", "bulkInsert: " + key + "|" + name + "|" + url + "|" + webUrl + "|" + type + "|" + "app" + "|" + counter + "|" + isFavorite + "|" + isDeleted);
                    if (Build.VERSION.RELEASE.equals("4.2.1") && key.equals("sondakika")) {
                        i++;
                    } else {
                        // Every built-in row is tagged "app", which is how onUpgrade later finds
                        // and replaces them and how isUserAdded tells them from user rows.
                        insertNewspaper(db, key, name, url, webUrl, type, "app", counter, order, isFavorite, isDeleted);
                        i++;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Gives every row a consecutive order from 1 by case-insensitive name. For example, rows
         * named "b", "A" and "c" get A=1, b=2, c=3.
         */
        public void renumberByName(SQLiteDatabase db) {
            Cursor c = db.query("newspapers", new String[] {
                    "_id", "newspaper_key", "newspaper_order"
            }, null, null, null,
                    null, "newspaper_name COLLATE NOCASE");
            int i = 1;
            if (c.moveToFirst()) {
                do {
                    // The update matches on key, so each step writes the current counter value to
                    // every row sharing that key.
                    db.execSQL("UPDATE newspapers SET newspaper_order=" + i
                            + " WHERE newspaper_key=? ", new Object[]{c.getString(1)});
                    i++;
                } while (c.moveToNext());
            }
            c.close();
        }

        /**
         * Compacts orders to 1..n while keeping their relative sequence, with name breaking ties.
         * For example, after an upgrade, orders 1, 3 and two new rows at 9999 become 1, 2, 3, 4,
         * and the two new rows are placed by name.
         */
        public void renumberByOrder(SQLiteDatabase db) {
            Cursor c = db.query("newspapers", new String[] {
                            "_id", "newspaper_key", "newspaper_order" },
                    null, null, null, null, "newspaper_order, newspaper_name COLLATE NOCASE");
            int i = 1;

            if (c.moveToFirst()) {
                do {
                    db.execSQL("UPDATE newspapers SET newspaper_order=" + i +
                            " WHERE newspaper_key=? ", new Object[]{c.getString(1)});

                    i++;
                } while (c.moveToNext());
            }
            c.close();
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.d("NewspapersDbAdapter", "onCreate: create table newspapers (_id integer primary key autoincrement, newspaper_key text not null, newspaper_name text not null, newspaper_url text not null, newspaper_web_url text not null, newspaper_type text not null, newspaper_is_favorite integer, newspaper_is_deleted integer, newspaper_order integer, newspaper_addedby text not null, counter INTEGER);, version:" + db.getVersion());
            // Creates the single table. Favorite, deleted, order and counter columns allow NULL;
            // every other column except _id is declared not null.
            db.execSQL("create table newspapers (_id integer primary key autoincrement, newspaper_key text not null, newspaper_name text not null, newspaper_url text not null, newspaper_web_url text not null, newspaper_type text not null, newspaper_is_favorite integer, newspaper_is_deleted integer, newspaper_order integer, newspaper_addedby text not null, counter INTEGER);");
            // Fresh installs have no saved state, so every built-in row gets the defaults, and
            // renumberByName then replaces the 9999 placeholders with 1..n by name.
            insertAll(db, null, null, null, null);
            renumberByName(db);
        }

        @Override
        public void onOpen(SQLiteDatabase db) {
            super.onOpen(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.d("NewspapersDbAdapter", "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
            // The version checks use <= and are not exclusive, so a database at version 7 runs
            // this block and the two below in sequence.
            if (oldVersion <= 7) {
                db.execSQL("ALTER TABLE newspapers ADD newspaper_is_favorite integer");
                db.execSQL("ALTER TABLE newspapers ADD newspaper_web_url text");
                db.execSQL("ALTER TABLE newspapers ADD newspaper_is_deleted integer");
                db.execSQL("UPDATE newspapers SET newspaper_web_url = newspaper_url");
                db.execSQL("UPDATE newspapers SET newspaper_is_favorite=1, newspaper_is_deleted=0 WHERE newspaper_addedby='user'");
            }

            if (oldVersion <= 8) {
                db.execSQL("ALTER TABLE newspapers ADD newspaper_order integer");
            }

            if (oldVersion <= 9) {
                // Replaces apostrophes with backticks in keys and names of existing rows.
                db.execSQL("UPDATE newspapers SET newspaper_key = REPLACE(newspaper_key,\"'\",'`')");
                db.execSQL("UPDATE newspapers SET newspaper_name = REPLACE(newspaper_name,\"'\",'`')");
            }

            Map<String, Integer> counters = new HashMap<>();
            Map<String, Integer> orders = new HashMap<>();
            Map<String, Integer> isDeleteds = new HashMap<>();
            Map<String, Integer> isFavorites = new HashMap<>();
            // Only built-in rows are snapshot and later replaced; rows tagged "user" stay
            // untouched through the upgrade.
            Cursor c = db.query("newspapers", new String[] {
                            "_id", "newspaper_key", "newspaper_name", "newspaper_url", "newspaper_type", "newspaper_is_favorite", "newspaper_addedby", "counter", "newspaper_is_deleted", "newspaper_order"},
                            "newspaper_addedby='app'", null, null, null, null);
            if (c.moveToFirst()) {
                do {
                    String key = c.getString(1);
                    int counter = c.getInt(7);
                    int order = c.getInt(9);
                    int isDeleted = c.getInt(8);
                    int isFavorite = c.getInt(5);
                    // Databases from version 19 or older lose favorite marks on built-in rows;
                    // counters, orders and deleted flags are still kept.
                    if (oldVersion <= 19) {
                        isFavorite = 0;
                    }
                    counters.put(key, counter);
                    orders.put(key, order);
                    isDeleteds.put(key, isDeleted);
                    isFavorites.put(key, isFavorite);
                } while (c.moveToNext());
            }
            c.close();
            // Built-in rows are dropped and reinserted from NEWSPAPER_DATA. A built-in key missing
            // from the current list therefore disappears, and a new key arrives with default
            // values.
            db.execSQL("DELETE FROM newspapers WHERE newspaper_addedby='app'");
            insertAll(db, counters, orders, isDeleteds, isFavorites);
            // Reinserted rows keep their saved order, while new ones at 9999 fall to the end;
            // renumbering closes those gaps.
            renumberByOrder(db);
        }

        /**
         * Adds one to every order above aboveOrder. Passing 0 moves every ordered row down one
         * place, freeing order 1 for a row placed at the top.
         */
        public void shiftOrderUp(SQLiteDatabase db, int aboveOrder) {
            db.execSQL("UPDATE newspapers SET newspaper_order=newspaper_order+1 WHERE newspaper_order>" + aboveOrder);
        }

        /**
         * Closes the gap left by the row with this key: rows ordered after it drop by one, and the
         * row itself keeps its number. It reads the order first, so it must run before that row is
         * deleted.
         */
        public void shiftOrderDown(SQLiteDatabase db, String aboveOrderKey) {
            int aboveOrder = getOrder(db, aboveOrderKey);

            db.execSQL("UPDATE newspapers SET newspaper_order=newspaper_order-1 WHERE newspaper_order>" + aboveOrder);
        }
    }

    static {
        URI_MATCHER = new UriMatcher(-1);
        URI_MATCHER.addURI("com.fenvonex.indianewspapers.NewspaperProvider", "newspapersdata.db", 1);
        URI_MATCHER.addURI("com.fenvonex.indianewspapers.NewspaperProvider", "newspapersdata.db", 2);
        URI_MATCHER.addURI("com.fenvonex.indianewspapers.NewspaperProvider", "newspapersdata.db", 3);
        // Listed in the order the list cursors return them, so callers reading by index rely on
        // this sequence.
        COLUMNS = new String[]{"_id", "newspaper_key", "newspaper_name", "newspaper_url", "newspaper_web_url",
                "newspaper_type", "counter", "newspaper_is_favorite", "newspaper_order"};
    }

    /**
     * Created in onCreate for the provider path or in reopen for direct use.
     */
    private DatabaseHelper dbHelper;
    /**
     * Reassigned by reopen and by query, insert, update and delete; every direct method reads this
     * field rather than opening its own handle.
     */
    private SQLiteDatabase database;
    private Context context;

    public NewspapersDbAdapter() {
    }

    // An instance built with a Context must call reopen before the methods that use database. Only
    // the ContentProvider path opens the database through onCreate and the query, insert, update
    // and delete calls.
    public NewspapersDbAdapter(Context context) {
        this.context = context;
    }

    /**
     * Builds a new helper and opens the file for writing, which runs onCreate or onUpgrade if
     * needed; returns this so it can be chained after the constructor.
     */
    public NewspapersDbAdapter reopen() {
        dbHelper = new DatabaseHelper(context);
        database = dbHelper.getWritableDatabase();
        return this;
    }

    public String escape(String in) {
        return in.replace("'", "'");
    }

    /**
     * Highest order in the table, narrowed to int with a check so an out-of-range value throws
     * rather than wrapping.
     */
    private int getMaxOrder() {
        return toIntChecked(database.compileStatement(
                "SELECT max(newspaper_order) FROM newspapers").simpleQueryForLong());
    }

    /**
     * Swaps the row with this key with its neighbour: updown 1 moves it one place up and 2 moves
     * it one place down. The order argument must be the key's current order.
     */
    public void moveNewspaper(String key, int order, int updown) {
        int maxOrder = getMaxOrder();
        key = escape(key);
        // The neighbour is moved first. Setting the key's row first would leave two rows at the
        // neighbour's order, and the next update would hit both. Example: key at 3 moving up, so
        // the row at 2 becomes 3, then the key becomes 2. Order 1 cannot move up.
        if (updown == 1 && order > 1) {
            database.execSQL("UPDATE newspapers SET newspaper_order=" + order +
                    " WHERE newspaper_order=" + (order - 1) + " ");
            database.execSQL("UPDATE newspapers SET newspaper_order=" +
                    (order - 1) + " WHERE newspaper_key=? ", new Object[]{key});
        } else if (updown == 2 && order < maxOrder) {
            database.execSQL("UPDATE newspapers SET newspaper_order=" + order +
                    " WHERE newspaper_order=" + (order + 1) + " ");
            database.execSQL("UPDATE newspapers SET newspaper_order=" +
                    (order + 1) + " WHERE newspaper_key=? ", new Object[]{key});
        }
    }

    /**
     * Moves the row at order startPos to endPos and shifts the rows in between. Each step returns
     * false as soon as an update touches no row. Listeners on DATABASE_URI are notified only when
     * every step succeeds. The context parameter hides the field.
     */
    public boolean changeOrder(Context context, int startPos, int endPos) {
        int maxOrder = getMaxOrder();

        // Moving up, for example orders 1..5 with startPos 4 and endPos 2: every order from 2
        // shifts up, giving 1,3,4,5,6. The moved row, now at 5, is set to 2. Every order from 5
        // drops by one, so the end result is 1..5 with the moved row at 2.
        if (startPos > endPos) {
            if (database.compileStatement(
                    "UPDATE newspapers SET newspaper_order=(newspaper_order+1) WHERE newspaper_order>="
                            + endPos).executeUpdateDelete() < 1) {
                return false;
            }

            if (database.compileStatement("UPDATE newspapers SET newspaper_order=" + endPos +
                    " WHERE newspaper_order=" + (startPos + 1) + " ").executeUpdateDelete() < 1) {
                return false;
            }

            // From the last place no row lies above the moved one, so this step is skipped.
            if (startPos < maxOrder && database.compileStatement("UPDATE newspapers SET newspaper_order=newspaper_order-1" +
                    " WHERE newspaper_order>=" + (startPos + 1)).executeUpdateDelete() < 1) {
                return false;
            }
        } else {
            // Moving to the last place, for example 2 to 5 with maxOrder 5: the moved row goes to
            // 6, then every order from 2 drops by one (3..6 become 2..5), leaving it at 5.
            if (maxOrder == endPos) {
                if (database.compileStatement(
                        "UPDATE newspapers SET newspaper_order=" +
                                (endPos + 1) + " WHERE newspaper_order=" + startPos).executeUpdateDelete() < 1) {
                    return false;
                }

                if (database.compileStatement("UPDATE newspapers SET newspaper_order=newspaper_order-1" +
                        " WHERE newspaper_order>=" + startPos +
                        " ").executeUpdateDelete() < 1) {
                    return false;
                }
            } else {
                // Moving down inside the list, for example 2 to 4 with maxOrder 5: 5 becomes 6 to
                // open 5, the moved row takes 5, then every order from 2 drops by one, so 3,4,5,6
                // become 2,3,4,5 and the moved row ends at 4.
                if (database.compileStatement(
                        "UPDATE newspapers SET newspaper_order=newspaper_order+1 WHERE newspaper_order>"
                                + endPos).executeUpdateDelete() < 1) {
                    return false;
                }

                if (database.compileStatement(
                        "UPDATE newspapers SET newspaper_order=" + (endPos + 1) +
                                " WHERE newspaper_order=" + startPos + " ").executeUpdateDelete() < 1) {
                    return false;
                }

                if (database.compileStatement(
                        "UPDATE newspapers SET newspaper_order=newspaper_order-1 WHERE newspaper_order>="
                                + startPos).executeUpdateDelete() < 1) {
                    return false;
                }
            }
        }

        if (context != null) {
            context.getContentResolver().notifyChange(DATABASE_URI, null);
        }

        return true;
    }

    /**
     * Narrows a long and throws when the value does not fit. For example, 2147483648 casts to
     * -2147483648, which differs from the input, so it throws IllegalArgumentException.
     */
    public static int toIntChecked(long l) {
        int i = (int) l;
        if (i != l) {
            throw new IllegalArgumentException(l + " cannot be cast to int " +
                    "without changing its value.");
        }
        return i;
    }


    /**
     * Stores the flag as 1 or 0; the favorite queries below select only rows where it equals 1.
     */
    public final void setFavorite(String key, boolean isFavorite) {
        key = escape(key);
        int isFavoriteValue = isFavorite ? 1 : 0;

        database.execSQL("UPDATE newspapers SET newspaper_is_favorite=" + isFavoriteValue +
                " WHERE newspaper_key=? ", new Object[]{key});
    }

    /**
     * Sums counter over every row, deleted ones included, and casts to int without the range check
     * used elsewhere.
     */
    public int getTotalCounter() {
        return (int) database.compileStatement("select sum(counter) from newspapers").simpleQueryForLong();
    }

    /**
     * A user-added row is deleted after its gap is closed, because removeOrderGap reads the row's
     * order and would find nothing once it is gone. A built-in row is flagged deleted instead, so
     * onUpgrade can carry that flag forward.
     */
    public void removeNewspaper(String key) {
        key = escape(key);
        if (isUserAdded(key)) {
            removeOrderGap(key);
            database.delete("newspapers", "newspaper_key=? ", new String[]{key});
            return;
        }
        database.execSQL("UPDATE newspapers SET newspaper_is_deleted=1 WHERE newspaper_key=? ", new Object[]{key});
        removeOrderGap(key);
    }

    // The selection is the key of the newspaper to remove
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Stores the handle in the field because isUserAdded reads database, not the local
        // variable.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        database = db;
        selection = escape(selection);
        String[] keyArgs = new String[]{selection};
        // Runs before the delete so the row's order can still be read. Like isUserAdded below, it
        // expects the key to exist. The method returns 1 whether or not a row matched.
        dbHelper.shiftOrderDown(db, selection);
        if (isUserAdded(selection)) {
            db.delete("newspapers", "newspaper_key=?", keyArgs);
        } else {
            db.execSQL("UPDATE newspapers SET newspaper_is_deleted=1 WHERE newspaper_key=?", keyArgs);
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return 1;
    }

    /**
     * Favorites not flagged deleted, by case-insensitive name. In SQL a NULL deleted flag makes
     * the != test not true, so such rows are left out as well.
     */
    public Cursor getFavoritesByName() {
        return database.query("newspapers", COLUMNS, "newspaper_is_favorite=? AND newspaper_is_deleted!=?",
                new String[]{"1", "1"}, null, null,
                "newspaper_name COLLATE NOCASE");
    }

    /**
     * Most-used first. Ties fall back to name compared with the default collation, so case matters
     * here, unlike the other name sorts.
     */
    public Cursor getFavoritesByUsage() {
        return database.query("newspapers", COLUMNS,
                "newspaper_is_favorite=? AND newspaper_is_deleted!=?",
                new String[]{"1", "1"}, null, null,
                "counter DESC, newspaper_name");
    }

    /**
     * Favorites in their stored display order.
     */
    public Cursor getFavoritesByOrder() {
        return database.query("newspapers", COLUMNS,
                "newspaper_is_favorite=? AND newspaper_is_deleted!=?",
                new String[]{"1", "1"}, null, null, "newspaper_order COLLATE NOCASE");
    }

    /**
     * Passes the caller's projection, selection and sort straight through. The notification URI
     * makes the cursor observe the notifyChange calls in insert, update and delete on the same
     * URI.
     */
    @Override
    public Cursor query(Uri uri, String[] projectionIn, String selection, String[] selectionArgs, String sortOrder) {
        database = dbHelper.getReadableDatabase();
        Cursor c = database.query("newspapers", projectionIn, selection, selectionArgs, null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Every row not flagged deleted, by case-insensitive name.
     */
    public Cursor getAllByName() {
        return database.query("newspapers", COLUMNS,
                "newspaper_is_deleted!=?", new String[]{"1"}, null, null,
                "newspaper_name COLLATE NOCASE");
    }

    /**
     * Every row not flagged deleted, most-used first.
     */
    public Cursor getAllByUsage() {
        return database.query("newspapers", COLUMNS,
                "newspaper_is_deleted!=?", new String[]{"1"}, null, null,
                "counter DESC, newspaper_name");
    }

    /**
     * Every row not flagged deleted, in stored display order.
     */
    public Cursor getAllByOrder() {
        return database.query("newspapers", COLUMNS,
                "newspaper_is_deleted!=?", new String[]{"1"}, null, null,
                "newspaper_order COLLATE NOCASE");
    }

    /**
     * "all" and "favorites" map to the fixed queries above; any other value is matched against the
     * type column. In each group the sort is chosen by comparing Newspaper.m with "az" and
     * "usage", and any other value uses the stored order.
     */
    public Cursor getNewspapersWithType(String type) {
        Cursor c;

        Log.d("GAZETELER_DEBUG", "fetchAllNewspapersWithType: " + type);

        if (type.equals("all")) {
            if (Newspaper.m.equals("az")) {
                c = getAllByName();
            } else if (Newspaper.m.equals("usage")) {
                c = getAllByUsage();
            } else {
                c = getAllByOrder();
            }
            return c;
        } else if (type.equals("favorites")) {
            if (Newspaper.m.equals("az")) {
                c = getFavoritesByName();
            } else if (Newspaper.m.equals("usage")) {
                c = getFavoritesByUsage();
            } else {
                c = getFavoritesByOrder();
            }
            return c;
        } else {
            String orderkey;
            if (Newspaper.m.equals("az")) {
                orderkey = "newspaper_name COLLATE NOCASE";
            } else if (Newspaper.m.equals("usage")) {
                orderkey = "counter DESC, newspaper_name COLLATE NOCASE";
            } else {
                // Name breaks ties here, which the getAllByOrder and getFavoritesByOrder sorts do
                // not do.
                orderkey = "newspaper_order, newspaper_name COLLATE NOCASE";
            }
            return database.query("newspapers", COLUMNS,
                    "newspaper_is_deleted!=? AND newspaper_type=?",
                    new String[]{"1", type},
                    null, null, orderkey);
        }

    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        database = dbHelper.getWritableDatabase();
        // Every existing row moves down one place so the new row can take order 1;
        // upsertNewspapers supplies newspaper_order 1 for that reason.
        dbHelper.shiftOrderUp(database, 0);
        // SQLiteDatabase.insert returns -1 on failure, which fails this test and leads to the
        // SQLException below.
        if (database.insert("newspapers", null, values) > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
            return uri;
        }
        throw new SQLException("Failed to insert row into " + uri);
    }

    // "action": 1 moves up, 2 moves down, 3 updates, 4 updates after shifting all orders up
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        database = dbHelper.getWritableDatabase();
        // values must hold an Integer under "action", or the unboxing throws before any branch
        // runs.
        int action = (Integer) values.get("action");
        if (action == 1) {
            int order = (Integer) values.get("newspaper_order");
            // The value stored under "_id" is passed as the key that moveNewspaper matches against
            // newspaper_key.
            moveNewspaper((String) values.get("_id"), order, 1);
        } else if (action == 2) {
            int order = (Integer) values.get("newspaper_order");
            moveNewspaper((String) values.get("_id"), order, 2);
        } else if (action == 3) {
            database = dbHelper.getReadableDatabase();
            // "action" is not a column; left in the values, it would make the update name a column
            // that the table lacks.
            values.remove("action");
            database.update("newspapers", values, selection, selectionArgs);
        } else if (action == 4) {
            database = dbHelper.getReadableDatabase();
            values.remove("action");
            // Frees order 1 before the update, which in upsertNewspapers sets newspaper_order to 1
            // on a restored row.
            dbHelper.shiftOrderUp(database, 0);
            database.update("newspapers", values, selection, selectionArgs);
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return 1;
    }

    /**
     * Raises the usage count that the "counter DESC" sorts rank by.
     */
    public final void incrementCounter(String key) {
        key = escape(key);
        database.execSQL("UPDATE newspapers SET counter=counter+1 WHERE newspaper_key=? ", new Object[]{key});
    }

    /**
     * Expects a row with this key: moveToFirst on an empty cursor leaves no current row, so
     * getString would throw. Returns true only for rows tagged "user".
     */
    public boolean isUserAdded(String key) {
        Cursor c = database.query("newspapers", new String[]{"newspaper_key", "newspaper_addedby"}, "newspaper_key=?", new String[]{key}, null, null, null);
        c.moveToFirst();

        String addedBy = c.getString(c.getColumnIndex("newspaper_addedby"));
        c.close();
        if (addedBy.equals("user")) {
            return true;
        }
        return false;
    }

    /**
     * True when at least one favorite is not flagged deleted, using the same filter as the
     * favorite lists.
     */
    public boolean hasFavorites() {
        Cursor c = database.query("newspapers", new String[]{"newspaper_key"}, "newspaper_is_favorite = 1 AND newspaper_is_deleted!=?", new String[]{"1"}, null, null, null);
        int numRows = c.getCount();

        c.close();
        if (numRows >= 1) {
            return true;
        }
        return false;
    }

    @Override
    public boolean onCreate() {
        // Only the helper is built here; the database is opened later by the first query, insert,
        // update or delete.
        dbHelper = new DatabaseHelper(getContext());
        return true;
    }

    /**
     * Moves every row after this key up one place. For example, with orders 1..5 and the key at 3,
     * rows 4 and 5 become 3 and 4. A key already at maxOrder shifts nothing.
     */
    public void removeOrderGap(String key) {
        int maxOrder = getMaxOrder();
        SQLiteStatement statement = database.compileStatement("SELECT newspaper_order FROM newspapers WHERE newspaper_key=?");
        statement.bindString(1, key);
        long order = statement.simpleQueryForLong();
        if (order < maxOrder) {
            database.execSQL("UPDATE newspapers SET newspaper_order=newspaper_order-1 WHERE newspaper_order>" + order + " ");
        }
    }

    /**
     * Each entry in data is a comma-separated list of field=value pairs. Each entry ends in one of
     * three outcomes: an update of a live row, an insert of a new one, or a restore of a deleted
     * one, all sent through the content resolver to DATABASE_URI. The result lists the names of
     * inserted or restored rows.
     */
    public final String upsertNewspapers(Activity act, ArrayList<String> data) {
        String trimmedNames;
        String names = "";
        String keySelection = "";
        String[] keyArgs = null;
        for (int i = 0; i < data.size(); i++) {
            ContentValues initialValues = new ContentValues();
            boolean nsp_exists = false;
            boolean nsp_deleted = false;
            String queryUpdate = "UPDATE newspapers SET ";
            String fields = "";
            String values = "";
            // Tokens are split on commas, so a value that contains a comma is cut in two.
            StringTokenizer st = new StringTokenizer(data.get(i), ",");
            while (st.hasMoreTokens()) {
                // Splits on the first '=' only, so the value may hold further '=' signs; a token
                // without '=' throws on fv[1].
                String[] fv = st.nextToken().split("=", 2);
                String f = fv[0];
                String v = fv[1];
                initialValues.put(f, v);
                // The existence and deleted flags are set only when the key pair is read, so pairs
                // that come before it are handled as if the row were new.
                if (f.equals("newspaper_key")) {
                    nsp_exists = exists(v);
                    nsp_deleted = isDeleted(v);
                    keySelection = f + "=?";
                    keyArgs = new String[]{v};
                }
                if (!nsp_deleted & nsp_exists) {
                    queryUpdate = queryUpdate + f + "=" + "'" + v + "',";
                } else {
                    fields = fields + f + ",";
                    values = values + "'" + v + "',";
                    if (f.equals("newspaper_name")) {
                        // Names are collected only on the insert or restore path, so updates of
                        // live rows add nothing to the returned text.
                        names = names + v + ", ";
                    }
                }
            }
            // A live row is updated in place with its deleted flag cleared, keeping its order;
            // action 3 tells update to write the values directly.
            if (!nsp_deleted & nsp_exists) {
                initialValues.put("newspaper_is_deleted", 0);
                initialValues.put("action", 3);
                act.getContentResolver().update(DATABASE_URI, initialValues, keySelection, keyArgs);
            } else if (!(nsp_exists & nsp_deleted)) {
                fields = fields + "newspaper_addedby,newspaper_is_favorite,newspaper_is_deleted";
                values = values + "'app',1,0";
                initialValues.put("newspaper_addedby", "app");
                initialValues.put("counter", 0);
                initialValues.put("newspaper_is_favorite", 1);
                initialValues.put("newspaper_is_deleted", 0);
                initialValues.put("newspaper_order", 1);
                act.getContentResolver().insert(DATABASE_URI, initialValues);
            } else {
                initialValues.put("newspaper_is_deleted", 0);
                initialValues.put("newspaper_order", 1);
                initialValues.put("action", 4);
                act.getContentResolver().update(DATABASE_URI, initialValues, keySelection, keyArgs);
            }
        }
        trimmedNames = names.trim();
        if (trimmedNames.length() > 0) {
            // Drops the last character, the comma left by the final ", ". For example, "A, B, "
            // trims to "A, B," and returns "A, B"; with no names, the empty string is returned.
            return trimmedNames.substring(0, trimmedNames.length() - 1);
        }
        return trimmedNames;
    }

    /**
     * True when a row with this key exists and is flagged deleted; a missing key returns false.
     */
    public boolean isDeleted(String id) {
        Cursor c = database.query("newspapers", new String[]{
                        "newspaper_key", "newspaper_name"
                },
                "newspaper_key=? AND newspaper_is_deleted=?", new String[]{id, "1"}, null, null, null);

        int numRows = c.getCount();
        c.close();
        if (numRows > 0) {
            return true;
        }
        return false;
    }

    /**
     * True when any row has this key, whether flagged deleted or not.
     */
    public boolean exists(String id) {
        Cursor c = database.query("newspapers", new String[]{
                "newspaper_key", "newspaper_name"
        }, "newspaper_key=?", new String[]{id}, null, null, null);

        int numRows = c.getCount();
        c.close();
        return numRows > 0;
    }

}
