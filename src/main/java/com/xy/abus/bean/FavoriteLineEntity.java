package com.xy.abus.bean;

/**
 * A favourite line direction at one station: the station's number on it and the favourite's id.
 * The arrival times are loaded separately into lineTime.
 */
public class FavoriteLineEntity extends LineEntity {
    private Integer number;
    private Integer favoriteId;
    private LineTimeEntity lineTime;

    public Integer getNumber() {
        return number;
    }

    public void setNumber(Integer number) {
        this.number = number;
    }

    public Integer getFavoriteId() {
        return favoriteId;
    }

    public void setFavoriteId(Integer favoriteId) {
        this.favoriteId = favoriteId;
    }

    public LineTimeEntity getLineTime() {
        return lineTime;
    }

    public void setLineTime(LineTimeEntity lineTime) {
        this.lineTime = lineTime;
    }
}
