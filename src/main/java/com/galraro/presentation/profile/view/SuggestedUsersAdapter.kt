/*
 * Lists suggested profiles by name through TextRowAdapter. The caller replaces, removes or
 * refreshes rows by position, and the adapter itself keeps the ids it last asked to follow.
 */
package com.galraro.presentation.profile.view

import android.content.Context
import com.galraro.data.download.ImageManager
import com.galraro.data.profile.model.Profile
import com.galraro.presentation.common.TextRowAdapter

/** Users suggested to follow: a tap opens the user, a long press follows (or unfollows) them. */
class SuggestedUsersAdapter(private val context: Context, private val imageManager: ImageManager,
                            private val onUserClickListener: (Profile) -> Unit,
                            private val onFollowButtonClickListener: (Profile, Boolean) -> Unit) : TextRowAdapter<Profile>() {

    private val following = mutableSetOf<Int>()

    fun setUsers(users: List<Profile>) {
        rows = users
        notifyDataSetChanged()
    }

    fun removeUser(position: Int) {
        // Builds a new list without that index, so the rows match what notifyItemRemoved tells the
        // view.
        rows = rows.filterIndexed { index, _ -> index != position }
        notifyItemRemoved(position)
    }

    fun updateUser(position: Int) = notifyItemChanged(position)

    override fun textOf(row: Profile) = row.name

    override fun onTap(row: Profile, position: Int) = onUserClickListener(row)

    override fun onLongTap(row: Profile): Boolean {
        // add is true for a new id, so the first long press on a user asks to follow. The next
        // press finds the id, removes it and asks to unfollow. setUsers does not reset the set, so
        // ids of replaced users stay in it.
        val follow = following.add(row.id) || !following.remove(row.id)
        onFollowButtonClickListener(row, follow)
        return true
    }
}
