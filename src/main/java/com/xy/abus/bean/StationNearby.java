/*
 * A station near the user: its name, its distance as whole metres in an int, and the lines
 * stopping there, each wrapped in LineName.
 */
package com.xy.abus.bean;

import java.io.Serializable;
import java.util.List;

/**
 * A station near the user, its distance in metres and the lines through it.
 */
public class StationNearby extends BaseEntity {
    private String name;
    private int distance;
    private List<LineName> lines;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getDistance() {
        return distance;
    }

    public void setDistance(int distance) {
        this.distance = distance;
    }

    public List<LineName> getLines() {
        return lines;
    }

    public void setLines(List<LineName> lines) {
        this.lines = lines;
    }

    /**
     * Holds only a line name. Implementing Serializable lets a StationNearby be serialized
     * together with its list of these.
     */
    public static class LineName implements Serializable {
        private String name;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }
}
