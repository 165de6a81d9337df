/*
 * Handles the dose alarm broadcast and the system events that require rescheduling. For
 * RECEIVE_ACTION it reads the medicine ID, the scheduled time and the sound extras into fields,
 * then asks AlarmUtils2 whether that dose is already checked. If it is, it only schedules the next
 * alarm; if not, it posts a notification that opens CheckActivity, schedules the next alarm and
 * adds a missed-dose reminder alarm. On boot, package replacement, or a time, time-zone or date
 * change, it cancels and then re-registers every medicine alarm.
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

import core.AppConsts;

public class ActivityAlarmReceiver extends BroadcastReceiver {
	public static String RECEIVE_ACTION = "RECEIVER_1";

	/**
	 * Per-broadcast state. onReceive fills these fields before calling setNotification, which
	 * reads ID, TIME, MONAR, SEEK and audioManager from them.
	 */
	String mMedicine;
	double mQuantity;
	String mUnit;

	Resources res;
	int ID = 0;
	long TIME = 0;
	int MONAR = 0;
	int SEEK = 0;
	long time = 0;
	AudioManager audioManager;

	@Override
	public void onReceive(Context context, Intent intent) {
		System.out.println("レシーブ");
		String action = intent.getAction();
		if (action.equals(RECEIVE_ACTION)) {

			res = context.getResources();
			audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			// The value is -1 when the extra is missing, and it is still used as the alarm lookup
			// key and the notification id.
			ID = intent.getIntExtra("ID", -1);
			TIME = intent.getLongExtra("TIME", 0);
			MONAR = intent.getIntExtra("MONAR",0);
			SEEK = intent.getIntExtra("SEEK", 0);
			mMedicine = intent.getStringExtra("MEDICINE");
			mQuantity = intent.getDoubleExtra("QUANTITY", 0);
			mUnit = intent.getStringExtra("UNIT");
			// The value is -1 if absent, and it is only forwarded to setReminderAlarmById.
			int timeId = intent.getIntExtra("TIME_ID", -1);
			Calendar cal = Calendar.getInstance();
			// TIME is the scheduled dose time in epoch milliseconds. A missing extra gives 0,
			// which is the epoch itself.
			cal.setTimeInMillis(TIME);

			boolean isChecked = AlarmUtils2.isChecked(context, ID,cal);
			if (isChecked) {
				// チェック済みであれば通知せず、次のアラームだけセットする
				AlarmUtils2.setMedicineAlarmById(context, ID);
			} else {

				// mQuantity is a double, so medicine "A" with quantity 2 and unit "mg" produces "A
				// 2.0mgの服用時間です".
				String mText = mMedicine + " " + mQuantity + mUnit + "の服用時間です";
				// A missing name or unit, or a zero quantity, falls back to the generic message.
				if(mMedicine == null || mQuantity== 0 || mUnit == null){
					mText = "服用の時間です";
				}

				setNotification(context, mText);

				System.out.println("鳴っている薬のID:" + ID + " TIME:" + cal.getTime());

				// 次のアラームをセットする
				AlarmUtils2.setMedicineAlarmById(context, ID);

				// 忘れ確認用のアラームを作成する
				AlarmUtils2.setReminderAlarmById(context, ID, cal, timeId);
			}
		}
		// 端末起動・更新・時刻変更時
		else if (action.equals(Intent.ACTION_BOOT_COMPLETED)||action.equals(Intent.ACTION_MY_PACKAGE_REPLACED)||action.equals(Intent.ACTION_TIME_CHANGED)||action.equals(Intent.ACTION_TIMEZONE_CHANGED)||action.equals(Intent.ACTION_DATE_CHANGED)) {
			// いったん削除処理、のちに登録処理
			AlarmUtils2.cancelMedicineAlarmAll(context); // すべてのアラームを解除する
			// This runs only after the cancel, so each medicine is left with alarms computed
			// against the current clock.
			AlarmUtils2.setMedicineAlarmAll(context); // すべてのアラームを登録する
		}
	}

	private void setNotification(Context context, String mText) {


		final int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
		final int rm = audioManager.getRingerMode();
		
		// A SEEK of -1 means "keep the current alarm volume". For example, a current volume of 5
		// makes SEEK 5, so the later setStreamVolume changes nothing.
		if(SEEK == -1){
			
			SEEK = currentVolume;
		}
		
		// 画面遷移の設定
		Intent notificationIntent = new Intent(context, CheckActivity.class);
		notificationIntent.putExtra("TIME",TIME);
		// ALARM_ID is 1 here, while the reminder receiver sends 2.
		notificationIntent.putExtra("ALARM_ID",1);

		// The request code is the medicine ID, as the notification id is, so each medicine's
		// notification keeps its own TIME and ALARM_ID; FLAG_UPDATE_CURRENT only renews this
		// medicine's, whose notification this one replaces.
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
		
		// Sound plays when MONAR is 1, even outside normal ringer mode, or when the ringer is
		// normal. The alarm stream volume is then set to SEEK and stays there after the
		// notification.
		if(MONAR == 1 || rm == AudioManager.RINGER_MODE_NORMAL  ){
			audioManager.setStreamVolume(AudioManager.STREAM_ALARM,SEEK, AudioManager.FLAG_ALLOW_RINGER_MODES) ; //音量を変更する
			n.sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
		}

		// 通知する
		NotificationManagerCompat nm = NotificationManagerCompat.from(context);
		// The medicine ID is the notification id, so a later dose or reminder notification for the
		// same medicine replaces this one.
		nm.notify(ID, n);
		
		
		System.out.println("鳴っている薬のIDは"+ ID);
	}
}
