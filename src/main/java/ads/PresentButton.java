/*
 * Fetches a remote JSON feed of ad entries, shows a present button with a badge counting entries
 * not yet opened, and opens an entry in a web activity or the system browser when its row is
 * tapped. show runs the HTTP request on a new thread and posts all view work back through a
 * Handler created on the calling thread. Opened entries are remembered as a comma-separated id
 * list in a private SharedPreferences file. click appends to that list and isNew reads it, and
 * together they drive both the badge and the per-row markers.
 */
package ads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.fenvelin.library.core.PRAnalytics;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.Arrays;

import com.fenvelin.library.activity.PRWebActivity;
import jp.co.fenvelin.android.okusurinote.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PresentButton {
    /**
     * Names the preferences file and the entry that holds the opened ids, stored like "a1,b2".
     */
    public static final String PREF = "present_button.pref";
    public static final String KEY = "clicked_ids";

    public static boolean isNew(Context context, String id) {
        boolean isNew = false;
        if (context != null) {
            SharedPreferences pref = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
            // With nothing stored, ids is empty and split yields one empty entry, so any non-empty
            // id counts as new. A null context gives false instead.
            String ids = pref.getString(KEY, "");
            // clicked ids are stored comma-separated; compare whole entries
            if (!Arrays.asList(ids.split(",")).contains(id)) {
                isNew = true;
            }
        }
        return isNew;
    }

    /**
     * Appends without a duplicate check, so opening the same entry twice turns "a1" into "a1,a1".
     * isNew is unaffected because it only tests membership. commit writes synchronously on the
     * caller's thread.
     */
    public static void click(Context context, String id) {
        SharedPreferences pref = context.getSharedPreferences(PREF, Activity.MODE_PRIVATE);
        String ids = pref.getString(KEY, "");
        if (!ids.equals("")) {
            ids += ",";
        }
        ids += id;
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(KEY, ids);
        editor.commit();
    }

    /**
     * Must be called on a thread with a Looper, normally the UI thread, because new Handler()
     * binds to the current thread's looper and throws otherwise. view must contain present_button,
     * new_mark, balloon_back and present_list, since they are used without null checks.
     */
    public static void show(final FragmentActivity activity, final View view) {
        final Handler handler = new Handler();
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection con = null;
                URL url = null;
                JSONObject json = null;
                try {
                    // create connection
                    url = new URL("https://ads.example/uploads/app_ads/medicine_note/medicine_note_ad_100.json");
                    con = (HttpURLConnection) url.openConnection();
                    con.setRequestMethod("GET");
                    con.setDoInput(true);

                    // connect
                    con.connect();

                    // get response
                    if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream()));
                        String line;
                        StringBuilder stringBuilder = new StringBuilder();
                        while ((line = reader.readLine()) != null) {
                            stringBuilder.append(line);
                        }
                        reader.close();
                        // An empty body or any non-200 status leaves json null, and the thread
                        // then returns without touching the views.
                        if (stringBuilder.toString().length() != 0) {
                            json = new JSONObject(stringBuilder.toString());
                        }
                    }

                    con.disconnect();

                    if (json == null) {
                        return;
                    }
                    // The text field holds the entry array as a JSON-encoded string, so it is
                    // parsed a second time.
                    final JSONArray data = new JSONArray(json.getString("text"));
                    // Everything posted here runs on the Handler's thread, where view changes are
                    // allowed.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {

                            final View presentButton = view.findViewById(R.id.present_button);
                            final TextView newMark = view.findViewById(R.id.new_mark);
                            View balloon = view.findViewById(R.id.balloon_back);
                            final ListView listView = view.findViewById(R.id.present_list);

                            // The button is made visible only here, after a successful fetch and
                            // parse.
                            presentButton.setVisibility(View.VISIBLE);

                            PresentAdapter adapter = new PresentAdapter(activity, data);
                            listView.setAdapter(adapter);
                            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    // Records the entry as opened before recounting, so the badge
                                    // drops by one. The code then hides this row's marker directly
                                    // rather than waiting for the adapter to rebind.
                                    PresentAdapter.Item item = (PresentAdapter.Item) parent.getAdapter().getItem(position);
                                    PresentButton.click(activity, item.id);
                                    countNew(activity, (PresentAdapter) parent.getAdapter(), newMark);
                                    view.findViewById(R.id.new_mark).setVisibility(View.INVISIBLE);

                                    showAd(activity, item);

                                    PRAnalytics.getInstance().log("ユーザー操作", "プレゼントボタン選択_" + item.url, "");
                                }
                            });
                            countNew(activity, adapter, newMark);

                            presentButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Tapping the button shows the balloon, and tapping the
                                    // balloon hides it again; closeList can also hide it.
                                    balloon.setVisibility(View.VISIBLE);
                                    balloon.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            balloon.setVisibility(View.INVISIBLE);
                                        }
                                    });

                                    PRAnalytics.getInstance().log("ユーザー操作", "プレゼントボタンタップ", "");
                                }
                            });
                        }
                    });
                } catch (ProtocolException e) {
                    e.printStackTrace();
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                } finally {
                    // Disconnects on every exit path, including exceptions thrown before the
                    // earlier disconnect call.
                    if (con != null) {
                        con.disconnect();
                    }
                }
            }
        }).start();
    }

    private static void showAd(final FragmentActivity activity, PresentAdapter.Item item) {
        boolean openExternalBrowser = false;
        // Only the exact string "1" opens the system browser. A missing value or any other value
        // uses PRWebActivity.
        if (item.openExternalBrowser != null && item.openExternalBrowser.equals("1")) {
            openExternalBrowser = true;
        }
        if (openExternalBrowser) {
            Uri uri = Uri.parse(item.url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            activity.startActivity(intent);
        } else {
            // PRWebActivity receives the URL, a fixed title and a theme resource id as extras.
            Intent intent = new Intent(activity, PRWebActivity.class);
            intent.putExtra("url", item.url);
            intent.putExtra("title", "お知らせ");
            intent.putExtra("theme", R.style.MyWebActivity);
            activity.startActivity(intent);
        }
    }

    /**
     * Counts the entries that isNew reports, reading preferences once per entry. For example, 5
     * entries with 2 opened shows 3, and a count of 0 hides the badge instead of showing zero.
     */
    private static void countNew(Activity activity, PresentAdapter adapter, TextView counter) {
        int count = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            if (PresentButton.isNew(activity, ((PresentAdapter.Item) adapter.getItem(i)).id)) {
                count++;
            }
        }
        if (count != 0) {
            counter.setVisibility(View.VISIBLE);
            counter.setText(String.valueOf(count));
        } else {
            counter.setVisibility(View.INVISIBLE);
        }
    }

    public static void closeList(View view) {
        View balloon = view.findViewById(R.id.balloon_back);
        // balloon_back may be absent from the given view, in which case nothing changes.
        if (balloon != null) {
            balloon.setVisibility(View.INVISIBLE);
        }
    }
}
