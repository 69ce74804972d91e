// Stand-in for the absent host SDK: an instant with the calendar of the time zone it was given in.
package com.brameto.cassandra.dsi.dataengine.utilities;

import java.sql.Timestamp;
import java.util.Calendar;

public class TimestampTz extends Timestamp
{
    private final Calendar m_calendar;

    public TimestampTz(long time, Calendar calendar)
    {
        super(time);
        m_calendar = calendar;
    }

    public Calendar getTimezoneCalendar()
    {
        return m_calendar;
    }

    /** The instant as a plain timestamp; the stand-in holds instants, so nothing is shifted. */
    public Timestamp getAdjustedTimestamp()
    {
        Timestamp adjusted = new Timestamp(getTime());
        adjusted.setNanos(getNanos());
        return adjusted;
    }
}
