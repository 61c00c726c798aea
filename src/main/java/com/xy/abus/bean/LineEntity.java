/*
 * One line direction as the API returns it: its id, name and direction, its two end stations, its
 * first and last times as strings, and a status. The status field is a primitive int, so it is 0
 * when unset, while the Integer fields stay null. FavoriteLineEntity and StationLineEntity reuse
 * these fields.
 */
package com.xy.abus.bean;

/**
 * One direction of a line, from its first to its last station.
 */
public class LineEntity extends BaseEntity {
    /**
     * The status value of a direction with real-time data; the default 0 is not this value.
     */
    public static final int STATUS_REALTIME = 1;

    private Integer id;
    private String name;
    private Integer direction;
    private String stationFirst;
    private String stationLast;
    private String timeFirst;
    private String timeLast;
    private int status;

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

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
