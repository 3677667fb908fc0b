// Stand-in for xUtils 2 (com.lidroid.xutils.db.table.TableUtils): a model's table name is its class
// name with '.' turned into '_', as in xUtils for classes without a @Table annotation.
package com.lidroid.xutils.db.table;

public class TableUtils {
    public static String getTableName(Class<?> entityType) {
        return entityType.getName().replace('.', '_');
    }
}
