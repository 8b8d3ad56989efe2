/* Stand-in for the LiteOrm library (com.litesuits.orm), which no registry serves: only the members the app uses. */
package com.litesuits.orm;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.litesuits.orm.db.annotation.Column;
import com.litesuits.orm.db.annotation.Default;
import com.litesuits.orm.db.annotation.NotNull;
import com.litesuits.orm.db.annotation.PrimaryKey;
import com.litesuits.orm.db.annotation.Table;
import com.litesuits.orm.db.annotation.Unique;
import com.litesuits.orm.db.assit.QueryBuilder;
import com.litesuits.orm.db.assit.WhereBuilder;
import com.litesuits.orm.db.enums.AssignType;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One SQLite database file; each annotated class is a table (created on first use) whose columns
 * are the @Column fields of the class and its superclasses.
 */
public class LiteOrm {
    private static final String TAG = "LiteOrm";
    private static final Map<Class<?>, Entity> ENTITIES = new ConcurrentHashMap<>();

    private final SQLiteOpenHelper helper;
    private final Set<String> createdTables = new HashSet<>();
    private boolean debugged;

    private LiteOrm(Context context, String dbName) {
        helper = new SQLiteOpenHelper(context.getApplicationContext(), dbName, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    public static LiteOrm newSingleInstance(Context context, String dbName) {
        return new LiteOrm(context, dbName);
    }

    public void setDebugged(boolean debugged) {
        this.debugged = debugged;
    }

    /** Inserts the row or replaces the one with the same key or unique value; returns the row id. */
    public synchronized long save(Object entity) {
        Entity e = entity(entity.getClass());
        SQLiteDatabase db = tableOf(e);
        ContentValues cv = new ContentValues();
        boolean assignKey = false;
        for (int i = 0; i < e.fields.size(); i++) {
            Field f = e.fields.get(i);
            Object v = get(f, entity);
            if (f == e.key && e.autoKey && v instanceof Number && ((Number) v).longValue() == 0) {
                assignKey = true;
                continue;
            }
            put(cv, e.columns.get(i), v);
        }
        if (debugged) {
            Log.d(TAG, "replace into " + e.table + " " + cv);
        }
        long rowId = db.insertWithOnConflict(e.table, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
        if (assignKey && rowId > 0) {
            set(e.key, entity, rowId);
        }
        return rowId;
    }

    /** Saves each element in one transaction; returns the number saved. */
    public synchronized <T> int save(Collection<T> collection) {
        if (collection == null || collection.isEmpty()) {
            return 0;
        }
        SQLiteDatabase db = tableOf(entity(collection.iterator().next().getClass()));
        int count = 0;
        db.beginTransaction();
        try {
            for (T t : collection) {
                if (save(t) != -1) {
                    count++;
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return count;
    }

    public synchronized <T> ArrayList<T> query(QueryBuilder<T> qb) {
        Entity e = entity(qb.getQueryClass());
        SQLiteDatabase db = tableOf(e);
        WhereBuilder wb = qb.getWhereBuilder();
        if (debugged) {
            Log.d(TAG, "select from " + e.table + " where " + wb.getWhere());
        }
        ArrayList<T> list = new ArrayList<>();
        Cursor c = db.query(e.table, null, wb.getWhere(), wb.getWhereArgs(), null, null,
                qb.getOrder(), qb.getLimit());
        try {
            while (c.moveToNext()) {
                T t = newInstance(qb.getQueryClass());
                for (int i = 0; i < e.fields.size(); i++) {
                    int idx = c.getColumnIndex(e.columns.get(i));
                    if (idx >= 0) {
                        read(c, idx, e.fields.get(i), t);
                    }
                }
                list.add(t);
            }
        } finally {
            c.close();
        }
        return list;
    }

    public synchronized int delete(WhereBuilder where) {
        Entity e = entity(where.getTableClass());
        return tableOf(e).delete(e.table, where.getWhere(), where.getWhereArgs());
    }

    public synchronized <T> int deleteAll(Class<T> claxx) {
        Entity e = entity(claxx);
        return tableOf(e).delete(e.table, null, null);
    }

    private SQLiteDatabase tableOf(Entity e) {
        SQLiteDatabase db = helper.getWritableDatabase();
        // A table is created at most once per instance with CREATE TABLE IF NOT EXISTS, and the
        // file version is fixed at 1 with an empty onUpgrade, so an existing table is never
        // altered. A @Column field added to a class later gets no column here, unlike LiteOrm,
        // which adds missing columns to an existing table.
        if (createdTables.add(e.table)) {
            db.execSQL(e.createSql);
        }
        return db;
    }

    private static Entity entity(Class<?> claxx) {
        Entity e = ENTITIES.get(claxx);
        if (e == null) {
            e = new Entity(claxx);
            ENTITIES.put(claxx, e);
        }
        return e;
    }

    /** The table of one class: name, columns and the CREATE statement. */
    private static final class Entity {
        final String table;
        final List<Field> fields = new ArrayList<>();
        final List<String> columns = new ArrayList<>();
        Field key;
        boolean autoKey;
        final String createSql;

        Entity(Class<?> claxx) {
            Table t = claxx.getAnnotation(Table.class);
            table = t != null ? t.value() : claxx.getName().replace('.', '_');
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(table).append(" (");
            for (Class<?> c = claxx; c != null && c != Object.class; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    Column col = f.getAnnotation(Column.class);
                    PrimaryKey pk = f.getAnnotation(PrimaryKey.class);
                    if ((col == null && pk == null) || Modifier.isStatic(f.getModifiers())) {
                        continue;
                    }
                    f.setAccessible(true);
                    String name = col != null ? col.value() : f.getName();
                    if (!fields.isEmpty()) {
                        sql.append(", ");
                    }
                    fields.add(f);
                    columns.add(name);
                    sql.append(name).append(' ').append(sqlType(f.getType()));
                    if (pk != null) {
                        key = f;
                        autoKey = pk.value() == AssignType.AUTO_INCREMENT;
                        sql.append(autoKey ? " PRIMARY KEY AUTOINCREMENT" : " PRIMARY KEY");
                    }
                    if (f.getAnnotation(NotNull.class) != null) {
                        sql.append(" NOT NULL");
                    }
                    if (f.getAnnotation(Unique.class) != null) {
                        sql.append(" UNIQUE");
                    }
                    Default d = f.getAnnotation(Default.class);
                    if (d != null) {
                        sql.append(" DEFAULT ").append(defaultLiteral(f.getType(), d.value()));
                    }
                }
            }
            createSql = sql.append(")").toString();
        }
    }

    private static String sqlType(Class<?> type) {
        if (type == String.class) {
            return "TEXT";
        } else if (type == float.class || type == double.class || type == Float.class || type == Double.class) {
            return "REAL";
        }
        return "INTEGER";
    }

    private static String defaultLiteral(Class<?> type, String value) {
        if (type == boolean.class || type == Boolean.class) {
            return Boolean.parseBoolean(value) ? "1" : "0";
        }
        return type != String.class && value.matches("-?\\d+(\\.\\d+)?") ? value : DatabaseUtils.sqlEscapeString(value);
    }

    private static void put(ContentValues cv, String column, Object v) {
        if (v == null) {
            return; // left out, so the column default applies
        }
        if (v instanceof Boolean) {
            cv.put(column, ((Boolean) v) ? 1 : 0);
        } else if (v instanceof Float || v instanceof Double) {
            cv.put(column, ((Number) v).doubleValue());
        } else if (v instanceof Number) {
            cv.put(column, ((Number) v).longValue());
        } else {
            cv.put(column, v.toString());
        }
    }

    private static void read(Cursor c, int idx, Field f, Object target) {
        Class<?> type = f.getType();
        if (c.isNull(idx)) {
            if (!type.isPrimitive()) {
                set(f, target, null);
            }
            return;
        }
        if (type == String.class) {
            set(f, target, c.getString(idx));
        } else if (type == boolean.class || type == Boolean.class) {
            set(f, target, c.getLong(idx) != 0);
        } else if (type == float.class || type == double.class || type == Float.class || type == Double.class) {
            set(f, target, c.getDouble(idx));
        } else {
            set(f, target, c.getLong(idx));
        }
    }

    private static Object get(Field f, Object target) {
        try {
            return f.get(target);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Sets a field, narrowing a long or double to the field's own numeric type. */
    private static void set(Field f, Object target, Object v) {
        Class<?> type = f.getType();
        if (v instanceof Number) {
            Number n = (Number) v;
            if (type == int.class || type == Integer.class) {
                v = n.intValue();
            } else if (type == long.class || type == Long.class) {
                v = n.longValue();
            } else if (type == short.class || type == Short.class) {
                v = n.shortValue();
            } else if (type == float.class || type == Float.class) {
                v = n.floatValue();
            } else if (type == double.class || type == Double.class) {
                v = n.doubleValue();
            }
        }
        try {
            f.set(target, v);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static <T> T newInstance(Class<T> claxx) {
        try {
            Constructor<T> c = claxx.getDeclaredConstructor();
            c.setAccessible(true);
            return c.newInstance();
        } catch (Exception e) {
            throw new IllegalStateException("No default constructor in " + claxx, e);
        }
    }
}
