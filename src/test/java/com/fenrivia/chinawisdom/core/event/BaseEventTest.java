/*
 * Checks that BaseEvent.sendEvent posts an EventEntity carrying the event code and data to
 * main-thread subscribers on the default EventBus. Subscriber records each event as code:data, so
 * both order and contents are compared in one assertion.
 */
package com.fenrivia.chinawisdom.core.event;

import static org.junit.Assert.assertEquals;

import com.fenrivia.chinawisdom.core.event.base.BaseEvent;
import com.fenrivia.chinawisdom.core.event.entity.EventEntity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/** BaseEvent.sendEvent reaches main-thread subscribers on the default bus, as the app's views take it. */
@RunWith(RobolectricTestRunner.class)
public class BaseEventTest {
    public static class Subscriber {
        final List<String> seen = new ArrayList<>();

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onMoonEvent(EventEntity e) {
            seen.add(e.getCode() + ":" + e.getData());
        }
    }

    @Test
    public void sentEventReachesSubscribersWithItsCodeAndData() {
        Subscriber subscriber = new Subscriber();
        EventBus.getDefault().register(subscriber);
        BaseEvent.sendEvent(BaseEvent.EVENT_UPDATE_DEVICE_LIST, "SN1");
        BaseEvent.sendEvent(BaseEvent.EVENT_LOGOUT, null);
        // Runs any delivery queued on the main looper before the subscriber is removed.
        ShadowLooper.idleMainLooper();
        EventBus.getDefault().unregister(subscriber);
        // Sent after unregister, so it must not show up in seen.
        BaseEvent.sendEvent(BaseEvent.EVENT_LOGIN_SUCCESS, null);

        // Null data is concatenated as the text null.
        assertEquals(List.of("1018:SN1", "1003:null"), subscriber.seen);
    }
}
