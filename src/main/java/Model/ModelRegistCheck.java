package Model;

/**
 * Holds an id, a title, a description, the switch state and a mandatory flag. Only selected is
 * likely to change after construction, through setSelected.
 */
public class ModelRegistCheck {

    int _id = 0;
    String text1 = null;
    String text2 = null;
    boolean selected = false;
    boolean isMandatory = false;

    public ModelRegistCheck(
            int id,
            String text1,
            String text2,
            boolean selected,
            boolean isMandatory
    ){
        this._id = id;
        this.text1 = text1;
        this.text2 = text2;
        this.selected = selected;
        this.isMandatory = isMandatory;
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

    public boolean isSelected() {
        return selected;
    }
    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
