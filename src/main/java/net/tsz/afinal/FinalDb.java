/*
 * Maps each bean class to a table by reflection: getColumnFields supplies the column list,
 * checkTableExist creates the table once per class and instance, and save, update and findAll
 * build their statements from that same list. Values are bound as ? arguments, while table and
 * column names are concatenated, column names in double quotes. Reading creates each bean with its
 * no-argument constructor and fills fields from the cursor by column name. Each instance holds one
 * writable connection, opened in the constructor and cached per database name in a static map.
 */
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
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * SQLite storage of plain beans: one table per bean class, one column per field.
 * <p>
 * The table is named after the class, dots replaced by underscores
 * (com_zenbefen_android_main_bean_UserBean), and is created on first use. Its columns are the
 * class's own fields, static ones left out, of type String or int. A field named id is the row's
 * key: an int id is numbered by the database (autoincrement) and left out on save, a String id is
 * stored like the other fields.
 * <p>
 * The where strings the methods take are used as given (without the word WHERE).
 */
public class FinalDb {

	/** One instance per database name, shared while the application stays the same. */
	private static final HashMap<String, FinalDb> daoMap = new HashMap<String, FinalDb>();

	/**
	 * Also used by create to tell whether a cached instance belongs to the current application.
	 */
	private final Context appContext;
	private final SQLiteDatabase db;
	private final boolean debug;
	/**
	 * Tables already created through this instance; checkTableExist is synchronized because every
	 * call shares this set.
	 */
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
		// Application contexts are compared by identity. For a cached name the first caller's
		// isDebug, dbVersion and listener stay, and later arguments are ignored.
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
			// An int id is skipped so the database numbers the row; the bean's field is not given
			// the new number.
			if (isAutoIncrementId(field)) {
				continue;
			}
			if (columns.length() > 0) {
				columns.append(",");
				values.append(",");
			}
			columns.append(quote(field.getName()));
			values.append("?");
			// Each value is bound, not concatenated, so quotes in strings need no escaping; a null
			// field is stored as NULL.
			args.add(getColumnValue(field, entity));
		}
		// Example: a bean with int id, String name and int age gives INSERT INTO <table>
		// ("name","age") VALUES (?,?).
		exeSqlInfo("INSERT INTO " + getTableName(clazz) + " (" + columns + ") VALUES (" + values
				+ ")", args);
	}

	/**
	 * Writes every field of the bean into the row with the bean's id.
	 */
	public void update(Object entity) {
		Class<?> clazz = entity.getClass();
		checkTableExist(clazz);
		StringBuilder sql = new StringBuilder("UPDATE " + getTableName(clazz) + " SET ");
		List<Object> args = new ArrayList<Object>();
		Object id = null;
		for (Field field : getColumnFields(clazz)) {
			// The id, of either type, is used only in the WHERE clause and is never rewritten.
			if (isIdField(field)) {
				id = getColumnValue(field, entity);
				continue;
			}
			if (!args.isEmpty()) {
				sql.append(",");
			}
			sql.append(quote(field.getName())).append("=?");
			args.add(getColumnValue(field, entity));
		}
		sql.append(" WHERE ").append(quote("id")).append("=?");
		args.add(id);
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
		checkTableExist(clazz);
		String sql = "SELECT * FROM " + getTableName(clazz);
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
		// IF NOT EXISTS leaves an existing table as it is, so a field added to the class later
		// gets no column from this method.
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
				// Only an int field named id becomes the primary key; a String id is a plain TEXT
				// column.
				sql.append(" INTEGER PRIMARY KEY AUTOINCREMENT");
			} else {
				sql.append(" ").append(getColumnType(field.getType()));
			}
		}
		sql.append(")");
		debugSql(sql.toString());
		db.execSQL(sql.toString());
		// The table is marked only after execSQL succeeds, so a failed creation is tried again on
		// the next call.
		checkedTables.add(table);
	}

	private static String getTableName(Class<?> clazz) {
		// Renaming or moving the class changes the table name, so its old rows are no longer
		// found.
		return clazz.getName().replace('.', '_');
	}

	private static String quote(String name) {
		return "\"" + name + "\"";
	}

	private static boolean isIdField(Field field) {
		return "id".equals(field.getName());
	}

	private static boolean isAutoIncrementId(Field field) {
		return isIdField(field) && field.getType() == int.class;
	}

	/**
	 * The stored fields of clazz.
	 */
	private static List<Field> getColumnFields(Class<?> clazz) {
		List<Field> fields = new ArrayList<Field>();
		// getDeclaredFields gives only the class's own fields, so inherited fields are never
		// stored; transient ones are kept.
		for (Field field : clazz.getDeclaredFields()) {
			if (Modifier.isStatic(field.getModifiers())) {
				continue;
			}
			field.setAccessible(true);
			fields.add(field);
		}
		return fields;
	}

	private static String getColumnType(Class<?> type) {
		return type == String.class ? "TEXT" : "INTEGER";
	}

	private static Object getColumnValue(Field field, Object entity) {
		try {
			return field.get(entity);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	private static <T> T getEntity(Cursor cursor, Class<T> clazz, List<Field> fields) {
		try {
			// The bean needs a reachable no-argument constructor; otherwise the exception is
			// rethrown unchecked.
			T entity = clazz.newInstance();
			for (Field field : fields) {
				// Columns are looked up by field name, so their order in the table does not
				// matter.
				int index = cursor.getColumnIndex(field.getName());
				if (field.getType() == String.class) {
					field.set(entity, cursor.getString(index));
				} else {
					field.set(entity, cursor.getInt(index));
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
			// A null listener leaves existing tables as they are when the version rises.
			if (mDbUpdateListener != null) {
				mDbUpdateListener.onUpgrade(db, oldVersion, newVersion);
			}
		}
	}
}
