package com.galsalin.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.widget.RemoteViews

import com.galsalin.R

import kotlin.math.abs

import org.json.JSONArray
import org.json.JSONObject

/**
 * Favorite Boards widget.
 *
 * RemoteViews can't lay out an arbitrary grid, so each board is pre-composited
 * into a rounded bitmap (photo with a dark gradient protection, or a colored
 * gradient fallback) and the usual layout shows the photos side by side with
 * their names. When the widget is too narrow for two columns the layout stacks
 * the photos vertically instead, so they never end up squished into slivers.
 */
class BoardsWidgetProvider : AppWidgetProvider() {

    private data class Slot(val container: Int, val image: Int, val title: Int)
    private data class Board(val id: Int, val name: String)
    private data class Tile(
        val width: Float,
        val height: Float,
        val titleSize: Float,
        val lines: Int,
    )

    override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) {
        for (id in ids) render(context, manager, id)
    }

    override fun onAppWidgetOptionsChanged(
        context: Context,
        manager: AppWidgetManager,
        widgetId: Int,
        newOptions: Bundle?,
    ) {
        render(context, manager, widgetId)
    }

    override fun onEnabled(context: Context) {
        WidgetRefresh.start(context, BoardsRefreshWorker::class.java, BoardsRefreshWorker.UNIQUE_NAME)
    }

    override fun onDisabled(context: Context) {
        WidgetRefresh.stop(context, BoardsRefreshWorker.UNIQUE_NAME)
    }

    private fun render(context: Context, manager: AppWidgetManager, widgetId: Int) {
        val boards = readBoards(context)
        if (boards.isEmpty()) {
            manager.updateAppWidget(
                widgetId,
                RemoteViews(context.packageName, R.layout.widget_boards_empty).apply {
                    setOnClickPendingIntent(R.id.widget_boards_empty_root, WidgetIntents.launchApp(context))
                },
            )
            return
        }

        val opts = manager.getAppWidgetOptions(widgetId)
        // A missing or zero option falls back to DEFAULT_SIZE, so a 170 by 170 dp widget leaves a
        // 142 by 142 dp content area once PADDING is removed on both sides.
        val width = (opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 0)
            .takeIf { it > 0 } ?: DEFAULT_SIZE).toFloat()
        val height = (opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 0)
            .takeIf { it > 0 } ?: DEFAULT_SIZE).toFloat()
        // Stack vertically whenever a horizontal pair of squares wouldn't fit.
        val stacked = width < 2 * 82f

        val tiles = tiles(boards.size, stacked, width - 2 * PADDING, height - 2 * PADDING)

        val layout = if (stacked) R.layout.widget_boards_stacked else R.layout.widget_boards
        val views = RemoteViews(context.packageName, layout)
        // The bottom row only holds boards after the first, so a single board hides it and the
        // first tile fills the widget.
        views.setViewVisibility(R.id.boards_bottom_row, if (boards.size > 1) View.VISIBLE else View.GONE)

        // There are only three slots, so any boards beyond the third are never drawn. Unused slots
        // are hidden rather than left showing old content.
        SLOTS.forEachIndexed { index, slot ->
            val board = boards.getOrNull(index)
            if (board == null) {
                views.setViewVisibility(slot.container, View.GONE)
                return@forEachIndexed
            }
            // tiles() returns at least as many entries as the boards that reach this point, so
            // indexing here stays in range.
            val tile = tiles[index]
            views.setViewVisibility(slot.container, View.VISIBLE)
            views.setImageViewBitmap(slot.image, tileBitmap(context, board.id, tile))
            views.setTextViewText(slot.title, board.name)
            views.setTextViewTextSize(slot.title, TypedValue.COMPLEX_UNIT_SP, tile.titleSize)
            views.setInt(slot.title, "setMaxLines", tile.lines)
            views.setOnClickPendingIntent(slot.container, WidgetIntents.openBoard(context, board.id))
        }
        manager.updateAppWidget(widgetId, views)
    }

    /**
     * Tile dimensions in dp for [count] boards inside [w]x[h] (content area,
     * padding already removed). One board fills the widget; a single stacked
     * column keeps every board full width.
     */
    private fun tiles(count: Int, stacked: Boolean, w: Float, h: Float): List<Tile> = when {
        count == 1 -> listOf(Tile(w, h, 16f, 3))
        stacked -> {
            // For example, three stacked boards in 142 dp share two gaps: (142 - 12) / 3 gives
            // rows of about 43.3 dp.
            val rowHeight = (h - (count - 1) * GAP) / count
            List(count) { Tile(w, rowHeight, 13f, 2) }
        }
        else -> {
            // In a 142 by 142 dp area this gives rows of 68 dp and half-width tiles of 68 dp.
            val rowHeight = (h - GAP) / 2f
            val tileWidth = (w - GAP) / 2f
            // The second row is one full-width tile for two boards, otherwise
            // two half-width tiles.
            listOf(Tile(w, rowHeight, 13f, 2)) +
                if (count == 2) listOf(Tile(w, rowHeight, 13f, 2))
                else listOf(Tile(tileWidth, rowHeight, 11f, 3), Tile(tileWidth, rowHeight, 11f, 3))
        }
    }

    /** A tile pre-composited into a rounded bitmap: photo + bottom gradient, or fallback gradient. */
    private fun tileBitmap(context: Context, boardId: Int, tile: Tile): Bitmap {
        val density = context.resources.displayMetrics.density
        // createBitmap throws on a zero size, and a very short widget can make the height zero or
        // negative, so both sides are clamped to at least 1 px.
        val w = (tile.width * density).coerceAtLeast(1f)
        val h = (tile.height * density).coerceAtLeast(1f)
        val bitmap = Bitmap.createBitmap(w.toInt(), h.toInt(), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val rect = RectF(0f, 0f, w, h)
        val radius = CORNER_RADIUS * density

        val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        val photo = BitmapFactory.decodeFile(BoardsRefreshWorker.imageFile(context, boardId).path)
        paint.shader = if (photo != null) {
            // Taking the larger scale makes the photo cover the whole tile, centre-cropped. For
            // example, a 400x200 photo on a 200x200 px tile gets scale 1 and shifts left by 100
            // px.
            val scale = maxOf(w / photo.width, h / photo.height)
            BitmapShader(photo, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP).also { shader ->
                shader.setLocalMatrix(Matrix().apply {
                    setScale(scale, scale)
                    postTranslate((w - photo.width * scale) / 2f, (h - photo.height * scale) / 2f)
                })
            }
        } else {
            // The same id always picks the same colours. Int.MIN_VALUE stays negative after abs,
            // but it is a multiple of four, so the index is still 0.
            val (from, to) = GRADIENTS[abs(boardId) % GRADIENTS.size]
            LinearGradient(0f, 0f, w, h, from, to, Shader.TileMode.CLAMP)
        }
        canvas.drawRoundRect(rect, radius, radius, paint)

        // Protection gradient keeps the title legible over any photo.
        paint.shader = LinearGradient(
            0f, h * 0.25f, 0f, h,
            0, Color.argb(199, 0, 0, 0),
            Shader.TileMode.CLAMP,
        )
        // This overlay uses the same rounded rect, so it stays inside the corners. It runs from
        // clear at a quarter of the height to about 78% black at the bottom.
        canvas.drawRoundRect(rect, radius, radius, paint)
        return bitmap
    }

    private fun readBoards(context: Context): List<Board> {
        // With no saved key, the empty layout is shown. Malformed JSON or a missing id or name
        // throws JSONException out of render.
        val raw = WidgetData.prefs(context).getString(WidgetData.BOARDS_TILES, null) ?: return emptyList()
        val array = JSONArray(raw)
        return (0 until array.length()).map { i ->
            val obj: JSONObject = array.getJSONObject(i)
            Board(obj.getInt("id"), obj.getString("name"))
        }
    }

    companion object {
        private const val DEFAULT_SIZE = 170
        private const val GAP = 6f
        private const val CORNER_RADIUS = 11f
        private const val PADDING = 14f

        private val SLOTS = listOf(
            Slot(R.id.boards_tile1, R.id.boards_tile1_image, R.id.boards_tile1_title),
            Slot(R.id.boards_tile2, R.id.boards_tile2_image, R.id.boards_tile2_title),
            Slot(R.id.boards_tile3, R.id.boards_tile3_image, R.id.boards_tile3_title),
        )

        // Fallback gradients for boards without a photo.
        private val GRADIENTS = listOf(
            Color.parseColor("#1A6884") to Color.parseColor("#50B8DD"),
            Color.parseColor("#FEC106") to Color.parseColor("#9D7701"),
            Color.parseColor("#76C42B") to Color.parseColor("#3A6314"),
            Color.parseColor("#CB2949") to Color.parseColor("#7A1830"),
        )
    }
}
