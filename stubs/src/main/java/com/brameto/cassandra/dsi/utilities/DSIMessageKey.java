// Stand-in for the absent host SDK: keys of the SDK's own messages.
package com.brameto.cassandra.dsi.utilities;

public enum DSIMessageKey
{
    NOT_IMPLEMENTED, CURSOR_NOT_SUPPORTED
}
