/*
 * Stand-in for LitePal's Connector (org.litepal), which no registry reachable here serves. It
 * opens the app's SQLite database and creates a table for each model that assets/litepal.xml
 * lists: a column per stored field (see DataSupport.storedFields). Written from this app's calls.
 */
package org.litepal.tablemanager;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Xml;

import org.litepal.LitePalApplication;
import org.litepal.crud.DataSupport;
import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class Connector {

    private static SQLiteOpenHelper helper;
    private static Context helperContext;

    public static synchronized SQLiteDatabase getDatabase() {
        Context context = LitePalApplication.getContext();
        if (helper == null || helperContext != context) {
            helperContext = context;
            helper = openHelper(context);
        }
        return helper.getWritableDatabase();
    }

    private static SQLiteOpenHelper openHelper(Context context) {
        String dbName = "litepal";
        int version = 1;
        final List<String> models = new ArrayList<>();
        try (InputStream in = context.getAssets().open("litepal.xml")) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "UTF-8");
            for (int e = parser.getEventType(); e != XmlPullParser.END_DOCUMENT; e = parser.next()) {
                if (e != XmlPullParser.START_TAG) continue;
                if (parser.getName().equals("dbname")) dbName = parser.getAttributeValue(null, "value");
                if (parser.getName().equals("version")) version = Integer.parseInt(parser.getAttributeValue(null, "value"));
                if (parser.getName().equals("mapping")) models.add(parser.getAttributeValue(null, "class"));
            }
        } catch (Exception e) {
            throw new IllegalStateException("assets/litepal.xml cannot be read", e);
        }
        return new SQLiteOpenHelper(context, dbName + ".db", null, version) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                createTables(db, models);
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                // Unlike LitePal, which alters existing tables on a version bump to match changed
                // models, this stub only adds missing tables, so a new field in an existing model
                // gets no column.
                createTables(db, models);
            }
        };
    }

    private static void createTables(SQLiteDatabase db, List<String> models) {
        for (String model : models) {
            Class<?> modelClass;
            try {
                modelClass = Class.forName(model);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException("litepal.xml names a missing model " + model, e);
            }
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ")
                    .append(DataSupport.tableName(modelClass)).append(" (id INTEGER PRIMARY KEY AUTOINCREMENT");
            // LitePal also maps fields such as Date and boxed numbers; in this stub only String,
            // int, long, boolean, double and float fields get a column.
            for (Field field : DataSupport.storedFields(modelClass)) {
                Class<?> type = field.getType();
                String column = type == String.class ? "TEXT"
                        : type == double.class || type == float.class ? "REAL" : "INTEGER";
                sql.append(", ").append(field.getName().toLowerCase()).append(' ').append(column);
            }
            db.execSQL(sql.append(')').toString());
        }
    }
}
