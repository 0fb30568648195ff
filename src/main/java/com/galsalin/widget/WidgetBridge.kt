/*
 * updateToday saves the whole response JSON under the key that TodayWidgetProvider reads.
 * notifyWidget then broadcasts an update to every placed instance of that provider.
 */
package com.galsalin.widget

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import org.json.JSONObject

/** Stores fresh numbers for the widgets and asks them to redraw. */
object WidgetBridge {
  fun updateToday(context: Context, response: JSONObject) {
    WidgetData.prefs(context).edit().putString(WidgetData.TODAY_EFFORT, response.toString()).apply()
    notifyWidget(context, TodayWidgetProvider::class.java)
  }

  fun notifyWidget(context: Context, providerClass: Class<*>) {
    val component = ComponentName(context, providerClass)
    val manager = AppWidgetManager.getInstance(context)
    val ids = manager.getAppWidgetIds(component)
    if (ids.isEmpty()) return
    // An explicit component with the instance ids sends the broadcast to that provider's onUpdate.
    val intent = Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).apply {
      this.component = component
      putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
    }
    context.sendBroadcast(intent)
  }
}
