package com.pelvevik.fakecam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The fake-camera binder: setCamera / getCamera through the proxy and the stub's onTransact, the
 * way a client in another process reaches the service.
 */
@RunWith(RobolectricTestRunner.class)
public class FakeCamServiceTest {

    /** The service side: keeps the camera it is given. */
    static class Camera extends FakeCamService.FakeCamServiceStub {
        /**
         * This is a plain field so the test can read and set the service state directly.
         */
        int camera;

        @Override
        public void setCamera(int i) {
            camera = i;
        }

        @Override
        public int getCamera() {
            return camera;
        }
    }

    /** The binder a client in another process holds: no local interface, calls go to transact. */
    static IBinder remote(final Binder service) {
        // No interface is attached to this binder, so asInterface must build a proxy. The parcels
        // are handed to the service's transact, which runs the stub's onTransact.
        return new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return service.transact(code, data, reply, flags);
            }
        };
    }

    @Test
    public void cameraSetAndReadBackAcrossTheBinder() throws Exception {
        Camera service = new Camera();
        FakeCamService client = FakeCamService.FakeCamServiceStub.asInterface(remote(service));
        // A remote binder gives a proxy, not the service object.
        assertNotSame(service, client);

        client.setCamera(3);
        assertEquals(3, service.camera);
        service.camera = 5;
        assertEquals(5, client.getCamera());

        // in the same process the service itself is handed out
        assertSame(service, FakeCamService.FakeCamServiceStub.asInterface(service));
        // A null binder gives null, not a proxy.
        assertNull(FakeCamService.FakeCamServiceStub.asInterface(null));
    }

    @Test
    public void callsTheBinderDoesNotKnowGoToTheDefaultSetOnce() throws Exception {
        // a binder that knows neither call: the default implementation serves the client
        FakeCamService client = FakeCamService.FakeCamServiceStub.asInterface(new Binder());
        Camera fallback = new Camera();
        // Null is refused with false and does not use up the one allowed setting.
        assertFalse(FakeCamService.FakeCamServiceStub.setDefaultImpl(null));
        assertTrue(FakeCamService.FakeCamServiceStub.setDefaultImpl(fallback));
        client.setCamera(2);
        assertEquals(2, fallback.camera);
        assertEquals(2, client.getCamera());
        try {
            // A second default throws IllegalStateException and leaves the first in place.
            FakeCamService.FakeCamServiceStub.setDefaultImpl(new Camera());
            fail("a second default implementation is taken");
        } catch (IllegalStateException expected) {
            assertSame(fallback, FakeCamService.FakeCamServiceStub.getDefaultImpl());
        }
    }
}
