package Model;

/**
 * Holds a time row's database id, its name, the time as "HH:MM" and a selection state. Only
 * selected is likely to change after construction, through setSelected.
 */
public class ModelSetDrinkTime {

    int db_id = 0;
    String text1 = null;
    String text2 = null;
    boolean selected = false;

    public ModelSetDrinkTime(
            int db_id,
            String text1,
            String text2,
            boolean selected
    ){
        this.db_id = db_id;
        this.text1 = text1;
        this.text2 = text2;
        this.selected = selected;
    }

    public boolean isSelected() {
        return selected;
    }
    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public int getDbid() {
        return db_id;
    }

    public String getText1() {
        return text1;
    }

    public String getText2() {
        return text2;
    }
}
