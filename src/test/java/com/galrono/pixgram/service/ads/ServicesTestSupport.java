package com.galrono.pixgram.service.ads;

import com.android.billingclient.api.TestPurchases;
import com.galrono.pixgram.AppTestSupport;
import com.galrono.pixgram.PGApp;
import com.galrono.pixgram.project.ProjectStore;

import org.robolectric.RuntimeEnvironment;

/**
 * PGApp keeps its ad service and billing manager in statics that outlive Robolectric's per-test
 * app: this gives each test the fresh ones a new process would have, with nothing bought.
 */
public final class ServicesTestSupport {

    private ServicesTestSupport() {
    }

    public static void freshServices() throws Exception {
        AppTestSupport.freshProcessState();
        TestPurchases.clear();
        AppTestSupport.setStatic(PGApp.class, "service", new AdManager(RuntimeEnvironment.getApplication()));
        AppTestSupport.setStatic(PGApp.class, "projectManager", new ProjectStore(RuntimeEnvironment.getApplication()));
    }

    /** Drops them again, with any test purchase, so the next test's app makes its own. */
    public static void releaseServices() throws Exception {
        TestPurchases.clear();
        AppTestSupport.setStatic(PGApp.class, "service", null);
        AppTestSupport.setStatic(PGApp.class, "projectManager", null);
    }
}
