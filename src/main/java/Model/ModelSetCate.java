/*
 * Pairs a numeric id with one text; the constructor sets both and setters replace them, with no
 * validation.
 */
package Model;

public class ModelSetCate {

    int _id = 0;
    String text = null;

    public ModelSetCate(
            int id,
            String text
    ){
        this._id = id;
        this.text = text;
    }

    public int getId() {
        return _id;
    }
    public void setId(int _id) {
        this._id = _id;
    }

    public String getText() {
        return text;
    }
    public void setText(String text) {
        this.text = text;
    }
}
