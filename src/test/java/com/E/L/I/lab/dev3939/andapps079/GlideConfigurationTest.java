/*
 * Checks that Glide, built for the test application, finds the module declared in the manifest and
 * decodes as ARGB_8888.
 */
package com.E.L.I.lab.dev3939.andapps079;

import static org.junit.Assert.assertEquals;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {

    @Test
    public void glideFindsTheModuleInTheManifestAndDecodesArgb8888() throws Exception {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // Glide 3.7 keeps its decode format package-private; its own default is PREFER_RGB_565.
        Method getter = Glide.class.getDeclaredMethod("getDecodeFormat");
        // The getter isn't public, so reflection must be allowed to call it.
        getter.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, getter.invoke(glide));
    }
}
