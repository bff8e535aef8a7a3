/*
 * Base for device modules that binds one DeviceHandle at construction. It forwards command calls
 * and response handling to CommandExecutor with that handle filled in, so subclasses pass only the
 * command, timeout and listener. The handle is also reported as the module's owner.
 */
package com.newland.sdk.mtypex;

import com.newland.sdk.mtype.Device;
import com.newland.sdk.mtype.event.AbstractProcessDeviceEvent;
import com.newland.sdk.mtype.event.DeviceEventListener;
import com.newland.sdk.mtypex.cmd.Command;
import com.newland.sdk.mtypex.cmd.Response;

import java.util.concurrent.TimeUnit;

public abstract class AbstractDeviceModule extends CommandExecutor implements com.newland.sdk.mtype.Module {

	 private DeviceHandle device;

	public AbstractDeviceModule(DeviceHandle device) {
		 this.device = device;
	}

    protected Response dealDevResp(Response response){
        return super.dealDevResp(device,response);
    }

    @Override
	public String getDescription() {
		// Standard modules are described by the string form of their standard type, and all others
		// by their extended type string.
		if(isStandardModule()){
			return getStandardModuleType().toString();
		}else{
			return getExModuleType();
		}
	}

	@Override
	public Device getOwner() {
		return device;
	}

	protected Response invoke(Command command) {
		return super.invoke(device, command);
	}

    protected Response invoke(Command command, long timeout, TimeUnit unit){
        return super.invoke(device, command, timeout, unit);
    }

    /**
     * This variant returns nothing, so any result reaches the caller only through the listener and
     * callback.
     */
    protected <T extends AbstractProcessDeviceEvent> void invoke(Command command, long timeout, TimeUnit unit,
                                                                 DeviceEventListener<T> listener, CommandExecutor.Callback<T> callback) {
        super.invoke(device, command, timeout, unit, listener, callback);
    }
}
