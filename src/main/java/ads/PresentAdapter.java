/*
 * Turns a JSON array of ad entries into list rows, each showing an HTML-rendered title, a remotely
 * loaded image and a marker for entries not yet opened. The constructor parses every element into
 * an Item once. getView reuses row views through a ViewHolder kept in the view tag, so createView
 * must attach the holder before getView reads it. The marker asks PresentButton.isNew again on
 * every bind, so rebinding picks up clicks stored since then.
 */
package ads;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.fenvelin.android.okusurinote.R;

import org.json.JSONArray;
import org.json.JSONException;

public class PresentAdapter extends BaseAdapter {

    private Context context;
    private List<Item> items = new ArrayList<>();
    private Map<String, Bitmap> images = new HashMap<>();

    /**
     * Each element needs the string fields id, title, img and url. A missing one throws
     * JSONException, which ends the loop and keeps only the earlier entries. For example, if
     * element 2 of 5 lacks url, the adapter holds elements 0 and 1.
     */
    public PresentAdapter(Context context, JSONArray data) {
        try {
            this.context = context;
            for (int i = 0; i < data.length(); i++) {
                Item item = new Item();
                item.id = data.getJSONObject(i).getString("id");
                item.title = data.getJSONObject(i).getString("title");

                item.image = data.getJSONObject(i).getString("img");
                item.url = data.getJSONObject(i).getString("url");
                // Null records that the key is absent, and the click handler checks for null
                // before comparing.
                item.openExternalBrowser = null;
                if (data.getJSONObject(i).has("openExternalBrowser")) {
                    item.openExternalBrowser = data.getJSONObject(i).getString("openExternalBrowser");
                }

                this.items.add(item);
            }
        } catch (JSONException e) {
        }
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public Object getItem(int position) {
        return this.items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    public class Item {
        public String id;
        public String title;
        public String image;
        public String url;
        public String openExternalBrowser;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        View v = createView(view);
        // The tag is a ViewHolder because createView sets one on every view it inflates; a
        // recycled view is assumed to come from this adapter.
        ViewHolder holder = (ViewHolder) v.getTag();
        holder.text.setText(fromHtml(items.get(position).title));
        // Picasso loads asynchronously, and loading into a recycled ImageView replaces any request
        // still pending for that view.
        Picasso.get().load(items.get(position).image).into(holder.image);
        if (PresentButton.isNew(context, items.get(position).id)) {
            holder.newMark.setVisibility(View.VISIBLE);
        } else {
            holder.newMark.setVisibility(View.INVISIBLE);
        }
        return v;
    }

    @SuppressWarnings("deprecation")
    private Spanned fromHtml(String html){
        Spanned result;
        // The two-argument overload exists from API 24 (N); older versions use the single-argument
        // form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            result = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        } else {
            result = Html.fromHtml(html);
        }
        return result;
    }

    private View createView(View view) {
        if (view == null) {
            view = LayoutInflater.from(this.context).inflate(R.layout.item_present, null);
            view.setTag(new ViewHolder(view));
        }
        return view;
    }

    private class ViewHolder {
        private ImageView image;
        private TextView text;
        private ImageView newMark;

        public ViewHolder(View view) {
            image = (ImageView) view.findViewById(R.id.image);
            text = (TextView) view.findViewById(R.id.text);
            newMark = (ImageView) view.findViewById(R.id.new_mark);
        }
    }
}
