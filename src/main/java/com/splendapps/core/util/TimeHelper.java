/*
 * Converts stored millisecond times into Date instants.
 */
package com.splendapps.core.util;

import java.util.Date;
import java.util.TimeZone;

public class TimeHelper {
    /**
     * A UTC time (such as File.lastModified) is already an instant; a local wall-clock time is
     * shifted by the zone's offset first.
     */
    public Date toLocalTime(long millis, boolean utc) {
        // With a zone offset of +3600000 ms, a local value of 10:00 becomes the instant 09:00 UTC.
        return new Date(utc ? millis : millis - TimeZone.getDefault().getOffset(millis));
    }
}
