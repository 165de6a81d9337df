/*
 * Serializable holder whose final fields carry the app, days and eventId values that the embedded
 * ad view accepts.
 */
package com.fenvelin.library.models;

import java.io.Serializable;

public class EmbeddedParam implements Serializable {

    public final String app;
    public final int days;
    public final int eventId;

    public EmbeddedParam(String app, int days, int eventId) {
        this.app = app;
        this.days = days;
        this.eventId = eventId;
    }

}
