// Stand-in for xUtils 2 (com.lidroid.xutils.DbUtils): a small replacement over
// android.database.sqlite with the operations database/DbHelper calls. A model's table is
// TableUtils.getTableName(class); its columns are its non-static, non-transient fields of type
// String, int, long, boolean (stored 1/0), double or float; the field "id" is the key,
// INTEGER PRIMARY KEY AUTOINCREMENT. saveOrUpdate updates the row with the model's id, else inserts it (writing a new id back
// into the model when it was 0). All values go in as SQL parameters.
package com.lidroid.xutils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.db.table.TableUtils;
import com.lidroid.xutils.exception.DbException;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps one SQLite database open per file path and maps each model's fields to columns by
 * reflection, but supports fewer column types and makes fewer checks than xUtils.
 */
public class DbUtils {
    private static final Map<String, DbUtils> instances = new HashMap<String, DbUtils>();
    private final SQLiteDatabase database;

    public interface DbUpgradeListener {
        void onUpgrade(DbUtils db, int oldVersion, int newVersion);
    }

    private DbUtils(SQLiteDatabase database) {
        this.database = database;
    }

    /**
     * One instance per database file. A database at another version than dbVersion is moved to it,
     * through listener.onUpgrade unless it is new (version 0).
     */
    public static synchronized DbUtils create(Context context, String dbName, int dbVersion,
            DbUpgradeListener listener) {
        String path = context.getDatabasePath(dbName).getPath();
        DbUtils dao = instances.get(path);
        if (dao == null || !dao.database.isOpen()) {
            dao = new DbUtils(context.openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null));
            instances.put(path, dao);
        }
        int oldVersion = dao.database.getVersion();
        if (oldVersion != dbVersion) {
            if (oldVersion != 0) {
                // A null listener throws NullPointerException here once an existing database is at
                // another version, whereas xUtils drops all tables when no listener is given.
                listener.onUpgrade(dao, oldVersion, dbVersion);
            }
            dao.database.setVersion(dbVersion);
        }
        return dao;
    }

    public void execNonQuery(String sql) throws DbException {
        try {
            database.execSQL(sql);
        } catch (SQLException e) {
            throw new DbException(e);
        }
    }

    public void createTableIfNotExist(Class<?> entityType) throws DbException {
        if (tableIsExist(entityType)) {
            return;
        }
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS \"")
                .append(TableUtils.getTableName(entityType))
                .append("\" ( \"id\" INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Field field : columns(entityType)) {
            Class<?> type = field.getType();
            sql.append(", \"").append(field.getName()).append("\" ")
                    .append(type == String.class ? "TEXT"
                            : type == double.class || type == Double.class || type == float.class || type == Float.class
                                    ? "REAL" : "INTEGER");
        }
        execNonQuery(sql.append(" )").toString());
    }

    public void saveOrUpdate(Object entity) throws DbException {
        createTableIfNotExist(entity.getClass());
        String table = TableUtils.getTableName(entity.getClass());
        try {
            Field idField = idField(entity.getClass());
            long id = ((Number) idField.get(entity)).longValue();
            if (id == 0 || database.update(table, values(entity), "id = ?", new String[] {String.valueOf(id)}) == 0) {
                ContentValues row = values(entity);
                if (id != 0) {
                    row.put("id", id);
                }
                long rowId = database.insertOrThrow(table, null, row);
                if (idField.getType() == long.class) {
                    idField.setLong(entity, rowId);
                } else {
                    idField.setInt(entity, (int) rowId);
                }
            }
        } catch (SQLException e) {
            throw new DbException(e);
        } catch (ReflectiveOperationException e) {
            throw new DbException(e);
        }
    }

    /** Sets every column but id, in the rows the clause picks. */
    public void update(Object entity, WhereBuilder where) throws DbException {
        if (!tableIsExist(entity.getClass())) {
            return;
        }
        try {
            database.update(TableUtils.getTableName(entity.getClass()), values(entity), where.toString(), where.getArgs());
        } catch (SQLException e) {
            throw new DbException(e);
        } catch (ReflectiveOperationException e) {
            throw new DbException(e);
        }
    }

    public void delete(Class<?> entityType, WhereBuilder where) throws DbException {
        if (!tableIsExist(entityType)) {
            return;
        }
        try {
            database.delete(TableUtils.getTableName(entityType), where.toString(), where.getArgs());
        } catch (SQLException e) {
            throw new DbException(e);
        }
    }

    public void deleteAll(Class<?> entityType) throws DbException {
        if (!tableIsExist(entityType)) {
            return;
        }
        try {
            database.delete(TableUtils.getTableName(entityType), null, null);
        } catch (SQLException e) {
            throw new DbException(e);
        }
    }

    /** The first matching row, or null (also when the table does not exist). */
    public <T> T findFirst(Selector selector) throws DbException {
        List<T> found = query(selector, " LIMIT 1");
        return found == null || found.isEmpty() ? null : found.get(0);
    }

    /** All matching rows, or null when the table does not exist. */
    public <T> List<T> findAll(Selector selector) throws DbException {
        return query(selector, "");
    }

    @SuppressWarnings("unchecked")
    private <T> List<T> query(Selector selector, String limit) throws DbException {
        Class<?> entityType = selector.getEntityType();
        if (!tableIsExist(entityType)) {
            return null;
        }
        WhereBuilder where = selector.getWhereBuilder();
        String sql = "SELECT * FROM \"" + TableUtils.getTableName(entityType) + "\""
                + (where == null ? "" : " WHERE " + where) + limit;
        ArrayList<T> result = new ArrayList<T>();
        Cursor cursor = null;
        try {
            cursor = database.rawQuery(sql, where == null ? null : where.getArgs());
            while (cursor.moveToNext()) {
                result.add((T) entity(entityType, cursor));
            }
        } catch (SQLException e) {
            throw new DbException(e);
        } catch (ReflectiveOperationException e) {
            throw new DbException(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    private boolean tableIsExist(Class<?> entityType) throws DbException {
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("SELECT COUNT(*) FROM sqlite_master WHERE type = 'table' AND name = ?",
                    new String[] {TableUtils.getTableName(entityType)});
            return cursor.moveToNext() && cursor.getInt(0) > 0;
        } catch (SQLException e) {
            throw new DbException(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private static Field idField(Class<?> entityType) throws NoSuchFieldException {
        Field field = entityType.getDeclaredField("id");
        field.setAccessible(true);
        return field;
    }

    /** The model's columns other than id. */
    private static List<Field> columns(Class<?> entityType) {
        List<Field> columns = new ArrayList<Field>();
        for (Class<?> c = entityType; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                Class<?> type = field.getType();
                if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || field.isSynthetic()
                        || field.getName().equals("id")) {
                    continue;
                }
                // Fields of any other type are left out silently, so they are neither stored nor
                // read back, whereas xUtils also maps types such as java.util.Date, byte[], short
                // and char through its column converters.
                if (type == String.class || type == int.class || type == Integer.class || type == long.class
                        || type == Long.class || type == boolean.class || type == Boolean.class
                        || type == double.class || type == Double.class || type == float.class || type == Float.class) {
                    field.setAccessible(true);
                    columns.add(field);
                }
            }
        }
        return columns;
    }

    private static ContentValues values(Object entity) throws ReflectiveOperationException {
        ContentValues values = new ContentValues();
        for (Field field : columns(entity.getClass())) {
            Object value = field.get(entity);
            String name = field.getName();
            if (value == null) {
                values.putNull(name);
            } else if (value instanceof Boolean) {
                values.put(name, (Boolean) value ? 1 : 0);
            } else if (value instanceof String) {
                values.put(name, (String) value);
            } else if (value instanceof Double || value instanceof Float) {
                values.put(name, ((Number) value).doubleValue());
            } else {
                values.put(name, ((Number) value).longValue());
            }
        }
        return values;
    }

    private static Object entity(Class<?> entityType, Cursor cursor) throws ReflectiveOperationException {
        java.lang.reflect.Constructor<?> constructor = entityType.getDeclaredConstructor();
        constructor.setAccessible(true);
        Object entity = constructor.newInstance();
        List<Field> fields = columns(entityType);
        fields.add(idField(entityType));
        for (Field field : fields) {
            int index = cursor.getColumnIndex(field.getName());
            if (index < 0 || cursor.isNull(index)) {
                continue;
            }
            Class<?> type = field.getType();
            if (type == String.class) {
                field.set(entity, cursor.getString(index));
            } else if (type == int.class || type == Integer.class) {
                field.set(entity, cursor.getInt(index));
            } else if (type == long.class || type == Long.class) {
                field.set(entity, cursor.getLong(index));
            } else if (type == boolean.class || type == Boolean.class) {
                field.set(entity, cursor.getInt(index) == 1);
            } else if (type == double.class || type == Double.class) {
                field.set(entity, cursor.getDouble(index));
            } else {
                field.set(entity, cursor.getFloat(index));
            }
        }
        return entity;
    }
}
