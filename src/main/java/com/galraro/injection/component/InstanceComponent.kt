package com.galraro.injection.component

import dagger.Component
import javax.inject.Scope

/** The per-screen graph of the screens that are made again for each visit (TunedApplication.createInstanceComponent). */
@InstanceComponent.PerInstance
@Component(dependencies = [ApplicationComponent::class])
interface InstanceComponent {

    @Scope
    @Retention(AnnotationRetention.RUNTIME)
    annotation class PerInstance
}
