/*
 * Shows this device's IPv4 address and the stored port, and on save writes both into ParamsUtils
 * as the port and the forward target. The screen logs the pair and closes only when both writes
 * report success; otherwise it stays open with no message.
 */
package com.newland.acquire.platform.ui;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textview.MaterialTextView;
import com.newland.acquire.core.params.ParamsUtils;
import com.newland.acquire.platform.R;
import com.newland.acquire.platform.event.LogEvent;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

import org.greenrobot.eventbus.EventBus;

public class SettingForwardActivity extends AppCompatActivity {


    @BindView(R.id.md_tv_port)
    TextInputEditText etPort;
    @BindView(R.id.tv_ip)
    MaterialTextView tvip;

    @BindView(R.id.btn_save)
    MaterialButton btnSave;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_forward);
        ButterKnife.bind(this);
        // An empty default makes a missing port show as a blank field.
        etPort.setText(ParamsUtils.getString("PORT", ""));
        // The address lookup runs once at creation; the shown address is not refreshed while the
        // screen is open.
        tvip.setText(getIpAddress());
    }


    @OnClick(R.id.btn_save)
    public void onViewClicked() {
        final boolean resultPort = ParamsUtils.setString("PORT", etPort.getText().toString());
        // The IP saved is the displayed text, that is, the address found at creation, not user
        // input.
        final boolean resultIp = ParamsUtils.setString("FORWARD_TO_IP", tvip.getText().toString());

        // If either write fails, the activity stays open without feedback.
        if (resultIp && resultPort) {
            EventBus.getDefault().postSticky(new LogEvent("Set Success:" + tvip.getText().toString() + "  " + etPort.getText().toString()));
            finish();
        }
    }

    // first non-loopback IPv4 address of this device, or "0.0.0.0" if none
    private String getIpAddress() {

        try {
            // Interfaces and their addresses are scanned in enumeration order, so with several
            // IPv4 interfaces the first one listed wins.
            for (final Enumeration<NetworkInterface> networkListEnumeration = NetworkInterface.getNetworkInterfaces(); networkListEnumeration.hasMoreElements(); ) {
                for (final Enumeration<InetAddress> enumIpAddress = networkListEnumeration.nextElement().getInetAddresses(); enumIpAddress.hasMoreElements(); ) {
                    final InetAddress inetAddress = enumIpAddress.nextElement();
                    if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                        return inetAddress.getHostAddress();
                    }
                }
            }
        } catch (final SocketException e) {
            // A lookup failure is only printed, then the method falls through to the default.
            e.printStackTrace();
        }
        return "0.0.0.0";
    }
}
