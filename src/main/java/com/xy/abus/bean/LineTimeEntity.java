package com.xy.abus.bean;

import java.io.Serializable;
import java.util.List;

/**
 * A line direction's stations and, for station number num, the seconds until the next three buses
 * (t1..t3, -1 where there is none) and where the running buses are.
 */
public class LineTimeEntity extends BaseEntity {
    private int num;
    private List<StationEntity> stations;
    private Integer t1;
    private Integer t2;
    private Integer t3;
    private List<BusLoc> locs;
    private LineEntity line;

    public int getNum() {
        return num;
    }

    public void setNum(int num) {
        this.num = num;
    }

    public List<StationEntity> getStations() {
        return stations;
    }

    public void setStations(List<StationEntity> stations) {
        this.stations = stations;
    }

    public Integer getT1() {
        return t1;
    }

    public void setT1(Integer t1) {
        this.t1 = t1;
    }

    public Integer getT2() {
        return t2;
    }

    public void setT2(Integer t2) {
        this.t2 = t2;
    }

    public Integer getT3() {
        return t3;
    }

    public void setT3(Integer t3) {
        this.t3 = t3;
    }

    public List<BusLoc> getLocs() {
        return locs;
    }

    public void setLocs(List<BusLoc> locs) {
        this.locs = locs;
    }

    public LineEntity getLine() {
        return line;
    }

    public void setLine(LineEntity line) {
        this.line = line;
    }

    /**
     * A running bus: the number of the station it is at (loc 0) or heading to from the one before
     * (loc 1).
     */
    public static class BusLoc implements Serializable {
        private int number;
        private int loc;

        public int getNumber() {
            return number;
        }

        public void setNumber(int number) {
            this.number = number;
        }

        public int getLoc() {
            return loc;
        }

        public void setLoc(int loc) {
            this.loc = loc;
        }
    }
}
