// Stand-in for the host program's API: only the members the plug-ins call.
package com.atlassian.confluence.core;

import com.atlassian.sal.api.timezone.TimeZoneManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import stubs.Host;

/** The host's time zone type: a wrapper of a java.util.TimeZone. */
public class TimeZone {
    private final java.util.TimeZone wrapped;

    private TimeZone(java.util.TimeZone wrapped) {
        this.wrapped = wrapped;
    }

    /** The zone of that id; an unknown or empty id gives the site's zone. */
    public static TimeZone getInstance(String id) {
        if (id == null || id.isEmpty() || !List.of(java.util.TimeZone.getAvailableIDs()).contains(id)) {
            return getInstance((java.util.TimeZone) null);
        }
        return new TimeZone(java.util.TimeZone.getTimeZone(id));
    }

    /** The zone wrapped; null gives the site's zone. */
    public static TimeZone getInstance(java.util.TimeZone zone) {
        return new TimeZone(zone != null ? zone : Host.get().service(TimeZoneManager.class).getDefaultTimeZone());
    }

    /** Every region zone (Area/City ids), west to east, then by id. */
    public static List<TimeZone> getSortedTimeZones() {
        List<TimeZone> zones = new ArrayList<>();
        for (String id : java.util.TimeZone.getAvailableIDs()) {
            if (id.contains("/") && !id.startsWith("Etc/") && !id.startsWith("SystemV/")) {
                zones.add(new TimeZone(java.util.TimeZone.getTimeZone(id)));
            }
        }
        zones.sort(Comparator.comparingInt((TimeZone zone) -> zone.wrapped.getRawOffset()).thenComparing(TimeZone::getID));
        return zones;
    }

    public String getID() {
        return wrapped.getID();
    }

    public java.util.TimeZone getWrappedTimeZone() {
        return wrapped;
    }

    /** The raw offset as sign, hours and minutes, e.g. "+0530" or "-0800"; "" for no offset. */
    public String getDisplayOffset() {
        int minutes = wrapped.getRawOffset() / 60000;
        if (minutes == 0) {
            return "";
        }
        return String.format("%s%02d%02d", minutes < 0 ? "-" : "+", Math.abs(minutes) / 60, Math.abs(minutes) % 60);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof TimeZone && ((TimeZone) other).getID().equals(getID());
    }

    @Override
    public int hashCode() {
        return getID().hashCode();
    }

    @Override
    public String toString() {
        return getID();
    }
}
