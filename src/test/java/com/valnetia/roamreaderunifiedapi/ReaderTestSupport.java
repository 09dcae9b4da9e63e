package com.valnetia.roamreaderunifiedapi;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.alnolix.mpos.sdk.Ingenico;
import com.alnolix.mpos.sdk.PaymentDevice;
import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.callback.DeviceStatusHandler;
import com.valnetia.roamreaderunifiedapi.callback.SearchListener;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.data.Device;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared set-up of the reader tests: the reader of a type driven through PaymentDevice (the engine
 * hands it to its manager), the headset plug, and bounded waits that run the main looper (its
 * clock kept near real time) while the reader's threads work.
 */
public abstract class ReaderTestSupport {

    protected Application app;
    protected final PaymentDevice device = Ingenico.getInstance().device();
    protected final List<String> events = new ArrayList<>();
    /**
     * Records connection changes in arrival order; tests compare exact lists such as ["connected",
     * "disconnected"].
     */
    private final DeviceStatusHandler status = new DeviceStatusHandler() {
        @Override
        public void onConnected() {
            events.add("connected");
        }

        @Override
        public void onDisconnected() {
            events.add("disconnected");
        }

        @Override
        public void onError(String message) {
            events.add("error");
        }
    };

    @Before
    public void setUpReader() {
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void releaseReader() throws Exception {
        // The property is JVM-wide and the swipe reads it, so a card left by one test would be
        // read by the next test's swipe.
        System.clearProperty("stubs.card");
        // Waits for the release handler, so the next test starts with the reader released.
        if (device.initialized()) {
            final boolean[] released = {false};
            device.release(() -> released[0] = true);
            await(() -> released[0]);
        }
        // Runs after the release, so the release's own disconnect still reaches this test's
        // handler.
        device.unregisterConnectionStatusUpdates(status);
        idle();
    }

    /** Sets the type, initializes and plugs the reader in; returns once it is connected. */
    protected void connect(DeviceType type) throws Exception {
        device.setDeviceType(type);
        device.registerConnectionStatusUpdates(status);
        device.initialize(app);
        plug(true);
        await(device::connected);
    }

    protected void plug(boolean plugged) {
        // Sticky, so a receiver registered later still gets the last plug state; "state" is 1 for
        // plugged, 0 for unplugged.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", plugged ? 1 : 0));
        idle();
    }

    protected void idle() {
        // Runs the tasks due within the next 10 ms of the paused looper clock; with the 10 ms
        // sleep in await, the looper clock advances about as fast as real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }

    /** Runs the main looper until the condition holds; fails after 15 s. */
    protected void await(Callable<Boolean> condition) throws Exception {
        // The deadline is on the wall clock, not the looper clock, so idling cannot hide a hang.
        long end = System.currentTimeMillis() + 15_000;
        while (true) {
            idle();
            // Checked after idle, so callbacks posted to the main looper have run first.
            if (condition.call())
                return;
            if (System.currentTimeMillis() > end)
                fail("timed out");
            Thread.sleep(10);
        }
    }

    /** Runs a reader command and waits for its answer. */
    protected Map<Parameter, Object> answer(Consumer<DeviceResponseHandler> command) throws Exception {
        AtomicReference<Map<Parameter, Object>> answer = new AtomicReference<>();
        // The handler only stores the map; a later answer overwrites an earlier one, and the first
        // non-null answer ends the wait.
        command.accept(answer::set);
        await(() -> answer.get() != null);
        return answer.get();
    }

    /** The devices a PaymentDevice search reports, once it completes. */
    protected List<Device> search() throws Exception {
        List<Device> found = new ArrayList<>();
        // One-element array, so the anonymous listener can set it.
        boolean[] complete = {false};
        device.search(app, new SearchListener() {
            @Override
            public void onDeviceDiscovered(Device d) {
                found.add(d);
            }

            @Override
            public void onDiscoveryComplete() {
                complete[0] = true;
            }
        });
        await(() -> complete[0]);
        return found;
    }
}
