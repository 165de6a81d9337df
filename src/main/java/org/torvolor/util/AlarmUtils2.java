/*
 * Schedules and cancels the app's AlarmManager broadcasts for medicine doses, missed-dose
 * reminders, expiry warnings and a tutorial alarm. Medicines, dose times, check rows and alert
 * settings come from AlarmRefDAO, and the bulk setters skip medicines found in MedTrashDAO's
 * trash. Dose alarms are chained one at a time: calcAlarmTime walks the course day by day and
 * hands only the first future, selected, unchecked slot to setAlarm. Each alarm kind has its own
 * request-code range, so setting an alarm replaces only the earlier one of the same kind and
 * medicine. The cancel methods rebuild the same receiver, action and code so that they match it.
 */
package org.torvolor.util;

import Model.DBTrashEntity;
import Model.HelperTable;
import Model.MedTrashDAO;
import Model.TB_NAME_ALART_CLASS;
import Model.TB_NAME_CHECK_CLASS;
import Model.TB_NAME_MEDICINE_CLASS;
import Model.TB_NAME_TIME_CLASS;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import jp.co.fenvelin.android.okusurinote.ActivityAlarmReceiver;
import jp.co.fenvelin.android.okusurinote.ActivityAlarmReceiver2;
import jp.co.fenvelin.android.okusurinote.ActivityAlarmReminderReceiver;
import jp.co.fenvelin.android.okusurinote.SetReminderActivity;

public class AlarmUtils2
{
	private static final String TAG = AlarmUtils2.class.getSimpleName();

	//リクエストIDの基準
	private static int mRequestTermPrefix = 10000;		//期限切れ判断の基準
	/**
	 * Request codes keep alarm kinds apart. Medicine alarms use the bare medicine ID, expiry
	 * alarms use 10000 plus the ID, and the tutorial uses 20000. Reminders use 30000 plus ID times
	 * 1000 plus time ID, so medicine 3 at time 2 gives 33002.
	 */
	private static int mRequestReminderPrefix = 30000;	//飲み忘れの基準

	private static final int REQUEST_TUTORIAL_INTENT = 20000;

	/**
	 * 薬を指定してアラームをセットする
	 * @param ctx
	 * @param id
	 */
	public static void setMedicineAlarmById(Context ctx, int id)
	{
		// Schedules whether or not the medicine is in the trash, unlike setMedicineAlarmAll;
		// calcAlarmTime still returns early when the medicine's alarm flag is 0.
		AlarmRefDAO dao = new AlarmRefDAO(ctx);
		TB_NAME_MEDICINE_CLASS medicine = dao.getMedicineTB(id);
		calcAlarmTime(ctx, medicine);
	}


	/**
	 * 全ての薬をセットする
	 * @param ctx
	 */
	public static void setMedicineAlarmAll(Context ctx)
	{
		AlarmRefDAO dao = new AlarmRefDAO(ctx);
		List<TB_NAME_MEDICINE_CLASS> medicines = dao.getMedicineTB();

		MedTrashDAO trashDao = new MedTrashDAO(ctx);
		// The trash list is read once and scanned for each medicine, so a medicine is skipped when
		// any trash entry carries its ID.
		List<DBTrashEntity> trash_list = trashDao.getTrashAll();

		for( TB_NAME_MEDICINE_CLASS medicine : medicines ) {
			boolean inTrash = false;

			// ゴミ箱に入っているか？
			for( DBTrashEntity trash_entity : trash_list ) {
				if( trash_entity.getMed_id() == medicine.getId() ) {
					inTrash = true;
					break;
				}
			}

			if( ! inTrash ) {
				calcAlarmTime(ctx, medicine);
			}
		}
	}


