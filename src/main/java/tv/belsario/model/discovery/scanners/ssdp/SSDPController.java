/*
 * Fetches an SSDP service's description document over HTTP and fills in the given
 * SSDPServiceInstance from it. cmdGetServiceInfo builds a GetServiceInfoCommand with the shared
 * retry count and runs it. The command's action issues the GET and hands the body to an
 * SSDPXMLParser bound to the same instance. On success it sets a control URL chosen by search
 * target before reporting that instance through the callback. The caller's instance is edited in
 * place and is the very object handed back on success.
 */
package tv.belsario.model.discovery.scanners.ssdp;

import tv.belsario.model.controllers.services.ecp.ECPDeviceInfoCommand;
import tv.belsario.model.types.services.SSDPServiceInstance;
import tv.belsario.utils.Async.AsyncHttp;
import tv.belsario.utils.Async.AsyncXMLHttpResponseHandler;
import tv.belsario.utils.Async.Header;
import tv.belsario.utils.Command;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

public class SSDPController {

	public static final String LOG_TAG = SSDPController.class.getSimpleName();

	// Retry count for get service info
	private final int GET_SERVICE_INFO_CMD_RETRIES = 2;

	/*****
	 * PUBLIC API
	 *****/

	// Gets the service information from the given device info url.
	public void cmdGetServiceInfo(String SSDPServiceURL,
								  final SSDPServiceInstance serviceInstance,
								  final ICommandCallback<SSDPServiceInstance> commandCallback) {
		// No copy is made here: the parser and the success handler write into serviceInstance, and
		// that same object reaches commandCallback.onSuccess.
		new GetServiceInfoCommand(serviceInstance, SSDPServiceURL)
				.setRetries(GET_SERVICE_INFO_CMD_RETRIES)
				.execute(commandCallback);
	}

	/**
	 * Private methods for commands
	 */
	private void cmdGetDeviceInfo(final SSDPServiceInstance ssdpServiceInstance,
								  final ICommandCallback<Boolean> commandCallback) {
		// Uses the same retry count as the service-info command.
		new ECPDeviceInfoCommand(ssdpServiceInstance)
				.setRetries(GET_SERVICE_INFO_CMD_RETRIES)
				.execute(commandCallback);
	}

	// Command to get service information.
	private class GetServiceInfoCommand extends
			Command<SSDPServiceInstance> {

		/**
		 * The caller's instance, shared with the parser below; success handling edits it further
		 * before returning it.
		 */
		private SSDPServiceInstance mServiceInstance;
		private String mSSDPServiceURL;

		public GetServiceInfoCommand(SSDPServiceInstance si, String serviceUrl) {
			mServiceInstance = si;
			mSSDPServiceURL = serviceUrl;
		}

		/**
		 * Each call builds its own parser bound to mServiceInstance and issues one GET to
		 * mSSDPServiceURL; the outcome is reported only through commandCallback.
		 */
		@Override
		protected void action(final ICommandCallback<SSDPServiceInstance> commandCallback) {

			final long requestTime = System.currentTimeMillis();

			SSDPXMLParser ssdpxmlParser = new SSDPXMLParser(mServiceInstance);
			AsyncHttp.getInstance().getFast(mSSDPServiceURL,
					new AsyncXMLHttpResponseHandler<SSDPXMLParser>(ssdpxmlParser) {

						@Override
						public void onSuccess(int statusCode, Header[] headers) {

							long gap = System.currentTimeMillis() - requestTime;
							// A DIAL reply whose manufacturer and model name both stayed UNKNOWN
							// after parsing is rejected as incomplete, so onFailure runs instead
							// of onSuccess; a DIAL reply with either field known is accepted.
							if (mServiceInstance.mSearchTarget.equalsIgnoreCase("urn:dial-multiscreen-org:service:dial:1") &&
									mServiceInstance.mManufacturer.equalsIgnoreCase("UNKNOWN") &&
									mServiceInstance.mModelName.equalsIgnoreCase("UNKNOWN")) {
								commandCallback
										.onFailure(BelsarioError.newError(
												"COMMAND_FAILED",
												"Incomplete DIAL service"));
							} else {
								if (mServiceInstance.mSearchTarget.equalsIgnoreCase("urn:dial-multiscreen-org:service:dial:1")) {
									if (null != headers) {
										// For DIAL the control URL comes from the Application-URL
										// response header; if that header appears more than once
										// the last one wins, and if it is absent mControlURL keeps
										// its previous value.
										for (Header header : headers) {
											if (header.getName().equalsIgnoreCase("Application-URL")) {
												mServiceInstance.mControlURL = header.getValue();
											}
										}
									}
									Logger.v(LOG_TAG, "Found DIAL service");
									Logger.v(LOG_TAG, mServiceInstance.toLongString());
								}
								if (mServiceInstance.mSearchTarget.equalsIgnoreCase("roku:ecp")) {
									// For Roku ECP the description URL itself serves as the
									// control URL.
									mServiceInstance.mControlURL = mServiceInstance.mXMLURL;
								}
								if (mServiceInstance.mSearchTarget.equalsIgnoreCase("urn:schemas-sony-com:service:ScalarWebAPI:1")) {
									mServiceInstance.mControlURL = "http://" + mServiceInstance.mInternalIP + "/sony";
								}
								// Runs for every accepted search target after the control URL is
								// set, so the callback receives the instance with its map ID
								// already assigned.
								mServiceInstance.setIPAsDeviceMapID();
								commandCallback.onSuccess(mServiceInstance);
							}
						}

						@Override
						public void onFailure(int statusCode, Header[] headers,
											  Throwable e) {

							// A null throwable falls back to a fixed message so the reported error
							// has text.
							String errorString = null != e ? e
									.getLocalizedMessage() : "Unknown error getting SSDP service info";

							long gap = System.currentTimeMillis() - requestTime;

							Logger.v(LOG_TAG, "onFailure in " + gap + " mServiceInstance:" + mServiceInstance.toShortString());
							Logger.v(LOG_TAG, "FAILED get to URL=" + mSSDPServiceURL +
									" with status=" + statusCode +
									" and error=" + errorString + " mServiceInstance:" + mServiceInstance.toShortString());

							// Reported as COMMAND_FAILED whatever the HTTP status code was.
							commandCallback
									.onFailure(BelsarioError.newError(
											"COMMAND_FAILED",
											errorString));
						}

					});
		}
	}

}
