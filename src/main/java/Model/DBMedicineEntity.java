/*
 * Plain holder for one medicine row: every field is set through its setter and read through its
 * getter, and no value is checked. TB_NAME_MEDICINE_CLASS extends it and fills the inherited
 * fields through these same setters.
 */
package Model;

/**
 * One row of the medicine table. MedTrashDAO fills the columns up to memo by position; alart_flag
 * is set only through TB_NAME_MEDICINE_CLASS, so it stays 0 for rows MedTrashDAO reads.
 */
public class DBMedicineEntity {
    //DB保存
    private int _id;
    private String member;
    private String medicine;
    /**
     * get_y, get_m and get_d hold a year, month and day; TB_NAME_MEDICINE_CLASS returns get_m as
     * getMonth and treats it as zero-based, so January is 0.
     */
    private int get_y;
    private int get_m;
    private int get_d;
    private int period;
    private int interval;
    /**
     * A double, so amounts such as 0.5 are kept; the former database's regist_medicine stored
     * quantity as an integer.
     */
    private double quantity;
    private String unit;
    private String image;
    /**
     * check_flag, cate and memo have setters but no getters here, so this class gives no way to
     * read them back.
     */
    private int check_flag;
    private String check_times;
    private String cate;
    private String memo;
    private int alart_flag;

    public int get_id() {
        return _id;
    }
    public void set_id(int id) {
        this._id = id;
    }

    public String getMember() {return member;}
    public void setMember(String member) {this.member = member;}

    public String getMedicine() {return medicine;}
    public void setMedicine(String medicine) {this.medicine = medicine;}

    public int getGet_y() {return get_y;}
    public void setGet_y(int get_y) {this.get_y = get_y;}

    public int getGet_m() {return get_m;}
    public void setGet_m(int get_m) {this.get_m = get_m;}

    public int getGet_d() {return get_d;}
    public void setGet_d(int get_d) {this.get_d = get_d;}

    public int getPeriod() {return period;}
    public void setPeriod(int period) {this.period = period;}

    public int getInterval() {return interval;}
    public void setInterval(int interval) {this.interval = interval;}

    public double getQuantity() {return quantity;}
    public void setQuantity(double quantity) {this.quantity = quantity;}

    public String getUnit() {return unit;}
    public void setUnit(String unit) {this.unit = unit;}

    public String getImage() {return image;}
    public void setImage(String image) {this.image = image;}

    public void setCheck_flag(int check_flag) {this.check_flag = check_flag;}

    public String getCheck_times() {return check_times;}
    public void setCheck_times(String check_times) {this.check_times = check_times;}

    public void setCate(String cate) {this.cate = cate;}

    public void setMemo(String memo) {this.memo = memo;}

    public int getAlart_flag() {return alart_flag;}
    public void setAlart_flag(int alart_flag) {this.alart_flag = alart_flag;}
}
