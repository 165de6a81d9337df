package org.torvolor.view.calendar;

/**
 * One day of the calendar: year, one-based month and day, and whether it is a holiday.
 */
public class DateInfo {

    public int year;
    public int month;
    public int day;
    public boolean isHoliday = false;

    public DateInfo(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;
    }

    public int getDay() {
        return day;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof DateInfo)) return false;
        DateInfo d = (DateInfo) o;
        return year == d.year && month == d.month && day == d.day;
    }

    @Override
    public int hashCode() {
        return (year * 100 + month) * 100 + day;
    }
}
