/*
 * Shows ModelRegistImage rows as a caption and a picture, and loads pictures from a file or
 * content URI into an ImageView. getView binds the caption and tags the image with its model. When
 * the model's second text is non-empty, it parses that text as a URI and calls setImageView with a
 * sample size of 4; otherwise it shows a placeholder drawable. setImageView reads the image
 * bounds, decodes a scaled bitmap and rotates it by the value from getImageOrientation.
 * openInputStream and getImageOrientation each choose their route by the URI scheme.
 */
package adapter;

import Model.ModelRegistImage;

import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.fenvelin.library.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;

import jp.co.fenvelin.android.okusurinote.R;

public class AdapterSetImage extends ArrayAdapter<ModelRegistImage> {

    private ArrayList<ModelRegistImage> countryList;
    private int id;

    private Context mContext;

    /**
     * Run when the image of any row is tapped; it takes no arguments.
     */
    private Runnable callback;

    public AdapterSetImage(Context context, int textViewResourceId,
                           ArrayList<ModelRegistImage> countryList, Runnable callback) {
        super(context, textViewResourceId, countryList);
        this.countryList = new ArrayList<ModelRegistImage>();
        this.countryList.addAll(countryList);
        this.id = textViewResourceId;

        this.mContext = context;

        // クリックイベント
        this.callback = callback;
    }




    private class ViewHolder {
        TextView text1;
        ImageView image;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        AdapterSetImage.ViewHolder holder = null;

