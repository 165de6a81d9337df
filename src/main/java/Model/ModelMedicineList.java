/*
 * Holds one medicine row for a list: an id, an image reference, two display texts and two ints
 * that AdapterMedicineList reads to choose a status label. The only constructor assigns every
 * field, so the field initial values are never seen on an instance built here. The setters change
 * a row after construction.
 */
package Model;

public class ModelMedicineList {

    int _id = 0;
    String image_name = "no_image";
    String text1 = null;
    String text2 = null;
    int set_flag = 0;
    /**
     * AdapterMedicineList shows its blue 頓服薬 label when this is 7, and checks this before
     * set_flag.
     */
    int interval = 0;

    public ModelMedicineList(
            int id,
            String image_name,
            String text1,
            String text2,
            int set_flag,
            int interval
    ){
        this._id = id;
        this.image_name = image_name;
        this.text1 = text1;
        this.text2 = text2;
        this.set_flag = set_flag;
        this.interval = interval;
    }

    public int getId() {
        return _id;
    }
    public void setId(int _id) {
        this._id = _id;
    }

    public String getImage() {
        return image_name;
    }
    public void setImage(String image_name) {
        this.image_name = image_name;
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

    public int getFlag() {
        return set_flag;
    }
    public void setFlag(int set_flag) {
        this.set_flag = set_flag;
    }

    public int getInterval() {
        return interval;
    }
    public void setInterval(int interval) {
        this.interval = interval;
    }

}
