/*
 * Lets the user pick music languages from a list and save the choice. The presenter supplies the
 * languages through showLanguages or refreshLanguages, which copy them into the list's adapter.
 * The adapter keeps track of what is selected. Save reads that selection back from the adapter and
 * passes it to the presenter. The presenter then reports progress through showSaving, then
 * showSaveError or showSaveSuccess. The error and success callbacks both bring the button back and
 * show a message.
 */
package com.galraro.presentation.profile.view

import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import com.galraro.android.nada.R
import com.galraro.application.TunedApplication
import com.galraro.data.user.model.ContentLanguage
import com.galraro.presentation.base.ActionItem
import com.galraro.presentation.base.ActivityAwareHandler
import com.galraro.presentation.base.BaseActivity
import com.galraro.presentation.common.extensions.setUp
import com.galraro.presentation.common.extensions.showMessage
import com.galraro.presentation.profile.presenter.MusicLanguagesPresenter
import javax.inject.Inject
import kotlinx.android.synthetic.main.activity_music_languages.*

class MusicLanguagesActivity : BaseActivity(), MusicLanguagesPresenter.MusicLanguagesView {
    @Inject lateinit var presenter: MusicLanguagesPresenter

    private val selectedLanguages = mutableListOf<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_music_languages)
        (applicationContext as TunedApplication).applicationComponent.inject(this)
        presenter.attachView(this)
        setSupportActionBar(toolbar)
        toolbar.setUp()
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        buttonSave.setOnClickListener {
            // The cast holds because onCreate installs a MusicLanguagesAdapter before any click
            // can happen.
            val adapter = recyclerViewLanguages.adapter as MusicLanguagesAdapter
            presenter.saveLanguages(adapter.selectedLanguages())
        }
        val context = this
        val separatorDecoration = DividerItemDecoration(context, LinearLayout.VERTICAL)
        // The !! throws at startup if the separator drawable cannot be loaded.
        separatorDecoration.setDrawable(ContextCompat.getDrawable(context, R.drawable.separator)!!)
        recyclerViewLanguages.layoutManager = LinearLayoutManager(context, LinearLayout.VERTICAL, false)
        // Selection changes are read from the adapter when saving
        recyclerViewLanguages.adapter = MusicLanguagesAdapter(context, { _, _, _ -> })
        recyclerViewLanguages.addItemDecoration(separatorDecoration)
        // Turned off so the list does not join nested scrolling with a scrolling parent.
        recyclerViewLanguages.isNestedScrollingEnabled = false
        lifecycleHandlers += ActivityAwareHandler(this)
        lifecycleHandlers += ActionItem(presenter)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            ActivityCompat.finishAfterTransition(this)
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    override fun showLanguages(languages: List<ContentLanguage>) {
        val adapter = recyclerViewLanguages.adapter as MusicLanguagesAdapter
        // Passes a fresh mutable copy so the adapter never shares the presenter's list; unlike
        // refreshLanguages, no notifyDataSetChanged is issued here.
        adapter.updateLanguages(languages.toMutableList())
    }

    override fun refreshLanguages(languages: List<ContentLanguage>) {
        val adapter = recyclerViewLanguages.adapter as MusicLanguagesAdapter
        adapter.updateLanguages(languages.toList())
        // Forces every row to rebind, so selection states that changed in the new data are
        // redrawn.
        recyclerViewLanguages.adapter?.notifyDataSetChanged()
    }

    override fun showSaving() {
        // The button is hidden while saving, so the user cannot tap it again and start a second
        // save before this one reports back.
        buttonSave.visibility = View.INVISIBLE
        progressBar.visibility = View.VISIBLE
    }

    override fun showSaveError() {
        buttonSave.visibility = View.VISIBLE
        progressBar.visibility = View.INVISIBLE
        showMessage(R.string.error_saving_music_languages)
    }

    override fun showSaveSuccess() {
        buttonSave.visibility = View.VISIBLE
        progressBar.visibility = View.INVISIBLE
        showMessage(R.string.success_saving_music_languages)
    }
}
