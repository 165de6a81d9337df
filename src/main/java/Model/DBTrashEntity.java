/*
 * Plain holder pairing a record id with a med_id value, read and written through getters and
 * setters.
 */
package Model;

//DBクラス
public class DBTrashEntity {
    //DB保存
    private int _id;
    private int med_id;

    public int get_id() {
        return _id;
    }
    public void set_id(int id) {
        this._id = id;
    }

    public int getMed_id() {return med_id;}
    public void setMed_id(int med_id) {this.med_id = med_id;}
}
