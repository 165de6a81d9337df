package Model;

/**
 * One dose time: the time row's _id with its hour and minute (time_h, time_m).
 */
public class TB_NAME_TIME_CLASS {
    private int id;
    private int hour;
    private int minute;

    public TB_NAME_TIME_CLASS(
            int id,
            int hour,
            int minute)
    {
        this.id = id;
        this.hour = hour;
        this.minute = minute;
    }

    public int getId() {
        return id;
    }

    public int getHour() {
        return hour;
    }

    public int getMinute() {
        return minute;
    }
}
