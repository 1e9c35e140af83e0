/*
 * Lists the catalogue items that have left the "DEFAULT" download state, read from Realm and
 * sorted by name, and shows how much space they take. The same RealmResults feeds the adapter, the
 * tap and delete handlers, and computeSizes. A Realm change listener reruns computeSizes whenever
 * the results change. computeSizes groups sizes into course, media and other, then posts
 * updateHeader, which tints the legend swatches and rebuilds a StorageBarView with one segment per
 * group. While the fragment is started, a local broadcast receiver passes download progress to the
 * adapter.
 */
package com.obvotec.agylia.agylia.ManageStorage

import adapters.ItemAdapter
import adapters.ItemTouchCallback
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obvotec.agylia.agylia.BaseActivity
import com.obvotec.agylia.agylia.Data.Catalogue.CatalogueItem
import com.obvotec.agylia.agylia.HomeActivity.HomeActivity
import com.obvotec.agylia.agylia.R
import app.download.ColorParser
import app.download.DeleteFileTask
import app.download.DownloadManager
import app.download.DownloadState
import app.download.ItemClickListener
import io.realm.Realm
import io.realm.RealmResults

class ManageStorageFragment : Fragment() {

    lateinit var realm: Realm
    lateinit var items: RealmResults<CatalogueItem>

    private var adapter: ItemAdapter? = null
    private var recyclerView: RecyclerView? = null
    lateinit var layout: RelativeLayout
    lateinit var rootView: View

    /**
     * The running totals, each built from size / 1024 per item; totalSize always equals the sum of
     * the other three after computeSizes.
     */
    private var totalSize: Float = 0.0F
    private var otherSize: Float = 0.0F
    private var mediaSize: Float = 0.0F
    private var courseSize: Float = 0.0F

    lateinit var progressUpdateReceiver: BroadcastReceiver

    companion object FragmentCompanion {
        private const val TAG = "ManageStorageFrag"
    }

    /**
     * Example: with a density of 2.0, 10 dp becomes 20 px.
     */
    private fun dpToPx(dp: Int): Int {
        val density = this.activity!!.resources.displayMetrics.density
        return Math.round(dp.toFloat() * density)
    }

    /**
     * "Course" goes to courseSize, "Audio" and "Video" go to mediaSize, and any other type goes to
     * otherSize. Every item also adds to totalSize, so the three shares always add up to the
     * total.
     */
    fun computeSizes() {
        // The change listener calls this again on every change, so without the reset the totals
        // would keep growing.
        resetSizes()

        for (item in items!!) {
            val size = item.getDownloadedSize(this.context!!)

            if (item.getItemType() == "Course")
                courseSize += size / 1024
            else if (item.getItemType() == "Audio" || item.getItemType() == "Video")
                mediaSize += size / 1024
            else
                otherSize += size / 1024

            totalSize += size / 1024
        }
        // updateHeader reads the holder's measuredWidth, so it is queued on the holder's message
        // queue instead of being run inline.
        this.layout?.post(Runnable { updateHeader() })
    }

