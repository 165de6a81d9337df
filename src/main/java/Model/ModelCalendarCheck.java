/*
 * Plain mutable holder for one entry: two ids, two texts, a selected flag, a sort key, and an hour
 * and minute. The only constructor assigns every field, so the field defaults never survive;
 * afterwards each value has its own getter and setter, with isSelected for the flag.
 */
package Model;

public class ModelCalendarCheck {
	int db_id_m = 0;
	String text1 = null;
	String text2 = null;
	boolean selected = false;
	int sort = 0;
	int db_id_c = 0;
	int time_h = 0;
	int time_m = 0;
	//コンストラクタ
	public ModelCalendarCheck(int db_id_m, String text1, String text2, boolean selected, int sort, int db_id_c, int time_h, int time_m)
	{
		this.db_id_m = db_id_m;
		this.text1 = text1;
		this.text2 = text2;
		this.selected = selected;
		this.sort = sort;
		this.db_id_c = db_id_c;
		this.time_h = time_h;
		this.time_m = time_m;
	}

	public boolean isSelected() {
		return selected;
	}
	public void setSelected(boolean selected) {
		this.selected = selected;
	}
	public int getDbid() {
		return db_id_m;
	}
	public void setDbid(int db_id_m) {
		this.db_id_m = db_id_m;
	}
	public String getText1() {
		return this.text1;
	}
	public void setText1(String text1) {
		this.text1 = text1;
	}
	public String getText2() {
		return this.text2;
	}
	public void setText2(String text2) {
		this.text2 = text2;
	}
	public int getSort() {
		return this.sort;
	}
	public void setSort(int sort) {
		this.sort = sort;
	}
	/**
	 * Returns db_id_c, which is kept separate from the db_id_m value returned by getDbid.
	 */
	public int getDbidC() {
		return this.db_id_c;
	}
	public void setDbidC(int db_id_c) {
		this.db_id_c = db_id_c;
	}
	public int getTimeH() {
		return this.time_h;
	}
	public void setTimeH(int time_h) {
		this.time_h = time_h;
	}
	public int getTimeM() {
		return this.time_m;
	}
	public void setTimeM(int time_m) {
		this.time_m = time_m;
	}

	}
