package ru.sytario.common;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicInteger;

import ru.sytario.Api;
import ru.sytario.common.data.DataSource;
import ru.sytario.common.data.ResponseObject;

/**
 * The data source's error path, which no screen test takes (the screens' loads are tested through
 * the screens).
 */
@RunWith(RobolectricTestRunner.class)
public class ModelsTest {

    @Test
    public void failedRequestReportsTheStatus() {
        AtomicInteger code = new AtomicInteger();
        DataSource.call(new String[]{"video", "999999"}, new ResponseObject.LoaderAll() {
            public void onLoad(String body) { code.set(1); }
            public void onError(int error) { code.set(error); }
        }, null);
        Api.waitFor(() -> code.get() != 0);
        assertEquals(404, code.get());
    }
}
