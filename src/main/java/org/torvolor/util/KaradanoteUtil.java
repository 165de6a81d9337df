/*
 * Connects this app to the companion note app for backing up and restoring data. Main checks the
 * saved mail, password and session id: if any is empty it opens the companion app's activity, and
 * if that app cannot be launched it shows an error whose OK button opens the store page. Otherwise
 * OpenBackupMenu looks up the local account id through dbBackup and offers backup, restore, logout
 * and cancel. Backup and restore go through a confirmation dialog, then a ProgressDialog is shown
 * and a BackupSaveUser or BackupLoadUser is started with it and a Handler. saveDialogBackup
 * repeats that confirmation step statically for any Context.
 */
package org.torvolor.util;

import Model.dbBackup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;

import jp.co.fenvelin.android.okusurinote.R;

public class KaradanoteUtil {
	/**
	 * 
	 * カラダノート連携クラス
	 * 設定メニューにバックアップ機能追加の際は
	 * Mainメソッド　をonCreateに追加
	 * 	// カラダノートバックアップメニュー追加
	 * 	org.torvolor.util.KaradanoteUtil ka = new org.torvolor.util.KaradanoteUtil(this);
	 * 	ka.Main("","","");
	 */
	
	
	Activity parent;
	private final String KARADANOTE_PACKAGE_NAME = "jp.co.fenvelin.android.karadanote";
	private final String KARADANOTE_ACTIVITY_NAME = "jp.co.fenvelin.android.karadanote.SubscriptionActivity";
	private final int INTENT_CODE_KARADANOTE = 1001;
	static final String BACKUP_DOMEIN = "https://backup.notes.example";
	

