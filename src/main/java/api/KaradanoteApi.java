/*
 * Logs a user in against a remote backup service and keeps login state in shared preferences
 * through WrapperShared. login shows a progress dialog and posts the email and password as JSON
 * with OkHttp without blocking. On a 200 reply it stores the session id and user id before
 * reporting success, and each listener call is posted to the main looper. The other static methods
 * each open a fresh WrapperShared and read, write or delete one of four keys. isLogin looks only
 * at the stored user name, which login itself never writes.
 */
package api;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;

import java.io.IOException;
import java.net.HttpURLConnection;

import jp.co.fenvelin.android.okusurinote.R;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;
import org.torvolor.util.WrapperShared;

public class KaradanoteApi {
    private static final String CREATE_ONETIME_TOKEN_URL = "https://backup.service.example/common/onetime_token";
    private static final String LOGIN_URL = "https://backup.service.example/login/api_check_detail";
    /**
     * Media type attached to the body that login sends; despite the field name it declares plain
     * text in UTF-8.
     */
    public static final MediaType JSON = MediaType.parse("text/plain; charset=utf-8");

    /**
     * Returns as soon as the call is enqueued, and the outcome arrives later through listener. A
     * JSONException here can only come from building the request body, before any network traffic.
     */
    public static void login(final Context context, String id, String password, final KaradanoteApiCallbackListener listener) throws IOException, JSONException {

        // Shown on the caller's thread and dismissed in whichever OkHttp callback ends the call,
        // before the listener is notified.
        final ProgressDialog progress = new ProgressDialog(context);
        progress.show();

        OkHttpClient client = new OkHttpClient();

        JSONObject paramJson = new JSONObject();
        JSONObject userNameData = new JSONObject();
        userNameData.put("email", id);
        userNameData.put("password", password);

        paramJson.put("user_data", userNameData);

        final RequestBody body = RequestBody.create(JSON,userNameData.toString());
        final Request request = new Request.Builder()
                .url(LOGIN_URL)
                .post(body)
                .build();

        // OkHttp runs the callbacks on its own dispatcher threads, so every listener call below is
        // wrapped in a Runnable posted to the main looper instead of being made directly.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if(progress != null) progress.dismiss();
                new Handler(context.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        listener.failed(context.getString(R.string.transmission_error_dialog_text));
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException{
                if(progress != null) progress.dismiss();

                // The body is read once into result before branching, because an OkHttp response
                // body can be consumed only once; each branch below parses or forwards this same
                // string.
                final String result = response.body().string();

                // Example: a 200 reply of {"session_id":"s1","user_id":"u1"} stores s1 and u1,
                // then successed receives the whole raw body. If user_id is absent, getString
                // throws after the session id is already saved, and the user sees the transmission
                // error instead.
                if (response.code() == HttpURLConnection.HTTP_OK){
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        saveSesstionId(context,jsonObject.getString("session_id"));
                        saveUserId(context, jsonObject.getString("user_id"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                        new Handler(context.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                listener.failed(context.getString(R.string.transmission_error_dialog_text));
                            }
                        });
                        // Leaving here keeps the success post below from also firing after a
                        // failure was reported.
                        return;
                    }
                    new Handler(context.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            listener.successed(result);
                        }
                    });
                } else if (response.code() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    // On 401 the body is parsed only to tell a wrong id or password apart; the
                    // match against the error text is exact and case sensitive.
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        if (jsonObject.has("error")) {
                            if (jsonObject.getString("error").equals("Id or password incorrect")) {
                                new Handler(context.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.failed(context.getString(R.string.id_password_error_dialog_text));
                                    }
                                });
                                // Leaving here keeps the generic transmission error below from
                                // being posted as well.
                                return;
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Any other refusal, or a body that is not JSON, is told as a transmission error.
                    new Handler(context.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            listener.failed(context.getString(R.string.transmission_error_dialog_text));
                        }
                    });
                }else{
                    // Any other status, such as 403 or 500, lands here without the body being
                    // inspected.
                    new Handler(context.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            listener.failed(context.getString(R.string.transmission_error_dialog_text));
                        }
                    });
                }
            }
        });
    }

    /**
     * Removes all four keys the getters below read, while login writes only two of them, the
     * session id and the user id.
     */
    public static void logout(Context context) {
        WrapperShared prefs = new WrapperShared(context);
        prefs.delete("login_user_name");
        prefs.delete("login_password");
        prefs.delete("login_session");
        prefs.delete("login_user_id");
    }

    /**
     * Login state rests on the user name key alone, which only saveLoginUserName writes; a
     * successful login call by itself does not make this true.
     */
    public static boolean isLogin(Context context) {
        if(getLoginUserName(context)==null){
            return false;
        }else{
            return true;
        }
    }

    public static String getSessionId(Context context) {
        WrapperShared prefs = new WrapperShared(context);
        String value = prefs.getString("login_session", null);
        return value;
    }

    /**
     * Written by login after a 200 reply; getSessionId reads the same key back.
     */
    public static void saveSesstionId(Context context,String sessionid) {
        WrapperShared prefs = new WrapperShared(context);
        prefs.saveString("login_session", sessionid);
    }

    public static String getLoginUserName(Context context) {
        WrapperShared prefs = new WrapperShared(context);
        String value = prefs.getString("login_user_name", null);
        return value;
    }

    public static void saveLoginUserName(Context context,String userName) {
        WrapperShared prefs = new WrapperShared(context);
        prefs.saveString("login_user_name", userName);
    }

    public static String getUserId(Context context) {
        WrapperShared prefs = new WrapperShared(context);
        String value = prefs.getString("login_user_id", null);
        return value;
    }

    public static void saveUserId(Context context,String userId) {
        WrapperShared prefs = new WrapperShared(context);
        prefs.saveString("login_user_id", userId);
    }

    public static String getLoginPassword(Context context) {
        WrapperShared prefs = new WrapperShared(context);
        String value = prefs.getString("login_password", null);
        return value;
    }

    public static void saveLoginPassword(Context context,String password) {
        WrapperShared prefs = new WrapperShared(context);
        prefs.saveString("login_password", password);
    }

    /**
     * login invokes these only from Runnables posted to the main looper: successed gets the raw
     * response body, failed gets a message from string resources rather than the server's text.
     */
    public interface KaradanoteApiCallbackListener{
        void successed(String result);
        void failed(String error);
    }

}
