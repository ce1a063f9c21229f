/*
 * Shared base for the Smartcast commands: it holds the screen config, service instance and port,
 * and derives the HTTPS control URL base once, in the constructor. Each shown subclass overrides
 * action, calls hasInvalidArgs first, and appends its endpoint path to getControlURLBase.
 */
package tv.belsario.model.controllers.services.smartcast.commands;

import android.text.TextUtils;

import androidx.annotation.VisibleForTesting;

import tv.belsario.config.api.ScreenDeviceConfig;
import tv.belsario.model.types.services.ServiceInstance;
import tv.belsario.utils.Command;
import tv.belsario.utils.ICommandCallback;

public class SmartcastBaseCommand<T> extends Command<T> {

    protected ScreenDeviceConfig screenDeviceConfig;
    protected ServiceInstance serviceInstance;
    protected String smartCastPort;

    /**
     * Public so tests can replace it; any value assigned after construction is what
     * getControlURLBase returns.
     */
    @VisibleForTesting
    public String mControlURLBase;

    public SmartcastBaseCommand(ScreenDeviceConfig screenDeviceConfig, ServiceInstance serviceInstance, String smartCastPort) {
        this.screenDeviceConfig = screenDeviceConfig;
        this.serviceInstance = serviceInstance;
        this.smartCastPort = smartCastPort;
        createControlURLBase();
    }

    @Override
    protected void action(ICommandCallback<T> commandCallback) {
    }

    protected String getControlURLBase() {
        return mControlURLBase;
    }

    protected void createControlURLBase() {
        if (hasInvalidArgs()) {
            mControlURLBase = "";
            return;
        }
        mControlURLBase = "https://" + this.serviceInstance.getRealIP() + ":" + this.smartCastPort;
    }

    /**
     * True unless the config is non-null with a non-empty mAppStoreId and mPackageName and both
     * serviceInstance and smartCastPort are non-null; an empty port string passes.
     */
    protected boolean hasInvalidArgs() {
        boolean hasInvalidArgs = true;
        if (null != this.screenDeviceConfig && !TextUtils.isEmpty(this.screenDeviceConfig.mAppStoreId) && !TextUtils.isEmpty(this.screenDeviceConfig.mPackageName)) {
            if (null == this.serviceInstance) {
                hasInvalidArgs = true;
            }
            else if (null == this.smartCastPort) {
                hasInvalidArgs = true;
            }
            else {
                hasInvalidArgs = false;
            }
        }
        return hasInvalidArgs;
    }
}
