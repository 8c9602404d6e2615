/*
 * Editor for one widget's note, opened from a widget tap with the widget id in the WIDGET_ID
 * extra. Each resume loads the note file (base name plus id) into the text box, creating an empty
 * file if none exists, and installs a watcher that adds "*" to the title while the text differs
 * from oldText. The update button writes the text back, refreshes the widget with the same theme,
 * font size and tap intent the provider uses, and closes the editor. The options menu opens
 * Preferences for the same widget.
 */
package org.brivovex.simplynoteswidget;

import android.app.Activity;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;

public class SimplyNotesWidgetTypeActivity extends Activity implements View.OnClickListener { 
    
    private TextView titleView;
	private EditText editText;
	private Button updateButton;
	/**
	 * Text as of the last load or save. It starts empty, as a new note file is.
	 */
	private String oldText = "";
	private TextWatcher watcher;
	private String fileName;
	private String titleStatus;
	private String s_settings;
	
    /** Called when the activity is first created. */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.type_activity_layout);
        
        updateButton = (Button)findViewById(R.id.buttonUpdate);
        titleView = (TextView)findViewById(R.id.status);
        editText = (EditText)findViewById(R.id.editText);
        // Base name only; every read and write appends the widget id.
        fileName = getString(R.string.fileName);
        titleStatus = getString(R.string.titleStatus);
        s_settings = getString(R.string.settings);
        updateButton.setOnClickListener(this);
    }


	@Override
	public void onResume(){
		super.onResume();
		// read from the file
        try {
            // Loading in onResume rather than onCreate rereads the file each time the editor comes
            // back to the foreground.
            FileInputStream fis = openFileInput(fileName+getWID());
            InputStreamReader isr = new InputStreamReader(fis);
            BufferedReader br = new BufferedReader(isr);

            String s = br.readLine();
            // Cleared before appending so a second resume does not duplicate the note.
            editText.setText("");
            while (s!=null){
            	editText.append(s+"\n");
                s = br.readLine();
            }
            br.close();
            isr.close();
            fis.close();
            // Taken after loading, so the watcher treats the freshly loaded text as unchanged.
            oldText = editText.getText().toString();
        }
        catch(FileNotFoundException e){
        	try {
				// Creates the empty file so later reads find it; oldText keeps its previous value,
				// which is empty for a new activity.
				openFileOutput(fileName+getWID(), MODE_PRIVATE).close();
			} catch (IOException e1) {
				showToast(e.getMessage());
				titleView.setText("Error!");
			}
        }
        catch(IOException e){
        	// show popup
            showToast(e.getMessage());
            titleView.setText("Read Error!");
		
        }
        
        
        
		// Every resume replaces the watcher that the last one added, so one runs per keystroke.
		editText.removeTextChangedListener(watcher);
		watcher = new TextWatcher(){
			public void afterTextChanged(Editable s) {
			}
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Text that differs from the loaded or saved note marks the title with "*".
				if (!oldText.equals(editText.getText().toString()))
				{
					titleView.setText(titleStatus+"*");
				}
				else
				{
					titleView.setText(titleStatus);
				}
			}
		};
		editText.addTextChangedListener(watcher);
	}
	
	@Override
	public void onPause(){
		super.onPause();
	}
	
	@Override
	public void onStop(){
		super.onStop();
	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The intent attached to the item starts Preferences when the item is picked, passing the
        // widget id so the settings change this same widget.
        MenuItem m1 = menu.add(s_settings);
        m1.setIcon(android.R.drawable.ic_menu_preferences);
        Intent i = new Intent(this, Preferences.class);
        i.putExtra(SimplyNotesWidget.WIDGET_ID,getWID());
        m1.setIntent(i);
        return true;
    }
    
	public void onClick(View v) {
		try{
				int wID = getWID();
				FileOutputStream fos = openFileOutput(fileName+wID, MODE_PRIVATE);
				// MODE_PRIVATE truncates the file, so after the write it holds exactly the editor
				// text.
				FileWriter out = new FileWriter(fos.getFD());
				
				out.write(editText.getText().toString());
				out.close();
				titleView.setText(titleStatus);
				// Reset only after a successful write, which clears the unsaved marker.
				oldText = editText.getText().toString();
				showToast("Saved");

				AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
		        RemoteViews remoteViews = new RemoteViews(getPackageName(), getThemePreference());
		        
		        PendingIntent pi = SimplyNotesWidget.getTypePendingIntent(this, getWID());
		        remoteViews.setOnClickPendingIntent(R.id.textView, pi);
		              
		        // Uses the editor text directly rather than rereading the file; a later provider
		        // refresh may differ only by the newline getTextNotes adds to the last line.
		        remoteViews.setTextViewText(R.id.textView, editText.getText().toString());
		        remoteViews.setFloat(R.id.textView, "setTextSize", PreferenceManager.getDefaultSharedPreferences(this).getInt("notesFontSize"+wID, 20));


		        appWidgetManager.updateAppWidget(getWID(), remoteViews);
		        // Closes only after a successful save; on an error the activity stays open with
		        // the text intact.
		        finish();
			}
			catch(IOException e){
				showToast(e.getMessage());
				titleView.setText("File Error!");
			}
	}

	/**
	 * A missing extra gives 0, so such a launch reads and writes the file and keys for id 0.
	 */
	private int getWID(){

		Intent intent = getIntent();
        return intent.getIntExtra(SimplyNotesWidget.WIDGET_ID, 0);
	}
	
    private void showToast(String s){
    	Context context = getApplicationContext();
        Toast toast = Toast.makeText(context, s, Toast.LENGTH_SHORT);
        toast.show();
    }
    
    /**
     * Same lookup as the settings screen; a missing or unknown name gives the default layout.
     */
    public int getThemePreference(){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
    	String th = preferences.getString("themePreferences"+getWID(), "Memo");
    	return SimplyNotesWidget.getThemeLayoutResource(th);
    }
	
}
