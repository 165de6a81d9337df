/*
 * Reads and writes the trash table, whose rows point at medicine rows by med_id, and uses it to
 * split the medicine table into trashed and kept lists. The DAO holds one SQLiteDatabase handle,
 * either given directly or opened writable through a HelperTable, and every method runs on it
 * without closing it. Medicine rows become DBMedicineEntity objects in insertEntity, which reads
 * columns by position and so follows the column order from HelperTable.onCreate. deleteAll empties
 * the trash by removing each listed medicine row together with its trash rows.
 */
package Model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class MedTrashDAO {
	
	private static final String TABLE_TRASH = "table_trash";  // trash table name
	
	private static final String COLUMN_ID = "_id";  // column 1
	private static final String COLUMN_MED_ID = "med_id";  // column 2

    private static final String[] COLUMNS = { COLUMN_ID, COLUMN_MED_ID };

    /**
     * Shared by every method and never closed in this class; whoever owns the DAO decides when the
     * handle is closed.
     */
    private SQLiteDatabase db;
	
	public MedTrashDAO(SQLiteDatabase db) {
		this.db = db;
	}
	
	public MedTrashDAO(Context c){
		HelperTable helperTable = new HelperTable(c);
		db = helperTable.getWritableDatabase();
	}

	//明細からおゴミ箱情報を絞り込み
	public ArrayList<DBMedicineEntity> findMedicineTrashOnly(){
		
		ArrayList<DBMedicineEntity> Lstmedicine = new ArrayList<DBMedicineEntity>();
		List<DBTrashEntity> LstTrash = findAll();
		
		for (DBTrashEntity trash:LstTrash) {
			Lstmedicine.add(findMedicineById(trash.getMed_id()));
		}
		
		return Lstmedicine;
	}
	
	public ArrayList<DBMedicineEntity> findMedicineAllWithoutTrash(){
		
		List<DBTrashEntity> LstTrash = findAll();
		ArrayList<DBMedicineEntity> Lstmedicine = findMedicineListAll();
		ArrayList<Integer> removeList = new ArrayList<Integer>();
		System.out.println("ゴミ箱リスト:" + LstTrash.size());
		System.out.println("お薬リスト:" + Lstmedicine.size());
		
		// Matching needs both lists to be non-empty. If either is empty, removeList stays empty
		// and the full medicine list comes back unchanged.
		if(!LstTrash.isEmpty() && !Lstmedicine.isEmpty()){
			int removeCount = 0;
			for (DBMedicineEntity medicine:Lstmedicine) {
				for (DBTrashEntity trash:LstTrash) {
					System.out.println(medicine.get_id() + " : " +  trash.getMed_id());
					if(medicine.get_id() == trash.getMed_id()){
						removeList.add(removeCount);
						break;	// each index once, even when the trash lists this medicine twice
					}
				}
				// removeCount is the position of the current medicine in Lstmedicine, so
				// removeList collects indices in ascending order.
				removeCount++;	
			}
		}
		
		// 削除済みの件数だけインデックスをずらして取り除く
		int removeGap = 0;
		// index is a primitive int, so ArrayList.remove(int) removes by position. For example,
		// with indices 1 and 3 in a list of five, the calls are remove(1) and then remove(2),
		// which is the element first at 3.
		for (int index:removeList) {
			System.out.println(index);
			Lstmedicine.remove(index - removeGap);
			removeGap++;
		}
		
		return Lstmedicine;
	}
	
	/**
	 * Returns the trash rows ordered by _id, or an empty list when the table is empty. Unlike
	 * getTrashAll, this method lets an SQLException propagate.
	 */
	public List<DBTrashEntity> findAll() {
        List<DBTrashEntity> LstTrash = new ArrayList<DBTrashEntity>();

     // 1. build the query
        Cursor cursor = 
                db.query(TABLE_TRASH, // a. table
                COLUMNS, // b. column names
                null, // c. selections 
                null, // d. selections args
                null, // e. group by
                null, // f. having
                COLUMN_ID); // g. order by

        // 2. if we got results read every row
        if (cursor.moveToFirst()) {
        	cursor.moveToFirst();
			// Runs getCount times and steps the cursor forward after each row, starting from the
			// first row.
			for (int i = 0; i < cursor.getCount(); i++) {
				DBTrashEntity entity = new DBTrashEntity(); //各行毎レコードクラス
				entity.set_id(cursor.getInt(0));
				entity.setMed_id(cursor.getInt(1));
				LstTrash.add(entity);
				cursor.moveToNext();
			}
		}

        cursor.close();
        return LstTrash;
    }
	
	/**
	 * Expects the _id to exist. With no match, moveToNext leaves the cursor past the end and the
	 * getInt calls throw.
	 */
	public DBTrashEntity findById(int id) {
        // 1. build the query
        String whereClause = COLUMN_ID+"="+id;
        Cursor cursor = 
                db.query(TABLE_TRASH, // a. table
                COLUMNS, // b. column names
                whereClause, // c. selections 
                null, // d. selections args
                null, // e. group by
                null, // f. having
                null); // g. order by

        cursor.moveToNext();
        
        DBTrashEntity entity = new DBTrashEntity();
        entity.set_id(cursor.getInt(0));
        entity.setMed_id(cursor.getInt(1));
        
        cursor.close();
        
        return entity;
    }
	
	// the insert() method from SQLiteDatabase class insert new records to a database
	public long insert(int med_id) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_MED_ID, med_id);
        return db.insert(TABLE_TRASH, null, values);
    }
	
	// to update a particular database record
	public int update(DBTrashEntity trashEntity) {
		ContentValues values = new ContentValues();
		values.put(COLUMN_MED_ID, trashEntity.getMed_id());
        String whereClause = COLUMN_ID+"="+trashEntity.get_id();

        return  db.update(TABLE_TRASH, values, whereClause, null);
    }
	
	// to delete an original record, the delete() method from SQLiteDatabase class is to be used
	public int delete(int id) {
        String whereClause = COLUMN_ID+"="+id;

        return  db.delete(TABLE_TRASH, whereClause, null);
    }
	
	/**
	 * Removes every trash row that points at this medicine, so duplicates go in one call.
	 */
	public int deleteByMedid(int id) {
        String whereClause = COLUMN_MED_ID+"="+id;

        return  db.delete(TABLE_TRASH, whereClause, null);
    }
	
	/**
	 * The trash list is read once, before anything is deleted. deleteMed already removes all trash
	 * rows for each medicine, so the delete by trash _id that follows finds its row gone and
	 * returns 0.
	 */
	public void deleteAll() {
		
		List<DBTrashEntity> LstTrash = findAll();
		
		for (DBTrashEntity trash:LstTrash) {
			deleteMed(trash.getMed_id());
			delete(trash.get_id());
		}
    }

	/**
	 * Removes the trash links first and then the medicine row. The return is 0 or 1, since _id is
	 * the medicine table's primary key.
	 */
	public int deleteMed(int id) {
		deleteByMedid(id);
		
        String whereClause = "_id"+"="+id;

        return  db.delete(HelperTable.tb_name_medicine, whereClause, null);
    }
	
	/**
	 * On SQLException it logs the error and returns the entity built by the no-argument
	 * constructor.
	 */
	public DBMedicineEntity findMedicineById(int med_id) {
		String sql = "select * from "+HelperTable.tb_name_medicine+" where _id="+med_id+";";
		DBMedicineEntity entity = new DBMedicineEntity(); //各行毎レコードクラス
		try {
			SQLiteCursor cursor = (SQLiteCursor)db.rawQuery(sql, null);

			cursor.moveToFirst();
			entity = insertEntity(cursor);
			cursor.close();
		} catch (SQLException e) {
			Log.e("ERROR", e.toString());
		}
		return entity;
	}
	/**
	 * Returns every medicine row in query order, or an empty list when the table is empty or the
	 * query throws SQLException.
	 */
	public ArrayList<DBMedicineEntity> findMedicineListAll() {
		String sql = "select * from "+HelperTable.tb_name_medicine;
		ArrayList<DBMedicineEntity> Lstmedicine = new ArrayList<DBMedicineEntity>();
		try {
			SQLiteCursor cursor = (SQLiteCursor)db.rawQuery(sql, null);
			
			if (cursor.moveToFirst()) {
				cursor.moveToFirst();
				for (int i = 0; i < cursor.getCount(); i++) {
					DBMedicineEntity entity = insertEntity(cursor);
					Lstmedicine.add(entity);
					cursor.moveToNext();
				}
			}
			cursor.close();
		} catch (SQLException e) {
			Log.e("ERROR", e.toString());
		}
		return Lstmedicine;
	}
	/**
	 * Gives the same rows as findAll, but with no ordering and with SQLException caught. Reading
	 * positions 0 and 1 from select * relies on the trash table storing _id first and med_id
	 * second.
	 */
	public ArrayList<DBTrashEntity> getTrashAll() {
		String sql = "select * from "+HelperTable.tb_name_trash;
		ArrayList<DBTrashEntity> LstTrash = new ArrayList<DBTrashEntity>();
		try {
			SQLiteCursor cursor = (SQLiteCursor)db.rawQuery(sql, null);
			
			if (cursor.moveToFirst()) {
				cursor.moveToFirst();
				for (int i = 0; i < cursor.getCount(); i++) {
					DBTrashEntity entity = new DBTrashEntity(); //各行毎レコードクラス
					entity.set_id(cursor.getInt(0));
					entity.setMed_id(cursor.getInt(1));
					LstTrash.add(entity);
					cursor.moveToNext();
				}
			}
			cursor.close();
		} catch (SQLException e) {
			Log.e("ERROR", e.toString());
		}
		return LstTrash;
	}
	//各行毎の内容をエンティティクラスへ取り込み
	public DBMedicineEntity insertEntity(SQLiteCursor cursor){
		DBMedicineEntity entity = new DBMedicineEntity(); //各行毎レコードクラス
		//entity コアデータ
		entity.set_id(cursor.getInt(0));//ＮＯ
		entity.setMember(cursor.getString(1));
		entity.setMedicine(cursor.getString(2));
		entity.setGet_y(cursor.getInt(3));
		entity.setGet_m(cursor.getInt(4));
		entity.setGet_d(cursor.getInt(5));
		entity.setPeriod(cursor.getInt(6));
		entity.setInterval(cursor.getInt(7));
		// quantity is read back as a float, whichever way SQLite stored the Double.
		entity.setQuantity(cursor.getFloat(8));
		entity.setUnit(cursor.getString(9));
		entity.setImage(cursor.getString(10));
		entity.setCheck_flag(cursor.getInt(11));
		entity.setCheck_times(cursor.getString(12));
		entity.setCate(cursor.getString(13));
		entity.setMemo(cursor.getString(14));
		
		return entity;
	}
}
