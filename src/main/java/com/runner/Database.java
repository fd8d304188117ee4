/*
 * Dispatches string commands with JSON arguments to Android SQLite and returns each result as
 * text. It opens database files under the app's files directory, runs statements and queries, and
 * steps through result cursors. Open databases and cursors sit in static maps keyed by each
 * object's hashCode, and callers pass that code back as the first argument of later commands. A
 * database code given as "{}" selects the most recently opened database. Every stored cursor gets
 * a creation rank from a shared counter, and storing one past the limit closes the oldest.
 */
package com.runner;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint({"UseSparseArrays","DefaultLocale","NewApi"})
public class Database {
	// Cap on open cursors; closeDeadCursor acts once the map holds more than this.
	private static final int MAX_OPEN_CURSOR = 30;
	// Code of the last database opened, used when execSQL or rawQuery receive "{}" as the code.
	private static int dCode;
	private static Map<Integer, SQLiteDatabase> databases;
	private static Map<Integer, CursorEx> cursors;
	// Next creation rank for a CursorEx; it only grows, so a smaller rank means an older cursor.
	private static int _cursorCounter = 0;
	
	static{
		databases = new HashMap<Integer, SQLiteDatabase>();
		cursors = new HashMap<Integer, Database.CursorEx>();
	}
	
    // True when str parses as an int, such as "2" or "-1"; field uses it to tell a column position
    // from a column name.
    private boolean isNumeric(String str)  
    {  
      try  
        {  
        Integer.parseInt(str);  
        }  
      catch(Exception nfe)  
        {  
        return false;  
        }  
      return true;  
    }
    
