// Stand-in for the system WebView's ServiceWorkerController: Robolectric has no WebView provider, so
// ServiceWorkerController.getInstance() throws, while Capacitor's bridge sets its client at start.
package host;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ServiceWorkerController.class)
public class ServiceWorkers {
    private static final Controller CONTROLLER = new Controller();

    @Implementation
    protected static ServiceWorkerController getInstance() {
        return CONTROLLER;
    }

    /** Keeps the client it is given; no service worker runs here. */
    public static final class Controller extends ServiceWorkerController {
        public ServiceWorkerClient client;

        /**
         * Throws here, whereas the platform's controller returns its service worker settings.
         */
        @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
            throw new UnsupportedOperationException("No service worker settings here");
        }

        @Override public void setServiceWorkerClient(ServiceWorkerClient client) {
            this.client = client;
        }
    }
}
