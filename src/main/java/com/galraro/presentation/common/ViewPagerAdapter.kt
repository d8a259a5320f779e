/*
 * Builds each page's view the first time its position is shown and keeps it by position. It hands
 * the view its args, tells the listener, then starts the view if it is a BaseView. Replacing pages
 * clears those views, so the pager builds them again. createdPages lets the screen's lifecycle
 * reach the views made so far.
 */
package com.galraro.presentation.common

import android.content.Context
import android.os.Bundle
import android.support.v4.view.PagerAdapter
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import com.galraro.presentation.base.BaseView
import kotlin.reflect.KClass

/** Pages that are views, made from their classes with (Context, AttributeSet?) and given their arguments. */
class ViewPagerAdapter(private val context: Context) : PagerAdapter() {

    class Page(val title: String, val viewClass: KClass<*>, val args: Bundle? = null)

    private var pageCreated: (View) -> Unit = {}
    private val views = mutableMapOf<Int, View>()

    /**
     * Both the Kotlin setter and setPages would compile to setPages(List), so the setter gets
     * another JVM name.
     */
    @set:JvmName("assignPages")
    var pages: List<Page> = mutableListOf()
        set(value) {
            // Keeps a copy, so later changes to the caller's list do not alter the pages.
            field = value.toMutableList()
            views.clear()
            notifyDataSetChanged()
        }

    fun setPages(pages: List<Page>) {
        this.pages = pages
    }

    fun onPageCreated(listener: (View) -> Unit) {
        pageCreated = listener
    }

    /** The pages made so far that follow the screen's lifecycle. */
    fun createdPages(): List<BaseView> = views.values.filterIsInstance<BaseView>()

    override fun getCount() = pages.size

    override fun getPageTitle(position: Int): CharSequence = pages[position].title

    override fun isViewFromObject(view: View, any: Any) = view === any

    /**
     * Views dropped from the cache by a page change report POSITION_NONE, so the pager removes
     * them.
     */
    override fun getItemPosition(any: Any): Int =
            if (views.values.any { it === any }) PagerAdapter.POSITION_UNCHANGED else PagerAdapter.POSITION_NONE

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val page = pages[position]
        // Leaving a page only removes its view from the container; coming back reuses the same
        // instance.
        val view = views.getOrPut(position) {
            (page.viewClass.java.getConstructor(Context::class.java, AttributeSet::class.java)
                    .newInstance(context, null) as View).also {
                (it as? BaseView)?.arguments = page.args
                // The listener sees the view before it is started.
                pageCreated(it)
                (it as? BaseView)?.onStart()
            }
        }
        container.addView(view)
        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, any: Any) {
        container.removeView(any as View)
    }
}