        if (convertView == null) {
            LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = vi.inflate(id, null);

            holder = new AdapterSetImage.ViewHolder();
            holder.text1 = (TextView) convertView.findViewById(R.id.row_text1);
            holder.image = (ImageView) convertView.findViewById(R.id.row_image);


            convertView.setTag(holder);

            holder.image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callback.run();
                }
            });
        }
        else {
            holder = (AdapterSetImage.ViewHolder) convertView.getTag();
        }

        ModelRegistImage country = countryList.get(position);
        holder.text1.setText(country.getText1());
        holder.image.setTag(country);

        // An empty second text selects the placeholder; anything else is treated as an image URI
        // string.
        if(!country.getText2().isEmpty()){
            Uri uri = Uri.parse(country.getText2());

            // A sample size of 4 decodes at a quarter of each side, so a 4000x3000 picture becomes
            // 1000x750.
            setImageView(mContext, uri, holder.image, 4);
        }else{
            holder.image.setImageResource(R.drawable.no_image);
        }


        return convertView;

    }

    /**
     * Picks a BitmapFactory sample size from bounds already read into o. The result is 1 if the
     * image fits within reqWidth by reqHeight; otherwise it is the shorter side divided by its
     * matching limit, rounded. For a 4000x3000 image and a 1000x1000 limit the width is longer, so
     * the result is round(3000/1000) = 3.
     */
    public static int ImageResize(BitmapFactory.Options o, final int reqWidth, final int reqHeight){
        final int height = o.outHeight;
        final int width = o.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            // 横幅を基準にするか、縦幅を基準にするか。
            if (width > height) {
                // 横幅が長い場合
                inSampleSize = Math.round((float)height / (float)reqHeight);
            } else {
                // 縦幅が長い場合
                inSampleSize = Math.round((float)width / (float)reqWidth);
            }
        }
        return inSampleSize;
    }


    public static void setImageView(final Context context, final Uri uri, final ImageView view, final int inSampleSize) {

        Bitmap loadedBitmap = null;

        if(uri != null){
            try {
                ContentResolver resolver = context.getContentResolver();

                InputStream inputStream = openInputStream(resolver, uri);
                BitmapFactory.Options options = new BitmapFactory.Options();
                // This bounds-only pass fills outWidth and outHeight without allocating pixels.
                // The stream is then closed and reopened because this decode has consumed it.
                options.inJustDecodeBounds = true;

                BitmapFactory.decodeStream(inputStream, null, options);
                inputStream.close();

                inputStream = openInputStream(resolver, uri);
                Bitmap bmp = null;
                // A caller sample size above 1 wins. Otherwise an image with either side over 2048
                // is halved, so 4096x3072 decodes as 2048x1536, and anything smaller is decoded at
                // full size.
                if (inSampleSize > 1) {
                    BitmapFactory.Options options2 = new BitmapFactory.Options();
                    options2.inSampleSize = inSampleSize;
                    bmp = BitmapFactory.decodeStream(inputStream, null, options2);
                } else {
                    if (options.outWidth > 2048 || options.outHeight > 2048) {
                        BitmapFactory.Options options2 = new BitmapFactory.Options();
                        options2.inSampleSize = 2;
                        bmp = BitmapFactory.decodeStream(inputStream, null, options2);
                    } else {
                        bmp = BitmapFactory.decodeStream(inputStream, null, null);
                    }
                }
                inputStream.close();

                int orientation = getImageOrientation(context, uri);
                Matrix mat = new Matrix();
                // postRotate takes the orientation value as degrees. createBitmap with filtering
                // applies that matrix, so 0 leaves the picture as decoded.
                mat.postRotate(orientation);
                loadedBitmap = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), mat, true);
            }catch (Exception e) {
                e.printStackTrace();
            }
            view.setImageBitmap(loadedBitmap);
        }else{
            // A null URI shows an alert saying that picking from the gallery is not supported on
            // this device. Its OK button only dismisses the alert.
            AlertDialog.Builder alert_dialog_builder = new AlertDialog.Builder(context);
            // アラートダイアログの設定
            alert_dialog_builder.setTitle("非対応機種です。");
            alert_dialog_builder.setMessage("大変申し訳ありません。\n今お使いの機種ではギャラリーから選択が非対応となっております。");
            // アラートダイアログの肯定ボタンがクリックされた時に呼び出されるコールバックリスナーです。
            alert_dialog_builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            AlertDialog alert_dialog = alert_dialog_builder.create();
            // アラートダイアログを表示します。
            alert_dialog.show();
        }
    }

    /**
     * A null or "file" scheme is opened directly from the URI path; every other scheme goes
     * through the ContentResolver.
     */
    private static InputStream openInputStream(ContentResolver resolver, Uri uri) throws FileNotFoundException {
        String scheme = uri.getScheme();
        if (scheme == null || scheme.equals("file")) {
            File file = new File(uri.getPath());
            return new FileInputStream(file);
        }
        return resolver.openInputStream(uri);
    }

    /**
     * Returns what Util.getImageOrientation reports and chooses its argument by scheme: the path
     * for a null or "file" scheme, and the URI itself for "content".
     */
    private static int getImageOrientation(Context context, Uri uri) {
        int orientation = 0;
        String scheme = uri.getScheme();
        if (scheme == null || scheme.equals("file")) {
            String imagePath = uri.getPath();
            orientation = Util.getImageOrientation(context, imagePath);
        } else {
            if (scheme.equals("content")) {
                orientation = Util.getImageOrientation(context, uri);
            } else {
                // For schemes other than file and content, the path comes from the _data column.
                // If that is null or there is no row, on API 19 and up the part after ":" in the
                // document id is looked up as an image _id in MediaStore.
                Cursor cursor = context.getContentResolver().query(uri, new String[] { "_data" }, null, null, null);
                String imagePath = cursor.moveToFirst() ? cursor.getString(0) : null;
                cursor.close();
                if ((imagePath == null) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)) {
                    String wholeID = DocumentsContract.getDocumentId(uri);
                    // Takes the second colon-separated part of the document id, so an id of the
                    // form "image:42" yields "42" for the _id lookup.
                    String id = wholeID.split(":")[1];
                    String[] column = { "_data" };
                    String sel = "_id=?";
                    Cursor cursor2 = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, column, sel, new String[] { id }, null);

                    int columnIndex = cursor2.getColumnIndex(column[0]);
                    if (cursor2.moveToFirst()) {
                        imagePath = cursor2.getString(columnIndex);
                    }
                    cursor2.close();
                }
                orientation = Util.getImageOrientation(context, imagePath);
            }
        }
        return orientation;
    }

}
