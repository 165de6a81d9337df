/*
 * Holds a database id, a label text and a selected flag for one selectable category entry, all set
 * together by the constructor.
 */
package Model;

public class ModelSetMedCate {

    int db_id = 0;
    String text1 = null;
    /**
     * Mutable through setSelected, so a list can toggle the entry in place without rebuilding it.
     */
    boolean selected = false;

    public ModelSetMedCate(
            int db_id,
            String text1,
            boolean selected
    ){
        this.db_id = db_id;
        this.text1 = text1;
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
    public void setDbid(int db_id) {
        this.db_id = db_id;
    }

    public String getText1() {
        return text1;
    }
    public void setText1(String text1) {
        this.text1 = text1;
    }
}
