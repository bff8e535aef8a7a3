/*
 * Checks the forwarding settings screen. It shows the stored PORT and an IPv4 address of this
 * machine; a save writes the edited port to PORT and the shown address to FORWARD_TO_IP, logs the
 * pair, and finishes the activity.
 */
package com.newland.acquire.platform.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.newland.acquire.core.params.ParamsUtils;
import com.newland.acquire.platform.OnDevice;
import com.newland.acquire.platform.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;

public class SettingForwardActivityTest extends OnDevice {

    @Test
    public void showsThePortAndThisDevicesAddressAndSavesBoth() throws Exception {
        ParamsUtils.setString("PORT", "30123");
        SettingForwardActivity activity = Robolectric.buildActivity(SettingForwardActivity.class).setup().get();
        TextView port = activity.findViewById(R.id.md_tv_port);
        String ip = ((TextView) activity.findViewById(R.id.tv_ip)).getText().toString();
        assertEquals("30123", port.getText().toString());
        InetAddress address = InetAddress.getByName(ip);
        // The shown address must parse as a non-loopback IPv4 address.
        assertTrue(address instanceof Inet4Address && !address.isLoopbackAddress());
        assertTrue(ip.equals("0.0.0.0") || NetworkInterface.getByInetAddress(address) != null);

        port.setText("30124");
        activity.findViewById(R.id.btn_save).performClick();
        assertEquals("30124", ParamsUtils.getString("PORT"));
        assertEquals(ip, ParamsUtils.getString("FORWARD_TO_IP"));
        // The log line joins the address and port with two spaces after the "Set Success:" prefix.
        assertEquals("Set Success:" + ip + "  30124", log.get(0));
        assertTrue(activity.isFinishing());
    }
}
