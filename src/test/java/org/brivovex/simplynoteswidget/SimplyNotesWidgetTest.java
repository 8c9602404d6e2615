/*
 * Checks the widget provider under Robolectric: each widget drawn from its own note file and
 * preferences, defaults for a widget without a note, the tap into the editor, and theme fallback.
 * Its static helpers write notes and preferences as the app stores them and read back a drawn
 * widget's text view and colour. The other test classes in this package reuse them.
 */
package org.brivovex.simplynoteswidget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class SimplyNotesWidgetTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));

	/**
	 * Notes are kept in private app storage in a file named by the fileName string followed by the
	 * widget id, so each widget has its own file.
	 */
	static void writeNote(Application app, int wid, String text) throws Exception {
		FileOutputStream out = app.openFileOutput(app.getString(R.string.fileName) + wid, Context.MODE_PRIVATE);
		out.write(text.getBytes());
		out.close();
	}

	/**
	 * commit() writes synchronously, so the values are in place before the next step draws the
	 * widget.
	 */
	static void setWidgetPrefs(Application app, int wid, String theme, int size) {
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString("themePreferences" + wid, theme).putInt("notesFontSize" + wid, size).commit();
	}

	/**
	 * Reads the view the shadow manager holds for that widget, so it reflects the latest draw.
	 */
	static TextView widgetText(ShadowAppWidgetManager widgets, int wid) {
		return (TextView) widgets.getViewFor(wid).findViewById(R.id.textView);
	}

	/** The background colour tells the theme layouts apart. */
	static int colorOf(View view) {
		// Throws ClassCastException if the background is not a plain colour.
		return ((ColorDrawable) view.getBackground()).getColor();
	}

	static int layoutColor(Application app, int layout) {
		// Inflates with no parent and reads the root's background, which the tests compare with
		// the drawn text view's background.
		return colorOf(LayoutInflater.from(app).inflate(layout, null));
	}

	@Test
	public void eachWidgetShowsItsOwnNoteThemeAndSizeAndATapOpensItsEditor() throws Exception {
		int[] ids = widgets.createWidgets(SimplyNotesWidget.class, R.layout.simplynoteswidget_layout, 2);
		writeNote(app, ids[0], "first\nsecond");
		setWidgetPrefs(app, ids[0], "Niu", 30);
		writeNote(app, ids[1], "other");
		setWidgetPrefs(app, ids[1], "Shocking", 14);

		app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
				.setClass(app, SimplyNotesWidget.class)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids));
		shadowOf(Looper.getMainLooper()).idle();

		TextView first = widgetText(widgets, ids[0]);
		TextView second = widgetText(widgets, ids[1]);
		// Each line of the note is shown followed by a newline, so a note without a final newline
		// gains one.
		assertEquals("first\nsecond\n", first.getText().toString());
		assertEquals("other\n", second.getText().toString());
		assertEquals(layoutColor(app, R.layout.nl), colorOf(first));
		assertEquals(layoutColor(app, R.layout.shocking), colorOf(second));
		assertEquals(30f, first.getTextSize(), 0.01f);
		assertEquals(14f, second.getTextSize(), 0.01f);

		// Clicking the second widget's text must start the editor with that widget's id; the
		// default of -1 makes a missing extra fail.
		second.performClick();
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(SimplyNotesWidgetTypeActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(ids[1], started.getIntExtra(SimplyNotesWidget.WIDGET_ID, -1));
	}

	@Test
	public void enablingDrawsEveryPlacedWidgetAndOneWithoutANoteShowsNothing() throws Exception {
		int[] ids = widgets.createWidgets(SimplyNotesWidget.class, R.layout.simplynoteswidget_layout, 2);
		writeNote(app, ids[0], "kept");
		setWidgetPrefs(app, ids[0], "Cartellina", 25);

		// The enabled broadcast carries no ids, yet both widgets must be drawn, so the provider
		// finds the placed widgets itself.
		new SimplyNotesWidget().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED));

		TextView first = widgetText(widgets, ids[0]);
		TextView second = widgetText(widgets, ids[1]);
		assertEquals("kept\n", first.getText().toString());
		assertEquals(layoutColor(app, R.layout.cartellina_layout), colorOf(first));
		assertEquals(25f, first.getTextSize(), 0.01f);
		// Without a note file or preferences the widget shows empty text in the default layout at
		// size 20.
		assertEquals("", second.getText().toString());
		assertEquals(layoutColor(app, R.layout.simplynoteswidget_layout), colorOf(second));
		assertEquals(20f, second.getTextSize(), 0.01f);
	}

	@Test
	public void drawingAWidgetAgainReusesItsOwnTapIntent() throws Exception {
		// The system keeps tap intents when the app's process restarts, so a widget drawn again must
		// get back its own and never take over another widget's.
		PendingIntent tap = SimplyNotesWidget.getTypePendingIntent(app, 1);
		SimplyNotesWidget.getTypePendingIntent(app, 2);
		// Asking again for widget 1 after widget 2 must give an equal PendingIntent, and sending
		// it must start the editor with id 1.
		assertEquals(tap, SimplyNotesWidget.getTypePendingIntent(app, 1));
		tap.send();
		assertEquals(1, shadowOf(app).getNextStartedActivity().getIntExtra(SimplyNotesWidget.WIDGET_ID, -1));
	}

	@Test
	public void anUnknownThemeFallsBackToTheMemoLayout() {
		// Plaid matches no theme name, so the default layout is expected.
		assertEquals(R.layout.simplynoteswidget_layout, SimplyNotesWidget.getThemeLayoutResource("Plaid"));
	}
}
