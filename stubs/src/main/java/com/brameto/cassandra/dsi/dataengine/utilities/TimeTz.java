// Stand-in for the absent host SDK: a time of day with the calendar of its time zone.
package com.brameto.cassandra.dsi.dataengine.utilities;

import java.sql.Time;

public class TimeTz extends Time
{
    public TimeTz(long time)
    {
        super(time);
    }
}
