package tv.belsario.metrics;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;
import androidx.core.content.ContextCompat;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.api.SmartPlayCardVisibility;
import tv.belsario.api.SmartPlayOptions;
import tv.belsario.api.VideoMetadata;
import tv.belsario.api.BelsarioContext;
import tv.belsario.config.api.ConfigDBException;
import tv.belsario.config.api.ConfigManager;
import tv.belsario.config.controller.IDUtils;
import tv.belsario.core.VideoInfo;
import tv.belsario.environment.Environment;
import tv.belsario.environment.net.info.NetworkInfo;
import tv.belsario.model.discovery.manager.DeviceCache;
import tv.belsario.model.session.device.CurrentDeviceModelFactory;
import tv.belsario.model.session.video.CurrentVideoModel;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.model.types.devices.DeviceType;
import tv.belsario.sdkutils.UiUtils;
import tv.belsario.ui.BelsarioUi;
import tv.belsario.ui.workflows.UiWorkflowManager;
import tv.belsario.ui.workflows.common.entryPoint.EntryPointManager;
import tv.belsario.ui.workflows.states.UIWorkflowState;
import tv.belsario.utils.CarrierInfo;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.JSONUtils;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

/**
 * A static front for building and sending metric events. Each event method builds a fresh set of
 * properties from the current device cache, workflow, network and video state.
 */
public class MetricsAdapter {
	private static final String LOG_TAG = MetricsAdapter.class.getSimpleName();
	
	private static IMetrics metrics = null;
	private static boolean mEnabled = false;

	/**
	 * This overload does not enable logging. Events are dropped until enable() is called.
	 */
	public static void init(@NonNull Context context) {
		metrics = new BelsarioMetrics(context, ConfigManager.getInstance());
	}

	/**
	 * Unlike init(Context), this overload also turns logging on.
	 */
	@VisibleForTesting
	public static void init(@NonNull Context context, IMetrics metricsObject) {
		metrics = metricsObject;
		mEnabled = true;
	}

	public static void enable() {
		mEnabled = true;
	}

	public static void disable() {
		mEnabled = false;
	}
	
	public static void vzbLinkReceived(String guid, String source, String remoteSessionID, String referrer) {
		MetricsProperties metricsProperties = new Builder()
				.appendIsAllowedScreenDeviceAvailable()
				.appendIsAnyScreenDeviceAvailable()
				.appendIsScreenDeviceSelected()
				.appendSelectedScreenDevice()
				.appendAllowedScreenDevicesList()
				.appendAllScreenDevicesList()
				.appendDeepLinkInfo(guid, source, remoteSessionID, referrer)
				.build();
		log(MetricsEvent.VZB_LINK_RECEIVED, metricsProperties);
	}

	public static void sdkEntry(VideoInfo videoInfo, EntryPointManager.EntryPoint entryPoint) {
		MetricsProperties metricProperties = new Builder()
				.appendEntryPoint(entryPoint)
				.appendIsAllowedScreenDeviceAvailable()
				.appendIsAnyScreenDeviceAvailable()
				.appendIsScreenDeviceSelected()
				.appendSelectedScreenDevice()
				.appendAllowedScreenDevicesList()
				.appendAllScreenDevicesList()
				.appendVideoInfo(videoInfo)
				.build();
		log(MetricsEvent.SDK_ENTRY_POINT, metricProperties);
	}
	
	public static void deviceSelectionCardShown() {
		MetricsProperties metricsProperties = new Builder()
				.appendIsAllowedScreenDeviceAvailable()
				.appendIsAnyScreenDeviceAvailable()
				.appendIsScreenDeviceSelected()
				.appendSelectedScreenDevice()
				.appendAllowedScreenDevicesList()
				.appendAllScreenDevicesList()
				.appendRequestedVideoInfo()
				.build();
		log(MetricsEvent.DEVICE_SELECTION_CARD_SHOWN, metricsProperties);
	}

	public static void castIntroductionCardShown() {
		MetricsProperties metricsProperties = new Builder()
				.appendIsAllowedScreenDeviceAvailable()
				.appendIsAnyScreenDeviceAvailable()
				.appendIsScreenDeviceSelected()
				.appendSelectedScreenDevice()
				.appendAllowedScreenDevicesList()
				.appendAllScreenDevicesList()
				.appendRequestedVideoInfo()
				.build();
		log(MetricsEvent.CAST_INTRODUCTION_CARD_SHOWN, metricsProperties);
	}
	
	public static void smartInstallCardShown(@NonNull DeviceInstance device) {
		MetricsProperties metricsProperties = new Builder()
				.appendIsAllowedScreenDeviceAvailable()
				.appendIsAnyScreenDeviceAvailable()
				.appendIsScreenDeviceSelected(device)
				.appendSelectedScreenDevice(device)
				.appendAllowedScreenDevicesList()
				.appendAllScreenDevicesList()
				.build();
		log(MetricsEvent.SMART_INSTALL_CARD_SHOWN, metricsProperties);
	}

	public static void deviceSelected() {
		MetricsProperties metricsProperties = new Builder()
				.appendIsAllowedScreenDeviceAvailable()
				.appendIsAnyScreenDeviceAvailable()
				.appendIsScreenDeviceSelected()
				.appendSelectedScreenDevice()
				.appendIsAutoSelectedScreenDevice()
				.appendAllowedScreenDevicesList()
				.appendAllScreenDevicesList()
				.appendRequestedVideoInfo()
				.build();
		log(MetricsEvent.DEVICE_SELECTED, metricsProperties);
	}
	