    private fun resetSizes(){
        this.otherSize = 0.0F
        this.mediaSize = 0.0F
        this.courseSize = 0.0F
        this.totalSize = 0.0F
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_manage_storage, container, false)
    }

    /**
     * Clearing the adapter and removing the change listeners stops computeSizes from firing for a
     * destroyed fragment. This only happens if the list and its adapter were set up.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (this.recyclerView != null && this.recyclerView!!.adapter != null) {
            this.recyclerView!!.adapter = null
            items!!.removeAllChangeListeners()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onStart() {
        super.onStart()
        // A new receiver is built on each start and unregistered in onStop, so progress arrives
        // only while the fragment is started. The "id" extra must be present; a missing "progress"
        // extra counts as 0.
        progressUpdateReceiver = object : BroadcastReceiver() {
            override fun onReceive(context : Context, intent : Intent) {
                val id = intent.getStringExtra("id")
                var progress : Int = intent.getIntExtra("progress", 0)
                adapter!!.updateProgress(id!!, progress)
                recyclerView!!.adapter!!.notifyDataSetChanged()
            }
        }
        val filter = IntentFilter()
        // Only the status action from DownloadManager is received.
        filter.addAction(DownloadManager.Companion.getStatusAction())
        LocalBroadcastManager.getInstance(this.context!!).registerReceiver(progressUpdateReceiver, filter)
    }

    override fun onStop() {

        super.onStop()
        LocalBroadcastManager.getInstance(this.context!!).unregisterReceiver(progressUpdateReceiver)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val layoutManager = LinearLayoutManager(this.activity, RecyclerView.VERTICAL, false)
        var title = view.findViewById<TextView>(R.id.manage_storage_title_txt)
        // The title's layout text is used as the key passed to translate.
        title.text = (this.activity as BaseActivity).translate(title.text.toString())
        realm = (this.activity as BaseActivity).realmStore.getRealm()
        // The list shows the items whose downloadState is not "DEFAULT", sorted by name; the
        // adapter, the click handlers and the size totals all read these results.
        items = realm.where(CatalogueItem::class.java).notEqualTo("downloadState", "DEFAULT").sort("name").findAll()
        val activity = this.activity as BaseActivity

        val listener = object : ItemClickListener
        {
            override fun onItemClick(view: View, position: Int) {

                var item = items!![position]
                // Taps on items that are not DOWNLOADED do nothing.
                if(item!=null&&item.downloadState==DownloadState.DOWNLOADED)
                {
                    // the home screen opens it, in its own screens
                    startActivity(Intent(activity, HomeActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                        .putExtra(HomeActivity.CONTENT_REF, item.id))
                }
            }
        }
        val deleteListener=object:ItemClickListener
        {
            override fun onItemClick(view: View, position: Int) {

                var item = items!![position]

                // The delete task gets both the item's download path and the item itself; the list
                // and the totals then update through the Realm change listener.
                DeleteFileTask(this@ManageStorageFragment.activity!!.applicationContext).execute(item!!.getDownloadPath(this@ManageStorageFragment.activity!!.applicationContext),item)
            }
        }

        adapter = ItemAdapter(activity, items!!, listener,deleteListener)
        recyclerView = view.findViewById<RecyclerView>(R.id.manage_storage_list)
        recyclerView!!.setHasFixedSize(true)
        recyclerView!!.adapter = adapter
        val d = DividerItemDecoration(context!!, DividerItemDecoration.VERTICAL)
        recyclerView!!.addItemDecoration(d)
        recyclerView!!.layoutManager = layoutManager
        this.rootView = view
        // The bar view is placed in this holder. Both it and rootView must be set before
        // computeSizes and the change listener run, because updateHeader reads them.
        this.layout = view.findViewById<RelativeLayout>(R.id.storage_bar_holder)

        items!!.addChangeListener { _, _ ->
            computeSizes()
        }

        // swipe handling for the list items
        val itemTouchCallback = ItemTouchCallback( adapter )
        val touchHelper = ItemTouchHelper(itemTouchCallback)
        touchHelper.attachToRecyclerView( recyclerView )

        // Fills the totals and the bar once for the first display; after that, the change listener
        // keeps them current.
        computeSizes()

    }

    /**
     * The colour comes from the app theme's primary colour when one is set, and otherwise from the
     * activity's colorPrimary attribute. Three shades are made from it by lowering the alpha, and
     * they tint the legend swatches and the bar segments in the same order.
     */
    fun updateHeader() {

        val coursesLegend = rootView.findViewById<TextView>(R.id.courses_legend_txt)
        val mediaLegend = rootView.findViewById<TextView>(R.id.media_legend_txt)
        val otherLegend = rootView.findViewById<TextView>(R.id.other_legend_txt)
        coursesLegend.text = (this.activity as BaseActivity).translate(coursesLegend.text.toString())
        mediaLegend.text = (this.activity as BaseActivity).translate(mediaLegend.text.toString())
        otherLegend.text = (this.activity as BaseActivity).translate(otherLegend.text.toString())

        // Get the theme
        var themeColor : Int
        val theme = (this.activity as BaseActivity).agyliaApplication.loadTheme()
        if (theme != null
            && theme.hasPrimaryColor()) {
            val colorString = theme.primaryColor
            themeColor = ColorParser.INSTANCE.parseColor(colorString!!)
        } else {
           val typedValue = TypedValue()
                this.activity!!.theme
                    .resolveAttribute(
                        R.attr.colorPrimary,
                        typedValue,
                        true
                    )
                themeColor = typedValue.data
        }

        val themeColorOne = Color.argb(Color.alpha(themeColor), Color.red(themeColor), Color.green(themeColor), Color.blue(themeColor))
        // Example: a fully opaque colour (alpha 255) gives alphas of 255, 185 and 160 for courses,
        // media and other.
        val themeColorTwo = Color.argb(Color.alpha(themeColor) - 70, Color.red(themeColor), Color.green(themeColor), Color.blue(themeColor))
        val themeColorThree = Color.argb(Color.alpha(themeColor) - 95, Color.red(themeColor), Color.green(themeColor), Color.blue(themeColor))

        rootView
            .findViewById<View>(R.id.courses_legend_color)
            .background
            .setColorFilter(themeColorOne, android.graphics.PorterDuff.Mode.MULTIPLY)
        rootView
            .findViewById<View>(R.id.media_legend_color)
            .background
            .setColorFilter(themeColorTwo, android.graphics.PorterDuff.Mode.MULTIPLY)
        rootView
            .findViewById<View>(R.id.other_legend_color)
            .background
            .setColorFilter(themeColorThree, android.graphics.PorterDuff.Mode.MULTIPLY)


        // The holder's layoutParams.height goes through dpToPx, so a height of 10 at density 2.0
        // gives a bar 20 px tall.
        val barHeight = dpToPx(this.layout!!.layoutParams.height)
        val barWidth = this.layout!!.measuredWidth

        // Each segment's width is its share of totalSize times the bar width. Example: a 300 px
        // bar with courses 50, media 25, other 25 and total 100 gives widths of 150, 75 and 75.
        // The blue paint colour is replaced before each segment is drawn.
        val view = StorageBarView(
            Paint().apply {
                color = Color.BLUE },
            themeColorOne,
            barWidth.toFloat() * (this.courseSize / this.totalSize),
            barHeight,
            themeColorTwo,
            barWidth.toFloat() * (this.mediaSize / this.totalSize),
            themeColorThree,
            barWidth.toFloat() * (this.otherSize / this.totalSize),
            this.activity)

        // The new bar view replaces the one drawn before.
        layout!!.removeAllViews()
        layout!!.addView(view)

    }

    // draws the storage bar as three coloured segments side by side
    class StorageBarView(
        private val paint: Paint,
        private val color1: Int,
        private val width1: Float,
        private val height: Int,
        private val color2: Int,
        private val width2: Float,
        private val color3: Int,
        private val width3: Float,
        activity: FragmentActivity?
    ) : View(activity) {
        /**
         * The segments are drawn left to right from x = 0, each starting where the last one ended.
         * Because one Paint is shared, its colour is set before each rectangle.
         */
        override fun onDraw(canvas: Canvas) {
            paint.color = this.color1
            canvas.drawRect(0.0f, 0.0f, this.width1, this.height.toFloat(), paint)
            paint.color = this.color2
            canvas.drawRect(this.width1, 0.0f, this.width1 + this.width2, this.height.toFloat(), paint)
            paint.color = this.color3
            canvas.drawRect(this.width1 + this.width2, 0.0f, this.width1 + this.width2 + this.width3, this.height.toFloat(), paint)
        }
    }
}
