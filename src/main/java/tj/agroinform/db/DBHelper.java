/*
 * Keeps a local SQLite database of reference lists, events and money operations, and offers static
 * and instance helpers to refill, query and flag them. Server JSON enters through insert_list for
 * flat lists and insert_events for events with their income and expense records. Each of these
 * deletes the existing rows first, so a call replaces a table's contents instead of merging.
 * Pick-list reads return column-major String[2][n] or String[3][n] arrays, and single-row reads
 * return small fixed-size arrays; both return null when nothing matches. Operations with status 1
 * and events with status 0 or 2 and status_server 0 are what isThereRasxodDoxod and isThereEvent
 * hand out, and the setSync methods clear those flags once a server reply carries code 2.
 */
package tj.agroinform.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class DBHelper extends SQLiteOpenHelper {
	
	private String TAG_LOG = "DBHelper";

	static final String DB_NAME = "texnokarta.db";
	/**
	 * Passed to SQLiteOpenHelper, which calls onCreate only when the database file does not exist
	 * yet and calls onUpgrade when this number is raised.
	 */
	static final int DB_VER = 1;
	public static final String TABLE_OPERATIONS = "operations";
	/**
	 * The constant names describe each table's role, while the strings are the real table names
	 * used in SQL and in insert_list's table comparison.
	 */
	static final String TABLE_PLACES = "list_mestnost";
	static final String TABLE_CURRENCIES = "list_valuta";
	static final String TABLE_INCOME_TYPES = "list_doxod";
	static final String TABLE_EXPENSE_TYPES = "list_rasxod";
	static final String TABLE_EVENTS = "events";
	public static final String TABLE_REGIONS = "regions";
	static final String TABLE_ADVISERS = "advisers";
	public static final String TABLE_DISTRICTS = "districts";
	
	// общие поля
	static final String TAG_ID = "id";
	/**
	 * TAG_ID is the key read from server JSON, while this is the column that value is stored under
	 * in every table.
	 */
	static final String TAG__ID = "_id";
	static final String TAG_NAME = "name";
	static final String TAG_NAME_RU = "name_ru";
	
	// поля для таблицы events
	static final String TAG_EVENT = "event";
	/**
	 * These serve both as JSON keys in insert_events and as column names, and the stored values
	 * are reordered to mmdd strings before insert.
	 */
	static final String TAG_START_DATE = "s_date";
	static final String TAG_END_DATE = "e_date";
	static final String TAG_STAGE = "stage";
	static final String TAG_SUBSTAGE = "substage";
	static final String TAG_DATE = "date";
	static final String TAG_DATE_CLOSED = "date_closed";
	static final String TAG_TIME_SPENT = "time_spent";
	/**
	 * TAG_SPENT_TIME is the key in server JSON, and its value is written to the TAG_TIME_SPENT
	 * column.
	 */
	static final String TAG_SPENT_TIME = "spent_time";
	static final String TAG_STATUS = "status";
	static final String TAG_STATUS_SERVER = "status_server";
	
	// поля для таблицы adviser
	static final String TAG_TELEFON = "tel";
	static final String TAG_GOROD = "city";
	
	/**
	 * Used as the JSON key and as the column name in both the advisers and districts tables.
	 */
	static final String TAG_REGION_ID = "oblast_id";
	
	// поля для таблицы currencies
	static final String TAG_COST = "cost";
	static final String TAG_SORT = "sort";
	
	/**
	 * Key read from the server's sync reply by setSyncRasxodDoxodStatus and setSyncEventStatus.
	 */
	static final String TAG_CODE = "code";
	
	/**
	 * Keys of the objects inside the income and expense arrays of the insert_events payload.
	 */
	static final String TAG_TYPE_EXPENSE_ID = "type_exp_id";
	static final String TAG_TYPE_INCOME_ID = "type_income_id";
	static final String TAG_EVENT_PLACE_ID = "event_place_id";
	static final String TAG_PCS = "pcs";
	static final String TAG_EXPENSE = "expense";
	static final String TAG_INCOME = "income";
	static final String TAG_PRICE = "price";
	static final String TAG_CURRENCY_ID = "currency_id";
	
	/**
	 * Key of the events array inside the object that insert_events parses.
	 */
	static final String TAG_EVENTS = "events";
	static final String TAG_COMMENT = "comment";
	
	static final String TAG_SUM = "sum";
	
	Context mContext;

	final String DROP_TABLE = "DROP TABLE IF EXISTS operations", 
				CLEAR_TABLE = "DELETE FROM operations";
	/**
	 * Only operations declares an INTEGER PRIMARY KEY, so SQLite assigns its _id on insert. The
	 * other tables store whatever _id the server sent, with no uniqueness constraint. The column
	 * names of operations are literal strings that the queries below repeat, so renaming one means
	 * editing each query.
	 */
	final String CREATE_PLACES = "CREATE TABLE " + TABLE_PLACES + "(" +
											TAG__ID + " INT, " +
											TAG_NAME + " TEXT);", 
				 CREATE_CURRENCIES = "CREATE TABLE " + TABLE_CURRENCIES + "(" +
												 TAG__ID + " INT, " +
												 TAG_NAME + " TEXT, " +
												 TAG_COST + " FLOAT, " +
												 TAG_SORT + " INT);",
				 CREATE_INCOME_TYPES = "CREATE TABLE " + TABLE_INCOME_TYPES + "(" +
												 TAG__ID + " INT, " +
												 TAG_NAME + " TEXT);",
				 CREATE_EXPENSE_TYPES = "CREATE TABLE " + TABLE_EXPENSE_TYPES + "(" +
												 TAG__ID + " INT, " +
												 TAG_NAME + " TEXT);",
				 CREATE_REGIONS = "CREATE TABLE " + TABLE_REGIONS + "(" +
												 TAG__ID + " INT, " +
												 TAG_NAME + " TEXT);", 
				CREATE_ADVISERS = "CREATE TABLE " + TABLE_ADVISERS + "(" +
												TAG__ID + " INT, " +
												TAG_NAME + " TEXT, " +
												TAG_REGION_ID + " INT, " +
												TAG_GOROD + " TEXT, " +
												TAG_TELEFON + " TEXT);",
				 CREATE_DISTRICTS = "CREATE TABLE " + TABLE_DISTRICTS + "(" +
											TAG__ID + " INT, " +
											TAG_NAME + " TEXT, " +
											TAG_REGION_ID + " INT);",
				 CREATE_OPERATIONS = "CREATE TABLE " + TABLE_OPERATIONS + "(" +
												TAG__ID + " INTEGER PRIMARY KEY, " +
												"type" + " INT, " +
												"statya_id" + " INT, " +
												"quantity" + " FLOAT, " +
												"price" + " FLOAT, " +
												"summa" + " FLOAT, " +
												"currency_id" + " INT, " +
												"event_id" + " INT, " +
												"comment" + " TEXT, " +
												"date_operation" + " datetime, " +
												TAG_DATE + " datetime default current_timestamp, " +
												"status" + " INT default 1);",
												CREATE_EVENTS = "CREATE TABLE " + TABLE_EVENTS + "(" +
													TAG__ID + " INT, " +
													TAG_EVENT + " TEXT, " +
													TAG_START_DATE + " INT, " +
													TAG_END_DATE + " INT, " +
													TAG_STAGE + " TEXT, " +
													TAG_SUBSTAGE + " TEXT, " +
													TAG_COMMENT + " TEXT, " +
													TAG_DATE + " datetime default current_timestamp, " +
													TAG_DATE_CLOSED + " datetime, " +
													TAG_TIME_SPENT + " text, " +
													TAG_STATUS + " INT default 1, " +
													TAG_STATUS_SERVER + " INT default 0);"; 

	/**
	 * Passes null as the cursor factory, so the default cursor is used.
	 */
	public DBHelper(Context context) {
		super(context, DB_NAME, null, DB_VER);
		mContext = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Runs once, for a new database file, and leaves all nine tables empty until insert_list
		// and insert_events fill them.
		db.execSQL(CREATE_OPERATIONS);
		db.execSQL(CREATE_PLACES);
		db.execSQL(CREATE_CURRENCIES);
		db.execSQL(CREATE_INCOME_TYPES);
		db.execSQL(CREATE_EXPENSE_TYPES);
		db.execSQL(CREATE_EVENTS);
		db.execSQL(CREATE_REGIONS);
		db.execSQL(CREATE_ADVISERS);
		db.execSQL(CREATE_DISTRICTS);
	}

	/**
	 * The body is empty, so a higher DB_VER opens the existing file without changing any table.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}
	
	/**
	 * Returns arr[0] holding ids and arr[1] holding event names, ordered by the mmdd start date,
	 * or null when the table is empty.
	 */
	public String[][] getEvents(SQLiteDatabase db) {
		String[][] arr = null;
		
		 String sql = "SELECT " + TAG__ID + ", " + TAG_EVENT + " " +
			        "FROM " + TABLE_EVENTS + " " + 
			        "order by " + TAG_START_DATE + ";" ;
		 
		 Cursor cursor = db.rawQuery(sql, null);
		 
		 if(cursor.getCount() > 0) {
			 // The cursor position is the column index, so with three rows arr[0][2] is the third
			 // id and arr[1][2] is its name.
			 arr = new String[2][cursor.getCount()];
			 if (cursor.moveToFirst()) {
				    do {
				    	arr[0][cursor.getPosition()] = cursor.getString(0);
				    	arr[1][cursor.getPosition()] = cursor.getString(1);
				    } while (cursor.moveToNext());
				}
		 }
		 
		 cursor.close();
		 
		 return arr;
	}
	
	/**
	 * Same layout as getEvents, but without an ORDER BY, so rows come back in whatever order
	 * SQLite returns them.
	 */
	public String[][] getRegions(SQLiteDatabase db) {
		String[][] arr = null;
		
		 String sql = "SELECT " + TAG__ID + ", " + TAG_NAME + " " +
			        "FROM " + TABLE_REGIONS + ";" ;
		 
		 Cursor cursor = db.rawQuery(sql, null);
		 
		 if(cursor.getCount() > 0) {
			 arr = new String[2][cursor.getCount()];
			 if (cursor.moveToFirst()) {
				    do {
				    	arr[0][cursor.getPosition()] = cursor.getString(0);
				    	arr[1][cursor.getPosition()] = cursor.getString(1);
				    } while (cursor.moveToNext());
				}
		 }
		 
		 cursor.close();
		 
		 return arr;
	}
	
	public String[][] getDistricts(SQLiteDatabase db, String region_id) {
		String[][] arr = null;
		
		 String sql = "SELECT " + TAG__ID + ", " + TAG_NAME + " " +
			        "FROM " + TABLE_DISTRICTS + " where " +TAG_REGION_ID + " = ?;" ;
		 
		 // String.valueOf turns a null region_id into the text "null", which matches no row, so
		 // the method then returns null.
		 Cursor cursor = db.rawQuery(sql, new String[] { String.valueOf(region_id) });
		 
		 if(cursor.getCount() > 0) {
			 arr = new String[2][cursor.getCount()];
			 if (cursor.moveToFirst()) {
				    do {
				    	arr[0][cursor.getPosition()] = cursor.getString(0);
				    	arr[1][cursor.getPosition()] = cursor.getString(1);
				    } while (cursor.moveToNext());
				}
		 }
		 
		 cursor.close();
		 
		 return arr;
	}
	
	/**
	 * Expense types as [ids][names], sorted by name, or null when there are none.
	 */
	public String[][] getRasxody(SQLiteDatabase db) {
		String[][] rasxody = null;
		
		 String sql = "SELECT " + TAG__ID + ", " + TAG_NAME + " " +
			        "FROM " + TABLE_EXPENSE_TYPES + " " + 
			        "order by " + TAG_NAME + ";" ;
		 
		 Cursor cursor = db.rawQuery(sql, null);
		 
		 if(cursor.getCount() > 0) {
			 rasxody = new String[2][cursor.getCount()];
			 if (cursor.moveToFirst()) {
				    do {
				    	rasxody[0][cursor.getPosition()] = cursor.getString(0);
				    	rasxody[1][cursor.getPosition()] = cursor.getString(1);
				    } while (cursor.moveToNext());
				}
		 }
		 
		 cursor.close();
		 
		 return rasxody;
	}
	
	/**
	 * Currencies as [ids][names] in the order of their sort column. The cost column is not
	 * returned.
	 */
	public String[][] getValuta(SQLiteDatabase db) {
		String[][] valuty = null;
		
		 String sql = "SELECT " + TAG__ID + ", " + TAG_NAME + " " +
			        "FROM " + TABLE_CURRENCIES + " " +
			        "order by " + TAG_SORT + ";" ;
		 
		 Cursor cursor = db.rawQuery(sql, null);
		 
		 if(cursor.getCount() > 0) {
			 valuty = new String[2][cursor.getCount()];
			 if (cursor.moveToFirst()) {
				    do {
				    	valuty[0][cursor.getPosition()] = cursor.getString(0);
				    	valuty[1][cursor.getPosition()] = cursor.getString(1);
				    } while (cursor.moveToNext());
				}
		 }
		 
		 cursor.close();
		 
		 return valuty;
	}
	
	/**
	 * Income types as [ids][names], sorted by name, or null when there are none.
	 */
	public String[][] getDoxody(SQLiteDatabase db) {
		String[][] doxody = null;
		
		 String sql = "SELECT " + TAG__ID + ", " + TAG_NAME + " " +
			        "FROM " + TABLE_INCOME_TYPES + " " + 
			        "order by " + TAG_NAME + ";" ;
		 
		 Cursor cursor = db.rawQuery(sql, null);
		 
		 if(cursor.getCount() > 0) {
			 doxody = new String[2][cursor.getCount()];
			 if (cursor.moveToFirst()) {
				    do {
				    	doxody[0][cursor.getPosition()] = cursor.getString(0);
				    	doxody[1][cursor.getPosition()] = cursor.getString(1);
				    } while (cursor.moveToNext());
				}
		 }
		 
		 cursor.close();
		 
		 return doxody;
	}
	
	/**
	 * Replaces all rows of the given table with the objects from a JSON array string, and returns
	 * false if any step failed. Every element needs id and name, and the currency, adviser and
	 * district tables also need their extra keys.
	 */
	public static boolean insert_list(SQLiteDatabase db, String table, String data) {
		
		boolean temp_result = true;
		
		String sql = "delete from " + table + ";" ;
		
		
		try {
			// A failed delete only sets the result to false, and the inserts still run against
			// whatever rows remain.
			db.execSQL(sql);
		} catch (Exception e) {
			temp_result = false;
		}
		
		JSONArray jArray = new JSONArray();
		
		JSONObject list_t = new JSONObject();
		
		try {
			// When data is not a JSON array, jArray stays empty, so the table is left cleared with
			// nothing inserted.
			jArray = new JSONArray(data);
		} catch (Exception e1) {
			temp_result = false;
		}
		
		
		for(int i=0; i < jArray.length(); i++) {	
		    // A missing key throws inside this try, so only that element is skipped, and later
		    // elements are still inserted.
		    try {
		    	 list_t = jArray.getJSONObject(i);
		    	 
		    	 String id = list_t.get(TAG_ID).toString();
		    	 String name = list_t.get(TAG_NAME).toString();
		    	 
		    	 ContentValues values = new ContentValues();
		    	 
		    	 values.put(TAG__ID, id);
		    	 values.put(TAG_NAME, name);
		    	 
		    	 // The table name is compared ignoring case, so "LIST_VALUTA" also gets the cost
		    	 // and sort columns.
		    	 if(table.equalsIgnoreCase(TABLE_CURRENCIES)) {
		    		 String cost = list_t.get(TAG_COST).toString();
			    	 String sort = list_t.get(TAG_SORT).toString();
			    	 values.put(TAG_COST, cost);
			    	 values.put(TAG_SORT, sort);
		    	 }
		    	 
		    	 if(table.equalsIgnoreCase(TABLE_ADVISERS)) {
		    		 String region_id = list_t.get(TAG_REGION_ID).toString();
			    	 String goroda = list_t.get(TAG_GOROD).toString();
			    	 String tel = list_t.get(TAG_TELEFON).toString();
			    	 values.put(TAG_REGION_ID, region_id);
			    	 values.put(TAG_GOROD, goroda);
			    	 values.put(TAG_TELEFON, tel);
		    	 }
		    	 
		    	 if(table.equalsIgnoreCase(TABLE_DISTRICTS)) {
		    		 String region_id = list_t.get(TAG_REGION_ID).toString();
			    	 values.put(TAG_REGION_ID, region_id);
		    	 }
			     
	        	 // The inserts are not wrapped in a transaction, so each one commits on its own.
	        	 // SQLiteDatabase.insert reports a failure by returning -1 rather than throwing,
	        	 // which leaves temp_result unchanged.
	        	 db.insert(table, null, values );
	        	 
		    } catch(Exception e) {
		    	temp_result = false;
		    }
		}
		
		return temp_result;
	}
	
	/**
	 * Binds status, spent time, close date and id in the order of the four placeholders. The
	 * result is false only when execSQL throws, so an id that matches no row still returns true.
	 */
	public static boolean setEventStatus(SQLiteDatabase db, String event_id, String spent_time, String status, String date_closed) {
		boolean temp_result = true;
		
		String sql = "update " +TABLE_EVENTS + " " +
							"set " +TAG_STATUS + " = ?, " +
									TAG_TIME_SPENT + " = ?, " +
									TAG_DATE_CLOSED + " = ? " +
							"where " +TAG__ID + " = ?;" ;
		try {
			// the time and close date columns always receive text
			db.execSQL(sql, new Object[] { status, String.valueOf(spent_time), String.valueOf(date_closed), event_id });
		} catch (Exception e) {
			temp_result = false;
		}
		
		return temp_result;
	}
	
	/**
	 * Returns true when the events table holds at least one row.
	 */
	public static boolean areEventsLoaded(SQLiteDatabase db) {
		boolean temp_result = false;
		
		String sql = "SELECT * from events;";
		
		Cursor cursor = db.rawQuery(sql, null);
		
		if(cursor.getCount() > 0)
			temp_result = true;
			
		cursor.close();
		
		
		return temp_result;
	}
	
	/**
	 * Parses a JSON object with events, income and expense arrays, and rebuilds the events and
	 * operations tables from it. Both tables are emptied first, including operations still at
	 * status 1. Each section is parsed and inserted on its own, and any failure sets the result to
	 * false while the remaining rows are still processed.
	 */
	public static boolean insert_events(SQLiteDatabase db, String data) {
		
		boolean temp_result = true;
		
		String sql = "delete from " + TABLE_EVENTS + ";";
		String sql2 = "delete from " + TABLE_OPERATIONS + ";" ;
		
		// execSQL runs a single statement, so each delete is issued separately
		try {
			db.execSQL(sql);
			db.execSQL(sql2);
		} catch (Exception e) {
			temp_result = false;
		}
		
		JSONArray jArray = new JSONArray();
		
		JSONObject events_t = new JSONObject();
		
		try {
			events_t = new JSONObject(data);
			jArray = new JSONArray(events_t.getString(TAG_EVENTS));
		} catch (Exception e1) {
			temp_result = false;
		}
		
		
		for(int i=0; i < jArray.length(); i++) {	
		    try {
		    	 events_t = jArray.getJSONObject(i);
		    	 
		    	 String id = events_t.get(TAG_ID).toString();
		    	 String events = events_t.get(TAG_NAME).toString();
		    	 String stage = events_t.get(TAG_STAGE).toString();
		    	 String substage = events_t.get(TAG_SUBSTAGE).toString();
		    	 // The substring calls below need at least four characters, so a shorter date
		    	 // throws and that event is skipped.
		    	 String s_date = events_t.get(TAG_START_DATE).toString();
		    	 String e_date = events_t.get(TAG_END_DATE).toString();
		    	 // The comment column keeps the dates in their original ddmm form. For s_date
		    	 // "1503" and e_date "2004" the comment is "1503 - 2004", while the columns get
		    	 // "0315" and "0420".
		    	 String date_tmp = s_date + " - " + e_date;
		    	 
		    	 String event_status = events_t.get(TAG_STATUS).toString();
		    	 
		    	 String spent_time = events_t.get(TAG_SPENT_TIME).toString();
		    	 // The server's date value becomes the local close date.
		    	 String date_closed = events_t.get(TAG_DATE).toString();
		    	 
		    	 String status = "1";
		    	 String server_status = "0";
		    	 
		    	 // ddmm -> mmdd, so dates sort and compare with strftime('%m%d')
		    	 s_date = s_date.substring(2, 4) + s_date.substring(0, 2);
		    	 e_date = e_date.substring(2, 4) + e_date.substring(0, 2);
		    	 

		    	 // A server status of "1" is stored as local status 0 with status_server 1, so
		    	 // isThereEvent will not return that event. Any other value stores an open event
		    	 // with status 1, spent time "0" and no close date.
		    	 if(event_status.equals("1")) {
		      		status = "0";
		      		server_status = "1";
		      	}
		      	else {
		      		spent_time = "0";
		      		date_closed = null;
		      		server_status = "0";
		      	}
		    	 
		    	 
		    	 ContentValues values = new ContentValues();
		    	 
		    	 values.put(TAG__ID, id);
		    	 values.put(TAG_EVENT, events);
		    	 values.put(TAG_STAGE, stage);
		    	 values.put(TAG_SUBSTAGE, substage);
		    	 values.put(TAG_START_DATE, s_date);
		    	 values.put(TAG_END_DATE, e_date);
		    	 values.put(TAG_COMMENT, date_tmp);
		    	 values.put(TAG_TIME_SPENT,  spent_time);
		    	 // ContentValues.put with a null value writes SQL NULL, which get_event_data later
		    	 // reads back for arr[6].
		    	 values.put(TAG_DATE_CLOSED, date_closed);
		    	 values.put(TAG_STATUS, status);
		    	 values.put(TAG_STATUS_SERVER, server_status);
			     
	        	 db.insert(TABLE_EVENTS, null, values );
	        	 
		    } catch(Exception e) {
		    	temp_result = false;
		    }
		}
		
		try {
			events_t = new JSONObject(data);
			// The whole payload is parsed again to read its income array.
			jArray = new JSONArray(events_t.getString("income"));
		} catch (Exception e1) {
			temp_result = false;
		}
		
		for(int i=0; i < jArray.length(); i++) {	
		    try {
		    	 events_t = jArray.getJSONObject(i);
		    	 
		    	 String time = events_t.get(TAG_DATE).toString();
		    	 String income_type_id = events_t.get(TAG_TYPE_INCOME_ID).toString();
		    	 String pcs = events_t.get(TAG_PCS).toString();
		    	 String price = events_t.get(TAG_PRICE).toString();
		    	 // An income's summa is stored as 0 and an expense's as pcs*price, which
		    	 // get_event_data sums. get_balance computes totals from quantity*price.
		    	 int sum = 0;
		    	 String currency_id = events_t.get(TAG_CURRENCY_ID).toString();
		    	 // Income rows are stored with event_id "0", so they never count toward an event's
		    	 // total in get_event_data.
		    	 String event_id = "0";
		    	 String comment = "";
		    	 String type = "2";
		    	 
		    	 
		    	 ContentValues values = new ContentValues();
		    	 
		    	 values.put("type", type);
		    	 values.put("statya_id", income_type_id);
		    	 values.put("quantity", pcs);
		    	 values.put("price", price);
		    	 values.put("summa", sum);
		    	 values.put("currency_id", currency_id);
		    	 values.put("event_id", event_id);
		    	 values.put("comment", comment);
		    	 values.put("date_operation", time);
		    	 // Status 0 keeps imported rows out of isThereRasxodDoxod, which looks only for
		    	 // status 1. Rows inserted without a status get the column default 1.
		    	 values.put("status", 0);
			     
	        	 db.insert(TABLE_OPERATIONS, null, values );
	        	 
		    } catch(Exception e) {
		    	temp_result = false;
		    }
		}
		
		try {
			events_t = new JSONObject(data);
			jArray = new JSONArray(events_t.getString("expense"));
		} catch (Exception e1) {
			temp_result = false;
		}
		
		for(int i=0; i < jArray.length(); i++) {	
		    try {
		    	 events_t = jArray.getJSONObject(i);
		    	 
		    	 String time = events_t.get(TAG_DATE).toString();
		    	 String expense_type_id = events_t.get(TAG_TYPE_EXPENSE_ID).toString();
		    	 String pcs = events_t.get(TAG_PCS).toString();
		    	 String price = events_t.get(TAG_PRICE).toString();
		    	 // For pcs "3" and price "2.5" the summa is "7.5". Non-numeric text makes
		    	 // parseDouble throw, and that expense is skipped.
		    	 String sum = String.valueOf(Double.parseDouble(pcs) * Double.parseDouble(price));
		    	 String currency_id = events_t.get(TAG_CURRENCY_ID).toString();
		    	 // The expense's place id goes into the event_id column, which get_event_data
		    	 // filters on.
		    	 String event_place_id = events_t.get(TAG_EVENT_PLACE_ID).toString();
		    	 String comment = "";
		    	 String type = "1";
		    	 
		    	 
		    	 ContentValues values = new ContentValues();
		    	 
		    	 values.put("type", type);
		    	 values.put("statya_id", expense_type_id);
		    	 values.put("quantity", pcs);
		    	 values.put("price", price);
		    	 values.put("summa", sum);
		    	 values.put("currency_id", currency_id);
		    	 values.put("event_id", event_place_id);
		    	 values.put("comment", comment);
		    	 values.put("date_operation", time);
		    	 values.put("status", 0);
			     
	        	 db.insert(TABLE_OPERATIONS, null, values );
	        	 
		    } catch(Exception e) {
		    	temp_result = false;
		    }
		}
		
		
		return temp_result;
	}
	
	/**
	 * Inserts one prepared row. Because insert returns -1 instead of throwing on a failed insert,
	 * this usually returns true even when no row was written.
	 */
	public static boolean insert_into_table(SQLiteDatabase db, String table, ContentValues values) {
		boolean temp_result = true;
		
		try {
			db.insert(table, null, values);
		} catch (Exception e) {
			temp_result = false;
		}
		
		return temp_result;
		
	}
	
	/**
	 * arr[0] is this calendar year's sum of expense summa for the event. arr[1] to arr[6] are
	 * status, time_spent (0 when NULL), status_server, stage, substage and date_closed.
	 */
	public static String[] get_event_data(SQLiteDatabase db, String id) {
		String[] arr = new String[7];
		String sql;
		
		// An aggregate without GROUP BY always yields one row, so arr[0] is "0" when no expenses
		// match. Rows whose date_operation strftime cannot parse give NULL and drop out of the
		// year match.
		sql = "select ifnull(sum(summa),0) from " + TABLE_OPERATIONS + " " + 
				"where event_id=? and type=1 " +
				"and strftime('%Y',date_operation) = strftime('%Y','now');";
		
		Cursor cursor = db.rawQuery(sql, new String[] { String.valueOf(id) });
		
		if(cursor.getCount() > 0) {
			if(cursor.moveToFirst()) {
				arr[0] = cursor.getString(0);
			}
		}
		
		cursor.close();
		
		sql = "select " + TAG_STATUS + ", ifnull(" + TAG_TIME_SPENT + ", 0), "+ TAG_STATUS_SERVER +", "+TAG_STAGE+", "+TAG_SUBSTAGE+", "+TAG_DATE_CLOSED+" from "+ TABLE_EVENTS + " " +
				"where " + TAG__ID + "=?;";
		
		Cursor cursor1 = db.rawQuery(sql, new String[] { String.valueOf(id) });
		
		// If no event has this id, arr[1] to arr[6] stay null.
		if(cursor1.getCount() > 0) {
			if(cursor1.moveToFirst()) {
				arr[1] = cursor1.getString(0);
				arr[2] = cursor1.getString(1);
				arr[3] = cursor1.getString(2);
				arr[4] = cursor1.getString(3);
				arr[5] = cursor1.getString(4);
				arr[6] = cursor1.getString(5);
			}
		}
		
		cursor1.close();
		
		return arr;
	}
	
	/**
	 * Returns the first operation of the given type (1 for expense, 2 for income) that still has
	 * status 1, or null when there is none.
	 */
	public static String[] isThereRasxodDoxod(SQLiteDatabase db, String type) {
		String[] arr = null;
		
		// Index 3 is quantity times price computed in SQL, and index 7 is the _id that
		// setSyncRasxodDoxodStatus needs. There is no ORDER BY, so the query does not fix which
		// matching row comes first.
		String sql = "SELECT statya_id, quantity, price, (quantity * price), currency_id, date_operation, event_id, _id from "+TABLE_OPERATIONS+" where type = ? and status = 1;";
		 
		 Cursor cursor = db.rawQuery(sql, new String[] { String.valueOf(type) });
		 
		 if(cursor.getCount() > 0) {
			 if(cursor.moveToFirst()) {
				 arr = new String[8];
				 arr[0] = cursor.getString(0);
				 arr[1] = cursor.getString(1);
				 arr[2] = cursor.getString(2);
				 arr[3] = cursor.getString(3);
				 arr[4] = cursor.getString(4);
				 arr[5] = cursor.getString(5);
				 arr[6] = cursor.getString(6);
				 arr[7] = cursor.getString(7);
			 }
		 }
		 
		 cursor.close();
		 
		 return arr;
	}
	
	/**
	 * Returns _id, time_spent, date_closed and status of the first event with status 0 or 2 whose
	 * status_server is still 0, or null when none remains.
	 */
	public static String[] isThereEvent(SQLiteDatabase db) {
		String[] arr = null;
		
		String sql = "SELECT "+TAG__ID+", "+TAG_TIME_SPENT+", "+TAG_DATE_CLOSED+", "+TAG_STATUS+" from "+TABLE_EVENTS+" where "+TAG_STATUS+" in (0, 2) and "+TAG_STATUS_SERVER+" = 0;";
		 
		 Cursor cursor = db.rawQuery(sql, null);
		 
		 if(cursor.getCount() > 0) {
			 if(cursor.moveToFirst()) {
				 arr = new String[4];
				 arr[0] = cursor.getString(0);
				 arr[1] = cursor.getString(1);
				 arr[2] = cursor.getString(2);
				 arr[3] = cursor.getString(3);
			 }
		 }
		 
		 cursor.close();
		 
		 return arr;
	}
	
	/**
	 * Sets the operation's status to 0 only when the server reply's code field reads "2". A
	 * malformed reply, a missing code or a failed update returns false.
	 */
	public static boolean setSyncRasxodDoxodStatus(SQLiteDatabase db, String id, String json) {
		boolean temp_result = false;
		String sql;
		
		String code = "";
		
		try {
			JSONObject result = new JSONObject(json);
			// toString makes a numeric 2 and the string "2" compare equal below.
			code = result.get(TAG_CODE).toString();
		} catch (Exception e1) {
			code = "";
		}
    	
		// only a server code of 2 marks the row as synced
		if(code.equals("2")) {
			sql = "update "+TABLE_OPERATIONS+" set status = 0 where _id = ?;" ;
			try {
				db.execSQL(sql, new Object[] { id });
				temp_result = true;
			} catch (Exception e) {
			}
		}
		
		return temp_result;
		
	}
	
	/**
	 * Sets status_server to 1 only when the reply's code reads "2", which removes the event from
	 * isThereEvent's results. Any other reply, or a failed update, returns false.
	 */
	public static boolean setSyncEventStatus(SQLiteDatabase db, String id, String json) {
		boolean temp_result = false;
		String sql;
		
		String code = "";
		
		try {
			JSONObject result = new JSONObject(json);
			code = result.get(TAG_CODE).toString();
		} catch (Exception e1) {
			code = "";
		}
    	
		// only a server code of 2 marks the event as synced
		if(code.equals("2")) {
			sql = "update "+TABLE_EVENTS+" set status_server = 1 where _id = ?;" ;
			try {
				db.execSQL(sql, new Object[] { id });
				temp_result = true;
			} catch (Exception e) {
			}
		}
		
		return temp_result;
	}
	
	/**
	 * Returns this calendar year's income total minus its expense total, each summed as quantity
	 * times price over rows of every currency_id. With one expense of 3 × 2.5 and one income of 10
	 * × 4, the result is 40 − 7.5 = 32.5.
	 */
	public static float get_balance(SQLiteDatabase db) {
		float temp_res = 0;
		float income = 0;
		String sql;
		
		sql = "select ifnull(sum(quantity*price),0) from " + TABLE_OPERATIONS + " " + 
				"where type=1 and strftime('%Y',date_operation) = strftime('%Y','now');" ;
		
		Cursor cursor = db.rawQuery(sql, null);
		
		if(cursor.getCount() > 0) {
			if(cursor.moveToFirst()) 
				temp_res = cursor.getFloat(0);
		}
		
		cursor.close();
		
		cursor = db.rawQuery("select ifnull(sum(quantity*price),0) from " + TABLE_OPERATIONS + " " + 
				"where type=2 and strftime('%Y',date_operation) = strftime('%Y','now');", null);
		
		if(cursor.getCount() > 0) {
			if(cursor.moveToFirst())
				income = cursor.getFloat(0);
		}
		
		cursor.close();
		
		// The first query stored the expense total in temp_res, and the result is reused here to
		// hold the balance.
		temp_res = income - temp_res;
		
		return temp_res;
	}
	
	/**
	 * Lists open events (status 1) whose mmdd start date is earlier than today's mmdd. On April 2
	 * a start of "0315" is less than "0402" and is included.
	 */
	public static String[][] get_notifications(SQLiteDatabase db) {
		String[][] arr = null;
		
		String sql = "select " + TAG_EVENT + ", " + TAG_START_DATE + ", " + TAG_END_DATE + ", "+ TAG_STAGE + ", "+ TAG_SUBSTAGE + ", " + TAG__ID +"  " + 
				"from " + TABLE_EVENTS + " where " + TAG_START_DATE + " < strftime('%m%d','now') and " + TAG_STATUS + "=1;" ;
		
		Cursor cursor = db.rawQuery(sql, null);
		
		if(cursor.getCount() > 0) {
			// Row-major, unlike the getters above: each row holds event, s_date, e_date, stage,
			// substage and _id at indices 0 to 5, and indices 6 and 7 stay null.
			arr = new String[cursor.getCount()][8];
			if (cursor.moveToFirst()) {
				    do {
				    	arr[cursor.getPosition()][0] = cursor.getString(0);
				    	arr[cursor.getPosition()][1] = cursor.getString(1);
				    	arr[cursor.getPosition()][2] = cursor.getString(2);
				    	arr[cursor.getPosition()][3] = cursor.getString(3);
				    	arr[cursor.getPosition()][4] = cursor.getString(4);
				    	arr[cursor.getPosition()][5] = cursor.getString(5);
				    } while (cursor.moveToNext());
			}
		}
		
		cursor.close();
		
		return arr;
	}
	
	/**
	 * Like getDistricts, but adds a third array holding each district's oblast_id. It returns null
	 * when the region has no districts.
	 */
	public static String[][] get_districts(SQLiteDatabase db, String region_id) {
		String[][] temp_res = null;
		
		String sql = "select " + TAG__ID + ", " + TAG_NAME + ", " + TAG_REGION_ID + "  " +
					"from " + TABLE_DISTRICTS + " where " + TAG_REGION_ID + " = ?;" ;
		
		Cursor cursor = db.rawQuery(sql, new String[] { String.valueOf(region_id) });
		
		if(cursor.getCount() > 0) {
			temp_res = new String[3][cursor.getCount()];
			if (cursor.moveToFirst()) {
				    do {
				    	temp_res[0][cursor.getPosition()] = cursor.getString(0);
				    	temp_res[1][cursor.getPosition()] = cursor.getString(1);
				    	temp_res[2][cursor.getPosition()] = cursor.getString(2);
				    } while (cursor.moveToNext());
			}
		}
		
		cursor.close();
		
		return temp_res;
	}

}
