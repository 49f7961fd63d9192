package ru.sytario.common;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

import ru.sytario.Api;
import ru.sytario.common.data.DataObject;
import ru.sytario.common.data.DataSource;
import ru.sytario.common.models.Access;
import ru.sytario.common.models.ApiApp;

@RunWith(RobolectricTestRunner.class)
public class ModelsTest {

    @Before
    public void setUp() {
        Api.start();
    }

    @Test
    public void appInfoHoldsTheAgreement() {
        AtomicReference<DataObject> got = new AtomicReference<>();
        ApiApp.load(new DataSource.LoaderOne() {
            public void onLoad(DataObject obj) { got.set(obj); }
            public void onError(int code) { }
        });
        Api.waitFor(() -> got.get() != null);
        assertSame(ApiApp.self, got.get());
        assertTrue(ApiApp.self.getMeta("agreement").length() > 0);
    }

    @Test
    public void accessHasAdPlaces() {
        Access.self = null;
        AtomicReference<DataObject> got = new AtomicReference<>();
        Access.load(new DataSource.LoaderOne() {
            public void onLoad(DataObject obj) { got.set(obj); }
            public void onError(int code) { }
        });
        Api.waitFor(() -> got.get() != null);
        assertEquals(1, Access.self.adverts(1).length);
        assertEquals(1, Access.self.adverts(4).length);
        assertTrue(Access.self.adriver > 0);
    }
}
