package com.torsanor.host;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.view.View;
import android.widget.RemoteViews;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

/**
 * The home screen's widget host: Robolectric's AppWidgetManager, plus the update of every widget
 * of a provider (by ComponentName) and the partial update, which the widgets use and Robolectric's
 * leaves out.
 */
@Implements(AppWidgetManager.class)
public class ShadowWidgetHost extends ShadowAppWidgetManager {

    @Implementation
    protected void updateAppWidget(ComponentName provider, RemoteViews views) {
        updateAppWidget(getAppWidgetIds(provider), views);
    }

    /**
     * As the host does: the views are applied over what the widget shows and merged into the views
     * it keeps (those shown again when it rebuilds the widget, e.g. on rotation); a widget never
     * updated in full is left as it is.
     */
    @Implementation
    protected void partiallyUpdateAppWidget(int[] appWidgetIds, RemoteViews views) {
        Map<Integer, Object> widgets = ReflectionHelpers.getField(this, "widgetInfos");
        for (int id : appWidgetIds) {
            Object widget = widgets.get(id);
            RemoteViews kept = widget == null ? null : ReflectionHelpers.getField(widget, "lastRemoteViews");
            if (kept != null) {
                views.reapply(ReflectionHelpers.getField(this, "context"), (View) ReflectionHelpers.getField(widget, "view"));
                kept.mergeRemoteViews(views);
            }
        }
    }
}
