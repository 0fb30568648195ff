/*
 * A WorkManager coroutine worker that refreshes the boards widget. On the IO dispatcher it fetches
 * the board list through HealthAuth, so the bearer token and the refresh-and-retry step apply. It
 * takes the first three entries, caches each one's image as a downscaled JPEG under filesDir, and
 * stores an id/name tile array in the widget preferences. It then notifies the boards widget. Any
 * exception ends the run with success, so WorkManager never retries a failed refresh.
 */
package com.galsalin.widget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.galsalin.health.HealthAuth
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * Fetches the newest 3 boards, caches their (downscaled) images, and
 * pushes a fresh tile snapshot into SharedPreferences.
 */
class BoardsRefreshWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {

    /**
     * A separate plain client downloads the images, without an Authorization header and with
     * OkHttp's default timeouts.
     */
    private val client = OkHttpClient()

    /**
     * Runs on IO because HealthAuth and OkHttp both block the calling thread.
     */
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        try {
            val body = HealthAuth(applicationContext).getJson(BOARDS_URL)
            val data = body.getJSONArray("data")
            val tiles = JSONArray()
            // At most three tiles, even if the server returns more; an empty array yields an empty
            // tile list.
            val count = minOf(data.length(), 3)
            for (i in 0 until count) {
                val board = data.getJSONObject(i)
                val id = board.getInt("id")
                // Checked with isNull first because getString on a JSON null does not return a
                // Kotlin null.
                val imageUrl = if (board.isNull("image")) null else board.getString("image")
                // A download or write error for any board jumps to the catch block, so no tiles
                // are written and the previous snapshot stays in place.
                cacheImage(id, imageUrl)
                tiles.put(JSONObject().put("id", id).put("name", board.getString("name")))
            }
            // Tiles are saved only after every image step has run, so the widget never sees a tile
            // before its image step.
            WidgetData.prefs(applicationContext).edit()
                .putString(WidgetData.BOARDS_TILES, tiles.toString())
                .apply()
            WidgetBridge.notifyWidget(applicationContext, BoardsWidgetProvider::class.java)
        } catch (e: Exception) {
            // Widgets are best-effort: a failed refresh never fails the work.
            Log.w(UNIQUE_NAME, "refresh failed: ${e.message}")
        }
        Result.success()
    }

    private fun cacheImage(boardId: Int, imageUrl: String?) {
        val file = imageFile(applicationContext, boardId)
        // With no image URL, any old cached file is deleted so the widget shows no stale picture.
        if (imageUrl.isNullOrEmpty()) {
            file.delete()
            return
        }
        val bytes = client.newCall(Request.Builder().url(imageUrl).build())
            .execute()
            .use { if (it.isSuccessful) it.body?.bytes() else null }
            ?: return
        // Downscale at decode time so the widget renderer never has to.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // The bounds-only pass fills outWidth and outHeight without allocating pixels; for
        // undecodable bytes these stay -1, and the sample then comes out as 1.
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        // Example: a 2000x1500 image gives 2000/600 = 3, highestOneBit(3) = 2, so it decodes at
        // 1000x750. Anything up to 1199 px wide gives 1 and stays full size, so the decoded side
        // can still exceed 600.
        val sample = maxOf(1, Integer.highestOneBit(maxOf(bounds.outWidth, bounds.outHeight) / MAX_IMAGE_SIDE))
        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply {
            inSampleSize = sample
        }) ?: return
        // Creates the board_images folder on the first write.
        file.parentFile?.mkdirs()
        // Overwrites the file with a JPEG at quality 85.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 85, it) }
    }

    companion object {
        /**
         * Also used as the log tag for refresh failures.
         */
        const val UNIQUE_NAME = "boards-refresh"

        /** Where the worker caches a board's picture. */
        fun imageFile(context: Context, boardId: Int): File =
            File(context.filesDir, "board_images/board_$boardId.jpg")

        private const val BOARDS_URL =
            "https://boards.app.example/boards/all/access?page=0&limit=3&sort=updatedAt&direction=DESC"
        /**
         * The longest side divided by this value sets the power-of-two decode sample size.
         */
        private const val MAX_IMAGE_SIDE = 600
    }
}