	public static void logStage(MetricsEvent stage, 
			long stageTime, long totalTime,
			MetricsProperties attributes) {
		// The caller's attributes are appended before the two stage times, so those timing keys
		// are written last.
		MetricsProperties metricsProperties = new Builder()
				.appendIsAllowedScreenDeviceAvailable()
				.appendIsAnyScreenDeviceAvailable()
				.appendSelectedScreenDevice()
				.appendIsScreenDeviceSelected()
				.appendAllowedScreenDevicesList()
				.appendAllScreenDevicesList()
				.append(attributes)
				.append(MetricsProperties.Key.PREVIOUS_STAGE_TIME, stageTime)
				.append(MetricsProperties.Key.TOTAL_STAGE_TIME, totalTime)
				.build();
		log(stage, metricsProperties);
	}
	
	public static void logStage(MetricsEvent stage, 
			long stageTime, long totalTime) {
		logStage(stage, stageTime, totalTime, null);
	}
	
	public static void logStageFailure(MetricsEvent event, MetricsEvent currentStage, long stageTime, long totalTime, BelsarioError error) {
		// Failures always report "NONE" as the cancellation value, and cancellations always pass a
		// null error, so FAILURE_VALUE for a cancellation is the NONE string.
		logStageCancelledOrFailure(event, currentStage, stageTime, totalTime, "NONE", error);
	}

	public static void logStageFailure(MetricsEvent event, MetricsEvent currentStage, long stageTime, long totalTime, BelsarioError error, DeviceInstance deviceInstance, MetricsProperties attributes) {
		logStageCancelledOrFailure(event, currentStage, stageTime, totalTime, "NONE", error, deviceInstance, attributes);
	}
	
	public static void logStageCancelled(MetricsEvent event, MetricsEvent currentStage, long stageTime, long totalTime, String cancelValue) {
		logStageCancelledOrFailure(event, currentStage, stageTime, totalTime, cancelValue, null);
	}

	public static void logStageCancelled(MetricsEvent event, MetricsEvent currentStage, long stageTime, long totalTime, String cancelValue, DeviceInstance deviceInstance, MetricsProperties attributes) {
		logStageCancelledOrFailure(event, currentStage, stageTime, totalTime, cancelValue, null, deviceInstance, attributes);
	}

	public static void logStageCancelledOrFailure(
			MetricsEvent event, MetricsEvent currentStage, long stageTime, long totalTime, String cancelValue, BelsarioError error) {
		logStageCancelledOrFailure(event, currentStage, stageTime, totalTime, cancelValue, error, null, null);
	}

	public static void logStageCancelledOrFailure(
			MetricsEvent event, MetricsEvent currentStage, long stageTime, long totalTime, String cancelValue, BelsarioError error, DeviceInstance deviceInstance, MetricsProperties attributes) {
		// When no device is given, the currently selected device is reported instead.
		if (null == deviceInstance) {
			deviceInstance = CurrentDeviceModelFactory.getInstance().getSelectedDevice();
		}
		// Example: an error of "E" with message "m" gives "E:m". An error without a message gives
		// "E". A null error gives the NONE key's string.
		String failureValue = MetricsProperties.Key.NONE.toString();
		if (null != error) {
			String errorValue = error.getError();
			String messageValue = (null != error.getMessage()) ? (":" + error.getMessage()) : "";
			failureValue = errorValue + messageValue;
		}
		// The caller's attributes go in before the stage, time, cancellation and failure keys, so
		// those keys are written after any matching attribute keys.
		MetricsProperties metricsProperties = new Builder()
				.appendIsAllowedScreenDeviceAvailable()
				.appendIsAnyScreenDeviceAvailable()
				.appendSelectedScreenDevice(deviceInstance)
				.appendIsScreenDeviceSelected(deviceInstance)
				.appendAllowedScreenDevicesList()
				.appendAllScreenDevicesList()
				.append(attributes)
				.append(MetricsProperties.Key.CURRENT_STAGE, currentStage)
				.append(MetricsProperties.Key.CURRENT_STAGE_TIME, stageTime)
				.append(MetricsProperties.Key.TOTAL_STAGE_TIME, totalTime)
				.append(MetricsProperties.Key.CANCELLATION_VALUE, cancelValue)
				.append(MetricsProperties.Key.FAILURE_VALUE, failureValue)
				.build();
		log(event, metricsProperties);
	}
	
	public static void newTVView(VideoInfo video) {
		MetricsProperties metricsProperties = new Builder()
				.appendIsAllowedScreenDeviceAvailable()
				.appendIsAnyScreenDeviceAvailable()
				.appendIsScreenDeviceSelected()
				.appendSelectedScreenDevice()
				.appendAllowedScreenDevicesList()
				.appendAllScreenDevicesList()
				.appendVideoInfo(video)
				.build();
		log(MetricsEvent.NEW_TV_VIEW, metricsProperties);
	}
	
	public static void newMobileView(final VideoInfo video) {
		// The static type here is VideoInfo, so this call goes to the VideoInfo overload and skips
		// the metadata fetch.
		newMobileView(video, null, true);
	}

