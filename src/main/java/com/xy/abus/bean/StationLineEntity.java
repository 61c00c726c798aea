package com.xy.abus.bean;

/**
 * One line direction through a station, as LineListActivity lists it.
 */
public class StationLineEntity extends BaseEntity {
    private Integer id;
    private String name;
    private String stationFirst;
    private String stationLast;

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
}
