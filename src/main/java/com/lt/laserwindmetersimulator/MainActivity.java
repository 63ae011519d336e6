/*
 * Shows a simulated wind speed derived from how loud the microphone input is while a button is
 * held. Once record-audio permission is held, onResume starts a recorder that writes to /dev/null.
 * It also posts a runnable that every 200 ms smooths the peak amplitude into a dB level and maps
 * that to m/s; while the button is down, the result is stored in Counter.vilo and shown in the
 * chosen unit. onPause stops the recorder and the polling, while a permission grant or a unit
 * change restarts the activity so this cycle begins again. Button releases also pace interstitial
 * ads, and a shared preference limits a review dialog to one showing.
 */
package com.lt.laserwindmetersimulator;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

public class MainActivity extends AppCompatActivity{

    private Button measureButton;
    private Vibrator vibrator;
    private TextView textView;
    private Context ctx;
    private final int REQUEST_CODE = 102;
    private boolean permission = false;
    private final Handler mHandler = new Handler();
    private Runnable updateRunnable;
    private MediaRecorder recorder;
    /**
     * The smoothed amplitude is static, so it carries over when the activity restarts itself;
     * FILTER_SET is the weight each new reading gets.
     */
    private static double ema = 0.0;
    private static double FILTER_SET = 0.6;
    private Typeface segment;
    /**
     * canUpdate is true while the button is pressed; updateOneTime lets the next poll show a value
     * even if the press ends before that poll runs.
     */
    private boolean canUpdate = false,updateOneTime=false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_main);

        //AdView
        MobileAds.initialize(getApplicationContext(), "ca-app-pub-0000000000000000~0000000000");
        AdView mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        ctx=this;
        //AdView


        measureButton =findViewById(R.id.measureb);
        measureButton.setOnTouchListener(touch);

        textView = findViewById(R.id.textView);
        try {
            // If the font asset can't be loaded, the error is ignored and the default typeface
            // stays.
            segment = Typeface.createFromAsset(getAssets(), "fonts/digit.ttf");
            textView.setTypeface(segment);
        } catch (Exception e) {}
        // Shows the last stored speed at once, so a restart from changeUnit redisplays it in the
        // new unit.
        setText(Counter.vilo);



        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        // Below API 23 the permission is granted at install, so only newer versions check and
        // request it at run time.
        if(Build.VERSION.SDK_INT>=23) {
            if (this.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_CODE);
            }
            else if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                permission=true;
            }
        }
        else{
            permission=true;
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // On a grant, finishing and restarting lets the new instance's onCreate see the
        // permission, so its onResume starts recording and polling; a denial leaves permission
        // false, and no recorder is made.
        if(requestCode==REQUEST_CODE&&grantResults.length>0&&grantResults[0]==PackageManager.PERMISSION_GRANTED){
            permission=true;
            finish();
            startActivity(getIntent());
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        if(permission==true) {
            recStop();
        }
        // Cleared so a press that spans the pause does not go on updating after resume.
        canUpdate=false;
        try {
            if (mHandler != null) {
                mHandler.removeCallbacks(updateRunnable);
            }
        } catch (Exception e) {}
    }

    @Override
    public void onResume() {
        super.onResume();
        if(permission==true) {
            recStart();
            // The runnable posts itself again 200 ms after each run until onPause removes it, so
            // the display refreshes about five times a second.
            updateRunnable = new Runnable() {
                @Override
                public void run() {
                    updateValue();
                    mHandler.postDelayed(this, 200);
                }
            };
            mHandler.post(updateRunnable);
        }
    }

    public void recStart() {
        // An existing recorder is kept as is, so repeated calls don't set up a second one.
        if (recorder == null) {
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            // The audio itself is discarded; only getMaxAmplitude is read from this recorder.
            recorder.setOutputFile("/dev/null");
            try {
                recorder.prepare();
            } catch (Exception e) {}
            try {
                recorder.start();
            } catch (Exception e) {}
        }
    }
    public void recStop() {
        if (recorder != null) {
            try{
                // stop can throw when the recorder never started; the error is ignored so that
                // release still runs and the field is nulled for the next recStart.
                recorder.stop();
            }catch (Exception e) {}
            recorder.release();
            recorder = null;
        }
    }


    /**
     * Converts m/s to Counter.unit (0 m/s, 1 mph, 2 km/h), rounds to two decimals and shows the
     * number at 20 dip with the unit label at 10 dip below it; for example, 10 m/s in mph is
     * 22.3694, shown as 22.37.
     */
    public void setText(float val){

        if(Counter.unit==1)//mph
        val=(float)(val*2.23694);
        if(Counter.unit==2)//km/h
            val=(float)(val*3.6);

        val = (float) (Math.round(val * 100.0) / 100.0);
        String value=""+val;
        String type="";

        if(Counter.unit==0)//mps
            type+=getResources().getString(R.string.mps);
        if(Counter.unit==1)//mph
            type+=getResources().getString(R.string.mmps);
        if(Counter.unit==2)//km/h
            type+=getResources().getString(R.string.kmps);

        SpannableString span1 = new SpannableString(value);
        span1.setSpan(new AbsoluteSizeSpan(20, true), 0, value.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        SpannableString span2 = new SpannableString(type);
        span2.setSpan(new AbsoluteSizeSpan(10, true), 0, type.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        CharSequence finalText = TextUtils.concat(span1, "\n", span2);

        textView.setText(finalText);

    }

    public void updateValue(){
        // With a reference of 1.0 the level is 20·log10 of the smoothed amplitude; Math.max turns
        // negative levels, including the negative infinity from an average of 0, into 0.
        float dbValue=(float)Math.max(0.0,getdB(1.0));



        // Maps the smoothed dB level to a speed in m/s, which setText then converts to the chosen
        // unit. Levels below 0 dB (a smoothed amplitude under 1) count as 0, which gives 0 m/s.
        float measurement=(float)(Math.pow(dbValue,4.545454545454546)/95774378.83728936);



        // Every poll moves the average, but only while the button is held, or for the single poll
        // after a press, does the value reach Counter.vilo and the screen.
        if(canUpdate||updateOneTime==true) {
            Counter.vilo = measurement;
            setText(Counter.vilo);
            updateOneTime=false;
        }

    }

    /**
     * Without a recorder this returns 0, which pulls the average toward 0 on each poll.
     */
    public double getAmplitude() {
        if (recorder == null)
            return 0;
        else
            return   recorder.getMaxAmplitude();
    }

    /**
     * Folds the current peak into the average and returns its level in dB relative to
     * reference_amp: with ema at 0 and a peak of 1000, ema becomes 600 and the result is about
     * 55.6 dB, then a peak of 0 gives 240, about 47.6 dB.
     */
    public double getdB(double reference_amp) {
        double Current_amp = getAmplitude();
        // exponential moving average of the amplitude
        ema = FILTER_SET * (Current_amp) + (1.0 - FILTER_SET) * (ema);
        return 20 * Math.log10(ema / reference_amp);
    }


    public void review(View view){
        try{

            // LAUNCHES is 1 once reviewb has shown its dialog.
            SharedPreferences sp = ctx.getSharedPreferences("RATER", Context.MODE_PRIVATE);

            int launches = sp.getInt("LAUNCHES", 0);

            // After the one-time dialog has been shown, the info alert appears instead of the
            // store page.
            if(launches==1) {
                alertF();
            }
            else{
                Intent i = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + getPackageName()));
                // The market link is started only if some app can handle it; otherwise nothing
                // happens.
                if (i.resolveActivity(getPackageManager()) != null)
                    startActivity(i);
            }

        }
        catch (Exception e){}
    }

    public void reviewb(View view){
        try{

            SharedPreferences sp = ctx.getSharedPreferences("RATER", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();

            int launches = sp.getInt("LAUNCHES", 0);

            if(launches==1) {
                alertF();
            }
            else{
                // Marked before the dialog shows, so from then on both review handlers show the
                // alert, even if this dialog is closed at once.
                editor.putInt("LAUNCHES", 1).commit();
                CustomDialog cdd=new CustomDialog(this,ctx);
                cdd.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                cdd.setCanceledOnTouchOutside(false);
                cdd.show();
            }
        }
        catch (Exception e){}
    }


    /**
     * Down starts live values, and up freezes the last one, vibrates for 100 ms and advances the
     * ad pacing.
     */
    private View.OnTouchListener touch=new View.OnTouchListener() {
        @Override
        public boolean onTouch(View pView, MotionEvent pEvent) {
            // Passes the event to the view so the button still shows its pressed state, then
            // returns true to keep receiving the rest of the gesture.
            pView.onTouchEvent(pEvent);
            if (pEvent.getAction() == MotionEvent.ACTION_UP) {
                vibrator.vibrate(100);
                canUpdate=false;

                try {
                    // A release flagged by Counter.fromFrame skips the ad logic once, and the flag
                    // is cleared afterwards either way.
                    if (!Counter.fromFrame) {
                        if (InterstitialHandler.mInterstitialAd.isLoaded()) {

                            // counter counts releases down and the ad shows on the release that
                            // finds 0; the release after an ad clears adNotAgain and sets counter
                            // to 0, 1 or 2, so at least one release passes between ads.
                            if(!Counter.adNotAgain) {
                                if (Counter.counter == 0) {
                                    InterstitialHandler.mInterstitialAd.show();
                                    Counter.adNotAgain = true;
                                } else Counter.counter--;
                            }
                            else{
                                Counter.adNotAgain=false;
                                Counter.counter=(int)(Math.random()*3);
                            }
                        } else {
                            // With no ad loaded, a new one is requested and the counters stay as
                            // they are.
                            InterstitialHandler.requestNewInterstitial();
                        }
                    }
                    Counter.fromFrame=false;
                } catch (Exception ee) {
                    try {
                        // Any error in the ad logic builds a new InterstitialHandler for this
                        // activity, and a failure there is ignored.
                        new InterstitialHandler(MainActivity.this);
                    } catch (Exception e) {
                    }
                }

            }
            else if(pEvent.getAction() == MotionEvent.ACTION_DOWN){
                canUpdate=true;
                updateOneTime=true;
            }
            return true;
        }
    };

    /**
     * Shows an info dialog whose OK button only closes it.
     */
    public void alertF() {
            AlertDialog.Builder builder = new AlertDialog.Builder(this).
                    setTitle(getString(R.string.app_info1title)).
                    setMessage(getString(R.string.app_info3msg));

            builder.setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).show();
    }

    public void changeUnit(View view){
        // Cycles the unit 0, 1, 2, 0 and restarts the activity so the stored speed is shown in the
        // new unit.
        Counter.unit++;
        Counter.unit%=3;
        Intent intent=getIntent();
        finish();
        startActivity(intent);

    }
}
