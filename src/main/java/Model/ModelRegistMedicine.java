/*
 * Carries one medicine registration entry: an id, three texts and two flags. The constructor sets
 * them together and plain setters change them one at a time. Nothing here checks or links the
 * values; callers give them meaning.
 */
package Model;

public class ModelRegistMedicine {

    int _id = 0;
    String text1 = null;
    String text2 = null;
    String text3 = null;
    boolean isMandatory = false;
    boolean aster = false;

    public ModelRegistMedicine(
            int id,
            String text1,
            String text2,
            String text3,
            boolean isMandatory,
            boolean aster
    ){
        this._id = id;
        this.text1 = text1;
        this.text2 = text2;
        this.text3 = text3;
        this.isMandatory = isMandatory;
        this.aster = aster;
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

    public String getText2() {
        return text2;
    }
    public void setText2(String text2) {
        this.text2 = text2;
    }

    public String getText3() {
        return text3;
    }
    public void setText3(String text3) {
        this.text3 = text3;
    }

    public boolean isMandatory() {
        return isMandatory;
    }
    /**
     * The getter already uses the name isMandatory, so this setter takes the name setMandatory. It
     * writes the field without this, because the parameter name differs from the field name.
     */
    public void setMandatory(boolean mandatory) {
        isMandatory = mandatory;
    }

    public boolean isAster() {
        return aster;
    }
    public void setAster(boolean aster) {
        this.aster = aster;
    }
}
