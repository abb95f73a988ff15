/*
 * Holds one alert: a time in GMT seconds, subject, message, a location point and a name, plus
 * unit, alert number, address and nearby map entities that are set separately. The Cursor
 * constructor reads a fixed column order, and toString renders subject, message and local date on
 * three lines.
 */
package com.zenvavel.base.model;

import android.database.Cursor;

import com.zenvavel.base.util.ZENVAVELTime;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Alert {

    private int unitId = 0;
    private int alertNumber = 0;
    private int datestamp = 0;
    private String message = null;
    private String subject = null;
    private int gId = 0;
    private Point point = null;
    private String name = null;
    private String address = null;

    /**
     * Starts as an empty list; the setter stores the caller's list reference as given.
     */
    protected List<MapEntity> proximatedLocations = new ArrayList<>();

    public Alert () {
        this(null);
    }

    /**
     * Reads the row the cursor is positioned on by column index, so the query must return
     * datestamp, message, subject, gId, two scaled coordinates and name in that order. A null
     * cursor leaves every field at its default.
     */
    public Alert(Cursor cursor) {

        if (cursor != null) {
            datestamp = cursor.getInt(0);
            message = cursor.getString(1);
            subject = cursor.getString(2);
            gId = cursor.getInt(3);
            // Coordinates arrive as integers scaled by 100000, so 5123456 becomes 51.23456.
            point = new Point(cursor.getInt(4) / 100000f, cursor.getInt(5) / 100000f);
            name = cursor.getString(6);
        }
    }

    public void setUnitId(int unitId) {
        this.unitId = unitId;
    }

    public int getUnitId() {
        return unitId;
    }

    public void setAlertNumber(int alertNumber) {
        this.alertNumber = alertNumber;
    }

    public int getAlertNumber() {
        return alertNumber;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getSubject() {
        return subject;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public void setDatestamp(int datestamp) {
        this.datestamp = datestamp;
    }

    public int getDatestamp() {
        return datestamp;
    }

    public void setGid(int gid) {
        this.gId = gid;
    }

    public int getGid() {
        return gId;
    }

    public void setPoint(Point point) {
        this.point = point;
    }

    public Point getPoint() {
        return point;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getAddress() {
        return address;
    }

    public void setProximatedLocations(List<MapEntity> proximatedLocations) {
        this.proximatedLocations = proximatedLocations;
    }

    public List<MapEntity> getProximatedLocations() {
        return proximatedLocations;
    }

    @Override
    public String toString() {
        // A null subject or message prints as the text null through String.format.
        String convertedTime = ZENVAVELTime.getLocalDateFromGMTSeconds(datestamp);

        return String.format(Locale.getDefault(),"%s%n%s%n%s", subject, message,convertedTime);
    }
}
