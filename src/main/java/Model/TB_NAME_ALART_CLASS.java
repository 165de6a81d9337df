/*
 * Holds one alert record as two ints, an id and a check number, both set by the constructor and
 * each replaceable through its own setter.
 */
package Model;

public class TB_NAME_ALART_CLASS {
    private int id;
    private int check_num;

    public TB_NAME_ALART_CLASS(
            int id,
            int check_num)
    {
        this.id = id;
        this.check_num = check_num;
    }

    public int getId() {
        return id;
    }
    public void setId(int _id) {
        this.id = _id;
    }

    public int getCheck_num() {
        return check_num;
    }
    public void setCheck_num(int _check_num) {
        this.check_num = _check_num;
    }

}
