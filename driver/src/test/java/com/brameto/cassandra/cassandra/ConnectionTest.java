/*
 * Checks connecting through the run commands of HostTest: a login followed by a query on
 * system.local, rejection of missing and invalid connection keys with their messages, and failures
 * for a wrong password and for no credentials.
 */
package com.brameto.cassandra.cassandra;

import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ConnectionTest extends HostTest
{
    @Test
    public void connectsWithUserAndPasswordAndReadsTheServer()
    {
        assertEquals("connected", run("connect " + LOGIN));
        String out = run("cql SELECT release_version FROM system.local");
        // The output is the column header, a newline, then the value, here a 5.0 release.
        assertTrue(out, out.matches("release_version\n5\\.0\\.\\d+"));
    }

    @Test
    public void refusesMissingAndInvalidKeys()
    {
        // AuthMech=1 without Host fails on the missing required key.
        assertThat(run("connect AuthMech=1;UID=cassandra;PWD=cassandra"),
            containsString("The connection property Host is required."));
        assertThat(run("connect " + LOGIN.replace("UID=cassandra;", "")),
            containsString("The connection property UID is required."));
        assertThat(run("connect " + LOGIN + ";Port=70000"),
            containsString("Invalid value for the connection property Port: 70000"));
        assertThat(run("connect " + LOGIN + ";AuthMech=5"),
            containsString("Invalid value for the connection property AuthMech: 5"));
        // 8 parses but is not one of the allowed consistency codes.
        assertThat(run("connect " + LOGIN + ";TunableConsistency=8"),
            containsString("Invalid value for the connection property TunableConsistency: 8"));
        assertThat(run("connect " + LOGIN + ";EnablePaging=yes"),
            containsString("Invalid value for the connection property EnablePaging: yes"));
    }

    @Test
    public void refusesWrongPasswordAndNoLogin()
    {
        assertThat(run("connect " + LOGIN.replace("PWD=cassandra", "PWD=wrong")),
            containsString("Failed to connect to " + HOST + ":9042: Authentication error"));
        // With only Host given, the default port 9042 appears in the failure message.
        assertThat(run("connect Host=" + HOST), containsString("Failed to connect to " + HOST + ":9042"));
    }
}