	/**
	 * 薬のアラームを解除する
	 * @param ctx
	 * @param id
	 */
	public static void cancelMedicineAlarmById(Context ctx, int id)
	{
		Intent intent = new Intent(ctx, ActivityAlarmReceiver.class);
		intent.setAction(ActivityAlarmReceiver.RECEIVE_ACTION);

		// PendingIntent matching ignores extras, so this bare intent with the same receiver,
		// action and request code (the medicine ID) matches the one setAlarm registered; if none
		// was set, the cancel has nothing to remove.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager mgr = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);
		mgr.cancel(pendingIntent);

		System.out.println("requestId=" + id + "is canceled.");
	}


	/**
	 * 全ての薬のアラームを解除する
	 * @param ctx
	 */
	public static void cancelMedicineAlarmAll(Context ctx)
	{
		AlarmRefDAO dao = new AlarmRefDAO(ctx);
		// Covers every medicine row, trashed or not, since cancelling an alarm that was never set
		// does nothing.
		List<TB_NAME_MEDICINE_CLASS> medArray = dao.getMedicineTB();

		for( TB_NAME_MEDICINE_CLASS med : medArray) {

			cancelMedicineAlarmById(ctx, med.getId());
		}
	}


	/**
	 * ゴミ箱にない全ての薬のアラームをセットする
	 * @param ctx
	 */
	public static void setReminderAll(Context ctx)
	{
		AlarmRefDAO dao = new AlarmRefDAO(ctx);
		// Same trash filter and calcAlarmTime path as setMedicineAlarmAll.
		List<TB_NAME_MEDICINE_CLASS> medicines = dao.getMedicineTB();

		MedTrashDAO trashDao = new MedTrashDAO(ctx);
		List<DBTrashEntity> trash_list = trashDao.getTrashAll();

		for( TB_NAME_MEDICINE_CLASS medicine : medicines ) {
			boolean inTrash = false;

			// ゴミ箱に入っているか？
			for( DBTrashEntity trash_entity : trash_list ) {
				if( trash_entity.getMed_id() == medicine.getId() ) {
					inTrash = true;
					break;
				}
			}

			if( ! inTrash ) {
				calcAlarmTime(ctx, medicine );
			}
		}
	}


	/**
	 * 飲み忘れリマインダーアラームを解除する
	 * @param ctx
	 * @param id
	 */
	public static void cancelReminderAlarmById(Context ctx, int id)
	{
		Intent intent = new Intent(ctx, ActivityAlarmReminderReceiver.class);
		intent.setAction(ActivityAlarmReminderReceiver.RECEIVE_ACTION);

		// A reminder's code holds its time ID too (see setReminderAlarm), so each dose time's is cancelled.
		for( TB_NAME_TIME_CLASS time : new AlarmRefDAO(ctx).getTimeTB() ) {
			// Medicine 3 with time IDs 1 and 2 cancels codes 33001 and 33002.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, mRequestReminderPrefix+id*1000 + time.getId(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
			AlarmManager mgr = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);
			mgr.cancel(pendingIntent);
		}

