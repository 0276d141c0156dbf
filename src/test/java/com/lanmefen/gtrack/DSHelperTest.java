/*
 * Checks how DSHelper.ResponseObject reads a JSON reply from bytes or a string. The error id and
 * message come from Response.Error, and isOk holds only for ErrorID 0. Input that is not JSON
 * gives ErrorID -1 and a default message. ifset walks a key path whose array indexes are given as
 * strings, returning the given default, here null, where the path breaks.
 */
package com.lanmefen.gtrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanmefen.gtrack.classes.DSHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class DSHelperTest {

    @Test
    public void responseReadsErrorAndNestedKeys() {
        String json = "{\"Response\":{\"Error\":{\"ErrorID\":7,\"ErrorDS\":\"Negato\"}},\"Data\":{\"list\":[{\"name\":\"uno\"}]}}";
        DSHelper.ResponseObject response = new DSHelper.ResponseObject(json.getBytes(StandardCharsets.UTF_8));
        assertFalse(response.isOk());
        assertEquals(7, response.getErrorID());
        assertEquals("Negato", response.getErrorDS());
        // "0" is used as an index into the "list" array. Index "1" is past its single element, so
        // the next lookup returns the default.
        assertEquals("uno", response.ifset(null, "Data", "list", "0", "name"));
        assertNull(response.ifset(null, "Data", "list", "1", "name"));
        assertTrue(new DSHelper.ResponseObject("{\"Response\":{\"Error\":{\"ErrorID\":0}}}").isOk());
    }

    @Test
    public void missingErrorGivesTheDefaults() {
        DSHelper.ResponseObject response = new DSHelper.ResponseObject("<html>not json</html>");
        assertEquals(-1, response.getErrorID());
        assertEquals("Errore sconosciuto", response.getErrorDS());
        assertFalse(response.isOk());
    }
}
