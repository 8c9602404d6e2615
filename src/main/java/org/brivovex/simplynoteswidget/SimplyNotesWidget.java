/*
 * App widget provider that renders each widget instance's note. For every id it picks a layout
 * from the theme name stored under "themePreferences" plus the id, and reads the text from a
 * private file named by R.string.fileName plus the id. It applies the size stored under
 * "notesFontSize" plus the id (default 20) and sets a tap intent that opens
 * SimplyNotesWidgetTypeActivity for that id. Its static helpers are shared with the editor and
 * settings activities, which build the same views after a save or a settings change.
 */
package org.brivovex.simplynoteswidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;

public class SimplyNotesWidget extends AppWidgetProvider {

	/**
	 * The action marks editor launches from the widget; WIDGET_ID is the extra key that carries
	 * the widget id between the widget, the editor and the settings screen.
	 */
	public static String ACTION_WIDGET_TYPE = "TypeActivity";
	public static String WIDGET_ID = "widgetid";
	
	 @Override
	 public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
	        // Builds and pushes a full set of views for each id the system passes in for
	        // refreshing.
	        final int N = appWidgetIds.length;
	        RemoteViews[] rv = new RemoteViews[N];
	        
	        for (int i=0; i<N; i++) {

		        rv[i] = new RemoteViews(context.getPackageName(), getThemePreference(context,appWidgetIds[i]));
		        
		        PendingIntent pi = getTypePendingIntent(context, appWidgetIds[i]);
		        rv[i].setOnClickPendingIntent(R.id.textView, pi);

		        String editText = getTextNotes(context,appWidgetIds[i]);
		        rv[i].setTextViewText(R.id.textView, editText);
		        // The stored int is widened to float; TextView.setTextSize(float) reads it as
		        // scaled pixels.
		        rv[i].setFloat(R.id.textView, "setTextSize", PreferenceManager.getDefaultSharedPreferences(context).getInt("notesFontSize"+appWidgetIds[i], 20));

				// Tell the AppWidgetManager to perform an update on the current app widget.
		        appWidgetManager.updateAppWidget(appWidgetIds[i], rv[i]);         
	        }
	    }
	 	 @Override
	     public void onEnabled(Context context) {
	        super.onEnabled(context);
	        
	        // onEnabled receives no id list, so it asks the manager for every id bound to this
	        // provider; with none the loop does nothing.
	        int[] appWidgetIds = getAppWidgetIds(context);
	        final int N = appWidgetIds.length;	        
	        RemoteViews[] rv = new RemoteViews[N];
	        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
	        
	        for (int i=0; i<N; i++) {
		        
		        rv[i] = new RemoteViews(context.getPackageName(), getThemePreference(context, appWidgetIds[i]));
				PendingIntent pi = getTypePendingIntent(context, appWidgetIds[i]);
		        rv[i].setOnClickPendingIntent(R.id.textView, pi);
			
				String editText = getTextNotes(context, appWidgetIds[i]);
				rv[i].setTextViewText(R.id.textView, editText);
				
		        rv[i].setFloat(R.id.textView, "setTextSize", PreferenceManager.getDefaultSharedPreferences(context).getInt("notesFontSize"+appWidgetIds[i], 20));
		        
				// Tell the AppWidgetManager to perform an update on the current app widget.
		        appWidgetManager.updateAppWidget(appWidgetIds[i], rv[i]);         
	        }
	     }
	 
	 /**
	  * Explicit intent to the editor; the widget id it carries decides which file and preference
	  * keys the editor uses.
	  */
	 public static Intent getTypeIntent(Context context, int wId){
		 Intent typeIntent = new Intent(context, SimplyNotesWidgetTypeActivity.class);
		 typeIntent.setAction(ACTION_WIDGET_TYPE);
		 typeIntent.putExtra(WIDGET_ID, wId);
		 return typeIntent;
	 }
	 
	 
	 /**
	  * The widget id is the request code, so each widget keeps one pending intent, even across a
	  * restart of the process, and FLAG_UPDATE_CURRENT never overwrites another widget's id extra.
	  */
	 public static PendingIntent getTypePendingIntent(Context context, int wId){
		 Intent typeIntent = getTypeIntent(context, wId);
		 return PendingIntent.getActivity(context, wId, typeIntent, PendingIntent.FLAG_UPDATE_CURRENT); 
	 }
	 
	 private int[] getAppWidgetIds(Context context){
		 return AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context.getApplicationContext(),SimplyNotesWidget.class));
	 }
	 
	 /**
	  * Reads the note file with no id suffix. Each line gets a newline appended, so text that
	  * lacks a final newline comes back with one; a missing or unreadable file yields whatever was
	  * read so far, which is empty if nothing was.
	  */
	 public static String getTextNotes(Context context){
		String editText = "";
		String fileName = context.getResources().getString(R.string.fileName);
		try {
            FileInputStream fis = context.openFileInput(fileName);
            InputStreamReader isr = new InputStreamReader(fis);
            BufferedReader br = new BufferedReader(isr);
            String s = br.readLine();
            while (s!=null){
                editText += s + "\n";
                s = br.readLine();
            }
            br.close();
            isr.close();
            fis.close();
		}
		catch(FileNotFoundException e){
		}
		catch(IOException e){
		}
		return editText;
	}
	 public static String getTextNotes(Context context, int wId){
			// Per-widget file: for id 7 it reads the resource file name with "7" appended, the
			// same name the editor writes.
			String fileName = context.getResources().getString(R.string.fileName)+wId;
			String editText = "";
	        try {
	            FileInputStream fis = context.openFileInput(fileName);
	            InputStreamReader isr = new InputStreamReader(fis);
	            BufferedReader br = new BufferedReader(isr);

	            String s = br.readLine();
	            while (s!=null){
	                editText += s + "\n";
	                s = br.readLine();
	            }

	            br.close();
	            isr.close();
	            fis.close();
	        }
	        catch(FileNotFoundException e){
	        }
	        catch(IOException e){
	        }
			// Both exceptions are swallowed, so callers always get a string, and the widget shows
			// blank text while no file exists.
			return editText;
		}
	
	/**
	 * Reads the theme from the plain key that has no widget id.
	 */
	public int getThemePreference(Context c){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(c);
        String th = preferences.getString("themePreferences", "Memo");
    	return getThemeLayoutResource(th);
    }
	 
	 public int getThemePreference(Context c, int wId){
	        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(c);
	        String th = preferences.getString("themePreferences"+wId, "Memo");
	    	return getThemeLayoutResource(th);
	 }
	 
	/**
	 * Names are compared exactly and case-sensitively; any string that matches none of them gets
	 * the default layout, the same one as "Memo".
	 */
	public static int getThemeLayoutResource(String th){
		int res = R.layout.simplynoteswidget_layout;
    	if (th.equals("Memo")){
    		res = R.layout.simplynoteswidget_layout;
    	}
    	else if (th.equals("Notes")){
    		res = R.layout.note_layout;
    	}
    	else if (th.equals("Notepad")){
    		res = R.layout.notepad_layout;
    	}
    	else if (th.equals("Niu")){
    		res = R.layout.nl;
    	}
    	else if (th.equals("Shocking")){
    		res = R.layout.shocking;
    	}
    	else if (th.equals("Transparent White")){
    		res = R.layout.transparent_white;
    	}
    	else if (th.equals("Transparent Black")){
    		res = R.layout.transparent_black;
    	}
    	else if (th.equals("White Border")){
    		res = R.layout.white_border;
    	}
    	else if (th.equals("Black Border")){
    		res = R.layout.black_border;
    	}
    	else if (th.equals("Cartellina")){
    		res = R.layout.cartellina_layout;
    	}
    	return res;
	}
}
