/*
 * Drives a streaming device through two channels. A DIALController, built from the device's DIAL
 * service, checks, queries and launches the screen app. The WhisperPlay install discovery library
 * opens the app store install. Launching first asks DIAL whether the app is running, then reports
 * success, fails on reconnect, or launches with the device ID added to the parameters. App store
 * installs start a discovery pass, wait for the service whose name matches the device's friendly
 * name, stop discovery and install by the configured store ID, reporting through notifySuccess or
 * notifyFailure. Results reach callers only through callbacks.
 */
package tv.belsario.model.controllers.devices.implementations;

import com.amazon.whisperplay.install.InstallDiscoveryController;
import com.amazon.whisperplay.install.RemoteInstallService;

import java.util.HashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import tv.belsario.api.LayoutsConfig;
import tv.belsario.api.BelsarioContext;
import tv.belsario.config.api.SyncChannelConfig;
import tv.belsario.model.controllers.devices.base.DeviceController;
import tv.belsario.model.controllers.devices.base.IAppConnectionController;
import tv.belsario.model.controllers.services.dial.DIALController;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.model.types.services.SSDPServiceInstance;
import tv.belsario.model.types.services.ServiceType;
import tv.belsario.sync.channel.factory.SyncChannelConfigFactory;
import tv.belsario.ui.BelsarioUi;
import tv.belsario.utils.Async.AsyncManager;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

public class FireTVController extends DeviceController {

    private static final String LOG_TAG = FireTVController.class.getSimpleName();

    /**
     * Created once in the constructor and used by every app check and launch; its app name can be
     * replaced by the three-argument isAppInstalled.
     */
    private DIALController mDIALController;

    public FireTVController(DeviceInstance deviceInstance) {
		super(deviceInstance);

        String dialName = deviceInstance.getDeviceType().getDeviceConfig().mDialName;

        // The DIAL entry of the device's services is cast to SSDPServiceInstance, so it must be of
        // that type or null when this controller is built.
        SSDPServiceInstance dialService = (SSDPServiceInstance)deviceInstance.mServices.get(ServiceType.DIAL);
        mDIALController = new DIALController(dialName, dialService);
    }

    @Override
    public int getResponsivenessCheckLevel() {
        // Reports that only a specific app's running state can be checked, which matches
        // isAnyAppRunning delegating to isAppRunning.
        return CAN_CHECK_IF_SPECIFIC_APP_IS_RUNNING;
    }
    
    @Override
    public void isAppRunning(final ICommandCallback<Boolean> callback) {
        mDIALController.cmdIsAppRunning(callback);
    }
    
    @Override
    public void isAnyAppRunning(ICommandCallback<Boolean> callback) {
    	// Only the current app can be checked
        isAppRunning(callback);
    }

    @Override
    public void isAppInstalled(ICommandCallback<Boolean> callback) {
        mDIALController.cmdIsAppAvailable(callback);
    }

    @Override
    public void isAppInstalled(String appId, String dialName, ICommandCallback<Boolean> callback) {
        // Overwrites the controller's DIAL app name before the query, so later DIAL calls on this
        // controller also use dialName.
        mDIALController.mDIALAppName = dialName;
        mDIALController.cmdIsAppAvailable(callback);
    }
    
    @Override
    public void confirmAppInstall(ICommandCallback<Boolean> callback) {
        // Install is confirmed without asking the device; success is reported straight away.
        callback.onSuccess(Boolean.TRUE);
    }
    
    @Override
    public boolean canLaunchAppStore() {
    	return true;
    }

    @Override
    public void launchAppStore(final ICommandCallback<Boolean> callback) {
     
    	Logger.v(LOG_TAG, "Launching app store");
    	
    	// A new discovery controller is made on each call. It is stopped once the matching service
    	// is found or discovery fails.
    	final InstallDiscoveryController discoveryController = new InstallDiscoveryController(BelsarioContext.getInstance().getApplicationContext());

    	InstallDiscoveryController.IInstallDiscoveryListener discoveryListener = new InstallDiscoveryController.IInstallDiscoveryListener() {
            @Override
            public void installServiceDiscovered(RemoteInstallService remoteInstallService) {
           
            	Logger.d(LOG_TAG, "Found RemoteInstallService for:" + remoteInstallService.getName());
            	
            	// This handles the case where the discovered device is NOT the one we care about
            	if (!mDeviceInstance.mFriendlyName.equalsIgnoreCase(remoteInstallService.getName())) {

            		// Don't do anything if FriendlyName doesn't match
                	return;
            	}
            	
            	// The matching device was found, so discovery is no longer needed.
            	discoveryController.stop();

            	String appStoreID = mDeviceInstance.getDeviceType().getDeviceConfig().mAppStoreId;
    			
    			// The install is asynchronous. future.get() in the listener rethrows any install
    			// failure as ExecutionException, which is turned into a failure callback.
    			remoteInstallService.installByASIN(appStoreID).getAsync(new RemoteInstallService.FutureListener<Void>() {
    				@Override
    				public void futureIsNow(Future<Void> future) {
    					try {
    						future.get();
    						notifySuccess(callback);

    					} catch (InterruptedException e) {
    						notifyFailure(callback, e);
    						Logger.e(LOG_TAG,"InterruptedException " + e.getMessage());
    					} catch (ExecutionException e) {
    						notifyFailure(callback, e);
    						Logger.e(LOG_TAG,"ExecutionException: " + e.getMessage());
    					}    					
    				}
    			});
            }

            @Override
            public void installServiceLost(RemoteInstallService remoteInstallService) {
            	// An empty name keeps the log line valid when the lost service is null.
            	String remoteInstallServiceName = "";
            	if (null != remoteInstallService) {
            		remoteInstallServiceName = remoteInstallService.getName();
            	}
            	
            	Logger.d(LOG_TAG, "Lost RemoteInstallService for:" + remoteInstallServiceName);
            }

            @Override
            public void discoveryFailure() {
            	Logger.d(LOG_TAG, "Discovery failure");
            	// Discovery is stopped before the failure is reported, mirroring the stop on a
            	// successful match.
            	discoveryController.stop();
            	notifyFailure(callback, new Exception("WhisperPlay Discovery failure"));
            }
        };
	
		discoveryController.start(discoveryListener);
    }
    
