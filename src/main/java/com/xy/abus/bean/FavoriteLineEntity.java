package com.xy.abus.bean;

/**
 * A favourite line at one station: the line's id, direction and the station's number on it. The
 * arrival times are loaded separately into lineTime.
 */
public class FavoriteLineEntity extends BaseEntity {
    private Integer id;
    private String name;
    private Integer direction;
    private Integer number;
    private String stationFirst;
    private String stationLast;
    private String timeFirst;
    private String timeLast;
    private Integer favoriteId;
    private LineTimeEntity lineTime;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getDirection() {
        return direction;
    }

    public void setDirection(Integer direction) {
        this.direction = direction;
    }

    public Integer getNumber() {
        return number;
    }

    public void setNumber(Integer number) {
        this.number = number;
    }

    public String getStationFirst() {
        return stationFirst;
    }

    public void setStationFirst(String stationFirst) {
        this.stationFirst = stationFirst;
    }

    public String getStationLast() {
        return stationLast;
    }

    public void setStationLast(String stationLast) {
        this.stationLast = stationLast;
    }

    public String getTimeFirst() {
        return timeFirst;
    }

    public void setTimeFirst(String timeFirst) {
        this.timeFirst = timeFirst;
    }

    public String getTimeLast() {
        return timeLast;
    }

    public void setTimeLast(String timeLast) {
        this.timeLast = timeLast;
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
