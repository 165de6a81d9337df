package Model;

/**
 * One medicine row as the alarms need it: the DBMedicineEntity columns plus manor_mode and
 * seek_sound. getId, getYear, getMonth and getDay read the inherited _id and get_y/m/d, so the
 * month is zero-based. A seek_sound of -1 means no volume was saved.
 */
public class TB_NAME_MEDICINE_CLASS extends DBMedicineEntity {
    private int manor_mode;
    private int seek_sound;

    public TB_NAME_MEDICINE_CLASS(
            int id,
            int year,
            int month,
            int day,
            int period,
            int interval,
            String medicine,
            double quantity,
            String unit,
            String check_times,
            int alart_flag,
            int manor_mode,
            int seek_sound)
    {
        set_id(id);
        setGet_y(year);
        setGet_m(month);
        setGet_d(day);
        setPeriod(period);
        setInterval(interval);
        setMedicine(medicine);
        setQuantity(quantity);
        setUnit(unit);
        setCheck_times(check_times);
        setAlart_flag(alart_flag);
        this.manor_mode = manor_mode;
        this.seek_sound = seek_sound;
    }

    public int getId() {
        return get_id();
    }

    public int getYear() {
        return getGet_y();
    }

    public int getMonth() {
        return getGet_m();
    }

    public int getDay() {
        return getGet_d();
    }

    public int getManor_mode() {
        return manor_mode;
    }

    public int getSeek_sound() {
        return seek_sound;
    }
}
