package ru.quameren.elephantgram.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.messaging.WebPrefs;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launchStoresOriginLoadsPageAndAsksPermissions() {
        NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        assertEquals(3, nm.getNotificationChannels().size());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebAppActivity.class)
                .putExtra("server", "  http://127.0.0.1:8080// ");
        WebAppActivity activity = Robolectric.buildActivity(WebAppActivity.class, intent).setup().get();
        assertEquals("http://127.0.0.1:8080", WebPrefs.provider.getWebPrefs(activity).getServerOrigin());
        assertEquals("http://127.0.0.1:8080/", shadowOf(activity.webView).getLastLoadedUrl());
        assertNotNull(shadowOf(activity.webView).getJavascriptInterface("EGNative"));
        assertNotNull(shadowOf(activity).getLastRequestedPermission());
    }
}