	/**
	 * The event is sent only after the app's metadata fetch succeeds, from its callback. If the
	 * fetch fails, no NEW_MOBILE_VIEW event is sent.
	 */
	public static void newMobileView(final Object appVideoObject, final SmartPlayOptions smartPlayOptions, final boolean isFromSmartPlay) {
		final VideoInfo videoInfo = new VideoInfo();
		videoInfo.setAppVideoObject(appVideoObject);
		videoInfo.fetchMetadata(new ICommandCallback<VideoMetadata>() {
			@Override
			public void onSuccess(VideoMetadata videoMetadata) {
				// videoInfo is typed VideoInfo, so this call reaches the synchronous overload and
				// does not come back here.
				newMobileView(videoInfo, smartPlayOptions, isFromSmartPlay);
			}

			@Override
			public void onFailure(BelsarioError belsarioError) {
				// Unable to fetch metadata from app
				Logger.w(LOG_TAG, "Not logging new mobile view. Got error while trying to fetch metadata for " + appVideoObject);
			}
		});
	}
	
	public static void newMobileView(VideoInfo video, SmartPlayOptions smartPlayOptions, boolean isFromSmartPlay) {
		MetricsProperties metricsProperties = new Builder()
				.appendIsAllowedScreenDeviceAvailable()
				.appendIsAnyScreenDeviceAvailable()
				.appendIsScreenDeviceSelected()
				.appendSelectedScreenDevice()
				.appendAllowedScreenDevicesList()
				.appendAllScreenDevicesList()
				.appendVideoInfo(video)
				.appendSmartPlayOptions(smartPlayOptions)
				.append(MetricsProperties.Key.VIA_SMART_PLAY, isFromSmartPlay)
				.build();
		log(MetricsEvent.NEW_MOBILE_VIEW, metricsProperties);
	}

	public static void deviceDiscoveryStarted() {
		// Discovery events use the default network ID as distinct_id. They carry none of the
		// device or flow keys except the constructor defaults.
		String distinctId = Environment.getNetworkManager().getDefaultNetworkId();
		MetricsProperties properties = new Builder().append(MetricsProperties.Key.distinct_id, distinctId).build();
		log(MetricsEvent.DEVICE_DISCOVERY_STARTED, properties);
	}

	public static void deviceDiscoveryUpdated() {
		String distinctId = Environment.getNetworkManager().getDefaultNetworkId();
		MetricsProperties properties = new Builder().append(MetricsProperties.Key.distinct_id, distinctId).build();
		log(MetricsEvent.DEVICE_DISCOVERY_UPDATED, properties);
	}
	
	public static void newDeviceDiscovered(final DeviceInstance device) {
		if (null == device) {
			return;
		}

		long deviceDiscoveredEventLimit = 3;

		deviceDiscoveredEventLimit =
				ConfigManager.getInstance().getFeatureIntegerConfig(
						"metricsParams.deviceDiscoveredEventLimit", 3);


		// The cap is counted on the DeviceInstance itself, so it applies per device object for as
		// long as that object lives. The limit comes from the feature config and defaults to 3, so
		// a device yields at most three DEVICE_DISCOVERED events with the default.
		if (device.mDeviceDiscoveredEventCount >= deviceDiscoveredEventLimit) {
			Logger.v(LOG_TAG, "Not logging device discovered. Exceeds per device limit = " +
					deviceDiscoveredEventLimit);
			return;
		}

		// The count goes up before any event is sent. A call counts toward the cap even when log()
		// later drops the event because metrics is missing or disabled.
		device.mDeviceDiscoveredEventCount++;

		if (DeviceType.WAN_DEVICE == device.mBelsarioDeviceType ||
				DeviceType.WIFI_DEVICE == device.mBelsarioDeviceType) {
			// WAN and WiFi devices also send DEVICE_DISCOVERY_UPDATED, and it is logged before
			// this device's own DEVICE_DISCOVERED event.
			deviceDiscoveryUpdated();
		}

		final MetricsProperties properties = new Builder()
				.appendDevice(device)
				.appendRemoteFriendlyName()
				.build();

		// Default values
		properties.put(MetricsProperties.Key.VZB_SCREEN_APP_ID, "UNKNOWN");
		properties.put(MetricsProperties.Key.SCREEN_REQUIRES_APP_INSTALL, "UNKNOWN");
		properties.put(MetricsProperties.Key.SCREEN_APP_INSTALLED, "UNKNOWN");

		// Fetch AppIDInstallStatus for allowed device
		boolean checkingAppStatus = false;

		if (!device.getDeviceType().equals(DeviceType.UNKNOWN)
				&& device.isAllowedByConfig() != false && device.mDeviceController != null) {

			final boolean requiresAppInstall = device.mDeviceController.requiresAppInstall();

			properties.put(MetricsProperties.Key.SCREEN_REQUIRES_APP_INSTALL, requiresAppInstall);
			properties.put(MetricsProperties.Key.VZB_SCREEN_APP_ID,
					(device.mDeviceController != null && !device.mDeviceController.getAppID().isEmpty())
							? device.mDeviceController.getAppID() : "UNKNOWN");

			if (requiresAppInstall) {
				checkingAppStatus = true;

				// The callback fills in the same properties object that was built above, so it
				// must stay final and unshared. A failed install check still logs the event, with
				// SCREEN_APP_INSTALLED set to false.
				device.mDeviceController.isAppInstalled(new ICommandCallback<Boolean>() {

					@Override
					public void onSuccess(Boolean installed) {
						Logger.d(LOG_TAG, "isAppInstalled on " + device.getDeviceType()
								+ ((installed) ? " : YES" : " : NO"));

						properties.put(MetricsProperties.Key.SCREEN_APP_INSTALLED, installed);
						log(MetricsEvent.DEVICE_DISCOVERED, properties);

					}

					@Override
					public void onFailure(BelsarioError belsarioError) {
						Logger.d(LOG_TAG, "Failed to fetch AppInstall status for " + device.getDeviceType()
								+ " error " + belsarioError);

						properties.put(MetricsProperties.Key.SCREEN_APP_INSTALLED, false);
						log(MetricsEvent.DEVICE_DISCOVERED, properties);
					}

				});
			}
		}

		// Track only if not checking for AppIDInstallStatus
		if (!checkingAppStatus) {
			log(MetricsEvent.DEVICE_DISCOVERED, properties);
		}
	}

