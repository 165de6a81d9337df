/*
 * Holds one taken-medicine check record: its id, the year, month and day, the medicine and time
 * ids, a flag, and the hour and minute. The fields follow the order of the columns the adapters
 * write into the check table, where the date parts are read back by column position. The class
 * only stores values; it does not validate a date or tie time_id to a time.
 */
package Model;

public class TB_NAME_CHECK_CLASS {
    private int id;
    private int year;
    private int month;
    private int day;
    private int med_id;
    private int time_id;
    private int check_flag;
    /**
     * These match the check_time_h and check_time_m columns. The adapters leave both at 0 for a
     * row whose sort value is 0, because they copy the time only for other sort values.
     */
    private int check_h;
    private int check_m;

    public TB_NAME_CHECK_CLASS(
            int id,
            int year,
            int month,
            int day,
            int med_id,
            int time_id,
            int check_flag,
            int check_h,
            int check_m)
    {
        this.id = id;
        this.year = year;
        this.month = month;
        this.day = day;
        this.med_id = med_id;
        this.time_id = time_id;
        this.check_flag = check_flag;
        this.check_h = check_h;
        this.check_m = check_m;
    }

    public int getId() {
        return id;
    }
    public void setId(int id) {
        this.id = id;
    }

    public int getYear() {
        return year;
    }
    public void setYear(int year) {
        this.year = year;
    }

    public int getMonth() { return month; }
    public void setMonth(int month) {
        this.month = month;
    }

    public int getDay() {
        return day;
    }
    public void setDay(int day) {
        this.day = day;
    }

    public int getMed_id() {
        return med_id;
    }
    public void setMed_id(int med_id) {
        this.med_id = med_id;
    }

    public int getTime_id() {
        return time_id;
    }
    public void setTime_id(int time_id) {
        this.time_id = time_id;
    }

    public int getCheck_flag() {
        return check_flag;
    }
    public void setCheck_flag(int check_flag) {
        this.check_flag = check_flag;
    }

    public int getCheck_h() {
        return check_h;
    }
    public void setCheck_h(int check_h) {
        this.check_h = check_h;
    }

    public int getCheck_m() {
        return check_m;
    }
    public void setCheck_m(int check_m) {
        this.check_m = check_m;
    }
}
