/*
 * Checks that YZBSdkFactory returns the same YZBSdk for repeated requests under one name and a
 * different one for another name. It also checks that destroyInstance drops them, so the next
 * factory starts empty and builds new instances.
 */
package com.telmebex.yzbsdk;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class YZBSdkFactoryTest {

    @Test
    public void keepsOneSdkPerNameUntilDestroyed() {
        Context context = RuntimeEnvironment.getApplication();
        YZBSdkFactory factory = YZBSdkFactory.getInstance();
        YZBSdk live = factory.getYZBSdkInstance(context, "live");
        assertSame(live, factory.getYZBSdkInstance(context, "live"));
        // getYZBSdk only looks up an existing instance: after destroyInstance it returns null
        // instead of creating one.
        assertSame(live, factory.getYZBSdk("live"));
        assertNotSame(live, factory.getYZBSdkInstance(context, "watch"));

        YZBSdkFactory.destroyInstance();
        assertNull(YZBSdkFactory.getInstance().getYZBSdk("live"));
        assertNotSame(live, YZBSdkFactory.getInstance().getYZBSdkInstance(context, "live"));
    }
}
