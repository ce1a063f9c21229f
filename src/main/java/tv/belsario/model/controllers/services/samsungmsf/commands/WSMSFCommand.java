/*
 * Base for Samsung MSF commands: it tags each outgoing JSON request with a numeric message id and
 * decides whether an incoming message belongs to this command. getRequest must run before
 * responses are handled, because it sets the id that handleJSONResponse compares against.
 * Subclasses add their method and params on top of this request, and they read the result only
 * after this class returns SUCCESS. Replies are sorted into SUCCESS, IGNORE (handshake events or
 * another id) or FAILURE (error events or messages lacking id or result).
 */
package tv.belsario.model.controllers.services.samsungmsf.commands;

import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.model.controllers.services.common.wsprocessor.WSCommand;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

public class WSMSFCommand<T> extends WSCommand<T> {

	public final static String LOG_TAG = WSMSFCommand.class
			.getSimpleName();

		protected final static String JSON_MSG_EVENT_KEY = "event";
		protected final static String JSON_MSG_EVENT_VALUE_ERROR ="ms.error";
		protected final static String JSON_MSG_ID_KEY = "id";
		protected final static String JSON_MSG_RESULT_KEY = "result";

		protected static final String JSON_METHOD_KEY = "method";
		protected static final String JSON_METHOD_VALUE_APP_START = "ms.application.start";
		protected static final String JSON_METHOD_VALUE_WEBAPP_START = "ms.webapplication.start";
		protected static final String JSON_METHOD_VALUE_APP_STOP = "ms.application.stop";
		protected static final String JSON_METHOD_VALUE_WEBAPP_STOP = "ms.webapplication.stop";
		protected static final String JSON_METHOD_VALUE_CONNECT = "ms.channel.connect";
		protected static final String JSON_METHOD_VALUE_READY = "ms.channel.ready";

		/**
		 * Counter shared by all instances in the process, so successive requests get 1, 2, 3 and
		 * so on. myID keeps the value this instance sent last.
		 */
		private static long id = 1;
		private long myID;

		/**
		 * Constructor
		 * @param callback
		 */
		public  WSMSFCommand (
							   ICommandCallback<T> callback) {
			super(callback);

		}

		/**
		 * Adds a new message id to the request
		 * @return the request JSONObject
		 */
		@Override
		public JSONObject getRequest() {
			try {
				// STEP 1 : Build request json
				JSONObject jo = super.getRequest();
				// Each call takes a new id, so if the request is built twice, only the second id
				// will match a reply.
				myID = id++;

				jo.put(JSON_MSG_ID_KEY, String.valueOf(myID));
				return jo;
			} catch (JSONException e) {
				return null;
			}
		}

		/**
		 * @param jo
		 * @return WSCommandResponse
		 */
		@Override
		public WSCommandResponse handleJSONResponse(JSONObject jo) {
			// Subclass overrides reach this through super, so the id check is on unless a caller
			// uses the two-argument form with true.
			return handleJSONResponse(false, jo);
		}

		/**
		 * @param ignoreIDCheck
		 * @param jo
		 * @return WSCommandResponse
		 */
		public WSCommandResponse handleJSONResponse (
													 boolean ignoreIDCheck, JSONObject jo) {
			// STEP 1 : Handle super response
			WSCommandResponse initialResponse = super.handleJSONResponse(jo);
			Logger.v(LOG_TAG, "handleJSONResponse() - " + jo.toString());
			if (initialResponse == WSCommandResponse.SUCCESS) {
				try {
					// Events other than connect, ready and ms.error fall through to the id and
					// result checks below.
					if (jo.has(JSON_MSG_EVENT_KEY)) {
						if (jo.getString(JSON_MSG_EVENT_KEY)
								.equalsIgnoreCase(JSON_METHOD_VALUE_CONNECT)) {
							// The connect acknowledgement is purely a
							// handshake. Ignore this
							return WSCommandResponse.IGNORE;
						} else if (jo.getString(JSON_MSG_EVENT_KEY).equalsIgnoreCase(JSON_METHOD_VALUE_READY)) {
							return WSCommandResponse.IGNORE;
						}else  if (jo.getString(JSON_MSG_EVENT_KEY).equalsIgnoreCase(JSON_MSG_EVENT_VALUE_ERROR)) {
							Logger.v(LOG_TAG,
									"handleJSONResponse : received JSON error response - "
											+ jo.toString());
							onCommandFailure(BelsarioError.newError(
									"GENERIC_ERROR",
									"Got JSON error response"));
							return WSCommandResponse.FAILURE;
						}
					}

					// A message without both id and result fails the command. With both present,
					// an id equal to myID as text (for example "7" when myID is 7) is SUCCESS, and
					// any other id is IGNORE.
					if (jo.has(JSON_MSG_ID_KEY) && jo.has(JSON_MSG_RESULT_KEY)) {
						if (ignoreIDCheck) {
							return WSCommandResponse.SUCCESS;
						}
						
						String id = jo.getString(JSON_MSG_ID_KEY);
						if (null != id
								&& id.equalsIgnoreCase(String.valueOf(myID)) == true) {
							return WSCommandResponse.SUCCESS;
						} else {
							return WSCommandResponse.IGNORE;
						}

					} else {

						Logger.v(LOG_TAG,
								"handleJSONResponse : received JSON error response - "
										+ jo.toString());
						onCommandFailure(BelsarioError.newError(
								"GENERIC_ERROR",
								"ID or result not found"));
						return WSCommandResponse.FAILURE;

					}
				} catch (JSONException e) {

					return WSCommandResponse.FAILURE;
				}
			} else {
				return initialResponse;
			}
		}
}
