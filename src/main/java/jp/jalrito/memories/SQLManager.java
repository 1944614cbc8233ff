/*
 * Keeps open SQLCipher databases behind integer handles, so callers pass only numbers. LoadSql
 * opens a file with a key and returns a handle. Prepare runs a query into that handle's single
 * cursor, Step advances it, and GetInt, GetFloat and GetString read column 0 of the current row.
 * CloseDB releases one handle and Term releases all of them. An unknown handle makes the calls do
 * nothing and the getters return 0 or an empty string.
 */
package jp.jalrito.memories;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

public class SQLManager {

	// SQLデータ保存用
	class SQLData {
		int					id;
		SQLiteDatabase		db;
		Cursor				c;
		String				file_name;
		int					step;
	}
	List<SQLData>	sql_list = new ArrayList<SQLData>();
	/**
	 * Handles start at 1 and only grow, so the number of a closed handle is never handed out
	 * again.
	 */
	int				sql_count = 1;

	public void Term(){
		for(int i = 0;i < sql_list.size();i++){
			SQLData cell = sql_list.get(i);
			if (cell.c != null) {
				cell.c.close();
			}
			cell.c = null;
			cell.db.close();
			cell.db = null;
			cell.file_name = null;
		}
		sql_list.clear();
	}
	
	public int	LoadSql( String _FileName, String _Key ){
		SQLData	data = new SQLData();

        data.db = SQLiteDatabase.openOrCreateDatabase(_FileName, _Key, null );
		data.id			= sql_count++;
		data.file_name	= _FileName;
		
		sql_list.add(data);
		
		return data.id;
	}

	/**
	 * Linear search that returns null when no entry has the id.
	 */
	protected SQLData	SerachBuffer( int _id ){
		SQLData	ret = null;
		for(int i = 0;i < sql_list.size();i++){
			SQLData cell = sql_list.get(i);
			if (cell.id == _id) {
				ret = cell;
				break;
			}
		}
		return ret;
	}
	
	public void execSQL( int id, String _Cmd ){
		SQLData	data = SerachBuffer(id);
		if (data != null) {
	        data.db.execSQL( _Cmd );
		}
	}
	public void Prepare( int id, String _Cmd ){
		SQLData	data = SerachBuffer(id);
		if (data != null) {
			// A handle holds one cursor, so each new query closes the previous one.
			if (data.c != null) {
				data.c.close();
			}
	        data.c = data.db.rawQuery( _Cmd, null );
	        data.step = 0;
		}
	}

	/**
	 * Prepare must come first, since data.c is used without a check; the first call moves to the
	 * first row, later calls to the next, and ret[0] becomes 100 only when a row is available.
	 */
	public int[] Step(int id){
		int[] ret = { 0 };
		SQLData	data = SerachBuffer(id);
		if (data != null) {
			boolean suc;
			if (data.step == 0) {
				suc = data.c.moveToFirst();
			} else {
		        suc = data.c.moveToNext();
			}
			data.step++;
	        if(suc){
				ret[0] = 100;
	        }
		}
		return ret;
	}

	public int[] GetInt(int id){
		int[] ret = { 0 };
		SQLData	data = SerachBuffer(id);
		if (data != null) {
			if (data.c != null) {
				ret[0] = data.c.getInt(0);
			}
		}
		return ret;
	}
	
	public float[] GetFloat(int id){
		float[] ret = { 0 };
		SQLData	data = SerachBuffer(id);
		if (data != null) {
			if (data.c != null) {
				ret[0] = data.c.getFloat(0);
			}
		}
		return ret;
	}
	
	public String GetString(int id){
		String ret = "";
		SQLData	data = SerachBuffer(id);
		if (data != null) {
			if (data.c != null) {
				ret = data.c.getString(0);
			}
		}
        return ret;
	}
    
	public void CloseDB(int id){
		SQLData	data = SerachBuffer(id);
		if (data != null) {
			if (data.c != null) {
			    data.c.close();
			}
		    data.c = null;
		    data.db.close();
		    data.db = null;
			data.file_name = null;
			sql_list.remove(data);
		}
	}

};