	/**
	 * Returns true only when an IMetrics object is set and logging is enabled. Otherwise the event
	 * is dropped and only a debug line is written.
	 */
	public static boolean log(MetricsEvent event, MetricsProperties properties) {
		if (null != metrics && mEnabled) {
			Logger.d(LOG_TAG, String.format("Logging %s event", event.name()));
			metrics.log(event, properties);
			return true;
		}

		Logger.d(LOG_TAG, String.format(
				"Failed to log %s event.\nStatus: initialized = %s, enabled = %s",
				event.name(), (null != metrics), mEnabled));
		return false;
	}
	
	private static class Builder {
		private MetricsProperties mProperties;
		private GeoProvider mGeoProvider;
		private static EntryPointManager.EntryPoint mEntryPoint = EntryPointManager.EntryPoint.UNKNOWN;
		
		/**
		 * Each Builder takes a snapshot of the current state when it is created. The constructor
		 * writes SDK_ENTRY_POINT twice: first the last workflow entry point, then the entry point
		 * from addFlowAttributes when an entry point manager exists. Append calls run in the order
		 * they are chained after that.
		 */
		Builder() {
			mProperties = new MetricsProperties();
			
			appendDefaults();
			addFlowAttributes();
			appendGeoLocation();
			appendTimeZone();
		}
		
		private void appendDefaults() {
			EntryPointManager.EntryPoint entryPoint = BelsarioUi.getWorkflowManager().getLastWorkflowEntryPoint();
			mProperties.put(MetricsProperties.Key.SDK_ENTRY_POINT, entryPoint.toString());

			// check whether the device is Phone or Tablet.
			MetricsProperties.Key remoteDeviceScreenType = MetricsProperties.Key.UNKNOWN;
			// With no application context, the screen type stays UNKNOWN.
			Context context = BelsarioContext.getInstance().getApplicationContext();
			if (null != context) {
				remoteDeviceScreenType = UiUtils.isPhone(context) ? MetricsProperties.Key.mobile : MetricsProperties.Key.tablet;
			}
			mProperties.put(MetricsProperties.Key.REMOTE_DEVICE_SCREEN_TYPE, remoteDeviceScreenType);

			mProperties.put(MetricsProperties.Key.REMOTE_SDK_VERSION, "6.5.6-native_mini_player-rc9");
			mProperties.put(MetricsProperties.Key.REMOTE_OS_VERSION, Build.VERSION.RELEASE);

			CarrierInfo carrierInfo = new CarrierInfo(context);
			mProperties.put(MetricsProperties.Key.REMOTE_DEVICE_REGISTERED_CARRIERS, carrierInfo.getRegisteredCarriers());
			mProperties.put(MetricsProperties.Key.REMOTE_DEVICE_CURRENT_CARRIERS, carrierInfo.getCurrentCarriers());

			// Environment related props
			NetworkInfo networkInfo = Environment.getNetworkInfo();
			String networkSessionId = networkInfo.getSessionId();
			boolean isConnectedToWiFi = networkInfo.isConnectedToLocalNetwork();

			int wifiOnCount = 0;
			String ssid = "";
			String bssid = "";
			String externalIp = "";
			String ipV6 = "";

			// The network details are read only on the local network. Off it, they are reported as
			// UNKNOWN and the WiFi-on count as 0.
			if (isConnectedToWiFi) {
				wifiOnCount = Environment.getNetworkManager().getWifiOnCount();
				ssid = networkInfo.getSsid();
				bssid = networkInfo.getBssid();
				// A config read failure leaves the address empty, which is reported below as
				// UNKNOWN.
				try {
					externalIp = ConfigManager.getInstance().getExternalIPV4Address();
				} catch (ConfigDBException e) {
					externalIp = "";
				}

				try {
					ipV6 = ConfigManager.getInstance().getIPv6Address();
				} catch (ConfigDBException e) {
					ipV6 = "";
				}
			}
			mProperties.put(MetricsProperties.Key.WIFI_CONNECTED, isConnectedToWiFi);
			mProperties.put(MetricsProperties.Key.WIFI_SSID, TextUtils.isEmpty(ssid) ? "UNKNOWN" : ssid);
			mProperties.put(MetricsProperties.Key.WIFI_BSSID, TextUtils.isEmpty(bssid) ? "UNKNOWN" : bssid);
			mProperties.put(MetricsProperties.Key.WIFI_ON_COUNT, wifiOnCount);
			mProperties.put(MetricsProperties.Key.EXTERNAL_IP_ADDRESS, TextUtils.isEmpty(externalIp) ? "UNKNOWN" : externalIp);
			mProperties.put(MetricsProperties.Key.IPV6_ADDRESS, TextUtils.isEmpty(ipV6) ? "UNKNOWN" : ipV6);
			mProperties.put(MetricsProperties.Key.REMOTE_NETWORK_SESSION_ID, TextUtils.isEmpty(networkSessionId) ? "UNKNOWN" : networkSessionId);

			// log all found devices
			List<String> wanDevices = new ArrayList<String>();
			List<String> wifiDevices = new ArrayList<String>();

			for (DeviceInstance device : DeviceCache.getInstance().getFoundDeviceList()) {

				// Example: id "a1", name "Den", manufacturer "M", model name "X", model number
				// "2", serial "s9" gives
				// "id::a1--fn::Den--man::M--modname::X--modnum::2--snum::s9". A null field is
				// formatted as "null".
				final String wifiWanID = String.format("id::%s--fn::%s--man::%s--modname::%s--modnum::%s--snum::%s",
						device.mBelsarioUniqueDeviceID,
						device.mFriendlyName,
						device.mManufacturer,
						device.mModelName,
						device.mModelNumber,
						device.mSerialNumber);

				// Only WAN and WiFi devices are listed. Found devices of any other type appear in
				// neither list.
				if (device.mBelsarioDeviceType == DeviceType.WAN_DEVICE) {
					wanDevices.add(wifiWanID);
				} else if (device.mBelsarioDeviceType == DeviceType.WIFI_DEVICE) {
					wifiDevices.add(wifiWanID);
				}
			}

			mProperties.put(MetricsProperties.Key.WANS, wanDevices);
			mProperties.put(MetricsProperties.Key.WIFIS, wifiDevices);
		}
		
