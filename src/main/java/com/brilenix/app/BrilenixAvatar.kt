package com.brilenix.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Shader
import android.util.LruCache
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

/**
 * Conversation avatars for notifications, shortcuts and widgets: a cache of downloaded bitmaps,
 * keyed by the API base and the avatar URL, and initials for conversations without one.
 */
object BrilenixAvatar {
    private const val MAX_BYTES = 5 * 1024 * 1024
    private val loader = Executors.newFixedThreadPool(2)
    private val colors = intArrayOf(0xFF5865F2.toInt(), 0xFF3BA55D.toInt(), 0xFFED4245.toInt(), 0xFFFAA61A.toInt(), 0xFF0F766E.toInt(), 0xFFEB459E.toInt())

    @JvmField
    val bitmapCache = LruCache<String, Bitmap>(64)

    /** The cached avatar for this URL on the configured server, or null. */
    @JvmStatic
    fun getCachedAvatar(context: Context, url: String?): Bitmap? {
        if (url.isNullOrBlank()) return null
        val base = context.getSharedPreferences("brilenix_fcm", Context.MODE_PRIVATE)
            .getString("api_base_url", "").orEmpty().trimEnd('/')
        synchronized(bitmapCache) {
            return bitmapCache.get("$base|$url")
        }
    }

    /** Loads the avatar off the UI thread; the callback gets the bitmap, or null on failure. */
    @JvmStatic
    fun loadAvatar(context: Context, url: String, callback: (Bitmap?) -> Any?) {
        loader.execute(BackgroundTask(callback, context, url, 1))
    }

    /** Fetches and decodes an image, sending the token as a bearer token when one is given. */
    @JvmStatic
    fun downloadBitmap(url: URL, token: String?): Bitmap? {
        var connection: HttpURLConnection? = null
        return try {
            connection = url.openConnection() as HttpURLConnection
            connection.connectTimeout = 5_000
            connection.readTimeout = 8_000
            connection.instanceFollowRedirects = false
            if (!token.isNullOrBlank()) connection.setRequestProperty("Authorization", "Bearer $token")
            if (connection.responseCode !in 200..299 || connection.contentLength > MAX_BYTES) return null
            val bytes = connection.inputStream.use { it.readBytes() }
            if (bytes.size > MAX_BYTES) null else BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        } catch (_: Exception) {
            null
        } finally {
            connection?.disconnect()
        }
    }

    /** A coloured square with the title's initials, the colour fixed by the title. */
    @JvmStatic
    fun createInitialAvatar(title: String): Bitmap {
        val size = 96
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(colors[Math.floorMod(title.hashCode(), colors.size)])
        val initials = title.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }.take(2)
            .joinToString("") { it.substring(0, it.offsetByCodePoints(0, 1)) }.uppercase()
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            textSize = 38f
            textAlign = Paint.Align.CENTER
        }
        canvas.drawText(initials, size / 2f, size / 2f - (paint.descent() + paint.ascent()) / 2f, paint)
        return bitmap
    }

    /** The bitmap cropped to its centred square and drawn as a circle. */
    @JvmStatic
    fun makeCircular(bitmap: Bitmap): Bitmap {
        val size = minOf(bitmap.width, bitmap.height).coerceAtLeast(1)
        val output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        paint.shader = createCropShader(bitmap, size, size.toFloat())
        Canvas(output).drawCircle(size / 2f, size / 2f, size / 2f, paint)
        return output
    }

    /**
     * A shader that scales the bitmap to cover a square of side crop, centred in a canvas of side
     * size.
     */
    @JvmStatic
    fun createCropShader(bitmap: Bitmap, size: Int, crop: Float): BitmapShader {
        val scale = maxOf(crop / bitmap.width, crop / bitmap.height)
        val matrix = Matrix()
        matrix.setScale(scale, scale)
        matrix.postTranslate((size - bitmap.width * scale) / 2f, (size - bitmap.height * scale) / 2f)
        return BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP).apply { setLocalMatrix(matrix) }
    }
}
