/*
 * Checks ProtocalUtil in both directions: getCheckValue appends a checksum to a hex frame, and
 * getMessageByStr splits a frame into header, order, length, payload and checksum, flagging
 * malformed frames through isResult. Runs under Robolectric.
 */
package yc.bluetooth.blealarm.utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The frame rules the device features rest on: header, order, length, payload, checksum. */
@RunWith(RobolectricTestRunner.class)
public class ProtocalUtilTest {

    @Test
    public void batteryFrameGivesItsFields() {
        // The expected checksum is the low byte of the byte sum: 5A+6B+05+00+01+64 = 0x12F, so 2F;
        // it comes back in lower case.
        String frame = ProtocalUtil.getCheckValue("5A6B05000164");
        assertEquals("5A6B050001642f", frame);
        // Lower case and spaces are accepted, yet the parsed fields come back in upper case.
        ProtocalUtil.CheckResult r = ProtocalUtil.getMessageByStr("5a 6b 05 00 01 64 2F");
        assertTrue(r.isResult);
        assertEquals("5A6B", r.headPacket);
        assertEquals("05", r.order);
        assertEquals(1, r.length);
        assertEquals("64", r.message);
        assertEquals("2F", r.checkValue);
    }

    @Test
    public void appCommandsAreValidFrames() {
        ProtocalUtil.CheckResult ring = ProtocalUtil.getMessageByStr("5A6B030000C8");
        assertTrue(ring.isResult);
        assertEquals("03", ring.order);
        // A zero-length payload yields an empty message, not null; 5A+6B+03+00+00 = 0xC8 gives the
        // checksum.
        assertEquals("", ring.message);
        ProtocalUtil.CheckResult alertOn = ProtocalUtil.getMessageByStr("5A6B06000101CD");
        assertEquals("06", alertOn.order);
        assertEquals("01", alertOn.message);
        assertEquals("00", ProtocalUtil.getMessageByStr("5A6B06000100CC").message);
    }

    @Test
    public void badFramesAreRefused() {
        assertNull(ProtocalUtil.getMessageByStr(null));
        assertFalse(ProtocalUtil.getMessageByStr("5A6B0").isResult);        // odd length
        assertFalse(ProtocalUtil.getMessageByStr("5A6B").isResult);         // too short
        assertFalse(ProtocalUtil.getMessageByStr("5A6B0500016430").isResult); // wrong checksum
        // length 2 claimed, one payload byte present
        assertFalse(ProtocalUtil.getMessageByStr(ProtocalUtil.getCheckValue("5A6B05000264")).isResult);
        // An odd-length hex input gets null rather than a checksum.
        assertNull(ProtocalUtil.getCheckValue("5A6"));
    }
}
