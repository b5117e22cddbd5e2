/*
 * Builds the home-screen widget's RemoteViews from ToolRegistry's live count and total plus the
 * number of Category entries, and makes a tap on the root open MainActivity. onUpdate pushes
 * freshly built views to each widget id. refreshAll looks up this provider's ids and reruns
 * onUpdate on a new instance, so the counts are read again on every refresh. pinToDesktop checks
 * canPin first and only then asks the launcher to add the widget.
 */
package com.calnenor.toolbox.system

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews
import com.calnenor.toolbox.MainActivity
import com.calnenor.toolbox.R
import com.calnenor.toolbox.core.Category
import com.calnenor.toolbox.core.ToolRegistry

/**
 * 桌面小部件：显示 ToolRegistry 的可用工具数、总数与分类数，点一下打开主界面。
 */
class CalnenorWidget : AppWidgetProvider() {

    override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) {
        // Each id gets its own views() call, so the counts are read again for every id. An empty
        // ids array updates nothing.
        for (id in ids) manager.updateAppWidget(id, views(context))
    }

    private fun views(context: Context): RemoteViews {
        val v = RemoteViews(context.packageName, R.layout.widget_calnenor)
        v.setTextViewText(R.id.widget_count, ToolRegistry.liveCount.toString())
        v.setTextViewText(R.id.widget_sub, "个工具已可用 / 共 ${ToolRegistry.total} 项")
        v.setTextViewText(R.id.widget_note, "${Category.entries.size} 个分类 · 点一下打开")
        v.setOnClickPendingIntent(R.id.widget_root, openIntent(context))
        return v
    }

    private fun openIntent(context: Context): PendingIntent {
        val i = Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        // Request code 0 keeps this PendingIntent distinct from the pin callback, which uses code
        // 1 with the same intent. FLAG_IMMUTABLE stops the holder from changing the intent.
        return PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_IMMUTABLE)
    }

    companion object {
        /** 供外部触发刷新所有已添加的部件。 */
        fun refreshAll(context: Context) {
            val mgr = AppWidgetManager.getInstance(context)
            // A failed id lookup becomes an empty array, so refreshAll then does nothing instead
            // of throwing.
            val ids = runCatching {
                mgr.getAppWidgetIds(ComponentName(context, CalnenorWidget::class.java))
            }.getOrDefault(intArrayOf())
            // A fresh provider instance is enough here because onUpdate keeps no state of its own.
            if (ids.isNotEmpty()) CalnenorWidget().onUpdate(context, mgr, ids)
        }

        /** 桌面是否支持程序化添加部件。 */
        fun canPin(context: Context): Boolean = runCatching {
            AppWidgetManager.getInstance(context).isRequestPinAppWidgetSupported
        }.getOrDefault(false)

        /**
         * 直接添加到桌面。返回是否已发起请求（是否被桌面采纳不可知）。
         */
        fun pinToDesktop(context: Context): Boolean {
            if (!canPin(context)) return false
            val callback = PendingIntent.getActivity(
                context, 1, Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_IMMUTABLE
            )
            // Any exception from requestPinAppWidget is reported as false, the same as an
            // unsupported launcher.
            return runCatching {
                AppWidgetManager.getInstance(context)
                    .requestPinAppWidget(ComponentName(context, CalnenorWidget::class.java), null, callback)
            }.getOrDefault(false)
        }
    }
}
