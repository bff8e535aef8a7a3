package com.newland.acquire.core;

import static com.newland.acquire.core.Terminal.frame;
import static com.newland.acquire.core.Terminal.reply;
import static org.junit.Assert.assertEquals;

import com.newland.acquire.core.params.ParamsUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/**
 * Each request type answered through CupParser, as SocketServer hands frames to it.
 */
@RunWith(RobolectricTestRunner.class)
public class TransHostTest {

    @Before
    public void setUp() throws Exception {
        Terminal.reset();
        ParamsUtils.setString("_TYPE", "0");
    }

    private static Map<Integer, String> send(String... fields) throws Exception {
        return reply(new CupParser().handle(frame(fields)));
    }

    @Test
    public void sale() throws Exception {
        Map<Integer, String> r = send("0=0200", "2=6222021234567890123", "3=000000", "4=1000", "11=000001",
                "22=021", "25=00", "41=TERM0001", "42=MERCHANT0000001", "49=156", "52=1122334455667788", "64=00");
        assertEquals("0210", r.get(0));
        assertEquals("00", r.get(39));
        assertEquals("6222021234567890123", r.get(2));
    }
}
