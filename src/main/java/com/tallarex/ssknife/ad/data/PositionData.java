package com.tallarex.ssknife.ad.data;

/**
 * The raw touch coordinates of a click, sent as JSON in a "OneMob" ad's click URL.
 */
public class PositionData {
    public String downX;
    public String downY;
    public String upX;
    public String upY;
}
