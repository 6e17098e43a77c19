/*
 * Sends a device's registration id and app id to a backend as a JSON POST, either to register or
 * to unregister, and reports whether the exchange succeeded. Each method builds a JSON body and
 * posts it with a new DefaultHttpClient. An anonymous response handler then reads the body on
 * status 200, or clears the success flag on any other status. The flag retFlg and the last body
 * ret are instance fields shared by both methods, so one instance should not run both calls at
 * once.
 */
package jp.co.syrirex.push;

import android.util.Log;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
* サーバーとの登録・解除を情報連携する
*/
public class AsyncNotificationServer {

    private static final String TAG = "NotificationsAPI";

	/**
	 * Success flag, reset to true at the start of each call and cleared by a JSON error, an
	 * IOException, or any response status other than 200.
	 */
	private boolean retFlg = true;

	/**
	 * Body of the most recent POST, or null when the handler saw a non-200 status; it is only
	 * logged, never returned to the caller.
	 */
	private String ret = ""; //POST結果
	
	/**
	 * サーバーへのユーザ登録
	 * @param  iAppId サーバーへ登録するappID
	 * @param  iRegId サーバーへ登録するgcmユーザID
	 * @return 送信に成功した場合true
	 */
    public boolean registUserId(final String iAppId, final String iRegId) {
        // The reset is needed because the flag is a field, so a failure left over from an earlier
        // call would otherwise make this call report false.
        retFlg = true;

		final String sendJsonstr;
        URI aURI = null;

        // On a URISyntaxException the trace is printed and the method carries on, leaving aURI
        // null.
        try {
            aURI = new URI(Const.REGIST_URL);
            Log.d(TAG, "URLはOK:"+Const.REGIST_URL);
        } catch (URISyntaxException e2) {
            e2.printStackTrace();
        }


        // Body shape is {"regId":…, "appId":…, "device_type":2}, with the type taken from
        // Const.DEVICE_TYPE; JSONObject does not fix key order.
        JSONObject aJson = new JSONObject();
        try {
            aJson.put("regId", iRegId);
            aJson.put("appId", iAppId);
			aJson.put("device_type", Const.DEVICE_TYPE);
        } catch (JSONException e1) {
            e1.printStackTrace();
            retFlg = false;
            return retFlg;
        }

        sendJsonstr = aJson.toString();

		// A fresh client per call; the finally block shuts down its connection manager whether the
		// POST succeeds, fails or throws.
		DefaultHttpClient aHttpClient = new DefaultHttpClient();

		try {
			Log.d(TAG, "POST開始");

			HttpPost aHttpPost = new HttpPost(aURI);

			aHttpPost.setEntity(new StringEntity(sendJsonstr, "UTF-8"));
			aHttpPost.setHeader("Content-Type", "application/json");
			aHttpPost.setHeader("Accept-Encoding", "application/json");
			aHttpPost.setHeader("Accept-Language", "en-US");

			// execute returns whatever the handler returns, so ret becomes the UTF-8 body on 200
			// and null otherwise; the handler also writes retFlg, which is why the flag is a field
			// and not a local.
			ret =  aHttpClient.execute(aHttpPost
							, new ResponseHandler<String>() {
							@Override
							public String handleResponse(HttpResponse response)
									throws IOException {
								Log.d(TAG, "レスポンスコード：" + response.getStatusLine().getStatusCode());
								switch (response.getStatusLine().getStatusCode()) {
								case HttpStatus.SC_OK:
									Log.d(TAG, "レスポンス取得に成功");
									return EntityUtils.toString(response.getEntity(), "UTF-8");
								// 404 and every other non-200 status reach the same failure lines
								// below; the separate case only changes the log message.
								case HttpStatus.SC_NOT_FOUND:
									Log.d(TAG, "not found");
									break;
								default:
									Log.d(TAG, "default");
									break;
								}
								retFlg = false;
								return null;
							}
					});


        } catch (IOException e) {
            // Network and protocol errors end here; the exception is logged and not rethrown, so
            // the caller sees only false.
            Log.d(TAG, "Err::::" + e.toString() );
            retFlg = false;
        } finally {
            aHttpClient.getConnectionManager().shutdown();
        }
        Log.d(TAG, "ret::::" + ret);
        return retFlg;
    }

