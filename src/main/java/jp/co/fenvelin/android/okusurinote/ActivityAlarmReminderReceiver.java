/*
 * Handles the missed-dose reminder broadcast. It returns without notifying when the stored
 * reminder setting is 0, when the medicine is in the trash, or when the dose at TIME is already
 * checked. Otherwise it posts a missed-dose notification that opens CheckActivity with ALARM_ID 2.
 * The fields carry the broadcast's extras into setNotification, so they are filled before it runs.
 */
package jp.co.fenvelin.android.okusurinote;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.util.Calendar;

import org.torvolor.util.AlarmUtils2;
import org.torvolor.util.WrapperShared;

import core.AppConsts;

// 飲み忘れ確認用アラームレシーバ
public class ActivityAlarmReminderReceiver extends BroadcastReceiver {
	public static String RECEIVE_ACTION = "RECEIVER_REMINDER";

	int ID = 0;
	long TIME = 0;
	int MONAR = 0;
	int SEEK = 0;

	Resources res;
	AudioManager audioManager;
	@Override
	public void onReceive(Context context, Intent intent) {
		System.out.println("飲み忘れアラートレシーブ");
		String action = intent.getAction();
		if (action.equals(RECEIVE_ACTION)) {

			// 飲み忘れ通知の設定を取得し、0なら何もしない
			WrapperShared sp = new WrapperShared(context);
			// When no value is stored, SetReminderActivity.DEFAULT_TIME_NUM is used. This check
			// comes before any extra is read.
			int reminderTime = sp.getInt("REMINDER_TIME_NUM", SetReminderActivity.DEFAULT_TIME_NUM);
			if (reminderTime == 0) {
				return;
			}
			res = context.getResources();
			audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			// The value is -1 if the extra is missing, and it is still used for the trash and
			// check lookups and as the notification id.
			ID = intent.getIntExtra("ID", -1);
			TIME = intent.getLongExtra("TIME", 0);
			MONAR = intent.getIntExtra("MONAR",0);
			SEEK = intent.getIntExtra("SEEK", 0);
			int timeId = intent.getIntExtra("TIME_ID", -1);

			// もうゴミ箱に移動を終えているのであれば何もしない
			boolean isInTrash = AlarmUtils2.isInTrash(context, ID);
			if(isInTrash){
				return;
			}
			
			Calendar cal = Calendar.getInstance();

			cal.setTimeInMillis(TIME);

			// The check uses the original dose time carried in TIME, not the moment the reminder
			// fires, so checking the dose beforehand silences the reminder.
			boolean isChecked = AlarmUtils2.isChecked(context, ID,cal);
			if(isChecked){
				System.out.println("チェック済みです。薬のID:" + ID + " TIME:" + cal.getTime());
				return;
			}

			String mText = "お薬の飲み忘れがあります";
			setNotification(context, mText);

			System.out.println("飲み忘れの鳴っている薬のID:" + ID + " TIME:" + cal.getTime());
		}
		// 端末起動・更新・時刻変更時
		else if ((action.equals(Intent.ACTION_BOOT_COMPLETED)||action.equals(Intent.ACTION_MY_PACKAGE_REPLACED)||action.equals(Intent.ACTION_TIME_CHANGED)||action.equals(Intent.ACTION_TIMEZONE_CHANGED)||action.equals(Intent.ACTION_DATE_CHANGED))) {
		}
	}

	private void setNotification(Context context, String mText) {

		final int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
		final int rm = audioManager.getRingerMode();

		if(SEEK == -1){
			// As in the dose receiver, -1 keeps the current alarm volume unchanged.
			SEEK = currentVolume;
		}

		// 画面遷移の設定
		Intent notificationIntent = new Intent(context, CheckActivity.class);
		notificationIntent.putExtra("TIME", TIME);
		// ALARM_ID 2 here, against 1 from the dose receiver, is the only extra that differs
		// between the two notification intents.
		notificationIntent.putExtra("ALARM_ID", 2);

		// The request code is the medicine ID, as the dose alarm's is, so FLAG_UPDATE_CURRENT
		// renews only the PendingIntent of the notification this reminder replaces.
		PendingIntent pendingIntent = PendingIntent.getActivity(
				context,
				ID, 
				notificationIntent, 
				PendingIntent.FLAG_UPDATE_CURRENT);

		// Notificationの設定
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context,AppConsts.CHANNEL_ID);
		mBuilder.setSmallIcon(R.drawable.status_icon_medicine);
		mBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon));
		mBuilder.setContentTitle(context.getString(R.string.app_name));
		mBuilder.setContentText(mText);
		mBuilder.setContentIntent(pendingIntent);

		Log.d("setNotification", String.format("monar=%d, seek=%d", new Object[]{MONAR, SEEK}));

		Notification n = mBuilder.build();
		n.flags = Notification.FLAG_AUTO_CANCEL; //タップすると通知が消えるようになる
		n.vibrate = new long[]{0, 100, 300, 1000}; // バイブレーションの設定
		// 例: 開始遅延0s, 1回目の振動時間0.1s, 休み0.3s, 2回目の振動1s
		n.defaults |= Notification.DEFAULT_LIGHTS; // ライト

		// Sound and the volume change to SEEK apply only when MONAR is 1 or the ringer is normal.
		// Otherwise the reminder has just vibration and lights.
		if(MONAR == 1 || rm == AudioManager.RINGER_MODE_NORMAL  ){
			audioManager.setStreamVolume(AudioManager.STREAM_ALARM,SEEK, AudioManager.FLAG_ALLOW_RINGER_MODES) ; //音量を変更する
			n.sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
		}

		// 通知する
		NotificationManagerCompat nm = NotificationManagerCompat.from(context);
		// It uses the same id as the dose notification for this medicine, so it replaces that
		// notification if it is still shown.
		nm.notify(ID, n);
	}
}
