/*
 * Runs retrying commands against a device's web control endpoints, giving each command the app ID,
 * the current auth cookie and a URL built from the service instance's control URL. A successful
 * pairing check or confirmation copies the cookie held by the command into mAuthCookie and, if
 * paired, starts a background chain that enables wake-on-LAN and then fetches and saves the MAC
 * address. Termination posts a fixed SOAP envelope to the IRCC endpoint and fails at once if no
 * cookie is set yet, so a pairing call must succeed first. Every result is delivered through
 * ICommandCallback, never returned.
 */
package tv.belsario.model.controllers.services.sonyscalarweb;

import java.util.HashMap;
import java.util.Map;

import tv.belsario.model.discovery.manager.ServiceDiscoveryQueue;
import tv.belsario.model.types.services.SSDPServiceInstance;
import tv.belsario.utils.Async.AsyncHttp;
import tv.belsario.utils.Async.AsyncHttpResponseHandler;
import tv.belsario.utils.Async.Header;
import tv.belsario.utils.Command;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

/**
 * 
 * Internal Controller for a Sony Scalar Web Service that will handle
 * the processing of cmd requests
 * 
 *
 */
public class SonyScalarWebController {
    
    // -----------------------------------------------------------
    //
    // Private Data Members
    // 
    // -----------------------------------------------------------
    
    public static final String LOG_TAG = SonyScalarWebController.class.getSimpleName();
    
    /**
     * Retry counts handed to each command's setRetries before execute; how they are applied is up
     * to Command.
     */
    private final int CHECK_PAIRING_CMD_RETRIES = 3;
    private final int CONFIRM_PAIRING_CMD_RETRIES = 3;
    private final int TERMINATE_APP_CMD_RETRIES = 3;
    private final int LAUNCH_APP_CMD_RETRIES = 2;
    private final int IS_ANY_WEB_APP_RUNNING_CMD_RETRIES = 2;
    private final int ENABLE_WOL_CMD_RETRIES = 2;
    private final int GET_MAC_FOR_WOL_CMD_RETRIES = 2;
    
    /**
     * Supplies mControlURL for every endpoint URL and holds mMACAddress, which getMACAddressForWOL
     * overwrites when the device reports a different address.
     */
    private SSDPServiceInstance mSonyScalarWebServiceInstance;
    
    /**
     * Fixed SOAP envelope posted as is by TerminateAppWithIRCC, with SOAPACTION naming the same
     * X_SendIRCC action.
     */
    private final String IRCC_MESSAGE = "<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><u:X_SendIRCC xmlns:u=\"urn:schemas-sony-com:service:IRCC:1\"><IRCCCode>AAAAAQAAAAEAAABgAw==</IRCCCode></u:X_SendIRCC></s:Body></s:Envelope>";
    
    // As part of the Check Pairing call, we receive a cookie in response.
    // This cookie is used for all subsequent calls that we make to this
    // device.  If we don't find the cookie, we need to do a Check Pairing
    // again.
    
    public String mAuthCookie;
    /**
     * Sent as the app ID on every scalar command this controller builds.
     */
    public String mSonyBIVAppURI;
    

    
    // ------------------------------------------------
    //
    // Constructor
    //
    // ------------------------------------------------

    
    public SonyScalarWebController(String appName, SSDPServiceInstance service) {
        
        mSonyBIVAppURI = appName;
        mSonyScalarWebServiceInstance = service;
        // Starting with no cookie makes TerminateAppWithIRCC fail until a pairing callback copies
        // one in.
        mAuthCookie = null;

    }
    




    // --------------------------------------------------------------------------
    //
    // Commands
    //
    // --------------------------------------------------------------------------

    
    public void cmdCheckPairing(final ICommandCallback<Boolean> commandCallback) {
        
        Logger.v(LOG_TAG, "In cmdCheckPairing ...");
        
        // Built with whatever cookie is held now, which is null on the first check after
        // construction.
        final CheckPairingScalarCommand command = new CheckPairingScalarCommand();
        command.setAppID(mSonyBIVAppURI)
        .setCookie(mAuthCookie)
        .setRequestURL(getAccessControlURL());
        
        command.setRetries(CHECK_PAIRING_CMD_RETRIES).execute(new ICommandCallback<Boolean>() {
            
            @Override
            public void onSuccess(Boolean isPaired) {
                
                Logger.v(LOG_TAG, "Check pairing onSuccess() isPaired = "+isPaired);
                
                // Copied before isPaired is tested, so an unpaired result also replaces any
                // earlier cookie with the command's value.
                mAuthCookie = command.mAuthCookie;
                // prepareForWOL only starts its requests, so the caller's callback below runs
                // without waiting for wake-on-LAN setup.
                if (isPaired) {
                    // All future communication on this device should have this cookie value as a header
                    // in the HTTP request.
                    prepareForWOL();
                }
                
                commandCallback.onSuccess(isPaired);
                
            }

            @Override
            public void onFailure(BelsarioError error) {
                
                Logger.v(LOG_TAG, "Check pairing onFailure()");
                
                // On failure the held cookie is left unchanged.
                commandCallback.onFailure(error);
                
            }

            
        });
        

    }
    
