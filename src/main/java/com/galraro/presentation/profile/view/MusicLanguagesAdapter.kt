/*
 * Shows each content language as a check box, and a tick writes straight into that language's
 * isSelected. selectedLanguages then reads the choices back as codes from the same objects. The
 * adapter holds the list it was last given, not a copy.
 */
package com.galraro.presentation.profile.view

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import android.widget.CheckBox
import com.galraro.data.user.model.ContentLanguage
import com.galraro.presentation.common.extensions.dpToPx

/** The content languages, each a check box; a tick changes the language's choice and is told with its position. */
class MusicLanguagesAdapter(private val context: Context,
                            private val onChanged: (language: ContentLanguage, position: Int, selected: Boolean) -> Unit)
    : RecyclerView.Adapter<MusicLanguagesAdapter.Holder>() {

    class Holder(val box: CheckBox) : RecyclerView.ViewHolder(box)

    private var languages: List<ContentLanguage> = emptyList()

    fun updateLanguages(languages: List<ContentLanguage>) {
        this.languages = languages
        notifyDataSetChanged()
    }

    fun selectedLanguages(): List<String> = languages.filter { it.isSelected }.map { it.code }

    override fun getItemCount() = languages.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        // 12 dp turned into pixels for the padding of each created box.
        val padding = context.resources.dpToPx(12)
        return Holder(CheckBox(context).apply {
            setPadding(padding, padding, padding, padding)
            layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        })
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val language = languages[position]
        // The old listener is removed first: setting isChecked on a recycled box would otherwise
        // fire the listener bound to its previous row.
        holder.box.setOnCheckedChangeListener(null)
        holder.box.text = language.localDisplayName
        holder.box.isChecked = language.isSelected
        holder.box.setOnCheckedChangeListener { _, checked ->
            language.isSelected = checked
            // The position is read when the tick happens, not at bind, so it follows rows that
            // have moved. It can be -1 (NO_POSITION) for a row being removed.
            onChanged(language, holder.adapterPosition, checked)
        }
    }
}
