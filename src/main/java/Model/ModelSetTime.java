package Model;

/**
 * Holds a time row's _id, its name (text1) and the time as "HH:MM" (text2). The constructor
 * replaces all three defaults.
 */
public class ModelSetTime {

    int _id = 0;
    String text1 = null;
    String text2 = null;

    public ModelSetTime(
            int id,
            String text1,
            String text2
    ){
        this._id = id;
        this.text1 = text1;
        this.text2 = text2;
    }

    public int getId() {
        return _id;
    }

    public String getText1() {
        return text1;
    }

    public String getText2() {
        return text2;
    }
}