	@SuppressLint("NewApi")
	public String execute(String cmd, JSONArray args) throws Exception {
		try {
			if (cmd.equals("openOrCreateDatabase")) {
				String name = app.contexto.getFilesDir().getAbsolutePath() + "/" + args.get(0).toString(); //banco
				File path = new File(name);
				
				// A new file is seeded by copying the db/EMPTY asset before opening; a failed copy
				// is removed and the open below creates the file instead.
				if (!path.exists()){
					try (InputStream stream = app.contexto.getAssets().open("db/EMPTY");  //arquivo Vazio
						FileOutputStream output = new FileOutputStream(path)) {
						// Copies in 512-byte chunks until read returns 0 or -1.
						byte[] buffer = new byte[512];
						int size = stream.read(buffer, 0, 512);
						
						while(size > 0){
							output.write(buffer, 0, size);
							size = stream.read(buffer, 0, 512);
						}
					} catch(IOException e){
						path.delete();
					}
				}
				SQLiteDatabase db = app.contexto.openOrCreateDatabase(name, SQLiteDatabase.CREATE_IF_NECESSARY, null); //banco,permissões,factory)
				// SQLite enables foreign keys per connection, so this runs on every open.
				db.execSQL("PRAGMA foreign_keys=ON");
				// The hashCode becomes the code returned to the caller and the key in databases.
				dCode = db.hashCode();
				databases.put(dCode, db);
				return String.valueOf(dCode);
			} else
			if(cmd.equals("execSQL")) {
				int code = args.get(0).toString().equals("{}") ? dCode : Integer.parseInt(args.get(0).toString());
				SQLiteDatabase db = databases.get(code);
				String query = args.get(1).toString();
				// This upper-cased, newline-free copy only serves to detect the batch form
				// regardless of case.
				String upperQuery = query.trim().toUpperCase();
				upperQuery = upperQuery.replace("\n","");
				String[] stmt;

				// Splits a batch of INSERT OR REPLACE statements and runs each one alone, with the
				// caller's text (literals keep their case).
				if(upperQuery.indexOf("INSERT OR REPLACE INTO ")>-1)
					stmt = query.trim().replace("\n","").split("(?i)INSERT OR REPLACE INTO ");
				else 
					stmt = new String[]{upperQuery};
					
				// A statement with bind arguments runs below with them.
				if(stmt.length > 1 && (args.optJSONArray(2) == null || args.optJSONArray(2).length() == 0)){
					// Splitting leaves an empty piece before the first keyword, which the blank
					// check skips.
					for(int i=0; i< stmt.length; i++) {
						if(! stmt[i].trim().equals("")){ 
							// Fills each empty slot between commas, outside quoted literals, with null.
							stmt[i] = stmt[i].replaceAll(",(?=,)(?=([^']*'[^']*')*[^']*$)", ",null");
							// The prefix removed by split is restored, so "t VALUES(1,,2)" runs as
							// "INSERT OR REPLACE INTO t VALUES(1,null,2)".
							db.execSQL("INSERT OR REPLACE INTO " + stmt[i]);
						}
					}
				} else 
				if(args.length() > 2 && (args.get(2) instanceof JSONArray)) {
					// Bind values are passed as their JSON objects, so numbers stay numeric.
					JSONArray jargs = (JSONArray)args.get(2);
					Object[] oargs = new Object[jargs.length()];
					for(int i = 0; i < jargs.length(); i++) {
						oargs[i] = jargs.get(i);
					}
					// The caller's text runs unchanged, not the upper-cased copy.
					db.execSQL(query,oargs);
				} else {
					db.execSQL(query);
				}
				// "1" means success; any failure leaves as an exception.
				return "1";
			} else 
			if (cmd.equals("rawQuery")) {
				int code = args.get(0).toString().equals("{}") ? dCode : Integer.parseInt(args.get(0).toString());
				SQLiteDatabase db = databases.get(code);
				String query = args.get(1).toString();
				// rawQuery binds only strings, so each value is turned to text; null means no bind
				// values.
				String[] qargs = null;
				if(args.length() > 2 && (args.get(2) instanceof JSONArray)) {
					JSONArray jargs = (JSONArray)args.get(2);
					qargs = new String[jargs.length()];
					for(int i = 0; i < jargs.length(); i++) {
						qargs[i] = jargs.get(i).toString();
					}
				}
				Cursor cursor = db.rawQuery(query, qargs);
				// Stored so later commands find it by hashCode; storing may close the oldest
				// cursors.
				storeCursor(cursor);
				return String.valueOf(cursor.hashCode());
			} else 
			if(cmd.equals("field")) {
				int code = Integer.parseInt(args.get(0).toString());
				String field = args.get(1).toString();
				String type = args.get(2).toString();

				Cursor cursor = retrieveCursor(code);
				// A numeric field is a 1-based position, so "1" reads column 0. Otherwise the name
				// is upper-cased before lookup.
				int idx = isNumeric(field) ? Integer.parseInt(field)-1 : cursor.getColumnIndex(field.toUpperCase());
				// SQL NULL gives the text "null"; any type other than integer or float is read as
				// a string.
				if(! cursor.isNull(idx)) {
					if(type.equals("integer"))
						return String.valueOf(cursor.getInt(idx));
					else
						if(type.equals("float"))
							return String.valueOf(cursor.getFloat(idx));
					else return cursor.getString(idx);
				}
				return "null";
			} else 
			if(cmd.equals("next")) {
				Cursor cursor = retrieveCursor(Integer.parseInt(args.get(0).toString()));
				// Past the last row this answers "false".
				if(cursor.moveToNext()){
					JSONObject _return = new JSONObject();
					JSONArray _metadata = new JSONArray();
					
					// Each row becomes a JSON object keyed by column name, plus _metadata listing
					// the names in order. Integers are read as long, floats as double, everything
					// else as a string.
					for(int i=0; i<cursor.getColumnCount(); i++) {
						_metadata.put(cursor.getColumnName(i));
						if(! cursor.isNull(i)){
							if(cursor.getType(i) == Cursor.FIELD_TYPE_INTEGER){
								_return.put(cursor.getColumnName(i),  cursor.getLong(i));
							} else {
								if(cursor.getType(i) == Cursor.FIELD_TYPE_FLOAT){
									_return.put(cursor.getColumnName(i), cursor.getDouble(i));
								} else{
									_return.put(cursor.getColumnName(i), cursor.getString(i));									
								}
							}
						} else {
							// With org.json, putting null removes the key, so a NULL column is
							// absent from the object but still listed in _metadata.
							_return.put(cursor.getColumnName(i),null);
						}
					}
					_return.put("_metadata",_metadata);
					return _return.toString();
				}
				else return "false";
			} else 
			if(cmd.equals("previous")){
				return String.valueOf(retrieveCursor(Integer.parseInt(args.get(0).toString())).moveToPrevious());
			}else
			if(cmd.equals("last")){
				// Only reports the position; the cursor does not move.
				return String.valueOf(retrieveCursor(Integer.parseInt(args.get(0).toString())).isLast());
			}else
			if(cmd.equals("first")){
				return String.valueOf(retrieveCursor(Integer.parseInt(args.get(0).toString())).moveToFirst());
			}else
			if(cmd.equals("close")){
				closeCursor(Integer.parseInt(args.get(0).toString()));
			}else
			if(cmd.equals("hasdata")){
				int code = Integer.parseInt(args.get(0).toString());
				Cursor cursor = retrieveCursor(code); 
				// An unknown cursor, a closed one, or one not on a row reports "false" and is
				// closed and dropped from the map.
				if(cursor == null || cursor.isAfterLast() || cursor.isBeforeFirst() || cursor.isClosed()) {
					closeCursor(code);
					return "false";
				}
				return ("true");
			}else
			if(cmd.equals("getColumnCount")){
				return String.valueOf(retrieveCursor(Integer.parseInt(args.get(0).toString())).getColumnCount());
			}else
			if(cmd.equals("beginTransaction")){
				int code = Integer.parseInt(args.get(0).toString());
				SQLiteDatabase db = databases.get(code);
				// The transaction commands need an explicit code; "{}" is not accepted here.
				db.execSQL("BEGIN TRANSACTION");
			}else
			if(cmd.equals("commitTransaction")){
				int code = Integer.parseInt(args.get(0).toString());
				SQLiteDatabase db = databases.get(code);
				db.execSQL("COMMIT");
			} else 
			if(cmd.equals("rollbackTransaction")){
				int code = Integer.parseInt(args.get(0).toString());
				SQLiteDatabase db = databases.get(code);
				db.execSQL("ROLLBACK");
			}else
			if(cmd.equals("releaseMemory")) {
				// Returns the number of bytes SQLite freed, as text.
				return String.valueOf(SQLiteDatabase.releaseMemory());
			} 
		} catch (Exception ex) {
			throw ex;
		}
		return null;
	}

