package com.xy.abus.bean;

/**
 * One line direction through a station, as LineListActivity lists it: its id, name, and first and
 * last stations.
 */
public class StationLineEntity extends LineEntity {
}
