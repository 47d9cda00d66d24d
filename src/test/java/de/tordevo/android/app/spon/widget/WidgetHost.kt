package de.tordevo.android.app.spon.widget

import android.app.Service
import android.app.job.JobInfo
import android.app.job.JobWorkItem
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.view.View
import com.sun.net.httpserver.HttpServer
import de.tordevo.android.app.spon.application.MainApplication
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowJobScheduler
import org.robolectric.shadows.ShadowLooper
import java.net.InetSocketAddress
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.Timer
import kotlin.concurrent.schedule

/** Keeps the work that JobIntentService enqueues, so that [WidgetHost.runJobs] can run it as the system would. */
@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
class JobWorkRecorder : ShadowJobScheduler.ShadowJobSchedulerImpl() {
    @Implementation
    override fun enqueue(job: JobInfo, work: JobWorkItem): Int {
        WidgetHost.work.addLast(job to work)
        return super.enqueue(job, work)
    }
}

/** The launcher and the job scheduler of the widget tests, and the feed server on 127.0.0.1. */
object WidgetHost {
    val work = ArrayDeque<Pair<JobInfo, JobWorkItem>>()
    val app get() = MainApplication.instance
    val manager: AppWidgetManager get() = AppWidgetManager.getInstance(app)

    /** One feed item: [title] is "Label: Headline", [minutesAgo] its age. */
    data class Item(val id: String, val title: String, val minutesAgo: Int, val link: String? = null)

    /** Serves each path of [feeds] as an RSS 2.0 document; stops after a minute at the latest. */
    class FeedServer(private val feeds: Map<String, List<Item>>) : AutoCloseable {
        private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        val url get() = "http://127.0.0.1:${server.address.port}/"
        private val stopper = Timer(true)

        init {
            server.createContext("/") { exchange ->
                val items = feeds[exchange.requestURI.path.removePrefix("/")]
                val body = (items?.let { rss(it) } ?: "").toByteArray()
                exchange.sendResponseHeaders(if (items == null) 404 else 200, if (body.isEmpty()) -1 else body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            server.start()
            stopper.schedule(60000) { close() }
        }

        private fun rss(items: List<Item>): String {
            val format = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US).apply { timeZone = TimeZone.getTimeZone("GMT") }
            return items.joinToString("", "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>News</title>", "</channel></rss>") {
                "<item><title>${it.title}</title><link>${it.link ?: article(it.id)}</link><guid>${it.id}</guid>" +
                    "<pubDate>${format.format(Date(System.currentTimeMillis() - it.minutesAgo * 60000L))}</pubDate></item>"
            }
        }

        fun article(id: String) = "${url}article/$id.html"

        override fun close() {
            server.stop(0)
            stopper.cancel()
        }
    }

    /** Places a widget of [provider] as a launcher does: binds an id and tells the provider. */
    fun place(provider: Class<*>, id: Int): Int {
        val component = ComponentName(app, provider)
        shadowOf(manager).bindAppWidgetId(id, component)
        app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED).setComponent(component))
        app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(component).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)))
        return id
    }

    /** Runs the widget configuration screen for [id], lets [change] choose settings, and leaves it. */
    fun configure(id: Int, change: (WidgetConfigurationActivity) -> Unit = {}) {
        val intent = Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
        val controller = Robolectric.buildActivity(WidgetConfigurationActivity::class.java, intent).setup()
        change(controller.get())
        controller.pause().stop().destroy()
    }

    /** Runs the enqueued work, each item in a new service instance as the system's job scheduler does. */
    fun runJobs() {
        while (true) {
            ShadowLooper.idleMainLooper()
            val (job, item) = work.removeFirstOrNull() ?: return
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(job.service.className) as Class<Service>
            val service = Robolectric.buildService(type).create().get()
            type.getDeclaredMethod("onHandleWork", Intent::class.java).apply { isAccessible = true }.invoke(service, item.intent)
        }
    }

    /** The views a launcher shows for widget [id]. */
    fun view(id: Int): View? = shadowOf(manager).getViewFor(id)

    /** Runs jobs and the main looper until [done] holds. */
    fun await(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (true) {
            runJobs()
            if (done()) return
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(10)
        }
    }
}
