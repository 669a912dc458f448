/*
 * Stand-in for LitePal's query object (org.litepal), which no registry reachable here serves: the
 * conditions of DataSupport.where, run against a model's table. Written from this app's calls.
 */
package org.litepal.crud;

import android.database.Cursor;

import org.litepal.tablemanager.Connector;

import java.util.ArrayList;
import java.util.List;

public class ClusterQuery {

    private final String[] conditions;

    ClusterQuery(String[] conditions) {
        this.conditions = conditions;
    }

    public <T> List<T> find(Class<T> modelClass) {
        return query(modelClass, null);
    }

    public <T> T findFirst(Class<T> modelClass) {
        List<T> list = query(modelClass, "1");
        return list.isEmpty() ? null : list.get(0);
    }

    private <T> List<T> query(Class<T> modelClass, String limit) {
        List<T> list = new ArrayList<>();
        try (Cursor cursor = Connector.getDatabase().query(DataSupport.tableName(modelClass), null,
                DataSupport.clause(conditions), DataSupport.args(conditions), null, null, "id", limit)) {
            while (cursor.moveToNext()) {
                list.add(DataSupport.read(modelClass, cursor));
            }
        }
        return list;
    }
}