    public void cmdConfirmPairing(String pairingCode, final ICommandCallback<Boolean> commandCallback) {
        
        // The pairing code goes into the command; the result is handled as in cmdCheckPairing,
        // including the cookie copy and wake-on-LAN setup.
        final ConfirmPairingScalarCommand command = new ConfirmPairingScalarCommand(pairingCode);
        command.setAppID(mSonyBIVAppURI)
            .setCookie(mAuthCookie)
            .setRequestURL(getAccessControlURL());
        
        command.setRetries(CONFIRM_PAIRING_CMD_RETRIES).execute(new ICommandCallback<Boolean>() {
            
            @Override
            public void onSuccess(Boolean isPaired) {
                
                Logger.v(LOG_TAG, "Confirm pairing onSuccess() isPaired = "+isPaired);
                
                mAuthCookie = command.mAuthCookie;
                if (isPaired) {
                    // All future communication on this device should have this cookie value as a header
                    // in the HTTP request.
                    prepareForWOL();
                }
                
                commandCallback.onSuccess(isPaired);
                
            }

            @Override
            public void onFailure(BelsarioError error) {
                
                commandCallback.onFailure(error);
                
            }        
        });
    }

    /**
     * Failures in either step are only logged and never reach the pairing caller; the MAC lookup
     * runs only after enabling succeeds.
     */
    private void prepareForWOL() {

        // Enable wake-on-LAN first, then fetch the MAC address to use for it
        enableWOL(new ICommandCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean aBoolean) {
                getMACAddressForWOL(new ICommandCallback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean aBoolean) {
                        Logger.v(LOG_TAG, "Got mac address for wol ="+mSonyScalarWebServiceInstance.mMACAddress);
                    }

                    @Override
                    public void onFailure(BelsarioError error) {
                        Logger.v(LOG_TAG, "Failed to get mac address ="+mSonyScalarWebServiceInstance.mMACAddress);
                    }
                });
            }

            @Override
            public void onFailure(BelsarioError error) {
                Logger.v(LOG_TAG, "Failed to enable WOL ="+mSonyScalarWebServiceInstance.mMACAddress);
                // do not need to continue on to attempt to get MAC
            }
        });
    }

    /**
     * Sends the enable request to the /system endpoint with the current cookie and passes the
     * command's result straight to callback.
     */
    private void enableWOL(final ICommandCallback<Boolean> callback) {

        Logger.v(LOG_TAG, "Enabling WOL ...");

        final EnableWOLCommand command = new EnableWOLCommand();
        command.setAppID(mSonyBIVAppURI)
                .setCookie(mAuthCookie)
                .setRequestURL(getSystemInfoURL());

        command.setRetries(ENABLE_WOL_CMD_RETRIES).execute(callback);
    }

    /**
     * Also uses the /system endpoint; on success it compares the reported MAC with the stored one
     * before calling back.
     */
    private void getMACAddressForWOL(final ICommandCallback<Boolean> callback) {

        Logger.v(LOG_TAG, "Getting MAC address for WOL ...");

        final GetWOLMACCommand command = new GetWOLMACCommand();
        command.setAppID(mSonyBIVAppURI)
                .setCookie(mAuthCookie)
                .setRequestURL(getSystemInfoURL());

        command.setRetries(GET_MAC_FOR_WOL_CMD_RETRIES).execute(new ICommandCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean aBoolean) {
                // finished both enableWOL and getMACAdress
                String macAddress = command.getMACAddress();
                // Writes only when a MAC was returned and differs ignoring case, so "aa:bb"
                // against a stored "AA:BB" causes no write.
                if (null != macAddress
                        && false == macAddress.equalsIgnoreCase(mSonyScalarWebServiceInstance.mMACAddress)) {
                    Logger.v(LOG_TAG,"Updating and saving to storage MAC address for WOL="+macAddress);
                    mSonyScalarWebServiceInstance.mMACAddress = macAddress;
                    // Persists the services so the new MAC is kept; skipped when nothing changed.
                    ServiceDiscoveryQueue.storeServices();
                }
                // Success is reported whether or not the MAC was null or updated.
                callback.onSuccess(Boolean.TRUE);
            }

            @Override
            public void onFailure(BelsarioError error) {
                callback.onFailure(error);
            }
        });
    }

    public void cmdIsAppAvailable(ICommandCallback<Boolean> commandCallback) {
        
        // Answers true at once without contacting the device.
        commandCallback.onSuccess(Boolean.TRUE);
    }
    
    public void cmdIsAnyWebAppRunning(final ICommandCallback<Boolean> commandCallback) {
        
        // Queries the /avContent endpoint and hands the command's result straight to the caller.
        CheckAnyAppIsRunningScalarCommand command = new CheckAnyAppIsRunningScalarCommand();
        command.setAppID(mSonyBIVAppURI)
            .setCookie(mAuthCookie)
            .setRequestURL(getAVContentURL());

        command.setRetries(IS_ANY_WEB_APP_RUNNING_CMD_RETRIES).execute(commandCallback);
        
    }
    
    public void cmdLaunchApp(Map<String, String> launchParams, final ICommandCallback<Boolean> commandCallback) {
        
        // Built with only app ID, cookie and the /appControl URL; the result goes straight to the
        // caller.
        LaunchAppScalarCommand command = new LaunchAppScalarCommand();
        command.setAppID(mSonyBIVAppURI)
            .setCookie(mAuthCookie)
            .setRequestURL(getAppControlURL());
        
        command.setRetries(LAUNCH_APP_CMD_RETRIES).execute(commandCallback);
        
    }
    
    public void cmdTerminateApp(final ICommandCallback<Boolean> commandCallback) {
        
        // To terminate an app/video do an IRCC POST to the IRCC control URL
        // with the IRCC_MESSAGE envelope

        TerminateAppWithIRCC command = new TerminateAppWithIRCC();
        // Each try runs TerminateAppWithIRCC.action, which rechecks the cookie.
        command.setRetries(TERMINATE_APP_CMD_RETRIES).execute(commandCallback);
        
    }
    
    /**
     * A Command whose action posts IRCC_MESSAGE and reports true only for HTTP 200.
     */
    private class TerminateAppWithIRCC extends Command<Boolean> {

        @Override
        protected void action(final ICommandCallback<Boolean> commandCallback) {
            
            Logger.d(LOG_TAG, "In cmdTerminateAppsWithIRCC");
            
            // Without a cookie no request is sent and the failure is reported at once.
            if (null == mAuthCookie) {
                
                commandCallback.onFailure(BelsarioError.newError("COMMAND_FAILED", "Null auth cookie"));

                return;
            }
            
            Logger.v(LOG_TAG, "Cookie is set");
            
            // Holds the cookie and the SOAPACTION naming the IRCC send action.
            HashMap<String, String> header = constructSonyRequestHeaderForIRCC();
            

            String message = IRCC_MESSAGE;
            
            AsyncHttp.getInstance().postXML(getIRCCURL(), header, message, new AsyncHttpResponseHandler() {
                
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                    // Response and headers are decoded only for logging; the result depends solely
                    // on the status code.
                    String responseString = null;
                    if (response != null) {
                        responseString = new String(response);
                    }
                    
                    Logger.v(LOG_TAG, "status code = "+statusCode);

                    if (null != headers) {
                        for (Header header : headers) {
                            Logger.v(LOG_TAG, "header name="+header.getName() + " value="+header.getValue());
                        }
                    }
                    if (null != response) {
                        Logger.v(LOG_TAG, "bytes = "+responseString);
                    }
                    
                    // A non-200 status that still reaches onSuccess is reported as a GENERIC_ERROR
                    // failure.
                    if (statusCode == 200) {
                        commandCallback.onSuccess(Boolean.TRUE);
                    }
                    else {
                        commandCallback.onFailure(BelsarioError.newError("GENERIC_ERROR", "Unkown error"));
                    }                                        
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {

                    Logger.v(LOG_TAG, "status code = "+statusCode);

                    String error = null;
                    if (null != headers) {
                        for (Header header : headers) {
                            Logger.v(LOG_TAG, "header name="+header.getName() + " value="+header.getValue());
                        }
                    }
                    if (null != errorResponse) {
                        error = new String(errorResponse);
                        Logger.v(LOG_TAG, "bytes = "+error);
                    }
                    
                    // Uses the throwable's message when there is one, else a fixed text; the
                    // response body is only logged.
                    commandCallback.onFailure(BelsarioError.newError("GENERIC_ERROR", null != e ? e.getLocalizedMessage() : "Unknown POST error"));

                }
                
            });
            
        }
    }
    

    
    // -----------------------------------------------------------------------------
    //
    // URL and header helpers
    //
    // -----------------------------------------------------------------------------
    
    
    private String getAccessControlURL() {
        // Each helper appends a fixed path to mControlURL, e.g. base "B" gives "B/accessControl".
        return mSonyScalarWebServiceInstance.mControlURL + "/accessControl";
    }
    
    private String getSystemInfoURL() {
        return mSonyScalarWebServiceInstance.mControlURL + "/system";
    }

    private String getAppControlURL() {
        return mSonyScalarWebServiceInstance.mControlURL + "/appControl";
    }

    private String getIRCCURL() {
        return mSonyScalarWebServiceInstance.mControlURL + "/IRCC";
    }
    
    private String getAVContentURL() {
        return mSonyScalarWebServiceInstance.mControlURL + "/avContent";
    }
    
    /**
     * Builds a new map on each call, so it reflects the cookie held at that moment.
     */
    private HashMap<String, String> constructSonyRequestHeaderForIRCC() {
        HashMap<String, String> header = new HashMap<String, String>();
        header.put("cookie", mAuthCookie);
        header.put("SOAPACTION", "urn:schemas-sony-com:service:IRCC:1#X_SendIRCC");
        
        return header;
    }
    


}