		private void addFlowAttributes() {
			UiWorkflowManager workflowManager = BelsarioUi.getWorkflowManager();
			EntryPointManager entryPointManager = workflowManager.getLastCreatedEntryPointManager();
			if (null != entryPointManager) {
				UIWorkflowState workflowState = entryPointManager.getWorkflowState();
				mProperties.put(MetricsProperties.Key.SDK_ENTRY_POINT, workflowState.getEntryPoint());

				SmartPlayOptions smartPlayOptions = workflowState.getSmartPlayOptions();
				appendSmartPlayOptions(smartPlayOptions);
			}
		}
		
		Builder append(MetricsProperties.Key key, Object value) {
			mProperties.put(key, value);
			return this;
		}

		/**
		 * Each key must be the exact name of a MetricsProperties.Key constant. For any other key,
		 * valueOf throws, and that key is logged and skipped while the rest are still copied.
		 */
		Builder append(MetricsProperties metricsProperties) {
			if (null == metricsProperties) {
				return this;
			}
			Iterator<String> iterator = metricsProperties.getProperties().keys();
			while (iterator.hasNext()) {
				try {
					String key = iterator.next();
					Object property = metricsProperties.getProperties().get(key);
					mProperties.put(MetricsProperties.Key.valueOf(key), property);
				} catch (Exception e) {
					Logger.w(LOG_TAG, e.getLocalizedMessage());
				}
			}
			return this;
		}
		
		Builder appendRemoteFriendlyName() {
			// The device name from IDUtils is kept unless the BLUETOOTH permission is granted and
			// the adapter's name can be read. Any exception on the Bluetooth path leaves this
			// fallback in place.
			String friendlyName = IDUtils.getMyDeviceName();
			try {
				Context ctx = BelsarioContext.getInstance().getApplicationContext();
				if (null != ctx &&
						ContextCompat.checkSelfPermission(ctx, Manifest.permission.BLUETOOTH) ==
								PackageManager.PERMISSION_GRANTED) {
					friendlyName = BluetoothAdapter.getDefaultAdapter().getName();
				}
			} catch (Exception e) {
				Logger.w(LOG_TAG, e.getLocalizedMessage());
			}
			mProperties.put(MetricsProperties.Key.REMOTE_FRIENDLY_NAME, friendlyName);
			return this;
		}
		
		Builder appendTimeZone() {
			String timeZoneString = "";
			try {
				// If formatting throws, the time zone is reported as an empty string, not UNKNOWN.
				timeZoneString = new SimpleDateFormat("ZZZZ").format(new Date());
			} catch (Exception e) {
				Logger.w(LOG_TAG, e.getLocalizedMessage());
			}
			mProperties.put(MetricsProperties.Key.TIMEZONE, timeZoneString);
			return this;
		}
		
		Builder appendGeoLocation() {
			// The provider is created at most once per Builder, and only when an application
			// context exists.
			if (null == mGeoProvider) {
				Context context = BelsarioContext.getInstance().getApplicationContext();
				if (null != context) {
					mGeoProvider = new GeoProvider(context);
				}
			}
			
			// A coordinate of exactly 0 is treated as missing. A real latitude or longitude of 0.0
			// is therefore reported as UNKNOWN, just like having no context.
			double lat = null != mGeoProvider ? mGeoProvider.getLatitude() : 0;
			double lon = null != mGeoProvider ? mGeoProvider.getLongitude() : 0;
			String latitude = (lat != 0) ? String.valueOf(lat) : "UNKNOWN";			
			String longitude = (lon != 0) ? String.valueOf(lon) : "UNKNOWN";			
			mProperties.put(MetricsProperties.Key.GEO_LAT, latitude);
			mProperties.put(MetricsProperties.Key.GEO_LONG, longitude);
			
			return this;
		}
		
