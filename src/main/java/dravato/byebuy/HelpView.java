/*
 * Displays a full-screen help page showing the installed version name after a localized label. It
 * has one button that finishes the activity and one that hands a web address to whatever app
 * handles ACTION_VIEW.
 */
package dravato.byebuy;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import dravato.ezshopping_il.R;

/**
 * Shows the help text and the app version. Back returns to the list; the vendor button opens the
 * website, as on the splash.
 */
public class HelpView extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView adds content, or Android throws,
		// so this call has to stay ahead of it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		setContentView(UIHelper.getLayout("help"));

		// Stays empty if the package lookup fails, so the label still shows, just with no version
		// after it.
		String versionName = "";
		try {
			versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		TextView version_tv = (TextView)findViewById(R.id.help_version_label);
		version_tv.setText(getResources().getString(R.string.version) + "  " + versionName);

		findViewById(R.id.back2main_bt).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Finishing returns to whichever activity started this one.
				finish();
			}
		});

		findViewById(R.id.dravato_help_bt).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://vendor-site.example")));
			}
		});
	}
}
