/*
 * Shows a sleep countdown: a 60-minute TimeCounter starts on entry and drives a progress bar and
 * remaining-time text. The clock icon opens a dialog that picks 1 to 60 minutes with a SeekBar.
 * Confirming schedules a wake-up alarm broadcast to AlarmClockReceiver and restarts the countdown
 * with the same length. The default countdown schedules no alarm. The views must be found in
 * initView before initEvent attaches the click listener and before the first timer tick.
 */
package com.fenvezo.light.activity;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fenvezo.light.R;
import com.fenvezo.light.app.BaseActivity;
import com.fenvezo.light.util.AlarmClockReceiver;
import me.drakeet.materialdialog.MaterialDialog;

import java.util.Calendar;
import java.util.Date;

@SuppressLint("HandlerLeak")
public class SleepModeActivity extends BaseActivity {


    /**
     * Minutes; also the slider's upper bound in the progress-to-minutes mapping.
     */
    private static final int DEFAULT_WAIT_TIME = 60;
    /**
     * Used both as the PendingIntent request code and as the "id" extra, so set and cancel build
     * matching PendingIntents.
     */
    public static final int SLEEP_ALARM_ID = 0x4B06;
    ProgressBar mProgress;
    ImageView mImgClock;
    TextView tvProgress;
    private TimeCounter mTimer;

    @Override
    protected void initData() {
        // 60 × 60 × 1000 = 3,600,000 ms, ticking once a second.
        mTimer = new TimeCounter(DEFAULT_WAIT_TIME * 60 * 1000, 1000);
        mTimer.start();
    }

    @Override
    protected void initEvent() {
        mImgClock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showClockSettingDlg();
            }
        });
    }

    @Override
    protected int setLayoutView() {
        return R.layout.activity_sleep;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops ticks from touching this activity's views after it is destroyed; a scheduled alarm
        // stays set.
        if (mTimer != null) {
            mTimer.cancel();
        }
    }

    public void showClockSettingDlg() {
        View layout = LayoutInflater.from(this).inflate(R.layout.view_set_time, null);
        final SeekBar seekBar = (SeekBar) layout.findViewById(R.id.seek_bar);
        final TextView tvTime = (TextView) layout.findViewById(R.id.tv_time);
        // Label for the starting value. setProgress(9) below fires the listener, and 9 × 60 / 100
        // = 5 keeps the label at 5.
        int m = 5;
        tvTime.setText(getString(R.string.count_down, m));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Progress maps linearly to minutes with integer division, raised to at least 1.
                // For example, 1 gives 0, which becomes 1, 50 gives 30, and 100 gives 60.
                int m = (i * DEFAULT_WAIT_TIME) / 100;
                if (m == 0) {
                    m = 1;
                }
                String countDownFormat = getResources().getString(R.string.count_down);
                tvTime.setText(String.format(countDownFormat, m));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        seekBar.setProgress(9);
        final MaterialDialog dialog = new MaterialDialog(this);
        dialog.setContentView(layout);
        dialog.setPositiveButton(R.string.finish, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int i = seekBar.getProgress();
                // Repeats the label's formula so the alarm length matches the number shown.
                int m = (i * DEFAULT_WAIT_TIME) / 100;
                if (m == 0) {
                    m = 1;
                }
                setSleepAlarmClock(m);
                dialog.dismiss();
                // The old timer is cancelled before it is replaced; otherwise both timers would
                // keep writing to the same views.
                mTimer.cancel();
                mTimer = new TimeCounter(m * 60 * 1000, 1000);
                mTimer.start();
                // Resets the bar at once instead of waiting up to a second for the first tick.
                mProgress.setProgress(0);
            }
        }).setNegativeButton(R.string.cancel, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    @Override
    protected void initView() {
        mProgress = ((ProgressBar) findViewById(R.id.pb_progress));
        mImgClock = ((ImageView) findViewById(R.id.iv_clock));
        tvProgress = (TextView) findViewById(R.id.tv_progress);
    }

    @Override
    protected String setToolbarTitle() {
        return getResources().getString(R.string.sleep_mode);
    }

    private void setSleepAlarmClock(int minutes) {
        //先取消预设闹钟
        cancelSleepAlarmClock();
        Calendar cal = Calendar.getInstance();//获取当前日期
        cal.setTime(new Date());
        // Trigger time is now plus the chosen minutes in wall-clock time, matching RTC_WAKEUP,
        // which can wake the device.
        cal.add(Calendar.MINUTE, minutes);//正数往后推,负数往前移动
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, SLEEP_ALARM_ID,
                new Intent(this, AlarmClockReceiver.class).putExtra("id", SLEEP_ALARM_ID),
                0);
        // type - 闹钟的类型，常用的有4个值：AlarmManager.ELAPSED_REALTIME、AlarmManager.ELAPSED_REALTIME_WAKEUP、AlarmManager.RTC、
        //        AlarmManager.RTC_WAKEUP
        // triggerAtTime - 毫秒为单位，表示闹钟开始的时间；
        // operation - 闹钟事件PendingIntent；
        alarmManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntent);
    }

    private void cancelSleepAlarmClock() {
        // PendingIntent matching ignores extras and compares the request code and intent target,
        // so this finds the alarm set by setSleepAlarmClock.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, SLEEP_ALARM_ID,
                new Intent(this, AlarmClockReceiver.class).putExtra("id", SLEEP_ALARM_ID), 0);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }

    class TimeCounter extends CountDownTimer {
        /**
         * Total length, kept to compute the elapsed fraction on each tick.
         */
        private long allTime;

        public TimeCounter(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
            this.allTime = millisInFuture;
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Elapsed share in percent using long arithmetic; for example, 300,000 total with
            // 240,000 left gives 20.
            int progress = (int) (100 * (allTime - millisUntilFinished) / allTime);
            // Splits the remaining time into minutes and seconds; for example, 125,000 ms gives 2
            // and 5.
            long m = millisUntilFinished / (60 * 1000);
            long s = millisUntilFinished % (60 * 1000) / 1000;
            tvProgress.setText(getString(R.string.remains, m, s));
            mProgress.setProgress(progress);
        }

        @Override
        public void onFinish() {
            String countDownFormat = getResources().getString(R.string.remains);
            tvProgress.setText(String.format(countDownFormat, 0, 0));
            mProgress.setProgress(100);
        }
    }
}
