package com.galraro.injection.component

import com.galraro.presentation.mydownloads.view.MyDownloadsActivity
import dagger.Component
import javax.inject.Scope

/** The per-screen graph of the screens that are made again for each visit (TunedApplication.createInstanceComponent). */
@InstanceComponent.PerInstance
@Component(dependencies = [ApplicationComponent::class])
interface InstanceComponent {

    /**
     * MyDownloadsActivity gets a fresh graph each time a new InstanceComponent is built.
     */
    fun inject(activity: MyDownloadsActivity)

    /**
     * Objects scoped PerInstance live once per InstanceComponent. A new component gives new ones.
     */
    @Scope
    @Retention(AnnotationRetention.RUNTIME)
    annotation class PerInstance
}
