// Stand-in for the device SDK's module manager: hands out the internal pinpad (one key store for
// the whole process, as the device keeps its keys) and the external pinpad driver,
// ExternalPinInput, on its serial link (PinpadSerialLink).
package com.newland.sdk;

import android.content.Context;

import com.newland.sdk.me.module.externalPininput.ExternalPinInput;
import com.newland.sdk.me.module.pin.InternalPinpad;
import com.newland.sdk.module.externalPin.ExtPinpadModule;
import com.newland.sdk.module.pin.PinpadModule;
import com.newland.sdk.mtype.log.DeviceLoggerFactory;
import com.newland.sdk.mtypex.DeviceHandle;

public class ModuleManage {
    private static final ModuleManage INSTANCE = new ModuleManage();
    private final PinpadModule pinpad = new InternalPinpad();
    private Context context;
    private ExtPinpadModule extPinpad;

    public static ModuleManage getInstance() {
        return INSTANCE;
    }

    public synchronized boolean init(Context context) {
        this.context = context;
        return context != null;
    }

    public void setDebugMode(boolean debug) {
        DeviceLoggerFactory.setDebugMode(debug);
    }

    public PinpadModule getPinpadModule() {
        return pinpad;
    }

    public synchronized ExtPinpadModule getExtPinpadModule() {
        if (extPinpad == null) {
            extPinpad = new ExternalPinInput(new DeviceHandle() {
            }, context);
        }
        return extPinpad;
    }

    /** Releases the external pinpad; the next getExtPinpadModule opens its link again. */
    public synchronized void destroy() {
        extPinpad = null;
    }
}