	/**
	 * サーバーへのユーザ解除
	 * @param  iAppId サーバーへ登録するappID
	 * @param  iRegId サーバーへ登録するgcmユーザID
	 * @return 送信に成功した場合true
	 */
    public boolean unregistUserId(final String iAppId, final String iRegId) {
        // Same sequence as registUserId: reset the flag, build the JSON, POST it, and judge the
        // status in the handler.
        retFlg = true;

        final String sendJsonstr;
        URI aURI = null;

        try {
            aURI = new URI(Const.UNREGISTURL);
            Log.d(TAG, "URL is OK:"+Const.UNREGISTURL);
        } catch (URISyntaxException e2) {
            e2.printStackTrace();
        }

        JSONObject aJson = new JSONObject();
        try {
            aJson.put("regId", iRegId);
            aJson.put("appId", iAppId);
			// Unlike registration, the device type is sent under the key "type" rather than
			// "device_type".
			aJson.put("type", Const.DEVICE_TYPE);
        } catch (JSONException e1) {
            e1.printStackTrace();
            retFlg = false;
            return retFlg;
        }

        sendJsonstr = aJson.toString();
        Log.d(TAG, "json::::" + sendJsonstr);

        DefaultHttpClient aHttpClient = new DefaultHttpClient();

        try {
            Log.d(TAG, "POST\ufffdJ\ufffdn");

            HttpPost aHttpPost = new HttpPost(aURI);

            aHttpPost.setEntity(new StringEntity(sendJsonstr, "UTF-8"));
            aHttpPost.setHeader("Content-Type", "application/json");
            aHttpPost.setHeader("Accept-Encoding", "application/json");
            aHttpPost.setHeader("Accept-Language", "en-US");

            // Same handler contract as registration: the body on 200, or null and a cleared flag
            // on any other status.
            ret =  aHttpClient.execute(aHttpPost
                    , new ResponseHandler<String>() {
                @Override
                public String handleResponse(HttpResponse response)
                        throws IOException {
                    Log.d(TAG, "\ufffd\ufffd\ufffdX\ufffd|\ufffd\ufffd\ufffdX\ufffdR\ufffd[\ufffdh\ufffdF" + response.getStatusLine().getStatusCode());
                    switch (response.getStatusLine().getStatusCode()) {
                        case HttpStatus.SC_OK:
                            Log.d(TAG, "\ufffd\ufffd\ufffdX\ufffd|\ufffd\ufffd\ufffdX\ufffd\u64fe\ufffd\u0250\ufffd\ufffd\ufffd");
                            return EntityUtils.toString(response.getEntity(), "UTF-8");
                        case HttpStatus.SC_NOT_FOUND:
                            Log.d(TAG, "\ufffdf\ufffd[\ufffd^\ufffd\ufffd\ufffd\ufffd\ufffd\u0742\ufffd\ufffd\u0202\ufffd");
                            break;
                        default:
                            Log.d(TAG, "\ufffd\u0290M\ufffdG\ufffd\ufffd\ufffd[");
                            break;

                    }
                    retFlg = false;
                    return null;
                }
            });

        } catch (IOException e) {
            Log.d(TAG, "\ufffd\u0290M\ufffd\u024e\ufffd\ufffds\ufffdF" + e.toString() );
            retFlg = false;
        } finally {
            // Runs on every path after the client is created, including the IOException path.
            aHttpClient.getConnectionManager().shutdown();
        }
        Log.d(TAG, "\ufffd\ufffd\ufffd\u0281F" + ret);
        return retFlg;
    }
}
