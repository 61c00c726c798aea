/*
 * Groups favourites by station: the station name plus its favourite line directions, each of which
 * can carry a separately loaded LineTimeEntity. The lines field is null until set.
 */
package com.xy.abus.bean;

import java.util.List;

/**
 * A station with the user's favourite lines through it.
 */
public class FavoriteStationEntity extends BaseEntity {
    private String name;
    private List<FavoriteLineEntity> lines;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<FavoriteLineEntity> getLines() {
        return lines;
    }

    public void setLines(List<FavoriteLineEntity> lines) {
        this.lines = lines;
    }
}
