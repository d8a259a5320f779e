package com.galraro.data.realm

import android.content.Context
import com.galraro.domain.repository.RealmRepository
import io.realm.Realm

class RealmManager : RealmRepository {

    override fun init(context: Context) {
        Realm.init(context)
    }
}
