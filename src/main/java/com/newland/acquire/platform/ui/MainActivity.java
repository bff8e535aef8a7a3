/*
 * Main screen that starts and stops TransactionService with a switch, toggles forwarding to a
 * smart assistant, and shows the port, the app version and a scrolling log. It registers with
 * EventBus in onCreate and unregisters in onDestroy. Three sticky subscribers receive log text,
 * the service's running state, and a restart event that refreshes the port and starts the service
 * again. Tapping the config row stops the service and opens one of two settings screens, and the
 * back key sends the task to the background instead of finishing it.
 */
package com.newland.acquire.platform.ui;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.newland.acquire.core.params.ParamsUtils;
import com.newland.acquire.platform.R;
import com.newland.acquire.platform.event.LogEvent;
import com.newland.acquire.platform.event.RestartEvent;
import com.newland.acquire.platform.event.StatusEvent;
import com.newland.acquire.platform.service.TransactionService;
import com.ixmeria.util.LoggerUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainActivity extends AppCompatActivity {
    @BindView(R.id.sw_service)
    SwitchCompat swService;
    @BindView(R.id.tv_log)
    TextView tvLog;
    @BindView(R.id.tv_port)
    TextView tvPort;
    @BindView(R.id.sw_smart_assistant)
    SwitchCompat swSmartAssistant;
    @BindView(R.id.tv_version)
    TextView tvVersion;
    /**
     * Static, so the version name is read once per process and reused by every later instance.
     */
    private static String version;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ButterKnife.bind(this);
        if (version == null) {
            PackageManager manager = getPackageManager();
            PackageInfo packInfo = null;
            try {
                packInfo = manager.getPackageInfo(getPackageName(), 0);
                version = packInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        tvVersion.setText(version);
        // Because the subscribers are sticky, registering delivers the latest posted event of each
        // type at once. Registration comes after binding, so the views exist when those handlers
        // run.
        EventBus.getDefault().register(this);
        tvPort.setText(getString(R.string.config_port) + "：" + ParamsUtils.getString("PORT"));
        initView();

        // The exemption check exists only from Android M. When the app is not exempt, the system
        // screen that asks the user to exempt it is opened.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean isIgnoringBatteryOpt = isIgnoringBatteryOptimizations();
            if (isIgnoringBatteryOpt) {
                return;
            }
            requestIgnoreBatteryOptimizations();
        }
    }

    public void requestIgnoreBatteryOptimizations() {
        try {
            Intent intent = new Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            intent.setData(Uri.parse("package:" + getPackageName()));
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean isIgnoringBatteryOptimizations() {
        boolean isIgnoring = false;
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        if (powerManager != null) {
            isIgnoring = powerManager.isIgnoringBatteryOptimizations(getPackageName());
        }
        return isIgnoring;
    }

    private void initView() {
        // setChecked from status() also fires this listener when the state changes, which sends
        // the matching start or stop action again.
        swService.setOnCheckedChangeListener((buttonView, isCheck) -> {
            if (isCheck) {
                TransactionService.startActionStart(this);
            } else {
                //关闭开关，停止TransactionService
                TransactionService.startActionStop(this);
            }
        });
        // The saved state is applied before the listener is attached, so the initial value is not
        // written back.
        swSmartAssistant.setChecked(ParamsUtils.getBoolean("FORWARD_TO_SMART_ASSISTANT"));
        swSmartAssistant.setOnCheckedChangeListener((buttonView, isCheck) -> {
            ParamsUtils.setBoolean("FORWARD_TO_SMART_ASSISTANT", isCheck);
        });

        tvPort.setText(getString(R.string.config_port) + "：" + ParamsUtils.getString("PORT"));
        tvLog.setMovementMethod(ScrollingMovementMethod.getInstance());
        // Asks the service for its current status when the screen opens.
        TransactionService.startActionStatus(this);

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // With false, the task is moved to the background only when this activity is its root.
            moveTaskToBack(false);
            return true;// 返回true什么都不做，按返回键应用程序不会退出
        }
        return super.onKeyDown(keyCode, event);
    }


    @OnClick(R.id.ll_config)
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.ll_config:
                // The service is stopped before a settings screen opens.
                TransactionService.startActionStop(this);
                setConfig();
                break;
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.POSTING)
    public void log(LogEvent event) {
        runOnUiThread(() -> {
            // Once the text passes 10240 characters it is cleared before the next message, so the
            // log keeps only recent output.
            if (tvLog.getText().length() > (1024*10)) {
                tvLog.setText("");
            }

            tvLog.append(event.getMessage());
            // Scrolls so the last line sits at the bottom: 50 lines of 40 px give 2000 px, which
            // in a 600 px view scrolls to 1400; the newline is appended after the scroll.
            int offset = tvLog.getLineCount() * tvLog.getLineHeight();
            if (offset > tvLog.getHeight()) {
                tvLog.scrollTo(0, offset - tvLog.getHeight());
            }
            tvLog.append("\n");
        });
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.POSTING)
    public void status(StatusEvent event) {
        // POSTING runs handlers on the poster's thread, so every view change here goes through
        // runOnUiThread.
        runOnUiThread(() -> swService.setChecked(event.isStatus()));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    private void setConfig() {
        LoggerUtils.d("配置参数");
        boolean forward = ParamsUtils.getBoolean("FORWARD_TO_SMART_ASSISTANT");
        // FORWARD_TO_SMART_ASSISTANT decides which settings screen opens.
        Class<?> activity = forward ? SettingForwardActivity.class : SettingActivity.class;
        Intent intent = new Intent(this, activity);
        startActivity(intent);
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.POSTING)
    public void restart(RestartEvent event) {
        runOnUiThread(() -> tvPort.setText(getString(R.string.config_port) + "：" + ParamsUtils.getString("PORT")));
        // The service start runs on the posting thread, outside the UI block above it.
        TransactionService.startActionStart(this);
    }
}