		Builder appendEntryPoint(EntryPointManager.EntryPoint entryPoint) {
			// The entry point is also kept in a static field, so it is shared by all Builders. The
			// key written here replaces both values that the constructor wrote.
			mEntryPoint = entryPoint;
			mProperties.put(MetricsProperties.Key.SDK_ENTRY_POINT, mEntryPoint.toString());
			return this;
		}
		
		/**
		 * True when the cache holds at least one allowed device.
		 */
		Builder appendIsAllowedScreenDeviceAvailable() {
			mProperties.put(MetricsProperties.Key.IS_ALLOWED_SCREEN_DEVICE_AVAILABLE, 
					DeviceCache.getInstance().getAllowedDeviceCount() > 0);
			return this;
		}
		
		Builder appendIsAnyScreenDeviceAvailable() {
			mProperties.put(MetricsProperties.Key.IS_ANY_SCREEN_DEVICE_AVAILABLE, 
					DeviceCache.getInstance().getFoundDeviceCount() > 0);
			return this;
		}
		
		/**
		 * This lists the device type of every found device. With nothing found, it is an empty
		 * array.
		 */
		Builder appendAllScreenDevicesList() {
			Collection<DeviceInstance> mAllDevices = DeviceCache.getInstance().getFoundDeviceList();
			final JSONArray allDeviceList = new JSONArray(); 
			for (DeviceInstance device: mAllDevices) {
				allDeviceList.put(device.getDeviceType());
			}
			mProperties.put(MetricsProperties.Key.ALL_SCREEN_DEVICES_LIST, allDeviceList);
			return this;
		}
		
		/**
		 * This lists the device type of every allowed device. With none allowed, it is an empty
		 * array.
		 */
		Builder appendAllowedScreenDevicesList() {
			ArrayList<DeviceInstance> mAllowedDevices = DeviceCache.getInstance().getAllowedDeviceList();
			final JSONArray deviceList = new JSONArray(); 
			for (DeviceInstance device: mAllowedDevices) {
				deviceList.put(device.getDeviceType());
			}
			mProperties.put(MetricsProperties.Key.ALLOWED_SCREEN_DEVICES_LIST, deviceList);
			return this;
		}

		/**
		 * This writes the same SCREEN_* keys as appendSelectedScreenDevice. A null field is left
		 * out here rather than reported as UNKNOWN. distinct_id is the screen device's ID, not the
		 * network ID used by the discovery events.
		 */
		Builder appendDevice(DeviceInstance device) {
			mProperties.put(MetricsProperties.Key.distinct_id, device.mBelsarioUniqueDeviceID);
			mProperties.put(MetricsProperties.Key.SCREEN_DEVICE_ID, device.mBelsarioUniqueDeviceID);
			mProperties.put(MetricsProperties.Key.SCREEN_ALLOWED_STATUS, device.getAllowStatus().name());
            mProperties.put(MetricsProperties.Key.SCREEN_DEVICE_FILTERED, device.isFiltered);
			if (device.mIdfa != null) {
				mProperties.put(MetricsProperties.Key.SCREEN_IDFA, device.mIdfa);
			}
			if (device.mFriendlyName != null) {
				mProperties.put(MetricsProperties.Key.SCREEN_FRIENDLY_NAME, device.mFriendlyName);
			}
            if (device.mSerialNumber != null) {
				mProperties.put(MetricsProperties.Key.SCREEN_SERIAL_NUMBER, device.mSerialNumber);
			}
			if (device.mWifiSSID != null) {
				mProperties.put(MetricsProperties.Key.SCREEN_WIFI_SSID, device.mWifiSSID);
			}
			if (device.mWifiBSSID != null) {
				mProperties.put(MetricsProperties.Key.SCREEN_WIFI_BSSID, device.mWifiBSSID);
			}
			if (device.mWifiMac != null) {
				mProperties.put(MetricsProperties.Key.SCREEN_WIFI_MAC_ADDRESS, device.mWifiMac);
			}
			if (device.mEthMac != null) {
				mProperties.put(MetricsProperties.Key.SCREEN_ETH_MAC_ADDRESS, device.mEthMac);
			}
            if (device.mMacAddress != null) {
				mProperties.put(MetricsProperties.Key.SCREEN_MAC_ADDRESS, device.mMacAddress);
			}
			if (device.mDeviceVersion != null) {
				mProperties.put(MetricsProperties.Key.SCREEN_DEVICE_VERSION, device.mDeviceVersion);
			}
			if (device.mModelName != null) {
				mProperties.put(MetricsProperties.Key.SCREEN_MODEL_NAME, device.mModelName);
			}
			if (device.mModelNumber != null) {
				mProperties.put(MetricsProperties.Key.SCREEN_MODEL_NUMBER, device.mModelNumber);
			}
			if (device.mManufacturer != null) {
				mProperties.put(MetricsProperties.Key.SCREEN_MANUFACTURER, device.mManufacturer);
			}
			if (device.getDeviceType() != null) {
				mProperties.put(MetricsProperties.Key.SCREEN_DEVICE_TYPE, device.getDeviceType().name());
			}
            if (device.getRealIP() != null) {
				mProperties.put(MetricsProperties.Key.SCREEN_INTERNAL_IP, device.getRealIP());
			}
			return this;
		}
		