		System.out.println(id + "飲み忘れ cancel");
	}


	/**
	 * 全ての薬の飲み忘れリマインダーアラームを解除する
	 * @param ctx
	 */
	public static void cancelReminderAll(Context ctx)
	{
		AlarmRefDAO dao = new AlarmRefDAO(ctx);
		// Cancels reminders for each medicine row, including trashed ones.
		List<TB_NAME_MEDICINE_CLASS> medArray = dao.getMedicineTB();

		for( TB_NAME_MEDICINE_CLASS med : medArray) {

			cancelReminderAlarmById(ctx,med.getId());
		}
	}


	/**
	 * 服用時間（,で区切られている）からアラーム時刻を計算する
	 * @param ctx
	 * @param medicine
	 */
	private static void calcAlarmTime(Context ctx, TB_NAME_MEDICINE_CLASS medicine)
	{
		//アラーム動作がオフだったらアラームセットせずに終了
		if( medicine.getAlart_flag() == 0) return;

		//終了年月日(30日までなら29日)
		Calendar term = Calendar.getInstance();
		// Calendar reads the month argument as zero-based, so 0 is January.
		term.set(medicine.getYear(), medicine.getMonth(), medicine.getDay(), 23, 59, 59);
		// The last dose day is the start plus (period-1)*(interval+1) days, so period 3 with
		// interval 1 ends 4 days after the start. Days advance by interval+1, so interval 0 is
		// daily and 1 is every other day. term is the end of that day, so every dose time of the
		// last day (and of a one-day course) is tried.
		term.add(Calendar.DAY_OF_MONTH, (medicine.getPeriod()-1)*(medicine.getInterval()+1));

		//開始年月日でCalender作成
		Calendar alarm = Calendar.getInstance();
		// Only the date is set here; the hour and minute still hold the current moment until each
		// dose time overwrites them in the inner loop.
		alarm.set(medicine.getYear(), medicine.getMonth(), medicine.getDay());

		//現在の日時でCalender作成
		Calendar now = Calendar.getInstance();
		now.setTimeInMillis(System.currentTimeMillis());
		now.set(Calendar.SECOND, 0);


		//服用時間の設定を全て読み込み
		AlarmRefDAO dao = new AlarmRefDAO(ctx);
		// Example: start Jan 10, interval 0, period 2 gives term Jan 11 23:59:59; with time 1 at
		// 8:00 and time 2 at 20:00, both selected and unchecked, and now Jan 11 09:00, the Jan 10
		// slots and Jan 11 8:00 are past, so Jan 11 20:00 is set with time ID 2.
		ArrayList<TB_NAME_TIME_CLASS> time_array = dao.getTimeTB();

		//繰り返し処理 アラームをかける
		//設定されている終了日より前の場合繰り返す
		while( term.compareTo(alarm)>0)
		{
			//服用時間
			for(int i=0; i < time_array.size(); i++)
			{
				//時間設定
				alarm.set(Calendar.HOUR_OF_DAY, time_array.get(i).getHour());
				alarm.set(Calendar.MINUTE, time_array.get(i).getMinute());
				alarm.set(Calendar.SECOND, 0);

				System.out.println("現在時刻:"+now.getTime()+",アラーム時刻:"+alarm.getTime()+", お薬ID:"+medicine.getId());


				// 該当するお薬のアラーム時間で選択されているか検索  ,区切り
				if( checkTimeSelected(medicine, time_array.get(i) )) {

					//服用チェック済みか
					if( isChecked(ctx, medicine.getId(), alarm) ) {
						//もうチェック済み
						Log.d(TAG, "既にチェック済みだった");
					}
					else
					{
						//アラーム時間
						if (alarm.compareTo(now)>0) {
							//次のアラーム時刻以降この処理は実行されない
							//ID: 服用薬のID
							setAlarm(ctx, alarm, medicine, time_array.get(i).getId());
							// Only one dose alarm per medicine can be pending, because its request
							// code is the medicine ID, so later slots need another calcAlarmTime
							// call. If no slot qualifies before term, the method ends without
							// touching any alarm already set.
							return;	//ループ脱出
						}
					}
				}
			}

			//日付を加算
			alarm.add(Calendar.DAY_OF_MONTH, (medicine.getInterval() + 1));
		}
	}


	/**
	 * 該当する薬の服用時間が選択されているかを調べる
	 * @param medicine
	 * @param time
	 * @return true: 選択時間に含まれている
	 */
	private static boolean checkTimeSelected(TB_NAME_MEDICINE_CLASS medicine, TB_NAME_TIME_CLASS time) {

		// check_times holds time IDs joined by commas. Entries are compared as exact strings
		// without trimming, so "1,3" selects time IDs 1 and 3, while an entry " 3" would select
		// nothing.
		String[] times = medicine.getCheck_times().split(",");

		for( String alarmtime : times)
		{
			if ( alarmtime.equals(time.getId()+"" )) {

				return true;
			}
		}
		return false;
	}


	/**
	 * チェックボックスがチェックされているかを返す
	 * @param ctx
	 * @param id
	 * @param calendar
	 * @return true: チェック済
	 */
	public static boolean isChecked(Context ctx, int id, Calendar calendar)
	{
		AlarmRefDAO dao = new AlarmRefDAO(ctx);
		TB_NAME_CHECK_CLASS check = dao.getCheckTB(id, calendar);
		if( check != null ) {
			System.out.println("チェックの確認 薬のID:" + id + " TIME:" + calendar.getTime() + ",check_flag:" + check.getCheck_flag());
		}
		else {
			System.out.println("チェックnull");
		}

		// A missing check row counts as unchecked; only check_flag 1 marks the slot as checked.
		return ( check != null &&  check.getCheck_flag() == 1 )? true:false;
	}


	/**
	 * アラームをセットする
	 * @param ctx
	 * @param alarmTime
	 */
	private static void setAlarm(Context ctx, Calendar alarmTime, TB_NAME_MEDICINE_CLASS medicine, int timeId)
	{
		System.out.println(alarmTime.getTime() + "にアラーム鳴らす:"+medicine.getId());

		//アラーム時刻を渡す
		Intent i = new Intent(ctx, ActivityAlarmReceiver.class);
		i.putExtra("ID", medicine.getId());
		i.putExtra("TIME", alarmTime.getTimeInMillis());
		i.putExtra("MONAR", medicine.getManor_mode());
		i.putExtra("SEEK", medicine.getSeek_sound());
		i.putExtra("MEDICINE", medicine.getMedicine());
		i.putExtra("QUANTITY", medicine.getQuantity());
		i.putExtra("UNIT", medicine.getUnit());
		i.putExtra("TIME_ID", timeId);				//お薬の時間ID
		i.setAction(ActivityAlarmReceiver.RECEIVE_ACTION);

		// With the medicine ID as request code and FLAG_UPDATE_CURRENT, the PendingIntent equals
		// any earlier one for this medicine, so AlarmManager replaces that alarm and its extras.
		PendingIntent pending = PendingIntent.getBroadcast(ctx,medicine.getId(),i,PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager mgr = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);

		long timeInMillis = alarmTime.getTimeInMillis();

		// RTC_WAKEUP uses wall-clock time and wakes the device; from API 23,
		// setExactAndAllowWhileIdle also lets the alarm fire in Doze idle mode.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) // API23 (M) 以上
			mgr.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, timeInMillis, pending);
		else
			mgr.setExact(AlarmManager.RTC_WAKEUP, timeInMillis, pending);
	}


	/**
	 * 飲み忘れアラームをアラーム設定時刻を元にセットする
	 *
	 * @param ctx
	 * @param med_id
	 * @param calendar
	 * @param time_id
	 */
	public static void setReminderAlarmById(Context ctx, int med_id, Calendar calendar, int time_id)
	{
		AlarmRefDAO dao = new AlarmRefDAO(ctx);
		// The medicine is loaded so that the reminder carries its getManor_mode and getSeek_sound
		// values; calendar is the dose time the reminder follows.
		TB_NAME_MEDICINE_CLASS medicine = dao.getMedicineTB(med_id);
		setReminderAlarm(ctx, calendar, medicine, time_id);
	}

	/**
	 * 飲み忘れアラームをアラーム設定時刻を元にセットする
	 *
	 * @param ctx
	 * @param calendar
	 * @param medicine
	 * @param time_id
	 */
	private static void setReminderAlarm(Context ctx, Calendar calendar, TB_NAME_MEDICINE_CLASS medicine, int time_id)
	{
		//Preference取得
		WrapperShared wrapperShared = new WrapperShared(ctx);
		// The delay in minutes comes from shared preferences and falls back to
		// SetReminderActivity.DEFAULT_TIME_NUM; a value of 0 turns reminders off.
		int reminder_minute = wrapperShared.getInt("REMINDER_TIME_NUM", SetReminderActivity.DEFAULT_TIME_NUM);
		//リマインダーセットなしはreminder=0
		if( reminder_minute == 0 ) {
			return;
		}
		Calendar alarmTime = Calendar.getInstance();
		// Copied into a new Calendar so that the add below does not shift the caller's calendar.
		alarmTime.setTimeInMillis( calendar.getTimeInMillis() );

		//X分後にアラームなので
		alarmTime.add(Calendar.MINUTE, reminder_minute);

		System.out.println(alarmTime.getTime() + "に飲み忘れアラート鳴らす:"+medicine.getId() + ", time_id:" + time_id);

		//アラーム時刻を渡す
		Intent i = new Intent(ctx, ActivityAlarmReminderReceiver.class);
		i.putExtra("ID", medicine.getId());
		// TIME carries the dose time, not the reminder time: for a dose at 8:00 and a 15-minute
		// delay, the alarm fires at 8:15 but TIME reads 8:00.
		i.putExtra("TIME", calendar.getTimeInMillis());
		i.putExtra("MONAR", medicine.getManor_mode());
		i.putExtra("SEEK", medicine.getSeek_sound());
		i.putExtra("TIME_ID", time_id);		//お薬の時間ID

		i.setAction(ActivityAlarmReminderReceiver.RECEIVE_ACTION);

		// Each medicine and time slot gets its own code, so reminders for different slots do not
		// replace each other. Codes stay distinct while time IDs are below 1000.
		PendingIntent pending = PendingIntent.getBroadcast(ctx, mRequestReminderPrefix+medicine.getId()*1000 + time_id, i, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager mgr = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);

		long timeInMillis = alarmTime.getTimeInMillis();

		if (Build.VERSION.SDK_INT  >= Build.VERSION_CODES.M) // API23 (M) 以上
			mgr.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, timeInMillis, pending);
		else
			mgr.setExact(AlarmManager.RTC_WAKEUP, timeInMillis, pending);
	}


	/**
	 * 期限切れアラームを指定IDにセットする
	 * @param ctx
	 * @param id
	 */
	public static void setExpireAlarmById(Context ctx, int id)
	{
		//薬のインスタンスと期限切れアラートのIDを取得
		//1セットの期限切れのアラームをセットする

		AlarmRefDAO dao = new AlarmRefDAO(ctx);
		// The medicines returned for this ID go through the same loop over alert rows as in
		// setExpireAlarmAll.
		ArrayList<TB_NAME_MEDICINE_CLASS> medicines = dao.getAlarmMedicineTB(id);
		ArrayList<TB_NAME_ALART_CLASS> al_array = dao.getAlertTB();

		setTermAlarm(ctx, medicines, al_array);
	}

	/**
	 * 期限切れアラームを全てセットする
	 * @param ctx
	 */
	public static void setExpireAlarmAll(Context ctx)
	{
		AlarmRefDAO dao = new AlarmRefDAO(ctx);
		ArrayList<TB_NAME_MEDICINE_CLASS> medicines = dao.getAlarmMedicineTB();
		ArrayList<TB_NAME_ALART_CLASS> al_array = dao.getAlertTB();

		setTermAlarm(ctx, medicines, al_array);
	}

	/**
	 * 期限切れのアラームをアラーム解除する
	 * @param ctx
	 * @param id
	 */
	public static void cancelExpireAlarmById(Context ctx, int id)
	{
		// Medicine 5's expiry alarm is matched as ActivityAlarmReceiver2 with code 10005, the same
		// receiver, action and code that setTermIntent used.
		Intent intent = new Intent(ctx, ActivityAlarmReceiver2.class);
		intent.setAction(ActivityAlarmReceiver2.RECEIVE_ACTION);

		//mRequestTermPrefixは固定値
		PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, mRequestTermPrefix+id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager mgr = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);
		mgr.cancel(pendingIntent);

		System.out.println("request="+(mRequestTermPrefix+id)+"is canceled.");
	}

	/**
	 * 全ての薬の期限切れアラームをリクエストIDを計算しアラーム解除する
	 * @param ctx
	 */
	public static void cancelExpireAlarmAll(Context ctx)
	{
		AlarmRefDAO dao = new AlarmRefDAO(ctx);
		List<TB_NAME_MEDICINE_CLASS> medicines = dao.getMedicineTB();

		for(TB_NAME_MEDICINE_CLASS med : medicines)
		{
			int id = med.getId();
			cancelExpireAlarmById(ctx, id);
		}
	}


	/**
	 * Scans the whole trash table; an empty trash returns false.
	 */
	public static boolean isInTrash(Context ctx, int medicine_id) {

		MedTrashDAO trashDao = new MedTrashDAO(ctx);
		List<DBTrashEntity> trash_list = trashDao.getTrashAll();

		boolean inTrash = false;

		// ゴミ箱に入っているか？
		for (DBTrashEntity trash_entity : trash_list) {
			if (trash_entity.getMed_id() == medicine_id) {
				inTrash = true;
				break;
			}
		}
		return inTrash;
	}

	/**
	 * 新しい期限切れアラームをセットする
	 * @param ctx
	 * @param medicines
	 * @param al_array
	 */
	private static void setTermAlarm(Context ctx, ArrayList<TB_NAME_MEDICINE_CLASS> medicines, ArrayList<TB_NAME_ALART_CLASS> al_array)
	{
		MedTrashDAO trashDao = new MedTrashDAO(ctx);
		List<DBTrashEntity> trash_list = trashDao.getTrashAll();

		//if 日数の設定がある
		for(TB_NAME_ALART_CLASS al : al_array)
		{
			// Alert rows with check_num 0 set nothing. Each medicine keeps code 10000 plus its ID
			// across all rows, so with several nonzero rows the last row that yields a future time
			// replaces the earlier ones for that medicine.
			if( al.getCheck_num() == 0) continue;

			//1セットにつき必要な計算は全てのお薬にあてはまる
			for(TB_NAME_MEDICINE_CLASS med : medicines)
			{
				boolean inTrash = false;

				// ゴミ箱に入っているか？
				for( DBTrashEntity trash_entity : trash_list ) {
					if( trash_entity.getMed_id() == med.getId() ) {
						inTrash = true;
						break;
					}
				}

				if( !inTrash ) {
					//calcTermの計算
					calcTermTime(ctx, med, al.getCheck_num());
				}
			}
		}
	}

	/**
	 * 期限切れの残量のアラーム時刻を計算
	 * @param ctx
	 * @param medicine
	 * @param check_num
	 */
	private static void calcTermTime(Context ctx, TB_NAME_MEDICINE_CLASS medicine, int check_num)
	{
		//---計算
		//設定された開始日付を取得
		Calendar end_date = Calendar.getInstance();
		end_date.set(medicine.getYear(), medicine.getMonth(), medicine.getDay());

		//その日の9時に設定

		end_date.set(Calendar.HOUR_OF_DAY, 9);
		end_date.set(Calendar.MINUTE, 0);
		end_date.set(Calendar.SECOND, 0);
		end_date.set(Calendar.MILLISECOND, 0);

		//期限切れのアラーム日
		int interval = medicine.getInterval();
		int period = medicine.getPeriod();
		// Counts back from the last dose day. Start Mar 1, interval 0, period 10, check_num 3
		// gives 1*9-3 = 6, so the warning is Mar 7 at 9:00, three days before the last dose on Mar
		// 10. A check_num longer than the course puts the date before the start.
		int minusDate = (interval+1)*(period-1) - check_num;
		end_date.add(Calendar.DAY_OF_MONTH, minusDate);

		//現在の日時でCalender作成
		Calendar nowCal = Calendar.getInstance();
		// Warning times that are not still ahead are dropped, so a course already inside its
		// warning window gets no expiry alarm.
		nowCal.setTimeInMillis(System.currentTimeMillis());

		//アラーム日がまだ先の場合だけセットする
		if(nowCal.compareTo(end_date) < 0) {
			System.out.println("期限切れアラームセット");

			setTermIntent(ctx, medicine, end_date.getTimeInMillis());
		}
	}


	private static void setTermIntent(Context ctx, TB_NAME_MEDICINE_CLASS medicine, long timeInMillis)
	{
		if( timeInMillis==0) return;

		//ID -> リクエストコード
		int request_code = mRequestTermPrefix+medicine.getId();
		Date date = new Date(timeInMillis);
		System.out.println("次に期限切れ ID "+ request_code + " が鳴る時間:"+date);

		//設定をセットする
		Intent i = new Intent(ctx, ActivityAlarmReceiver2.class);
		// ID carries the request code, e.g. 10005 for medicine 5, rather than the bare medicine
		// ID.
		i.putExtra("ID", request_code);				//通知ID
		i.putExtra("TIME", timeInMillis);
		i.putExtra("MONAR", medicine.getManor_mode());
		i.putExtra("SEEK", medicine.getSeek_sound());
		i.setAction(ActivityAlarmReceiver2.RECEIVE_ACTION);
		PendingIntent pending = PendingIntent.getBroadcast(ctx,request_code,i,PendingIntent.FLAG_UPDATE_CURRENT);

		AlarmManager mgr = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) // API23 (M) 以上
			mgr.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, timeInMillis, pending);
		else
			mgr.setExact(AlarmManager.RTC_WAKEUP, timeInMillis, pending);
	}


	/**
	 * チュートリアルタイム用にセット
	 * @param ctx
	 * @param id
	 */
	public static void setTutorialAlarm(Context ctx, int id)
	{
		//アラームが必要な薬を取得
		SQLiteDatabase db = new HelperTable(ctx).getWritableDatabase();
		// Opens a writable database through HelperTable and hands it to the DAO instead of the
		// context.
		AlarmRefDAO dao = new AlarmRefDAO(db);
		ArrayList<TB_NAME_MEDICINE_CLASS> medicines = dao.getAlarmMedicineTB();

		//セットするタイミングの時間を取得
		long timeInMillis = Calendar.getInstance().getTimeInMillis();

		//服用時間の設定は不要、クイックアラームが鳴ればいいので。
		for( TB_NAME_MEDICINE_CLASS medicine : medicines ) {
				// Fires at once at the current time, with no TIME_ID extra, under code 20000 so
				// that it stays apart from the medicine's regular alarm keyed by its ID. An ID
				// with no matching row sets nothing.
				if( medicine.getId() == id ) {
					//アラーム時刻を渡す
					Intent i = new Intent(ctx, ActivityAlarmReceiver.class);
					i.putExtra("ID", medicine.getId());
					i.putExtra("TIME", timeInMillis);
					i.putExtra("MONAR", medicine.getManor_mode());
					i.putExtra("SEEK", medicine.getSeek_sound());
					i.putExtra("MEDICINE", medicine.getMedicine());
					i.putExtra("QUANTITY", medicine.getQuantity());
					i.putExtra("UNIT", medicine.getUnit());
					i.setAction(ActivityAlarmReceiver.RECEIVE_ACTION);

					PendingIntent pending = PendingIntent.getBroadcast(ctx, REQUEST_TUTORIAL_INTENT, i, PendingIntent.FLAG_UPDATE_CURRENT);
					AlarmManager mgr = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);


					if (Build.VERSION.SDK_INT  >= Build.VERSION_CODES.M) // API23 (M) 以上
						mgr.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, timeInMillis, pending);
					else
						mgr.setExact(AlarmManager.RTC_WAKEUP, timeInMillis, pending);
				}
		}

	}
}
