package Model;

/**
 * Holds an id, a label (text1) and the value shown beside it (text2). The constructor replaces
 * all three defaults.
 */
public class ModelRegistName {

    int _id = 0;
    String text1 = null;
    String text2 = null;

    public ModelRegistName(
            int id,
            String text1,
            String text2
    ){
        this._id = id;
        this.text1 = text1;
        this.text2 = text2;
    }

    public String getText1() {
        return text1;
    }

    public String getText2() {
        return text2;
    }
}
