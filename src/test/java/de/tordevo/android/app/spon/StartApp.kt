package de.tordevo.android.app.spon

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import org.robolectric.RuntimeEnvironment
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File

/**
 * The host's part of a start under Robolectric: launches the manifest's launcher activity as the
 * launcher would (with -Durl=<deep link> as a VIEW intent), lets the started activities come up,
 * prints the resumed screen and the page it shows, and saves target/screen.png.
 * Run: mvn -q test -Dtest=StartApp [-Durl=https://...]
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val context = RuntimeEnvironment.getApplication()
        val url = System.getProperty("url")
        val intent = if (url.isNullOrEmpty()) {
            context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        } else {
            Intent(Intent.ACTION_VIEW, Uri.parse(url)).setPackage(context.packageName)
        }
        val launcher = context.packageManager.resolveActivity(intent, 0)!!.activityInfo
        intent.setClassName(context, launcher.name)
        var activity: android.app.Activity = Robolectric.buildActivity(Class.forName(launcher.name) as Class<android.app.Activity>, intent).create().start().postCreate(null).resume().get()
        ShadowLooper.idleMainLooper()
        while (true) {
            val next = shadowOf(activity).peekNextStartedActivity() ?: break
            println("started: " + next.component?.className + " " + next.extras?.keySet()?.associateWith { next.extras?.get(it) })
            val cls = try { Class.forName(next.component!!.className) } catch (e: ClassNotFoundException) { break }
            shadowOf(activity).nextStartedActivity
            activity = Robolectric.buildActivity(cls as Class<android.app.Activity>, next).setup().get()
            ShadowLooper.idleMainLooper()
        }
        println("resumed: " + activity.javaClass.name + (if (activity.isFinishing) " (finishing)" else ""))
        // Robolectric's WebView loads nothing: each web view on show reports its page as started and
        // finished, as a device's WebView does, so the screen puts up the page's bars.
        fun webViews(view: View): List<WebView> = if (view is WebView) listOf(view)
            else (view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { webViews(g.getChildAt(it)) } } ?: emptyList()
        webViews(activity.window.decorView).filter { it.isShown && shadowOf(it).lastLoadedUrl != null }.forEach {
            println("page: " + shadowOf(it).lastLoadedUrl)
            shadowOf(it).webViewClient.onPageStarted(it, shadowOf(it).lastLoadedUrl, null)
            shadowOf(it).webViewClient.onPageFinished(it, shadowOf(it).lastLoadedUrl)
        }
        ShadowLooper.idleMainLooper()
        val view = activity.window.decorView
        val metrics = activity.resources.displayMetrics
        if (view.width == 0) {
            view.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.EXACTLY))
            view.layout(0, 0, metrics.widthPixels, metrics.heightPixels)
        }
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen: target/screen.png")
    }
}
