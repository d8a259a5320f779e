/*
 * Shows a static service-unavailable screen from its layout, with no injection, presenter or input
 * handling.
 */
package com.galraro.presentation.otp.view

import android.os.Bundle
import com.galraro.android.nada.R
import com.galraro.presentation.base.BaseActivity

class ServiceUnavailableActivity : BaseActivity()
{

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_service_unavailable)
    }
}
