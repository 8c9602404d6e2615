/*
 * Drives the settings screen for one home-screen widget under Robolectric. It checks that each
 * choice is stored under a preference key ending in that widget's id and that only that widget is
 * redrawn. Each test places widgets, opens Preferences with the id in its intent, taps a list
 * entry and works the dialog that opens. It then idles the main looper before reading the stored
 * value and the widget's view.
 */
package org.brivovex.simplynoteswidget;

import static org.brivovex.simplynoteswidget.SimplyNotesWidgetTest.colorOf;
import static org.brivovex.simplynoteswidget.SimplyNotesWidgetTest.layoutColor;
import static org.brivovex.simplynoteswidget.SimplyNotesWidgetTest.widgetText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

	/**
	 * setup() takes the activity through create, start and resume, so its preference list is built
	 * before any tap.
	 */
	private Preferences open(int wid) {
		return Robolectric.buildActivity(Preferences.class,
				new Intent(app, Preferences.class).putExtra(SimplyNotesWidget.WIDGET_ID, wid)).setup().get();
	}

	/** Taps the preference at that position in the settings list, as a user does. */
	private void tap(Preferences settings, int position) {
		settings.getListView().performItemClick(null, position, position);
		// Idling runs whatever the click posted to the main thread before the test looks for its
		// result.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void choosingAThemeStoresItForThatWidgetAndRedrawsIt() {
		int[] ids = widgets.createWidgets(SimplyNotesWidget.class, R.layout.simplynoteswidget_layout, 2);
		Preferences settings = open(ids[0]);
		tap(settings, 0);

		ListPreference theme = (ListPreference) settings.findPreference("themePreferences");
		// Item 3 of the theme list is the one stored as Niu, which the first assertion below
		// checks.
		shadowOf((AlertDialog) theme.getDialog()).clickOnItem(3);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("Niu", prefs.getString("themePreferences" + ids[0], null));
		// The second widget gets no entry, so it keeps the default layout checked on the last
		// line.
		assertFalse(prefs.contains("themePreferences" + ids[1]));
		assertEquals(layoutColor(app, R.layout.nl), colorOf(widgetText(widgets, ids[0])));
		assertEquals(layoutColor(app, R.layout.simplynoteswidget_layout), colorOf(widgetText(widgets, ids[1])));
	}

	@Test
	public void theFontDialogStoresTheChosenSizeForThatWidgetAndRedrawsIt() {
		int wid = widgets.createWidget(SimplyNotesWidget.class, R.layout.simplynoteswidget_layout);
		tap(open(wid), 1);
		Dialog dialog = ShadowDialog.getLatestDialog();
		SeekBar bar = (SeekBar) dialog.findViewById(R.id.fontBar);
		TextView label = (TextView) dialog.findViewById(R.id.fontSizeText);
		// With no stored size the dialog opens at 20.
		assertEquals("20", label.getText().toString());

		// The expected labels fit a straight line from size 12 at progress 0 to 40 at 100: 12 + 50
		// × 28 / 100 = 26.
		bar.setProgress(50);
		assertEquals("26", label.getText().toString());
		// The size is checked only after dismissing, so closing the dialog is what stores it and
		// redraws the widget.
		dialog.dismiss();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(26, prefs.getInt("notesFontSize" + wid, 0));
		assertEquals(26f, widgetText(widgets, wid).getTextSize(), 0.01f);
	}

	@Test
	public void theSmallestAndLargestSizesSurviveTheBarsRoundTrip() {
		// Each pair is a stored size and the bar progress it must open at; dismissing without
		// moving the bar must leave exactly that size stored.
		int[][] cases = { { 12, 0 }, { 40, 100 } };
		for (int[] c : cases) {
			int wid = widgets.createWidget(SimplyNotesWidget.class, R.layout.simplynoteswidget_layout);
			prefs.edit().putInt("notesFontSize" + wid, c[0]).commit();
			tap(open(wid), 1);
			Dialog dialog = ShadowDialog.getLatestDialog();
			assertEquals(c[1], ((SeekBar) dialog.findViewById(R.id.fontBar)).getProgress());
			dialog.dismiss();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(c[0], prefs.getInt("notesFontSize" + wid, 0));
		}
	}
}
