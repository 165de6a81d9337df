package Model;

/**
 * Holds an id, a label, the value shown beside it and the memo text (text3). The constructor
 * replaces all four defaults.
 */
public class ModelRegistMemo {

    int _id = 0;
    String text1 = null;
    String text2 = null;
    String text3 = null;

    public ModelRegistMemo(
            int id,
            String text1,
            String text2,
            String text3
    ){
        this._id = id;
        this.text1 = text1;
        this.text2 = text2;
        this.text3 = text3;
    }

    public String getText1() {
        return text1;
    }

    public String getText2() {
        return text2;
    }

    public String getText3() {
        return text3;
    }
}
