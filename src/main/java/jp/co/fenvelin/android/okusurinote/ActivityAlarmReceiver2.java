/*
 * Posts a fixed "medicine running out" notice that opens MedicineListActivity when the expiry
 * alarm fires. On boot, package replacement or a clock change, it cancels and re-registers all
 * expiry alarms.
 */
package jp.co.fenvelin.android.okusurinote;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import org.torvolor.util.AlarmUtils2;

import core.AppConsts;

// 期限切れアラームを受信して通知する
public class ActivityAlarmReceiver2 extends BroadcastReceiver {
	public static String RECEIVE_ACTION = "RECEIVER_2";

	@Override
	public void onReceive(Context context, Intent intent) {
		System.out.println("レシーブ");
		String action = intent.getAction();
		if (action.equals(RECEIVE_ACTION)) {
			Resources res = context.getResources();
			// The ID extra is the expiry request code (10000 plus the medicine ID), so each
			// medicine's notice keeps its own id; 1000000 is used only when it is missing.
			int id = intent.getIntExtra("ID", 1000000);
			setNotification(context,res,id);
			System.out.println("期限切れアラームが鳴っている薬のIDは"+ id);
		}
		// 端末起動・更新・時刻変更時
		else if (action.equals(Intent.ACTION_BOOT_COMPLETED)||action.equals(Intent.ACTION_MY_PACKAGE_REPLACED)||action.equals(Intent.ACTION_TIME_CHANGED)||action.equals(Intent.ACTION_TIMEZONE_CHANGED)||action.equals(Intent.ACTION_DATE_CHANGED)) {
			// いったん削除処理、のちに登録処理
			AlarmUtils2.cancelExpireAlarmAll(context);
			// The cancel runs first, so the rebuilt set of alarms reflects the current clock and
			// time zone.
			AlarmUtils2.setExpireAlarmAll(context);
		}

	}

	private void setNotification(Context context,Resources res,int id) {
		// 画面遷移の設定
		Intent notificationIntent = new Intent(context, MedicineListActivity.class);

		// Request code 0 with no flags makes every expiry notice share one PendingIntent. The
		// intent carries no extras, so nothing differs between the notices.
		PendingIntent pendingIntent = PendingIntent.getActivity(
				context,
				0, 
				notificationIntent, 
				0);

		// The text is the same for every medicine. Only the notification id tells the notices
		// apart.
		String mText = "もうすぐお薬がなくなります";
		// Notificationの設定
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context,AppConsts.CHANNEL_ID);
		mBuilder.setSmallIcon(R.drawable.status_icon_medicine);

		mBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon));
		mBuilder.setContentTitle(context.getString(R.string.app_name));
		mBuilder.setContentText(mText);
		mBuilder.setContentIntent(pendingIntent);

		Notification n = mBuilder.build();
		n.flags = Notification.FLAG_AUTO_CANCEL; //タップすると通知が消えるようになる
		n.vibrate = new long[]{0, 100, 300, 1000}; // バイブレーションの設定
		// 例: 開始遅延0s, 1回目の振動時間0.1s, 休み0.3s, 2回目の振動1s
		n.defaults |= Notification.DEFAULT_LIGHTS; // ライト
		// Sound is always set here, without the MONAR and ringer-mode checks the dose receiver
		// makes, and this receiver never changes the alarm volume.
		n.sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM); // アラーム音

		// 通知する
		NotificationManagerCompat nm = NotificationManagerCompat.from(context);
		// Notices for different medicines stack, while a repeat for the same medicine replaces its
		// earlier notice.
		nm.notify(id, n);
		
	}
}
