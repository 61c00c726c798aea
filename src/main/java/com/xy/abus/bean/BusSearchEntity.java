package com.xy.abus.bean;

/**
 * One search result: a line (type 1, status 1 when it is real-time) or a station (any other type).
 */
public class BusSearchEntity extends BaseEntity {
    private String name;
    private int type;
    private int status;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
