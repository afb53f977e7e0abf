/*
 * Checks two calls. VersionHttp.getVersion reports the latest firmware published for a device
 * type, or the backend's refusal when there is none. COSHttp.fetchCOSTempToken yields temporary
 * COS credentials. Both go through forResult with a callback that carries the result or an error
 * string.
 */
package com.fenrivia.chinawisdom.core.http;

import static com.fenrivia.chinawisdom.testing.Wait.forResult;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;

import com.fenrivia.chinawisdom.testing.BackendTest;
import com.syvivel.xyhttp.impl.OnXyTListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** VersionHttp and COSHttp against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OtaAndCosTokenHttpTest extends BackendTest {

    /**
     * getVersion takes an Activity, so each call builds a started one; the value is either a
     * VersionEntity or an error string.
     */
    private Object version() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        return forResult(cb -> new VersionHttp().getVersion(activity, new OnXyTListener<VersionHttp.VersionEntity>(VersionHttp.VersionEntity.class) {
            @Override
            protected void onSuccess(VersionHttp.VersionEntity data) {
                cb.accept(data);
            }

            @Override
            protected void onError(String msg, Exception e) {
                cb.accept("error: " + msg);
            }
        }));
    }

    @Test
    public void latestFirmwareVersionOrTheBackendsRefusal() {
        // Before any firmware is published the backend refuses, and its message arrives through
        // onError.
        assertEquals("error: 暂无固件版本", version());
        // Publishing a version for this device type makes the next query succeed with that
        // version.
        backend.publishFirmware("ailin_juxing", "v1.4.2");
        VersionHttp.VersionEntity v = (VersionHttp.VersionEntity) version();
        assertEquals("v1.4.2", v.getVersionNo());
        assertEquals("ailin_juxing", v.getDeviceType());
    }

    @Test
    public void cosTemporaryTokenIsFetched() {
        COSHttp.COSTempToken token = forResult(cb -> new COSHttp().fetchCOSTempToken("/recorder", cb::accept));
        assertNotNull(token.getSessionToken());
        assertNotNull(token.getTmpSecretId());
        // A token fetched just now must not report itself expired.
        assertFalse(token.isExpired());
    }
}
