/*
 * A stop on one line direction: its id, its name, its position number along the direction,
 * fixed-point coordinates, and a favourite id that stays null until set.
 */
package com.xy.abus.bean;

/**
 * A station on one line direction. Latitude and longitude are degrees times 10^6.
 */
public class StationEntity extends BaseEntity {
    private Integer id;
    private String name;
    private int number;
    /**
     * Divide by 1e6 for degrees, e.g. 31230416 is 31.230416. An int covers the full ±180° range,
     * since 180000000 is below 2^31.
     */
    private int latitude;
    private int longitude;
    private Integer favoriteId;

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

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public int getLatitude() {
        return latitude;
    }

    public void setLatitude(int latitude) {
        this.latitude = latitude;
    }

    public int getLongitude() {
        return longitude;
    }

    public void setLongitude(int longitude) {
        this.longitude = longitude;
    }

    public Integer getFavoriteId() {
        return favoriteId;
    }

    public void setFavoriteId(Integer favoriteId) {
        this.favoriteId = favoriteId;
    }
}
