package com.mivorio.dev137436.app238949;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {

    /** Glide finds the app's module through the manifest and decodes in ARGB_8888 (its own default is RGB_565). */
    @Test
    public void glideAppliesTheManifestModule() {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        assertEquals(DecodeFormat.PREFER_ARGB_8888, ReflectionHelpers.callInstanceMethod(glide, "getDecodeFormat"));
    }
}
