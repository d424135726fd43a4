package de.galvelio.shoppinglist;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Home screen widget showing the current list's name and its open items.
 */
public class WidgetProvider extends AppWidgetProvider {

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		// MainActivity passes null ids, so the widget finds its own.
		if (appWidgetIds == null)
			appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, WidgetProvider.class));
		MainList ml = MainActivity.getMainList();
		// Started by the system before the app ran, the lists come from the saved file.
		if (ml.isEmpty())
			ml.load();
		int position = PrefHelper.readPrefInt(PrefHelper.PREF_LAST_LIST, context, 0);
		String title = context.getString(R.string.app_name);
		StringBuilder items = new StringBuilder();
		ShoppingList sl = ml.getWithoutDeleted(position);
		if (sl != null) {
			title = sl.getName();
			ArrayList<Entry> entries = sl.getUnDismissedEntries();
			Collections.sort(entries);
			for (Entry e : entries)
				if (!e.isDeleted())
					items.append(e.getName()).append('\n');
		}
		for (int id : appWidgetIds) {
			RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);
			views.setTextViewText(R.id.widget_title, title);
			views.setTextViewText(R.id.widget_items, items.toString().trim());
			appWidgetManager.updateAppWidget(id, views);
		}
	}
}