	private void storeCursor(Cursor cursor) {
		// A later cursor with the same hashCode would replace this entry.
		cursors.put(cursor.hashCode(), new CursorEx(cursor));
		closeDeadCursor();
	}
	private Cursor retrieveCursor(int code) {
		CursorEx cx = cursors.get(code);
		return cx == null ? null : cx.cursor;
	}
	private void closeCursor(int code) {
		Cursor cursor = retrieveCursor(code);
		if(cursor != null){
			cursor.close();
			cursors.remove(code);
		}
	}

	// Pairs a cursor with its creation rank so closeDeadCursor can find the oldest.
	private class CursorEx {
		public Cursor cursor;
		private int idx;

		public CursorEx(Cursor cursor) {
			this.cursor = cursor;
			idx = _cursorCounter++;
		}
	}
	
	// All ranks are sorted, so a cursor's index in that list is its age, oldest first. Codes are
	// gathered first and closed after the loop, because closeCursor removes entries from the map
	// being iterated.
	public void closeDeadCursor() {
		if(cursors.size() > MAX_OPEN_CURSOR) {
			Collection<CursorEx> values = cursors.values();
			ArrayList idxs = new ArrayList();
			for(CursorEx c: values)
				idxs.add(c.idx);
			Collections.sort(idxs);
			int surplus = cursors.size() - MAX_OPEN_CURSOR;
			Iterator<Integer> keys = cursors.keySet().iterator();
			ArrayList closeList = new ArrayList();
			while (keys.hasNext()) {
				int code = keys.next();

				// Closes every cursor whose creation rank is below the surplus, so only the newest
				// MAX_OPEN_CURSOR stay open; with 33 cursors, surplus is 3 and the three oldest close.
				if(idxs.indexOf(cursors.get(code).idx) < surplus) {
					closeList.add(code);
				}
			}
			for (int i = 0; i < closeList.size(); i++) 
				closeCursor((Integer)closeList.get(i));
		}
	}
	
	// Closes every held cursor and then every database; the maps themselves are not cleared.
	public void onDestroy() {
		for(CursorEx	cx: cursors.values()){
			cx.cursor.close();
		}
		for( SQLiteDatabase val: databases.values()){
			val.close();
		}
	}

	// Answers true for any command.
	public boolean isSynch(String cmd) {
		return true;
	}

}
