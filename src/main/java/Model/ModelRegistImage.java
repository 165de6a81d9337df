package Model;

/**
 * Holds an id, a label and an image URI string (text2). An empty text2 means no image.
 */
public class ModelRegistImage {

    int _id = 0;
    String text1 = null;
    String text2 = null;

    public ModelRegistImage(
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
