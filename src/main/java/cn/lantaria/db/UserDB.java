/*
 * Stores saved login entries in a local SQLite table keyed by user name plus user type, so one
 * name can have one entry per type. Every public method opens the database, does its work and
 * closes it before returning. insert acts as an upsert: it queries first and delegates to update
 * when the key already exists. Failures are printed and reported as false rather than thrown.
 */
package cn.lantaria.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import cn.lantaria.pojo.User;

import java.util.ArrayList;
import java.util.List;

public class UserDB extends SQLiteOpenHelper{

	/**
	 * The file name and version are passed to SQLiteOpenHelper; onCreate runs only when that file
	 * has no schema yet.
	 */
	private static final String DATABASE_NAME = "user_database.db";
	private static final Integer DATABASE_VERSION = 1;
	private static final String TABLE_NAME = "login_user";
	
	public UserDB(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		System.out.println("create table ##################");
		// The composite key on (username, usertype) forbids two rows with the same name and type.
		// insertOrThrow would throw on such a duplicate, which is why insert checks for the key
		// first.
		String sql = "CREATE TABLE login_user(username VARCHAR(100)," +
									"userpass VARCHAR(100)," +
									"usertype int(1)," +
									"servername VARCHAR(100)," +
									"serverid VARCHAR(20)," +
									"serverip VARCHAR(20)," +
									"CONSTRAINT pk_name_type PRIMARY KEY(username,usertype)" +
										")";
		db.execSQL(sql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase arg0, int arg1, int arg2) {
		
	}
	
	/**
	 * 查询本地数据库中所有保存的用户信息列表
	 */
	public List<User> selectAll() {
		// Each row becomes a User, and an empty table gives an empty list. The database is closed
		// before returning, so the list is a detached snapshot.
		SQLiteDatabase db = this.getReadableDatabase();
		List<User> allUsers = new ArrayList<User>();
		Cursor cursor = db.query("login_user", null, null, null, null, null, null);
		while (cursor.moveToNext()) {
			User user = new User();
			user.setUserName(cursor.getString(cursor.getColumnIndex("username")));
			user.setUserPass(cursor.getString(cursor.getColumnIndex("userpass")));
			// usertype is read back as text and parsed, so a stored 2 arrives as "2" and becomes
			// 2.
			user.setUserType(Integer.parseInt(cursor.getString(cursor.getColumnIndex("usertype"))));
			user.setServerId(cursor.getString(cursor.getColumnIndex("serverid")));
			user.setServerName(cursor.getString(cursor.getColumnIndex("servername")));
			user.setServerIp(cursor.getString(cursor.getColumnIndex("serverip")));
			allUsers.add(user);
		}
		cursor.close();
		db.close();
		return allUsers;
	}
	
	/**
	 * 查询本地数据库中指定用户类型的用户信息列表
	 */
	public List<User> selectAll(int userType) {
		SQLiteDatabase db = this.getReadableDatabase();
		List<User> allUsers = new ArrayList<User>();
		// The type is bound as a string, for example 1 becomes "1". The column's integer affinity
		// still makes it compare equal to stored integers.
		Cursor cursor = db.rawQuery("select * from login_user where usertype = ?", new String[]{userType + ""});
		while (cursor.moveToNext()) {
			User user = new User();
			user.setUserName(cursor.getString(cursor.getColumnIndex("username")));
			user.setUserPass(cursor.getString(cursor.getColumnIndex("userpass")));
			user.setUserType(Integer.parseInt(cursor.getString(cursor.getColumnIndex("usertype"))));
			user.setServerId(cursor.getString(cursor.getColumnIndex("serverid")));
			user.setServerName(cursor.getString(cursor.getColumnIndex("servername")));
			user.setServerIp(cursor.getString(cursor.getColumnIndex("serverip")));
			allUsers.add(user);
		}
		cursor.close();
		db.close();
		return allUsers;
	}
	
	/**
	 * 查询本地数据库中满足用户名和用户类型的结果
	 */
	public List<User> select(String userName, int userType) {
		SQLiteDatabase db = this.getReadableDatabase();
		List<User> allUsers = new ArrayList<User>();
		// SQLite column names are case-insensitive, so userType here matches usertype. Because of
		// the primary key, the list holds at most one element.
		Cursor cursor = db.rawQuery("select * from login_user where username = ? and userType = ?", new String[]{userName,userType+""});
		while (cursor.moveToNext()) {
			User user = new User();
			user.setUserName(cursor.getString(cursor.getColumnIndex("username")));
			user.setUserPass(cursor.getString(cursor.getColumnIndex("userpass")));
			user.setUserType(Integer.parseInt(cursor.getString(cursor.getColumnIndex("usertype"))));
			user.setServerId(cursor.getString(cursor.getColumnIndex("serverid")));
			user.setServerName(cursor.getString(cursor.getColumnIndex("servername")));
			user.setServerIp(cursor.getString(cursor.getColumnIndex("serverip")));
			allUsers.add(user);
		}
		cursor.close();
		db.close();
		return allUsers;
	}
	
	/**
	 * 单个插入，已存在时更新
	 */
	public boolean insert(User user) {
		SQLiteDatabase db = null;
		boolean insertFlag = false;
		try {
			//判断数据库中是否已存在该对象
			List<User> userList = select(user.getUserName(),user.getUserType().intValue());
			if (userList.size() != 0) {
				insertFlag = update(user);
			} else {
				System.out.println("---------------新增用户信息----------------");
				System.out.println(user.getUserName());
				System.out.println(user.getUserType());
				System.out.println(user.getServerName());
				System.out.println(user.getServerId());
				System.out.println(user.getServerIp());
				System.out.println("-------------------------------");
				// 构建插入用的键值对
				ContentValues cv = new ContentValues();
				cv.put("username", user.getUserName());
				cv.put("userpass", user.getUserPass());
				cv.put("usertype", user.getUserType());
				cv.put("servername", user.getServerName());
				cv.put("serverid", user.getServerId());
				cv.put("serverip", user.getServerIp());
				// 打开数据库连接
				db = this.getWritableDatabase();
				// 生成插入后的最新ID
				long rows = db.insertOrThrow(TABLE_NAME, null, cv);
				//插入后的返回值
				if(rows > 0) {
					insertFlag = true;
				} else {
					insertFlag = false;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// 关闭数据库连接
			if (db != null) {
				db.close();
			}
		}
		return insertFlag;
	}

	/**
	 * Returns true only when at least one row matched both name and type; any exception is printed
	 * and yields false.
	 */
	public boolean delete(String userName,int userType) {
		// 打开数据库连接
		SQLiteDatabase db = this.getWritableDatabase();
		try {
			String where = "username = ? and usertype = ?";
			// 执行数据库处理
			String[] wherevalues = { userName + "", userType + "" };
			int row = db.delete(TABLE_NAME, where, wherevalues);
			return row > 0;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// 关闭数据库
			db.close();
		}
		return false;
	}
	
	/**
	 * 删除所有
	 */
	public boolean deleteAll() {
		// Removes every row but keeps the table; returns true unless execSQL throws.
		SQLiteDatabase db = this.getWritableDatabase();
		try {
			// Delete all data of specified table.
			String sql = "delete from " + TABLE_NAME;
			// 执行数据库处理
			db.execSQL(sql);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			// 关闭数据库
			db.close();
		}
		return true;
	}
	
	/**
	 * 更新
	 * 
	 * @param user
	 *            用户名和用户类型对应的记录必须已存在
	 * @return 是否更新成功
	 */
	private boolean update(User user) {
		boolean updateFlag = false;
		//判断数据库中是否已存在该对象
		List<User> userList = select(user.getUserName(),user.getUserType().intValue());
		if (userList.size() != 0) {
			String where = "username = ? and usertype = ?";
			int userType = user.getUserType().intValue();
			String[] wherevalues = { user.getUserName() + "", userType + "" };
			System.out.println("---------------更新用户信息----------------");
			System.out.println(user.getUserName());
			System.out.println(user.getUserType());
			System.out.println(user.getServerName());
			System.out.println(user.getServerId());
			System.out.println(user.getServerIp());
			System.out.println("-------------------------------");
			// 构建更新用的键值对
			ContentValues cv = new ContentValues();
			// The key columns are written back with the same values they are matched on, so the
			// row keeps its key and only the password and server fields change.
			cv.put("username", user.getUserName());
			cv.put("userpass", user.getUserPass());
			cv.put("usertype", user.getUserType());
			cv.put("serverid", user.getServerId());
			cv.put("servername", user.getServerName());
			cv.put("serverip", user.getServerIp());
			try {
				// 打开数据库连接
				SQLiteDatabase db = this.getWritableDatabase();
				// db.update returns the number of changed rows, which the composite key limits to
				// 0 or 1.
				int row = db.update(TABLE_NAME, cv, where, wherevalues);
				db.close();
				if(row > 0) {
					updateFlag = true;
				} else {
					updateFlag = false;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return updateFlag;
	}
}
