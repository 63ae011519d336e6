package com.lt.laserwindmetersimulator;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

/** The rate prompt: rate opens the app's page when something can open it; both buttons close it. */
public class CustomDialog extends Dialog implements View.OnClickListener {

    private Activity activity;
    private Context ctx;

    public CustomDialog(Activity activity, Context ctx) {
        super(activity);
        this.activity = activity;
        this.ctx = ctx;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, since Android rejects window features requested after
        // the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.custom_dialog);
        findViewById(R.id.rate_now).setOnClickListener(this);
        findViewById(R.id.later).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.rate_now) {
            Intent i = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + ctx.getPackageName()));
            if (i.resolveActivity(ctx.getPackageManager()) != null)
                activity.startActivity(i);
        }
        dismiss();
    }
}
