package com.galraro.common;

import com.bumptech.glide.Glide;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

/** Glide finds the app's module through the code its annotation processor generated. */
@RunWith(RobolectricTestRunner.class)
public class TunedGlideModuleTest {

    @After
    public void glideGone() {
        Glide.tearDown();
    }

    @Test
    public void glideServesTheAppsGeneratedRequests() {
        // GlideApp.with casts what Glide gives: without the generated module Glide gives plain RequestManagers.
        GlideRequests requests = GlideApp.with(RuntimeEnvironment.getApplication());
        assertEquals(GlideRequests.class, requests.getClass());
    }
}
