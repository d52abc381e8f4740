/*
 * Shows the day's verse text with its reference title in each 4x2 widget, and makes the whole
 * widget open PanelActivity on that verse. It reads the same LastReading daily-verse string as the
 * 4x1 widget (the formatted day, a comma and a verse key), so both sizes show one verse per day.
 * When nothing is stored, or the stored day is not today, a verse is drawn at random and saved
 * before the string is parsed again.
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

public class VerseWidget4x2 extends AppWidgetProvider {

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

                    // Seeded with the current time, then mapped to a verse number between 1 and
                    // 473 inclusive.
                    Random random = new Random(System.currentTimeMillis());
                    int vNum = random.nextInt(VERSE_NUMBER) % VERSE_NUMBER + 1;

                    verse = VerseAccessor.getVerse(vNum);

                    savedVerseStr = TimeUtil.getFormattedDate(TimeUtil
                            .getOnlyDay(new Date())) + "," + verse;

                    LastReading.setDailyVerse(savedVerseStr);
                }

                // Cleared so the key always comes from the saved string, whether it was just
                // written or loaded.
                verse = "";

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

                // Every widget builds an equal intent with request code 0, so they all get one
                // PendingIntent, and FLAG_UPDATE_CURRENT overwrites its verse extra with the
                // latest one.
                PendingIntent pendingIntent = PendingIntent.getActivity(
                        context, 0, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT);

                // Get the layout for the App Widget and attach an on-click
                // listener
                RemoteViews views = new RemoteViews(context.getPackageName(),
                        R.layout.verse_widget_4x2);

                views.setOnClickPendingIntent(R.id.root, pendingIntent);

                views.setTextViewText(R.id.title, title);
                views.setTextViewText(R.id.verse, verseContent);

                // Any exception before this call leaves this widget id unchanged for this pass,
                // and the loop continues with the next id.
                appWidgetManager.updateAppWidget(appWidgetId, views);

            } catch (Exception e) {
                // nothing to do
            }
        }

        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }
}
