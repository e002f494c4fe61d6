/*
 * Shows a fullscreen start screen with the app version, loads the shared settings into Common and
 * then moves on to MainView. The move is triggered either by the start button or by a background
 * thread about one second after creation, and openMainScreen lets only the first trigger through.
 * Before leaving it may show a notice whose two buttons both continue, one of them also telling
 * Common not to show it again.
 */
package dravato.byebuy;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import dravato.ezshopping_il.R;

public class SplashView extends Activity
{
	/**
	 * Set by the first openMainScreen call, so a later call from the other trigger does nothing.
	 */
	private boolean mAlreadyOpened = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, which sets the order of these
		// calls.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		setContentView(R.layout.splash_screen);
		
		String versionName = "";
		// If the lookup fails, versionName keeps its initial value and the label shows only the
		// prefix.
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			versionName = pInfo.versionName;
		    
		} catch (PackageManager.NameNotFoundException e) {
		    e.printStackTrace();
		}
		String labelstr = getResources().getString(R.string.version) + "  " + versionName;
		TextView version_tv = (TextView)findViewById(R.id.version_label);
		version_tv.setText(labelstr);
		
		// The settings are assigned before init_current_version runs and before any openMainScreen
		// call can happen.
		Common.mSettings = getSharedPreferences("app_settings", MODE_PRIVATE);
		Common.init_current_version(versionName);
		View start_bt = findViewById(R.id.start_bt);
		start_bt.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				openMainScreen();
			}
		});
		
		View dravato_bt = findViewById(R.id.dravato_bt);
		dravato_bt.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				gotoDravato();
			}
		});
		// The delay runs off the UI thread so the screen stays responsive, and the result is
		// posted back so mAlreadyOpened and startActivity are touched only on the UI thread. An
		// interrupted sleep still opens the main screen.
		new Thread(new Runnable(){
			public void run(){
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				runOnUiThread(new Runnable() {
					
					public void run() {
						openMainScreen();
					}
				});
			}
		}).start();
	}
	
	protected void openMainScreen()
	{
		if (!mAlreadyOpened)
		{
			mAlreadyOpened = true;
			
			if (Common.check_if_need_to_show_splash_alert()) {
				show_user_alert();
			} else {
				really_open_main_screen();
			}
			
		}
	}
	
	private void really_open_main_screen() {
		Intent i = new Intent(this, MainView.class);
		startActivity(i);
		// Finishing removes the splash from the back stack, so Back from MainView does not return
		// here.
		finish();
	}
	
	protected void gotoDravato()
	{
		// Opens the web page in a browser through an ACTION_VIEW intent.
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://vendor-site.example"));
		startActivity(browserIntent);		
	}

	private void show_user_alert() {
		AlertDialog alert = new AlertDialog.Builder(this).create();
		alert.setTitle(getResources().getString(R.string.alert_title_attention_please));
		alert.setMessage(getResources().getString(R.string.alert_update_version));
		alert.setIcon(android.R.drawable.ic_dialog_alert);
		// This button only continues, so the notice may appear again on a later launch if Common
		// still asks for it.
		alert.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.remind_me_again), new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				really_open_main_screen();
			}
		});
		
		// Records that the notice is no longer needed before continuing.
		alert.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.understood_thanks), new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				Common.no_need_to_show_splash_alert();
				really_open_main_screen();
			}
		});
		
		alert.show();
	}

}