	public KaradanoteUtil(Context context) {
		// The cast fails with a ClassCastException unless the Context is an Activity, because
		// starting activities for a result needs one.
		parent = (Activity) context;
	}
	
	
	public void Main(String karadanote_mail, String karadanote_pass, String session_id){
		// Passing null for any argument throws a NullPointerException here, since equals is called
		// on each argument. Any one empty value is enough to take the login route.
		if(session_id.equals("") || karadanote_mail.equals("") || karadanote_pass.equals("")){
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			intent.setClassName(KARADANOTE_PACKAGE_NAME, KARADANOTE_ACTIVITY_NAME);
			try {
				// Android delivers the result to the parent Activity's onActivityResult with
				// request code 1001.
				parent.startActivityForResult(intent, INTENT_CODE_KARADANOTE);
			} catch (Exception e) {
				// Reached when the launch throws, for example when the companion app is not
				// installed and no activity matches the package and class name.
				new AlertDialog.Builder(parent)
					.setIcon(R.drawable.error)
					.setTitle("エラー")
					.setMessage("バックアップ機能を使用するには、「カラダノートforAndroid」をインストールしてください")
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent(
											   Intent.ACTION_VIEW
											   ,Uri.parse("market://details?id=" + KARADANOTE_PACKAGE_NAME));
							parent.startActivity(intent);
						}
					})
					.show();
			}
		} else {
			OpenBackupMenu(karadanote_mail,karadanote_pass,session_id);
		}
	}
	
	
	private void OpenBackupMenu(String karadanote_mail,String karadanote_pass,String session_id){
		// ユーザアカウントをチェックし、IDを取得
		dbBackup dbbackup = new dbBackup(parent);
		final String mail = karadanote_mail;
		final String pass = karadanote_pass;
		final String sessionId = session_id;
		
		// A return of -1 means no matching local account, and the method then ends silently
		// without showing a menu.
		final int userAccountId = dbbackup.CheckUserAccount(mail, pass);
		// The database is closed before the dialog appears because only the id is needed
		// afterwards.
		dbbackup.close();

		if(userAccountId == -1){
			return;
		}
		// バックアップメニューダイアログ表示
		String[] menu = new String[]{"バックアップ","復元","ログアウト","キャンセル"};
		new AlertDialog.Builder(parent)
		.setIcon(android.R.drawable.ic_menu_more)
		.setTitle("バックアップメニュー")
		.setItems(menu, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Indexes follow the order of the menu array. Index 3, cancel, has no branch, so
				// picking it just closes the list.
				if(which == 0) {
					DialogBackupSave(sessionId, userAccountId, 0);
				} else if(which == 1) {
					DialogBackupSave(sessionId, userAccountId, 1);
				} else if(which == 2) {
					// カラダノート画面表示
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_VIEW);
					intent.setClassName(KARADANOTE_PACKAGE_NAME, KARADANOTE_ACTIVITY_NAME);
					// Logout reopens the companion app with the current credentials as extras
					// instead of clearing anything locally.
					intent.putExtra("LOGIN_MAIL", mail);
					intent.putExtra("LOGIN_PASS", pass);
					parent.startActivity(intent);
				}
			}
		})
		.show();
	}
	
	
	private void DialogBackupSave(final String sessionId,final int userAccountId,final int mode){
		String str = "";
		// Any mode other than 0 or 1 leaves the message empty, and OK then does nothing.
		if(mode == 0) str = "バックアップを行います。\nバックアップに時間がかかる場合があります。\n通信環境の良い場所で行ってください";
		if(mode == 1) str = "復元を行います。\n復元に時間がかかる場合があります。\n通信環境の良い場所で行ってください";
		// 確認ダイアログ表示
		new AlertDialog.Builder(parent)
		.setIcon(R.drawable.error)
		.setMessage(str)
		.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if(mode == 0){
				// 転送スレッドを作成しセーブ開始
				Handler handler = new Handler();
				ProgressDialog backupD = new ProgressDialog(parent);
				backupD.setMessage(BackupSaveUser.message);
				// The progress dialog is shown before the worker starts and is handed to it, so it
				// is visible during the transfer.
				backupD.show();
				BackupSaveUser backupSaveUser = new BackupSaveUser(parent, handler, backupD, sessionId, userAccountId);
				backupSaveUser.start();
				} else if(mode == 1){
					// 転送スレッドを作成し復元開始
					Handler handler = new Handler();
					ProgressDialog backupD = new ProgressDialog(parent);
					backupD.setMessage(BackupLoadUser.message);
					backupD.show();
					BackupLoadUser backupLoadUser = new BackupLoadUser(parent, handler, backupD, sessionId, userAccountId);
					backupLoadUser.start();
				}
			}
		})
		.setNegativeButton("キャンセル", null)
		.show();
	}
	
	
	/**
	 * This is the same confirmation flow as DialogBackupSave, but it is static and takes a
	 * Context, so callers need no instance. The context must still be able to host dialogs.
	 */
	public static void saveDialogBackup(final Context context,final String sessionId,final int userAccountId,final int mode) {
		String str = "";
		if(mode == 0) str = "バックアップを行います。\nバックアップに時間がかかる場合があります。\n通信環境の良い場所で行ってください";
		if(mode == 1) str = "復元を行います。\n復元に時間がかかる場合があります。\n通信環境の良い場所で行ってください";
		// 確認ダイアログ表示
		new AlertDialog.Builder(context)
		.setIcon(R.drawable.error)
		.setMessage(str)
		.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if(mode == 0){
				// 転送スレッドを作成しセーブ開始
				Handler handler = new Handler();
				ProgressDialog backupD = new ProgressDialog(context);
				backupD.setMessage(BackupSaveUser.message);
				backupD.show();
				BackupSaveUser backupSaveUser = new BackupSaveUser(context, handler, backupD, sessionId, userAccountId);
				backupSaveUser.start();
				} else if(mode == 1){
					// 転送スレッドを作成し復元開始
					Handler handler = new Handler();
					ProgressDialog backupD = new ProgressDialog(context);
					backupD.setMessage(BackupLoadUser.message);
					backupD.show();
					BackupLoadUser backupLoadUser = new BackupLoadUser(context, handler, backupD, sessionId, userAccountId);
					backupLoadUser.start();
				}
			}
		})
		.setNegativeButton("キャンセル", null)
		.show();
	}
	
	/**
	 * 通信エラーのアラート。バックアップと復元の各段階が、送信に失敗したときにここで終わる。
	 */
	static void showTransmissionError(Context context) {
		new AlertDialog.Builder(context)
		.setIcon(R.drawable.error)
		.setMessage(context.getString(R.string.transmission_error_dialog_text))
		.setPositiveButton("OK", null)
		.show();
	}
	
}
