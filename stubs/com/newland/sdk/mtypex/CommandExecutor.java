// Stand-in for the device SDK's command channel to the device. No module here sends commands
// through it (the external pinpad talks over its serial link), so every call is refused.
package com.newland.sdk.mtypex;

import com.newland.sdk.mtype.event.AbstractProcessDeviceEvent;
import com.newland.sdk.mtype.event.DeviceEventListener;
import com.newland.sdk.mtypex.cmd.Command;
import com.newland.sdk.mtypex.cmd.Response;

import java.util.concurrent.TimeUnit;

public class CommandExecutor {
    public interface Callback<T> {
    }

    protected Response dealDevResp(DeviceHandle device, Response response) {
        throw new UnsupportedOperationException("no device command channel");
    }

    protected Response invoke(DeviceHandle device, Command command) {
        throw new UnsupportedOperationException("no device command channel");
    }

    protected Response invoke(DeviceHandle device, Command command, long timeout, TimeUnit unit) {
        throw new UnsupportedOperationException("no device command channel");
    }

    protected <T extends AbstractProcessDeviceEvent> void invoke(DeviceHandle device, Command command, long timeout,
                                                                 TimeUnit unit, DeviceEventListener<T> listener,
                                                                 Callback<T> callback) {
        throw new UnsupportedOperationException("no device command channel");
    }
}
