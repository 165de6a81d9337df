/*
 * Carries one alarm time as hour and minute, plus a database id and an on/off flag, all set by the
 * constructor and changeable by setters.
 */
package Model;

//アラームタイム送信用クラス
public class HOUR_MINUTE_CLASS {
    /**
     * These defaults are always overwritten by the only constructor, and setters store any int
     * unchecked.
     */
    int db_id=-1;
    int time_h=0;
    int time_m=0;
    boolean alarm=false;

    //コンストラクタ
    public HOUR_MINUTE_CLASS(int my_db_id,int my_h,int my_m,boolean my_do_alarm){
        db_id=my_db_id;
        time_h=my_h;
        time_m=my_m;
        alarm=my_do_alarm;
    }

    //ゲッターセッター
    public int getId() {
        return db_id;
    }
    public void setId(int id) {
        this.db_id=id;
    }
    //H
    public int getTimeH() {
        return time_h;
    }
    public void setTimeH(int h) {
        this.time_h=h;
    }
    //M
    public int getTimeM() {
        return time_m;
    }
    public void setTimeM(int m) {
        this.time_m=m;
    }
    //Flag
    public boolean getFlag() {
        return alarm;
    }
    public void setFlag(boolean flag) {
        this.alarm=flag;
    }
}
