package com.xy.abus.bean;

import java.io.Serializable;

/**
 * Serializable base of the beans, so they can be cached in ACache and put into an Intent.
 */
public class BaseEntity implements Serializable {
}