		Builder appendSelectedScreenDevice() {
			DeviceInstance selectedDevice = getSelectedDevice();
			appendSelectedScreenDevice(selectedDevice);
			return this;
		}
		
		Builder appendSelectedScreenDevice(DeviceInstance selectedDevice) {
			DeviceType deviceType = DeviceType.UNKNOWN;
			String manufacturer = "UNKNOWN";
			String modelName = "UNKNOWN";
			// The local device counts as no selection, the same rule appendIsScreenDeviceSelected
			// uses. Type, manufacturer and model name are always written, as UNKNOWN when nothing
			// is selected. The other SCREEN_* keys are written only for a real selection.
			if (null != selectedDevice && !DeviceInstance.getLocalDevice().equals(selectedDevice)) {
				deviceType = selectedDevice.getDeviceType();
				manufacturer = selectedDevice.mManufacturer;
				modelName = selectedDevice.mModelName;
				mProperties.put(MetricsProperties.Key.SCREEN_DEVICE_ID, selectedDevice.mBelsarioUniqueDeviceID);
				mProperties.put(MetricsProperties.Key.SCREEN_ALLOWED_STATUS, selectedDevice.getAllowStatus().name());
				if (selectedDevice.mIdfa != null) {
					mProperties.put(MetricsProperties.Key.SCREEN_IDFA, selectedDevice.mIdfa);
				}
				if (selectedDevice.mFriendlyName != null) {
					mProperties.put(MetricsProperties.Key.SCREEN_FRIENDLY_NAME, selectedDevice.mFriendlyName);
				}
				if (selectedDevice.mSerialNumber != null) {
					mProperties.put(MetricsProperties.Key.SCREEN_SERIAL_NUMBER, selectedDevice.mSerialNumber);
				}
				if (selectedDevice.mWifiSSID != null) {
					mProperties.put(MetricsProperties.Key.SCREEN_WIFI_SSID, selectedDevice.mWifiSSID);
				}
				if (selectedDevice.mWifiBSSID != null) {
					mProperties.put(MetricsProperties.Key.SCREEN_WIFI_BSSID, selectedDevice.mWifiBSSID);
				}
				if (selectedDevice.mWifiMac != null) {
					mProperties.put(MetricsProperties.Key.SCREEN_WIFI_MAC_ADDRESS, selectedDevice.mWifiMac);
				}
				if (selectedDevice.mEthMac != null) {
					mProperties.put(MetricsProperties.Key.SCREEN_ETH_MAC_ADDRESS, selectedDevice.mEthMac);
				}
                if (selectedDevice.mMacAddress != null) {
					mProperties.put(MetricsProperties.Key.SCREEN_MAC_ADDRESS, selectedDevice.mMacAddress);
				}
				if (selectedDevice.mDeviceVersion != null) {
					mProperties.put(MetricsProperties.Key.SCREEN_DEVICE_VERSION, selectedDevice.mDeviceVersion);
				}
				if (selectedDevice.mModelNumber != null) {
					mProperties.put(MetricsProperties.Key.SCREEN_MODEL_NUMBER, selectedDevice.mModelNumber);
				}
				if (selectedDevice.getRealIP() != null) {
					mProperties.put(MetricsProperties.Key.SCREEN_INTERNAL_IP, selectedDevice.getRealIP());
				}
			}
			mProperties.put(MetricsProperties.Key.SCREEN_DEVICE_TYPE, deviceType);
			mProperties.put(MetricsProperties.Key.SCREEN_MANUFACTURER, manufacturer);
			mProperties.put(MetricsProperties.Key.SCREEN_MODEL_NAME, modelName);
			return this;
		}
		
		Builder appendIsAutoSelectedScreenDevice() {
			boolean isAutoSelected = false;
			EntryPointManager lastCreatedEntryPoint = BelsarioUi.getWorkflowManager().getLastCreatedEntryPointManager();
			if (null != lastCreatedEntryPoint) {
				// True only when the last created entry point's workflow state holds an
				// automatically selected device. With no entry point manager, this is false.
				DeviceInstance autoSelectedDevice = lastCreatedEntryPoint.getWorkflowState().getAutomaticDeviceSelectionState().getAutomaticallySelectedDeviceInstance();
				if (null != autoSelectedDevice) {
					isAutoSelected = true;
				}
			}
			mProperties.put(MetricsProperties.Key.AUTO_SELECTED, isAutoSelected);
			return this;
		}
		
		Builder appendIsScreenDeviceSelected() {
			DeviceInstance selectedDevice = getSelectedDevice();
			return appendIsScreenDeviceSelected(selectedDevice);
		}
		
		Builder appendIsScreenDeviceSelected(DeviceInstance deviceInstance) {
			boolean isScreenDeviceSelected = false;
			if (null != deviceInstance && !DeviceInstance.getLocalDevice().equals(deviceInstance)) {
				isScreenDeviceSelected = true;
			}
			mProperties.put(MetricsProperties.Key.IS_SCREEN_DEVICE_SELECTED, isScreenDeviceSelected);
			return this;
		}
		
		Builder appendCurrentVideoInfo() {
			return appendVideoInfo(CurrentVideoModel.getInstance().getCurrentVideo());
		}
		
		Builder appendRequestedVideoInfo() {
			return appendVideoInfo(CurrentVideoModel.getInstance().getRequestedVideo());
		}
		
