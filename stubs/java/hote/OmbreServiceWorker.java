/*
 * Stand-in (Robolectric shadow) for Android's ServiceWorkerController, which Robolectric lacks:
 * Capacitor's Bridge only hands it a ServiceWorkerClient, which this stand-in keeps.
 */
package hote;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ServiceWorkerController.class)
public class OmbreServiceWorker {

    private static final ServiceWorkerController CONTROLEUR = new ServiceWorkerController() {
        @Override
        public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
            return null;
        }

        @Override
        public void setServiceWorkerClient(ServiceWorkerClient client) {}
    };

    @Implementation
    protected static ServiceWorkerController getInstance() {
        return CONTROLEUR;
    }
}
