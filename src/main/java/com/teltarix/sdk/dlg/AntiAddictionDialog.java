/*
 * Shows a non-cancelable dialog with a tip and enforces play-time limits for a minor account.
 * Confirm dismisses the dialog and asks the server, through nonageInfo, for server time, remaining
 * game time and a holiday flag. The answer is handed to the main thread, which either ends the
 * game through a closing alert or starts timers. A one-second GameTimeCountDownTimer keeps
 * totalTime at the remaining milliseconds, and a PostServerCountDownTimer reports that total every
 * five minutes and rechecks the clocks. Activity callbacks registered in initData save totalTime
 * on pause and restore the countdown from it on resume, but only while isOpen is false.
 */
package com.teltarix.sdk.dlg;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.teltarix.sdk.TeltarixSdk;
import com.teltarix.sdk.framework.IUserFunction;
import com.teltarix.sdk.http.Response;
import com.teltarix.sdk.http.ResponseCallback;
import com.teltarix.sdk.listener.ActivityCallbackAdapter;
import com.teltarix.sdk.params.Nonage;
import com.teltarix.sdk.utils.Log;
import com.teltarix.sdk.utils.TimeUtils;
import com.teltarix.sdk.utils.Utils;

public class AntiAddictionDialog extends Dialog implements View.OnClickListener {
	private String mTip = "";
	private TextView tip;
	private Button antiConfirm;
	private Button antiClose;
	private IUserFunction mUserFunction;
	private Activity mActivity;
	private Handler mHandler;
	private PostServerCountDownTimer postServerCountDownTimer;
	private GameTimeCountDownTimer gameTimeCountDownTimer;
	/**
	 * Remaining game time in milliseconds, set on every tick of the game timer; it stays 0 until
	 * that timer first ticks, and it is the value that gets reported and saved.
	 */
	long totalTime = 0;
	/**
	 * True between onStart and onStop; the activity callbacks act only when it is false, that is
	 * once this dialog has stopped showing.
	 */
	private boolean isOpen = true;
	
	
	public AntiAddictionDialog(Context context, IUserFunction userFunction, String tip) {
		super(context);
		mTip = tip;
		mUserFunction = userFunction;
		// The context must be an Activity, since it is cast here and finished later; a Handler on
		// its main looper lets server callbacks touch the UI.
		mActivity = (Activity)context;
		mHandler = new Handler(mActivity.getMainLooper());
		setCancelable(false);
		setCanceledOnTouchOutside(false);
		Window window = getWindow();
		// requestFeature has to run before any content is set, which happens later in onCreate.
		window.requestFeature(Window.FEATURE_NO_TITLE);
		window.setWindowAnimations(android.R.style.Animation_Dialog);
		window.setBackgroundDrawable(getContext().getResources().getDrawable(android.R.color.transparent));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Views must exist before initData fills in the tip, and the window is sized last.
		setContentView(Utils.getLayoutId(getContext(), "jy_dialog_antiaddiction"));
		initView();
		initData();
		updateWindow();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		isOpen = true;
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		isOpen = false;
	}

