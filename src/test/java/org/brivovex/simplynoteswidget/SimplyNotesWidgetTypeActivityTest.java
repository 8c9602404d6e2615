/*
 * Exercises the note editor opened for one widget id. It covers loading the note, marking unsaved
 * edits, saving to the widget's file and redrawing that widget. It also covers creating an empty
 * file for a widget without one and the menu entry into that widget's settings. Each test opens
 * the editor with the same intent a widget tap uses.
 */
package org.brivovex.simplynoteswidget;

import static org.brivovex.simplynoteswidget.SimplyNotesWidgetTest.setWidgetPrefs;
import static org.brivovex.simplynoteswidget.SimplyNotesWidgetTest.widgetText;
import static org.brivovex.simplynoteswidget.SimplyNotesWidgetTest.writeNote;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SimplyNotesWidgetTypeActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));

	private SimplyNotesWidgetTypeActivity open(int wid) {
		return Robolectric.buildActivity(SimplyNotesWidgetTypeActivity.class,
				SimplyNotesWidget.getTypeIntent(app, wid)).setup().get();
	}

	/**
	 * Reads until end of stream and returns the file's exact contents; it throws
	 * FileNotFoundException if the widget has no note file.
	 */
	private String readNote(int wid) throws Exception {
		BufferedReader in = new BufferedReader(new InputStreamReader(app.openFileInput(app.getString(R.string.fileName) + wid)));
		StringBuilder text = new StringBuilder();
		for (int c = in.read(); c != -1; c = in.read()) {
			text.append((char) c);
		}
		in.close();
		return text.toString();
	}

	@Test
	public void showsTheWidgetsNoteAndMarksAnEdit() throws Exception {
		writeNote(app, 7, "milk\neggs");
		// No widget is placed for id 7; the editor still loads that id's note file.
		SimplyNotesWidgetTypeActivity editor = open(7);
		EditText editText = (EditText) editor.findViewById(R.id.editText);
		TextView status = (TextView) editor.findViewById(R.id.status);
		// The loaded text gains a newline after each line, as on the widget.
		assertEquals("milk\neggs\n", editText.getText().toString());

		editText.append("bread");
		// An edit appends an asterisk to the status title.
		assertEquals(app.getString(R.string.titleStatus) + "*", status.getText().toString());
	}

	@Test
	public void savingWritesTheNoteAndRedrawsTheWidgetInItsSize() throws Exception {
		int wid = widgets.createWidget(SimplyNotesWidget.class, R.layout.simplynoteswidget_layout);
		setWidgetPrefs(app, wid, "Notepad", 33);
		SimplyNotesWidgetTypeActivity editor = open(wid);
		((EditText) editor.findViewById(R.id.editText)).setText("call mum");

		editor.findViewById(R.id.buttonUpdate).performClick();

		// The file holds exactly the typed text, with no newline added on save.
		assertEquals("call mum", readNote(wid));
		assertEquals("Saved", ShadowToast.getTextOfLatestToast());
		assertTrue(editor.isFinishing());
		// Rebuilds the widget's view from what the save pushed, so the text and size checked next
		// are those the editor sent.
		widgets.reconstructWidgetViewAsIfPhoneWasRotated(wid);
		TextView shown = widgetText(widgets, wid);
		assertEquals("call mum", shown.getText().toString());
		assertEquals(33f, shown.getTextSize(), 0.01f);
	}

	@Test
	public void aWidgetWithoutANoteGetsAnEmptyNoteFile() throws Exception {
		SimplyNotesWidgetTypeActivity editor = open(9);
		assertEquals("", ((EditText) editor.findViewById(R.id.editText)).getText().toString());
		// readNote would throw if no file existed, so opening the editor must have created an
		// empty one.
		assertEquals("", readNote(9));
	}

	@Test
	public void theSettingsItemOpensPreferencesForTheSameWidget() {
		SimplyNotesWidgetTypeActivity editor = open(4);
		Menu menu = new RoboMenu(editor);
		// The activity fills a RoboMenu as it would the options menu; its first item must be
		// titled settings and carry an intent to Preferences with widget id 4.
		editor.onCreateOptionsMenu(menu);
		MenuItem settings = menu.getItem(0);
		assertEquals(app.getString(R.string.settings), settings.getTitle().toString());
		Intent intent = settings.getIntent();
		assertEquals(Preferences.class.getName(), intent.getComponent().getClassName());
		assertEquals(4, intent.getIntExtra(SimplyNotesWidget.WIDGET_ID, -1));
	}
}
