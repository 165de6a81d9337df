/*
 * Holds an integer id and a name string, both set by the constructor and exposed through
 * getId/setId and getText1/setText1.
 */
package Model;

public class MED_ID_CLASS {

	int db_id = -1;
	String med_name = "";
	//ここからコンストラクタ （このクラスでもっているインスタンス変数に実際に値を格納する）
		public MED_ID_CLASS(int db_id, String med_name) {
			this.db_id = db_id;
			this.med_name = med_name;
		}

		public int getId() {
			return this.db_id;
		}
		public void setId(int db_id) {
			this.db_id = db_id;
		}
		public String getText1() {
			return this.med_name;
		}
		public void setText1(String med_name) {
			this.med_name = med_name;
		}
}
