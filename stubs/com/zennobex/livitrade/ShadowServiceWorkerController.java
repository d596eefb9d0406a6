package com.zennobex.livitrade;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the device's WebView provider, which Robolectric lacks: getInstance() hands out one
 * controller that keeps the service-worker client the app sets, so a run can send requests to it.
 */
@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
    public static final Controller CONTROLLER = new Controller();

    @Implementation
    protected static ServiceWorkerController getInstance() { return CONTROLLER; }

    public static final class Controller extends ServiceWorkerController {
        public ServiceWorkerClient client;

        @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
        @Override public void setServiceWorkerClient(ServiceWorkerClient client) { this.client = client; }
    }
}