    /**
     * Both notify helpers hand the callback to AsyncManager.runOnUI instead of calling it directly
     * from the install listener.
     */
    private void notifySuccess(final ICommandCallback<Boolean> callback) {	
		
    	Logger.d(LOG_TAG, "Launch app store success");
    	
        AsyncManager.runOnUI(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(true);
            }
        });
    }
    
    private void notifyFailure(final ICommandCallback<Boolean> callback, final Exception e) {
        
        AsyncManager.runOnUI(new Runnable() {
            @Override
            public void run() {

                // A null exception still yields a readable message; the error code is always
                // GENERIC_ERROR.
                String errorString = null != e ? e.getLocalizedMessage() : "Unknown FireTV install discovery error";

                BelsarioError error = BelsarioError.newError("GENERIC_ERROR", errorString);
                callback.onFailure(error);
            }
        });    	
    }    

    @Override
    public void cancelAppInstall(final ICommandCallback<Boolean> callback) {
        // Intentionally not implemented
    }
    
    @Override
    public void pollAppInstalled(ICommandCallback<Boolean> callback) {
        mDIALController.cmdPollAppInstalled(callback);
    }
    
    @Override
    public boolean launchApp(final HashMap<String, String> params, final boolean reconnect,
                             final IAppConnectionController.IAppConnectionCallback callback) {
        // Is the app running?
        isAppRunning(new ICommandCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean isRunning) {
                if (isRunning) {
                    // App is already running, send the callback success
                    Logger.d(LOG_TAG, "App is already running");
                    callback.onConnectionSuccess();
                } else {
                    // App is not running, try to launch it (if reconnect == false)
                    if (reconnect) {
                        callback.onConnectionFailure(BelsarioError.newError("APP_NOT_RUNNING", "Screen app is not running"));
                    } else {
                        Logger.d(LOG_TAG, "App is not running; launching it");
                        launchAppWithDIAL(params, callback);
                    }
                }
            }

            @Override
            public void onFailure(BelsarioError error) {
                Logger.v(LOG_TAG, "Could not check if app is running");
                callback.onConnectionFailure(error);
            }
        });

        return true;
    }

    private void launchAppWithDIAL(HashMap<String, String> params,
                                   final IAppConnectionController.IAppConnectionCallback callback) {

        // A null map is replaced so the device ID can still be added. A non-null map is the
        // caller's own and gains the deviceid entry.
        if (null == params) {
            params = new HashMap<>();
        }

        // Add the deviceID to the DIAL Params
        params.put("deviceid", mDeviceInstance.mBelsarioUniqueDeviceID);

        mDIALController.cmdLaunchApp(params, new ICommandCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean isLaunched) {
                Logger.v(LOG_TAG, "App launched, waiting for hello rsp");
                // Success here only means DIAL accepted the launch; the log notes that the app's
                // hello response is still awaited.
                callback.onConnectionSuccess();
            }

            @Override
            public void onFailure(BelsarioError error) {
                Logger.w(LOG_TAG, "Could not launch app!");
                callback.onConnectionFailure(error);
            }
        });
    }

    @Override
    public SyncChannelConfig getDefaultSyncChannelConfig() {
        // The layouts config decides the channel. DEVICE_ID selects a PubNub channel config keyed
        // by "device_id", and any other value keeps the base class default.
        LayoutsConfig.FireTVChannelType type = BelsarioUi.getLayoutsConfig().getFireTVChannelType();
        if (LayoutsConfig.FireTVChannelType.DEVICE_ID == type) {
            return SyncChannelConfigFactory.createPubnubChannelConfig("device_id");
        }

        return super.getDefaultSyncChannelConfig();
    }
}
