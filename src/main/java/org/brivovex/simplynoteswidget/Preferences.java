/*
 * Settings screen for one widget, whose id comes from the launching intent's WIDGET_ID extra (0 if
 * absent). Picking a theme, or closing the font dialog, writes a per-widget key
 * ("themePreferences" or "notesFontSize" followed by the id) to the default shared preferences. It
 * then calls updateAppWidget, which rebuilds that widget's whole RemoteViews from the stored
 * theme, note file and font size. The font dialog maps sizes 12 to 40 onto a 0 to 100 seek bar and
 * back, and the activity finishes whenever it pauses or stops.
 */
package org.brivovex.simplynoteswidget;

import android.app.Dialog;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;
import android.widget.SeekBar;
import android.widget.TextView;

public class Preferences extends PreferenceActivity {
	
	/**
	 * Size bounds used by both directions of the seek bar mapping; their 28-unit span gives 0.28
	 * of a size per progress step.
	 */
	public final int MIN_FONT = 12;
	public final int MAX_FONT = 40;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    Intent intent = getIntent();
		// Final so the listener below can capture it; the theme is stored under this id so each
		// widget keeps its own.
		final int wid = intent.getIntExtra(SimplyNotesWidget.WIDGET_ID, 0);
	    addPreferencesFromResource(R.xml.preferences);
	    Preference customPref = findPreference("themePreferences");
	    customPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			public boolean onPreferenceChange(Preference preference, Object newValue) {

				SharedPreferences customSharedPreference = PreferenceManager
						.getDefaultSharedPreferences(Preferences.this);
				SharedPreferences.Editor editor = customSharedPreference.edit();
				// The value must match one of the names in getThemeLayoutResource, otherwise the
				// widget falls back to the default layout.
				editor.putString("themePreferences" + wid,newValue.toString());
				// Must happen before updateAppWidget, which reads the theme back from these same
				// preferences.
				editor.commit();
				updateAppWidget(wid);
				// Returning true lets the preference accept the new value.
				return true;
			}

		});
	    
	    customPref = findPreference("notesFontSize");
		customPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			public boolean onPreferenceClick(Preference preference) {
				// Dialog id 0; onCreateDialog ignores the id and always builds the font dialog.
				showDialog(0);
				return true;
			}
		});
	}

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are built once per id and then reused, so the starting bar position is
        // read from preferences only when the dialog is first created.
        final Dialog dialog = new Dialog(this);

        dialog.setContentView(R.layout.font_dialog_layout);
        dialog.setTitle(getString(R.string.fontDialogTitle));
        final SeekBar s = (SeekBar)dialog.findViewById(R.id.fontBar);

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(Preferences.this);
		Intent intent = getIntent();
		int wid = intent.getIntExtra(SimplyNotesWidget.WIDGET_ID, 0);
		// Defaults to 20 when this widget has no stored size, the same default every widget
		// refresh uses.
		int size = preferences.getInt("notesFontSize"+wid, 20);
		
		// map the stored font size onto the 0-100 seek bar range
		int progress = (int) Math.ceil(((size - MIN_FONT)/(float)(MAX_FONT - MIN_FONT))*100f); 
				
        // For the default 20: (20-12)/28*100 = 28.57, which ceil turns into 29, and getSize(29) =
        // 12 + (int)8.12 = 20, so rounding up lets the stored size survive the round trip.
        s.setProgress(progress);
        final TextView textView = (TextView)dialog.findViewById(R.id.fontSizeText);
        textView.setText(Integer.toString(size));
        s.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Only the label follows the bar; nothing is saved until the dialog is dismissed.
				textView.setText(Integer.toString(getSize(progress)));
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
				
			}
        	
        });
        // Dismissal is the only save point, so any way of closing the dialog keeps the bar's
        // current value.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener(){

			public void onDismiss(DialogInterface dialog) {
				
				SharedPreferences customSharedPreference = PreferenceManager
				.getDefaultSharedPreferences(Preferences.this);
				SharedPreferences.Editor editor = customSharedPreference.edit();
				Intent intent = getIntent();
				int wid = intent.getIntExtra(SimplyNotesWidget.WIDGET_ID, 0);
				// The saved value comes from the bar through getSize, so it always lies in 12 to
				// 40.
				editor.putInt("notesFontSize"+wid,getSize(s.getProgress()));
				editor.commit();
				updateAppWidget(wid);
			}
        	
        });
        return dialog;
    }
    
    /**
     * Rebuilds the widget from scratch (theme layout, tap intent that opens the editor, note text
     * from the widget's file, font size) and pushes it. The theme comes from getThemePreference,
     * which takes the id from this activity's intent rather than from wid.
     */
    private void updateAppWidget(int wid){

		SharedPreferences customSharedPreference = PreferenceManager
		.getDefaultSharedPreferences(Preferences.this);
		
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
        RemoteViews remoteViews = new RemoteViews(getPackageName(), getThemePreference());
        
        PendingIntent pi = SimplyNotesWidget.getTypePendingIntent(getApplicationContext(), wid);
        remoteViews.setOnClickPendingIntent(R.id.textView, pi);
        
        remoteViews.setTextViewText(R.id.textView, SimplyNotesWidget.getTextNotes(getApplicationContext(), wid));
        remoteViews.setFloat(R.id.textView, "setTextSize", customSharedPreference.getInt("notesFontSize"+wid, 20));


        appWidgetManager.updateAppWidget(wid, remoteViews);
    }
    
    /**
     * Truncates toward zero: progress 0 gives 12, 50 gives 12 + (int)14.0 = 26, and 100 gives 40.
     */
    private int getSize(int progress){
    	return MIN_FONT + 
		((int)(((MAX_FONT - MIN_FONT) / 100.0) * progress));
    }
    
    /**
     * Maps this widget's stored theme name to a layout, defaulting to "Memo".
     */
    public int getThemePreference(){
    	Intent intent = getIntent();
		final int wid = intent.getIntExtra(SimplyNotesWidget.WIDGET_ID, 0);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        String th = preferences.getString("themePreferences"+wid, "Memo");
    	return SimplyNotesWidget.getThemeLayoutResource(th);
    }
	@Override
	public void onPause(){
		super.onPause();
		finish();
	}
	@Override
	public void onStop(){
		super.onStop();
		finish();
	}
}
