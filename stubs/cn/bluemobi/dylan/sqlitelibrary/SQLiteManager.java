// Stands in for the outside cn.bluemobi.dylan sqlitelibrary (its SQLiteManager and SQLiteHelper
// reach one store; the callers of both use this class).
package cn.bluemobi.dylan.sqlitelibrary;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ixrinia.student.App;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * Stores row objects in an SQLite table per class (named after the class), one column per
 * instance field (static fields skipped); the int field "id" is the auto-increment key, written
 * back into the object on insert and filled on read. Values always go in as parameters.
 */
public class SQLiteManager extends SQLiteOpenHelper {
    private static SQLiteManager instance;
    private final Context context;

    private SQLiteManager(Context context) {
        super(context, "sqlitelibrary.db", null, 1);
        this.context = context;
    }

    /** One store per application (a new one when the application changes). */
    public static synchronized SQLiteManager getInstance() {
        Context app = App.getAppContext();
        if (instance == null || instance.context != app) {
            instance = new SQLiteManager(app);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public long insert(Object row) {
        SQLiteDatabase db = table(row.getClass());
        ContentValues values = new ContentValues();
        try {
            for (Field f : fields(row.getClass())) {
                if (!f.getName().equals("id")) {
                    put(values, f.getName(), f.get(row));
                }
            }
            long id = db.insert(row.getClass().getSimpleName(), null, values);
            Field idField = idField(row.getClass());
            if (idField != null && id >= 0) {
                idField.setInt(row, (int) id);
            }
            return id;
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Writes every field of a row read or inserted earlier, found by its id. */
    public void update(Object row) {
        SQLiteDatabase db = table(row.getClass());
        ContentValues values = new ContentValues();
        try {
            for (Field f : fields(row.getClass())) {
                if (!f.getName().equals("id")) {
                    put(values, f.getName(), f.get(row));
                }
            }
            db.update(row.getClass().getSimpleName(), values, "id=?",
                    new String[]{String.valueOf(idField(row.getClass()).getInt(row))});
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    public <T> List<T> queryAll(Class<T> cls) {
        return query(cls, null, null);
    }

    public <T> List<T> query(Class<T> cls, String whereClause, String[] whereArgs) {
        List<T> rows = new ArrayList<>();
        try (Cursor c = table(cls).query(cls.getSimpleName(), null, whereClause, whereArgs, null, null, "id")) {
            while (c.moveToNext()) {
                T row = newRow(cls);
                for (Field f : fields(cls)) {
                    read(c, c.getColumnIndex(f.getName()), f, row);
                }
                rows.add(row);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return rows;
    }

    public int delete(Class<?> cls, String whereClause, String[] whereArgs) {
        return table(cls).delete(cls.getSimpleName(), whereClause, whereArgs);
    }

    public int deleteById(Class<?> cls, int id) {
        return delete(cls, "id=?", new String[]{String.valueOf(id)});
    }

    private SQLiteDatabase table(Class<?> cls) {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + cls.getSimpleName() + " (");
        for (Field f : fields(cls)) {
            Class<?> t = f.getType();
            String type = t == String.class ? "TEXT" : t == float.class || t == double.class ? "REAL" : "INTEGER";
            sql.append(f.getName()).append(' ')
                    .append(f.getName().equals("id") ? "INTEGER PRIMARY KEY AUTOINCREMENT" : type).append(',');
        }
        sql.setCharAt(sql.length() - 1, ')');
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL(sql.toString());
        return db;
    }

    private static List<Field> fields(Class<?> cls) {
        List<Field> list = new ArrayList<>();
        for (Field f : cls.getDeclaredFields()) {
            if (!Modifier.isStatic(f.getModifiers()) && !f.isSynthetic()) {
                f.setAccessible(true);
                list.add(f);
            }
        }
        return list;
    }

    private static Field idField(Class<?> cls) {
        for (Field f : fields(cls)) {
            if (f.getName().equals("id")) {
                return f;
            }
        }
        return null;
    }

    private static <T> T newRow(Class<T> cls) throws ReflectiveOperationException {
        java.lang.reflect.Constructor<T> ctor = cls.getDeclaredConstructor();
        ctor.setAccessible(true);
        return ctor.newInstance();
    }

    private static void put(ContentValues values, String name, Object v) {
        if (v == null) {
            values.putNull(name);
        } else if (v instanceof Boolean) {
            values.put(name, (Boolean) v ? 1 : 0);
        } else if (v instanceof Float || v instanceof Double) {
            values.put(name, ((Number) v).doubleValue());
        } else if (v instanceof Number) {
            values.put(name, ((Number) v).longValue());
        } else {
            values.put(name, v.toString());
        }
    }

    private static void read(Cursor c, int i, Field f, Object row) throws IllegalAccessException {
        if (i < 0 || c.isNull(i)) {
            return;
        }
        Class<?> t = f.getType();
        if (t == int.class) {
            f.setInt(row, c.getInt(i));
        } else if (t == long.class) {
            f.setLong(row, c.getLong(i));
        } else if (t == boolean.class) {
            f.setBoolean(row, c.getInt(i) != 0);
        } else if (t == float.class) {
            f.setFloat(row, c.getFloat(i));
        } else if (t == double.class) {
            f.setDouble(row, c.getDouble(i));
        } else if (t == String.class) {
            f.set(row, c.getString(i));
        }
    }
}