		/**
		 * With a null video, the ID, title and live flag are UNKNOWN. Otherwise the live flag is
		 * sent as the string "true" or "false".
		 */
		Builder appendVideoInfo(VideoInfo videoInfo) {
			String guid = "UNKNOWN";
			String title = "UNKNOWN";
			String isLive = "UNKNOWN";
			if (videoInfo != null) {
				guid = videoInfo.getGUID();
				title = videoInfo.getTitle();
				isLive = String.valueOf(videoInfo.isLive());
			}
			mProperties.put(MetricsProperties.Key.VIDEO_ID, guid);
			mProperties.put(MetricsProperties.Key.VIDEO_TITLE, title);
			mProperties.put(MetricsProperties.Key.VIDEO_IS_LIVE, isLive);
			
			appendCustomMetadata(videoInfo);
			appendCustomStreamInfo(videoInfo);
			
			return this;
		}
		
		Builder appendSmartPlayOptions(SmartPlayOptions smartPlayOptions) {
			// With no options, no smart-play keys are added. In the constructor, this means the
			// flow attributes lack them.
			if (null == smartPlayOptions) {
				return this;
			}
			boolean isFromSmartNotification = smartPlayOptions.isFromSmartNotification;
			Logger.v(LOG_TAG, "Adding flow parameter isFromSmartNotification = " + isFromSmartNotification);
			mProperties.put(MetricsProperties.Key.IS_FROM_SMARTNOTIFICATION, isFromSmartNotification);

			SmartPlayCardVisibility smartPlayCardVisibility = smartPlayOptions.smartPlayCardVisibility;
			// This value also stands for any visibility the switch does not list.
			String smartPlayCardVisibilityValue = "ShowHideBasedOnConfiguration";
			switch (smartPlayCardVisibility) {
			case SmartPlayCardVisibilityShowHideBasedOnConfiguration:
				smartPlayCardVisibilityValue = "ShowHideBasedOnConfiguration";
				break;
			case SmartPlayCardVisibilityForceShow:
				smartPlayCardVisibilityValue = "ForceShow";
				break;
			case SmartPlayCardVisibilityForceHide:
				smartPlayCardVisibilityValue = "ForceHide";
				break;
			}
			mProperties.put(MetricsProperties.Key.SMART_PLAY_CARD_VISIBILITY, smartPlayCardVisibilityValue);
			return this;
		}
		
		Builder appendCustomMetadata(VideoInfo videoInfo) {
			if (null == videoInfo) {
				return this;
			}
			// Nested metadata is flattened, and its keys get the CUSTOM_METADATA prefix with "_"
			// as the separator. If flattening throws, whatever was flattened before the error is
			// still combined.
			if (null != videoInfo.getMetadata() &&
					videoInfo.getMetadata().getCustomMetadata().length() > 0) {
				JSONObject flattenedCustomMetadata = new JSONObject();
				try {
					JSONUtils.flatten(null, videoInfo.getMetadata().getCustomMetadata(), flattenedCustomMetadata);
				} catch (JSONException e) {
					Logger.e(LOG_TAG, "Error flattening custommetadata keys : " + e.getLocalizedMessage());
				}
				mProperties.combine(JSONUtils.prefixAttributeKeysWith("CUSTOM_METADATA", "_", flattenedCustomMetadata));
			}
			return this;
		}
		
		Builder appendCustomStreamInfo(VideoInfo videoInfo) {
			if (null == videoInfo) {
				return this;
			}
			// Same rule as the custom metadata, with the CUSTOM_STREAMINFO prefix.
			if (null != videoInfo.getStreamInfo() &&
					videoInfo.getStreamInfo().getCustomStreamInfo().length() > 0) {
				JSONObject flattenedCustomStreamInfo = new JSONObject();
				try {
					JSONUtils.flatten(null, videoInfo.getStreamInfo().getCustomStreamInfo(), flattenedCustomStreamInfo);
				} catch (JSONException e) {
					Logger.e(LOG_TAG, "Error flattening customstreaminfo keys : " + e.getLocalizedMessage());
				}
				mProperties.combine(JSONUtils.prefixAttributeKeysWith("CUSTOM_STREAMINFO", "_", flattenedCustomStreamInfo));
			}
			return this;
		}

		Builder appendDeepLinkInfo(String guid, String source, String remoteSessionID, String referrer) {
			// A null or empty argument is reported as UNKNOWN. This holds for each of the four
			// deep-link fields.
			guid = (null != guid && !guid.isEmpty()) ? guid : "UNKNOWN";
			mProperties.put(MetricsProperties.Key.VIDEO_ID, guid);

			source = (null != source && !source.isEmpty()) ? source : "UNKNOWN";
			mProperties.put(MetricsProperties.Key.SOURCE_APPLICATION, source);

			remoteSessionID = (null != remoteSessionID && !remoteSessionID.isEmpty()) ? remoteSessionID : "UNKNOWN";
			mProperties.put(MetricsProperties.Key.REMOTE_SESSION_ID, remoteSessionID);

			referrer = (null != referrer && !referrer.isEmpty()) ? referrer : "UNKNOWN";
			mProperties.put(MetricsProperties.Key.REMOTE_REFERRER, referrer);

			return this;
		}

		MetricsProperties build() {
			return mProperties;
		}
		
		private DeviceInstance getSelectedDevice() {
			return CurrentDeviceModelFactory.getInstance().getSelectedDevice();
		}
	}
}
