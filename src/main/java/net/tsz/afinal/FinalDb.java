package net.tsz.afinal;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * SQLite storage of plain beans: one table per bean class, one column per field.
 * <p>
 * The table is named after the class, dots replaced by underscores
 * (com_zenbefen_android_main_bean_UserBean), and is created on first use. Its columns are the
 * class's own and inherited fields, static and transient ones left out, of type String, int,
 * long, short, float, double, boolean (their wrappers too) or java.util.Date (kept as
 * milliseconds); fields of other types are not stored. A field named id is the row's key: an
 * int or Integer id is numbered by the database (autoincrement) and left out on save, any other
 * id is stored like the other fields.
 * <p>
 * The where strings the methods take are used as given (without the word WHERE).
 */
public class FinalDb {

	/** One instance per database name, shared while the application stays the same. */
	private static final HashMap<String, FinalDb> daoMap = new HashMap<String, FinalDb>();

	private final Context appContext;
	private final SQLiteDatabase db;
	private final boolean debug;
	private final Set<String> checkedTables = new HashSet<String>();

	public interface DbUpdateListener {
		void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);
	}

	private FinalDb(Context context, String dbName, boolean isDebug, int dbVersion,
			DbUpdateListener dbUpdateListener) {
		this.appContext = context.getApplicationContext();
		this.debug = isDebug;
		this.db = new SqliteDbHelper(appContext, dbName, dbVersion, dbUpdateListener)
				.getWritableDatabase();
	}

	/**
	 * Opens (creating it if needed) the database dbName at version dbVersion. When the file holds
	 * an older version, dbUpdateListener.onUpgrade is called. With isDebug every statement is
	 * logged.
	 */
	public static synchronized FinalDb create(Context context, String dbName, boolean isDebug,
			int dbVersion, DbUpdateListener dbUpdateListener) {
		FinalDb dao = daoMap.get(dbName);
		if (dao == null || dao.appContext != context.getApplicationContext()) {
			dao = new FinalDb(context, dbName, isDebug, dbVersion, dbUpdateListener);
			daoMap.put(dbName, dao);
		}
		return dao;
	}

	/**
	 * 保存数据
	 * 
	 * Inserts the bean as a new row.
	 */
	public void save(Object entity) {
		Class<?> clazz = entity.getClass();
		checkTableExist(clazz);
		List<Field> fields = getColumnFields(clazz);
		StringBuilder columns = new StringBuilder();
		StringBuilder values = new StringBuilder();
		List<Object> args = new ArrayList<Object>();
		for (Field field : fields) {
			if (isAutoIncrementId(field)) {
				continue;
			}
			if (columns.length() > 0) {
				columns.append(",");
				values.append(",");
			}
			columns.append(quote(field.getName()));
			values.append("?");
			args.add(getColumnValue(field, entity));
		}
		String sql;
		if (columns.length() == 0) {
			sql = "INSERT INTO " + getTableName(clazz) + " DEFAULT VALUES";
		} else {
			sql = "INSERT INTO " + getTableName(clazz) + " (" + columns + ") VALUES ("
					+ values + ")";
		}
		exeSqlInfo(sql, args);
	}

	/**
	 * Writes every field of the bean into the row with the bean's id.
	 */
	public void update(Object entity) {
		Field idField = getIdField(entity.getClass());
		if (idField == null) {
			throw new IllegalArgumentException("the class[" + entity.getClass()
					+ "] has no field named id");
		}
		Object id = getColumnValue(idField, entity);
		if (id == null) {
			throw new IllegalArgumentException("the id of the entity to update is null");
		}
		update(entity, quote(idField.getName()) + "=?", id);
	}

	/**
	 * Writes every field of the bean, the id left aside, into the rows matching strWhere; a null
	 * or empty strWhere means all rows.
	 */
	public void update(Object entity, String strWhere) {
		update(entity, strWhere, null);
	}

	private void update(Object entity, String strWhere, Object whereArg) {
		Class<?> clazz = entity.getClass();
		checkTableExist(clazz);
		StringBuilder sql = new StringBuilder("UPDATE " + getTableName(clazz) + " SET ");
		List<Object> args = new ArrayList<Object>();
		for (Field field : getColumnFields(clazz)) {
			if (isIdField(field)) {
				continue;
			}
			if (!args.isEmpty()) {
				sql.append(",");
			}
			sql.append(quote(field.getName())).append("=?");
			args.add(getColumnValue(field, entity));
		}
		if (args.isEmpty()) {
			return;
		}
		if (!TextUtils.isEmpty(strWhere)) {
			sql.append(" WHERE ").append(strWhere);
		}
		if (whereArg != null) {
			args.add(whereArg);
		}
		exeSqlInfo(sql.toString(), args);
	}

	/**
	 * Deletes the rows of clazz's table matching strWhere; a null or empty strWhere deletes them
	 * all.
	 */
	public void deleteByWhere(Class<?> clazz, String strWhere) {
		checkTableExist(clazz);
		String sql = "DELETE FROM " + getTableName(clazz);
		if (!TextUtils.isEmpty(strWhere)) {
			sql += " WHERE " + strWhere;
		}
		exeSqlInfo(sql, null);
	}

	/**
	 * 删除表的所有数据
	 */
	public void deleteAll(Class<?> clazz) {
		deleteByWhere(clazz, null);
	}

	/**
	 * 查找所有的数据
	 * 
	 * Every row of clazz's table as a bean, in table order; an empty list when there is none.
	 */
	public <T> List<T> findAll(Class<T> clazz) {
		return findAllByWhere(clazz, null);
	}

	/**
	 * The rows matching strWhere, in table order; all rows for a null or empty strWhere.
	 */
	public <T> List<T> findAllByWhere(Class<T> clazz, String strWhere) {
		checkTableExist(clazz);
		String sql = "SELECT * FROM " + getTableName(clazz);
		if (!TextUtils.isEmpty(strWhere)) {
			sql += " WHERE " + strWhere;
		}
		debugSql(sql);
		List<Field> fields = getColumnFields(clazz);
		List<T> list = new ArrayList<T>();
		Cursor cursor = db.rawQuery(sql, null);
		try {
			while (cursor.moveToNext()) {
				list.add(getEntity(cursor, clazz, fields));
			}
		} finally {
			cursor.close();
		}
		return list;
	}

	private void exeSqlInfo(String sql, List<Object> args) {
		debugSql(sql);
		if (args == null || args.isEmpty()) {
			db.execSQL(sql);
		} else {
			db.execSQL(sql, args.toArray());
		}
	}

	private void debugSql(String sql) {
		if (debug) {
			Log.d("Debug SQL", ">>>>>>  " + sql);
		}
	}

	private synchronized void checkTableExist(Class<?> clazz) {
		String table = getTableName(clazz);
		if (checkedTables.contains(table)) {
			return;
		}
		StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + table + " (");
		boolean first = true;
		for (Field field : getColumnFields(clazz)) {
			if (!first) {
				sql.append(", ");
			}
			first = false;
			sql.append(quote(field.getName()));
			if (isAutoIncrementId(field)) {
				sql.append(" INTEGER PRIMARY KEY AUTOINCREMENT");
			} else {
				sql.append(" ").append(getColumnType(field.getType()));
			}
		}
		sql.append(")");
		if (first) {
			throw new IllegalArgumentException("the class[" + clazz + "] has no field to store");
		}
		debugSql(sql.toString());
		db.execSQL(sql.toString());
		checkedTables.add(table);
	}

	private static String getTableName(Class<?> clazz) {
		return clazz.getName().replace('.', '_');
	}

	private static String quote(String name) {
		return "\"" + name + "\"";
	}

	private static boolean isIdField(Field field) {
		return "id".equals(field.getName());
	}

	private static boolean isAutoIncrementId(Field field) {
		return isIdField(field)
				&& (field.getType() == int.class || field.getType() == Integer.class);
	}

	private static Field getIdField(Class<?> clazz) {
		for (Field field : getColumnFields(clazz)) {
			if (isIdField(field)) {
				return field;
			}
		}
		return null;
	}

	/**
	 * The stored fields of clazz and its superclasses, superclass fields first.
	 */
	private static List<Field> getColumnFields(Class<?> clazz) {
		List<Field> fields = new ArrayList<Field>();
		List<Class<?>> classes = new ArrayList<Class<?>>();
		for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
			classes.add(0, c);
		}
		for (Class<?> c : classes) {
			for (Field field : c.getDeclaredFields()) {
				int modifiers = field.getModifiers();
				if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers)
						|| field.isSynthetic() || getColumnType(field.getType()) == null) {
					continue;
				}
				field.setAccessible(true);
				fields.add(field);
			}
		}
		return fields;
	}

	private static String getColumnType(Class<?> type) {
		if (type == String.class) {
			return "TEXT";
		}
		if (type == int.class || type == Integer.class || type == long.class
				|| type == Long.class || type == short.class || type == Short.class
				|| type == boolean.class || type == Boolean.class || type == Date.class) {
			return "INTEGER";
		}
		if (type == float.class || type == Float.class || type == double.class
				|| type == Double.class) {
			return "REAL";
		}
		return null;
	}

	private static Object getColumnValue(Field field, Object entity) {
		try {
			Object value = field.get(entity);
			if (value instanceof Boolean) {
				return ((Boolean) value) ? 1 : 0;
			}
			if (value instanceof Date) {
				return ((Date) value).getTime();
			}
			return value;
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	private static <T> T getEntity(Cursor cursor, Class<T> clazz, List<Field> fields) {
		try {
			T entity = clazz.newInstance();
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
				} else if (type == short.class || type == Short.class) {
					field.set(entity, cursor.getShort(index));
				} else if (type == float.class || type == Float.class) {
					field.set(entity, cursor.getFloat(index));
				} else if (type == double.class || type == Double.class) {
					field.set(entity, cursor.getDouble(index));
				} else if (type == boolean.class || type == Boolean.class) {
					field.set(entity, cursor.getInt(index) != 0);
				} else if (type == Date.class) {
					field.set(entity, new Date(cursor.getLong(index)));
				}
			}
			return entity;
		} catch (InstantiationException e) {
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	private static class SqliteDbHelper extends SQLiteOpenHelper {

		private final DbUpdateListener mDbUpdateListener;

		SqliteDbHelper(Context context, String name, int version,
				DbUpdateListener dbUpdateListener) {
			super(context, name, null, version);
			this.mDbUpdateListener = dbUpdateListener;
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// tables are created when a class is first used
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			if (mDbUpdateListener != null) {
				mDbUpdateListener.onUpgrade(db, oldVersion, newVersion);
			}
		}
	}
}
