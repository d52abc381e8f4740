/*
 * Fills each 4x1 home-screen widget with a daily verse and its title, and opens PanelActivity on
 * that verse when tapped. The verse is shared through LastReading as a string of the formatted
 * day, a comma and a verse key. onUpdate keeps that verse until the day changes, then draws a new
 * one and stores it before reading it back. Each widget id is handled in its own try block.
 */
package cn.renvario.holy.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import cn.renvario.holy.PanelActivity;
import cn.renvario.holy.R;
import cn.renvario.holy.db.accessor.VerseAccessor;
import cn.renvario.holy.fragments.plan.detail.VerseIndexConverter;
import cn.renvario.holy.pref.LastReading;
import cn.renvario.holy.util.TimeUtil;

import java.util.Date;
import java.util.Random;

public class VerseWidget4x1 extends AppWidgetProvider {

	private static final int VERSE_NUMBER = 473;

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		final int N = appWidgetIds.length;

		for (int i = 0; i < N; i++) {
			int appWidgetId = appWidgetIds[i];

			String savedVerseStr = LastReading.getDailyVerse();

			String verse = "";
			String verseContent = "";
			String title = "";

			try {
				// Pick a new daily verse when none is saved or it is from another day
				if ("".equals(savedVerseStr.trim())
						|| !savedVerseStr
								.split(",")[0]
								.equals(TimeUtil.getFormattedDate(TimeUtil
										.getOnlyDay(new Date())))) {

					Random random = new Random(System.currentTimeMillis());
					// Yields a number from 1 to 473, which VerseAccessor turns into the verse key
					// stored with today's date.
					int vNum = random.nextInt(VERSE_NUMBER) % VERSE_NUMBER + 1;

					verse = VerseAccessor.getVerse(vNum);

					savedVerseStr = TimeUtil.getFormattedDate(TimeUtil
							.getOnlyDay(new Date())) + "," + verse;

					LastReading.setDailyVerse(savedVerseStr);
				}

				verse = "";

				// Only the text between the first and second commas is taken as the key; with no
				// comma, title and content stay empty.
				if(savedVerseStr.contains(",")) {
					verse = savedVerseStr.split(",")[1];

					if (!"".equals(verse.trim())) {
						verseContent = VerseAccessor.getVerseContent(verse);
						title = VerseIndexConverter.convert(verse);
					}
				}

				Intent intent = new Intent(context, PanelActivity.class);
				intent.setAction("VERSE_WIDGET_TO_BIBLE");
				intent.putExtra("verse", verse);

				// Request code 0 and one action make every widget share a single PendingIntent, so
				// FLAG_UPDATE_CURRENT lets the last widget's verse extra replace earlier ones.
				PendingIntent pendingIntent = PendingIntent.getActivity(
						context, 0, intent,
						PendingIntent.FLAG_UPDATE_CURRENT);

				// Get the layout for the App Widget and attach an on-click
				// listener
				RemoteViews views = new RemoteViews(context.getPackageName(),
						R.layout.verse_widget_4x1);

				views.setOnClickPendingIntent(R.id.root, pendingIntent);

				views.setTextViewText(R.id.title, title);
				views.setTextViewText(R.id.verse, verseContent);

				appWidgetManager.updateAppWidget(appWidgetId, views);

			} catch (Exception e) {
				// nothing to do
			}
		}

		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}
}
