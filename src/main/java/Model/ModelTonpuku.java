/*
 * Pairs an id with one text for a single entry; the constructor sets both and the setters replace
 * either afterwards.
 */
package Model;

public class ModelTonpuku {

    int _id = 0;
    String text1 = null;

    public ModelTonpuku(
            int id,
            String text1
    ){
        this._id = id;
        this.text1 = text1;
    }

    public int getId() {
        return _id;
    }
    public void setId(int _id) {
        this._id = _id;
    }

    public String getText1() {
        return text1;
    }
    public void setText1(String text1) {
        this.text1 = text1;
    }
}