	private void updateWindow() {
		Window window = getWindow();
		android.view.WindowManager.LayoutParams wAttrs = window.getAttributes();
		int orientation = getContext().getResources().getConfiguration().orientation;
		DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
		// Landscape uses 65% of width and 68% of height, so a 2000x1000 screen gives a 1300x680
		// dialog; portrait uses 90% by 40%.
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			wAttrs.width = (int) (dm.widthPixels * 0.65f);
			wAttrs.height = (int) (dm.heightPixels * 0.68f);
		} else {
			wAttrs.width = (int) (dm.widthPixels * 0.9f);
			wAttrs.height = (int) (dm.heightPixels * 0.4f);
		}
		window.setAttributes(wAttrs);
	}

	private void initView() {
		tip = (TextView) findViewById(Utils.getId(getContext(), "anti_tip"));
		antiConfirm = (Button) findViewById(Utils.getId(getContext(), "anti_confirm"));
		antiClose = (Button) findViewById(Utils.getId(getContext(), "anti_close"));
		antiConfirm.setOnClickListener(this);
		antiClose.setOnClickListener(this);
	}

	private void initData() {
		tip.setText(mTip);
		// Registers SDK-wide activity callbacks that capture this dialog and both of its timers.
		TeltarixSdk.setActivityCallback(new ActivityCallbackAdapter() {
			
			@Override
			public void onResume() {
				Log.i("moyoisdk", "执行onResume");
				if(!isOpen) {
					String winTime = TimeUtils.getTimeShort();
					// Inside 22:00-08:00 by device time the game is closed; otherwise the
					// countdown resumes from the saved remainder.
					boolean bool = TimeUtils.isInTime("22:00-08:00", winTime);
					if(bool) {
						String message = getContext().getResources().getString(
						Utils.getStringId(getContext(), "jy_nonage_time_nointogame"));
						createDialog(message);
					}else {
						String gTime = Utils.getString(getContext(), "game_time");
						Log.i("moyoisdk", "resume时游戏剩余时长：" + gTime + "毫秒");
						// A saved "0" leaves nothing to resume; a new game timer is made only when
						// pause has cleared the previous one.
						if(!gTime.equals("0")) {
							if(gameTimeCountDownTimer == null) {
								gameTimeCountDownTimer = new GameTimeCountDownTimer(Long.parseLong(gTime));
								gameTimeCountDownTimer.start();
							}
						}
					}
				}
			}
			
			@Override
			public void onPause() {
				Log.i("moyoisdk", "执行onPause");
				if(!isOpen) {
					// Stored as a string so onResume can restart the countdown; the server report
					// here ignores its reply.
					Utils.putString(getContext(), "game_time", String.valueOf(totalTime));
					Log.i("moyoisdk", "pause时记录游戏剩余时长：" + totalTime + "毫秒");
					mUserFunction.getUserRequest().nonageInfo(String.valueOf(totalTime), new ResponseCallback<Nonage>() {
						@Override
						public void onCallback(Response<Nonage> response) {
						}
					});
					// Cancelling and nulling lets onResume build a fresh timer from the saved
					// remainder.
					if(gameTimeCountDownTimer != null) {
						gameTimeCountDownTimer.cancel();
						gameTimeCountDownTimer = null;
					}
				}
			}
			
			@Override
			public void onDestroy() {
				Log.i("moyoisdk", "执行onDestroy");
				// Only the five-minute reporter is stopped here; the game timer is stopped on
				// pause.
				if(postServerCountDownTimer != null) {
					postServerCountDownTimer.cancel();
					postServerCountDownTimer = null;
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == Utils.getId(getContext(), "anti_confirm")) {
			dismiss();
			// Sends the last saved remaining time; a null response or any code other than "00"
			// counts as failure.
			String gTime = Utils.getString(getContext(), "game_time");
			mUserFunction.getUserRequest().nonageInfo(gTime, new ResponseCallback<Nonage>() {
				@Override
				public void onCallback(Response<Nonage> response) {
					boolean success = false; 
					Nonage nonage = null;
					if(response == null) {
						success = false;
					}else{
						if ("00".equals(response.getCode())) {
							success = true;
							nonage = response.getObj();
						} else {
							success = false;
						}
					}
					notifyNonageInfoResult(success, nonage);
				}
			});
		}else if (v.getId() == Utils.getId(getContext(), "anti_close")) {
			dismiss();
			mActivity.finish();
			// Closing finishes the activity and then ends the whole process.
			System.exit(0);
		}
	}
	
	private void notifyNonageInfoResult(final boolean success, final Nonage nonage) {
		// Posted to the main-thread handler because the branch creates timers and dialogs; on
		// failure nothing happens, and the tip dialog is already gone.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (success) {
					String winTime = TimeUtils.getTimeShort();
					String serverTime = nonage.getServerTime();
					long differTime = TimeUtils.getTime(winTime, serverTime);
					// A device clock that differs from server time by more than 5, as measured by
					// TimeUtils.getTime, ends the game before any window check.
					if(differTime > 5) {
						String message = getContext().getResources().getString(
								Utils.getStringId(getContext(), "jy_nonage_win_error"));
						createDialog(message);
					}else {
						// The night window is checked against server time here, not device time.
						boolean bool = TimeUtils.isInTime("22:00-08:00", serverTime);
						if(bool) {
							String message = getContext().getResources().getString(
									Utils.getStringId(getContext(), "jy_nonage_time_nointogame"));
							createDialog(message);
						}else {
							long gameTime = Long.parseLong(nonage.getGameTime());
							// A server game time of 0 means no time is left: the game ends at once.
							if(gameTime != 0) {
								Log.i("moyoisdk", "服务器剩余游戏时长：" + gameTime);
								if(gameTimeCountDownTimer == null) {
									gameTimeCountDownTimer = new GameTimeCountDownTimer(gameTime);
									gameTimeCountDownTimer.start();
								}
								// With holiday flag 1 the reporter runs for 3 hours (10,800,000
								// ms) if the device clock is within 19:00-22:00; otherwise it runs
								// for 90 minutes (5,400,000 ms) within 20:30-22:00; outside these
								// windows no periodic report starts.
								int isLegalHoliday = nonage.getIsLegalHoliday();
								if(isLegalHoliday == 1) {
									bool = TimeUtils.isInTime("19:00-22:00", winTime);
									if(bool) {
										Log.i("moyoisdk", "法定假日且在19:00-22:00时间段");
										if(postServerCountDownTimer == null) {
											postServerCountDownTimer = new PostServerCountDownTimer(3 * 60 * 60 * 1000);
											postServerCountDownTimer.start();
										}
									}
								}else {
									bool = TimeUtils.isInTime("20:30-22:00", winTime);
									if(bool) {
										Log.i("moyoisdk", "非法定假日且在20：30-22:00时间段");
										if(postServerCountDownTimer == null) {
											postServerCountDownTimer = new PostServerCountDownTimer(90 * 60 * 1000);
											postServerCountDownTimer.start();
										}
									}
								}
							}else {
								String message = getContext().getResources().getString(
										Utils.getStringId(getContext(), "jy_nonage_time_finish"));
								createDialog(message);
							}
						}
					}
				}
			}
		});
	}
	
	/**
	 * Shows a non-cancelable alert whose only button reports the remaining time and, once the
	 * report is answered, finishes the activity and exits the process.
	 */
	private void createDialog(String message) {
		String title = getContext().getResources().getString(Utils.getStringId(getContext(), "jy_warm_prompt"));
		String close = getContext().getResources().getString(Utils.getStringId(getContext(), "jy_close_game"));
		new AlertDialog.Builder(mActivity).setTitle(title)
		.setMessage(message)
		.setPositiveButton(close, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// cancel() also closes the anti-addiction dialog; the process exits only after the
				// server answers, whatever the answer.
				cancel();
				mUserFunction.getUserRequest().nonageInfo(String.valueOf(totalTime), new ResponseCallback<Nonage>() {
					@Override
					public void onCallback(Response<Nonage> response) {
						mActivity.finish();
						System.exit(0);
					}
				});
			}
		}).setCancelable(false).show();
	}
	
	/**
	 * Reports totalTime every five minutes and ends the game on a clock mismatch or at night;
	 * onFinish is empty, so reports simply stop when its span ends.
	 */
	private class PostServerCountDownTimer extends CountDownTimer {

		/**
		 * @param millisInFuture
		 *            从开始调用start()到倒计时完成并onFinish()方法被调用的毫秒数
		 */
		public PostServerCountDownTimer(final long millisInFuture) {
			super(millisInFuture, 5 * 60 * 1000);
		}

		@Override
		public void onFinish() {
			
		}

		@Override
		public void onTick(final long millisUntilFinished) {
			Log.i("moyoisdk", "5分钟发送一次");
			mUserFunction.getUserRequest().nonageInfo(String.valueOf(totalTime), new ResponseCallback<Nonage>() {
				@Override
				public void onCallback(Response<Nonage> response) {
					// A null or failed response is ignored, and the next tick tries again.
					if(response != null && "00".equals(response.getCode())) {
						Nonage nonage = response.getObj();
						String winTime = TimeUtils.getTimeShort();
						Log.i("moyoisdk", "系统时间：" + winTime);
						String serverTime = nonage.getServerTime();
						Log.i("moyoisdk", "服务器时间：" + serverTime);
						long differTime = TimeUtils.getTime(winTime, serverTime);
						Log.i("moyoisdk", "时间相差：" + differTime);
						if(differTime > 5) {
							String message = getContext().getResources().getString(
									Utils.getStringId(getContext(), "jy_nonage_win_error"));
							createDialog(message);
						}else {
							// Unlike notifyNonageInfoResult, a passing check here starts no
							// timers; it only lets play continue.
							boolean bool = TimeUtils.isInTime("22:00-08:00", serverTime);
							if(bool) {
								String message = getContext().getResources().getString(
										Utils.getStringId(getContext(), "jy_nonage_time_nointogame"));
								createDialog(message);
							}
						}
					}
				}
			});
		}

	}
	
	/**
	 * Counts down the remaining game time one second at a time.
	 */
	private class GameTimeCountDownTimer extends CountDownTimer {
		/**
		 * @param millisInFuture
		 *            从开始调用start()到倒计时完成并onFinish()方法被调用的毫秒数
		 */
		public GameTimeCountDownTimer(final long millisInFuture) {
			super(millisInFuture, 1000);
		}

		@Override
		public void onFinish() {
			// Running out of time shows the closing alert, whose button reports totalTime and
			// exits.
			String message = getContext().getResources().getString(
					Utils.getStringId(getContext(), "jy_nonage_time_finish"));
			createDialog(message);
		}

		@Override
		public void onTick(final long millisUntilFinished) {
			// Keeps the shared remainder current so pause, close and the periodic report all send
			// an up-to-date value.
			totalTime = millisUntilFinished;
		}

	}

}
