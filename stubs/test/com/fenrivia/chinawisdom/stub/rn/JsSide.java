// Stand-in for React Native's JS side on this JVM (under Robolectric): the app's JS bundle is not here, and no
// JS engine runs. The host's native part is ShadowSoLoader, ShadowArguments and ShadowBridgeReactContext, which
// robolectric.properties applies to every test. JsSide does what JS does with the app's modules, no more: the
// modules come from ReactPackages (MainApplication's ReactNativeHost packages, as React Native takes them)
// through React Native's own NativeModuleRegistryBuilder on a BridgeReactContext, as the bridge builds them;
// call(...) invokes a module's @ReactMethod by its JS names with JSON arguments (objects and arrays as
// JavaOnlyMap/Array, a Promise or Callback as JS would pass), and prints the outcome and every event the app
// emits to JS.
package com.fenrivia.chinawisdom.stub.rn;

import com.facebook.react.NativeModuleRegistryBuilder;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.BridgeReactContext;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.NativeModuleRegistry;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.queue.ReactQueueConfigurationImpl;
import com.facebook.react.bridge.queue.ReactQueueConfigurationSpec;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

public final class JsSide {
    /** One call JS received from native code: an event through RCTDeviceEventEmitter.emit, or another JS module's method. */
    public static final class Event {
        public final String name;
        public final Object data;

        Event(String name, Object data) {
            this.name = name;
            this.data = data;
        }

        @Override
        public String toString() {
            return name + " " + json(data);
        }
    }

    /** How a call came back: the promise's resolve or reject, a callback's arguments, or a sync method's value. */
    public static final class Reply {
        public boolean settled;
        public boolean resolved;
        public Object value;
        public String code;
        public String message;
        public List<Object> callbackArgs;

        @Override
        public String toString() {
            if (!settled) return "pending";
            if (callbackArgs != null) return "callback" + json(callbackArgs);
            return resolved ? "resolve " + json(value) : "reject " + code + ": " + message;
        }
    }

    private static volatile JsSide current;

    private final BridgeReactContext context;
    private final NativeModuleRegistry registry;
    private final List<Event> events = Collections.synchronizedList(new ArrayList<>());

    /** The modules of the host's packages: what ReactNativeHost.createReactInstanceManager hands the bridge. */
    public JsSide(ReactNativeHost host) {
        this(packagesOf(host));
    }

    public JsSide(List<? extends ReactPackage> packages) {
        current = this;
        context = new BridgeReactContext(RuntimeEnvironment.getApplication());
        // The bridge's queue threads (UI on the main looper, native modules on their own), as the
        // CatalystInstance gives its context; an exception on them is printed (on a device, a crash).
        context.initializeMessageQueueThreads(ReactQueueConfigurationImpl.create(ReactQueueConfigurationSpec.createDefault(),
                e -> System.out.println("native queue thread threw: " + e)));
        NativeModuleRegistryBuilder builder = new NativeModuleRegistryBuilder(context);
        for (ReactPackage p : packages) builder.processPackage(p);
        registry = builder.build();
        // As the CatalystInstance does once the bundle has run: the modules are told so (each initialize(), now
        // or when it is built) on the native modules queue thread, and the context has a running JS instance.
        java.util.concurrent.CountDownLatch initialized = new java.util.concurrent.CountDownLatch(1);
        context.runOnNativeModulesQueueThread(() -> {
            try {
                // NativeModuleRegistry.notifyJSInstanceInitialized marks each ModuleHolder initializable; here each
                // one on its own, so a module whose libraries are missing on this JVM (Fresco's image pipeline)
                // is reported and does not keep the others from initializing.
                java.lang.reflect.Field modules = NativeModuleRegistry.class.getDeclaredField("mModules");
                modules.setAccessible(true);
                Method mark = com.facebook.react.bridge.ModuleHolder.class.getDeclaredMethod("markInitializable");
                mark.setAccessible(true);
                for (Object holder : ((Map<?, ?>) modules.get(registry)).values()) {
                    try {
                        mark.invoke(holder);
                    } catch (ReflectiveOperationException | LinkageError e) {
                        Throwable cause = e.getCause() != null ? e.getCause() : e;
                        System.out.println("native module " + ((com.facebook.react.bridge.ModuleHolder) holder).getName()
                                + " not initialized: " + cause);
                    }
                }
            } catch (ReflectiveOperationException e) {
                System.out.println("native modules not initialized: " + e);
            } finally {
                initialized.countDown();
            }
        });
        try {
            while (!initialized.await(10, TimeUnit.MILLISECONDS)) ShadowLooper.idleMainLooper();
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Whether a context is this JS side's, whose JS instance runs (BridgeReactContext.hasActiveCatalystInstance). */
    static boolean runs(BridgeReactContext c) {
        JsSide side = current;
        return side != null && side.context == c;
    }

    /** The context of this process's JS side (none before a JsSide is built for the running app). */
    static BridgeReactContext currentContext() {
        JsSide side = current;
        return side != null && side.context.getBaseContext() == RuntimeEnvironment.getApplication() ? side.context : null;
    }

    /** What the CatalystInstance answers for a module name on this JS side's context: the registry's module, or null. */
    static NativeModule nativeModule(String name) {
        JsSide side = current;
        return side.registry.hasModule(name) ? side.registry.getModule(name) : null;
    }

    /** host.getPackages(), which React Native (package com.facebook.react) calls and others may not. */
    @SuppressWarnings("unchecked")
    public static List<ReactPackage> packagesOf(ReactNativeHost host) {
        try {
            Method m = ReactNativeHost.class.getDeclaredMethod("getPackages");
            m.setAccessible(true);
            return (List<ReactPackage>) m.invoke(host);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public BridgeReactContext context() {
        return context;
    }

    public NativeModule module(String jsName) {
        if (!registry.hasModule(jsName)) throw new IllegalArgumentException("no native module " + jsName);
        return registry.getModule(jsName);
    }

    public List<Event> events() {
        synchronized (events) {
            return new ArrayList<>(events);
        }
    }

    /** NativeModules[moduleName][method](...args), args a JSON array; waits up to 5 s for the promise or callback. */
    public Reply call(String moduleName, String method, String jsonArgs) throws Exception {
        NativeModule module = module(moduleName);
        Method m = null;
        for (Method c : module.getClass().getMethods()) {
            if (c.getName().equals(method) && c.isAnnotationPresent(ReactMethod.class)) m = c;
        }
        if (m == null) throw new IllegalArgumentException(moduleName + " has no @ReactMethod " + method);
        JSONArray args = new JSONArray(jsonArgs == null ? "[]" : jsonArgs);
        Reply reply = new Reply();
        Class<?>[] types = m.getParameterTypes();
        Object[] values = new Object[types.length];
        int next = 0;
        for (int i = 0; i < types.length; i++) {
            if (types[i] == Promise.class) {
                values[i] = new JsPromise(reply);
            } else if (types[i] == Callback.class) {
                values[i] = (Callback) a -> settleCallback(reply, a);
            } else {
                // A missing JSON argument becomes null and an extra one is ignored here, where
                // React Native rejects a call whose argument count differs from what the method
                // needs; a JSON number or boolean given to a String parameter becomes its text
                // here, where React Native throws.
                values[i] = fromJson(args.opt(next++), types[i]);
            }
        }
        // The method runs on the calling thread here, where the bridge runs an asynchronous
        // @ReactMethod on the native modules queue thread.
        Object returned = m.invoke(module, values);
        boolean waits = Arrays.asList(types).contains(Promise.class) || Arrays.asList(types).contains(Callback.class);
        if (!waits) {
            reply.settled = reply.resolved = true;
            reply.value = returned;
        }
        // The main looper's clock is Robolectric's: it moves with the wait, so the app's delayed
        // runnables (timeouts) come due as they would.
        long deadline = System.currentTimeMillis() + 5000;
        while (true) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            synchronized (reply) {
                if (reply.settled || System.currentTimeMillis() > deadline) break;
                reply.wait(10);
            }
        }
        System.out.println("JS -> " + moduleName + "." + method + jsonArgs(jsonArgs) + " => " + reply);
        return reply;
    }

    private static String jsonArgs(String a) {
        return a == null ? "()" : "(" + a.substring(1, a.length() - 1) + ")";
    }

    private static void settle(Reply r, boolean ok, Object value, String code, String message) {
        synchronized (r) {
            if (r.settled) return;
            r.settled = true;
            r.resolved = ok;
            r.value = value;
            r.code = code;
            r.message = message;
            r.notifyAll();
        }
    }

    /**
     * The promise JS gets back, settled as RN's PromiseImpl settles it (a missing code is
     * "EUNSPECIFIED", a missing message the throwable's, else "Error not specified."); PromiseImpl
     * itself packs a rejection into a native map, which does not load here.
     */
    private static final class JsPromise implements Promise {
        private final Reply reply;

        JsPromise(Reply reply) {
            this.reply = reply;
        }

        @Override public void resolve(Object value) { settle(reply, true, value, null, null); }
        @Override public void reject(String code, String message) { reject(code, message, null, null); }
        @Override public void reject(String code, Throwable t) { reject(code, null, t, null); }
        @Override public void reject(String code, String message, Throwable t) { reject(code, message, t, null); }
        @Override public void reject(Throwable t) { reject(null, null, t, null); }
        @Override public void reject(Throwable t, WritableMap userInfo) { reject(null, null, t, userInfo); }
        @Override public void reject(String code, WritableMap userInfo) { reject(code, null, null, userInfo); }
        @Override public void reject(String code, Throwable t, WritableMap userInfo) { reject(code, null, t, userInfo); }
        @Override public void reject(String code, String message, WritableMap userInfo) { reject(code, message, null, userInfo); }
        @Override public void reject(String message) { reject(null, message, null, null); }

        @Override
        public void reject(String code, String message, Throwable t, WritableMap userInfo) {
            String msg = message != null ? message : t != null && t.getMessage() != null ? t.getMessage() : "Error not specified.";
            // userInfo is dropped here, where PromiseImpl passes it on to JS with the rejection.
            settle(reply, false, null, code != null ? code : "EUNSPECIFIED", msg);
        }
    }

    private static void settleCallback(Reply r, Object[] args) {
        synchronized (r) {
            // A second invocation is ignored here, where React Native's callback throws when
            // invoked twice; with two Callback parameters, whichever fires first settles the
            // reply, and the Reply does not record which one it was.
            if (r.settled) return;
            r.settled = r.resolved = true;
            r.callbackArgs = Arrays.asList(args);
            r.notifyAll();
        }
    }

    /** What ShadowBridgeReactContext.getJSModule answers: a JS module whose every call is recorded. */
    @SuppressWarnings("unchecked")
    static <T extends JavaScriptModule> T jsModule(Class<T> jsInterface) {
        JsSide side = current;
        return (T) Proxy.newProxyInstance(jsInterface.getClassLoader(), new Class<?>[] {jsInterface}, (proxy, m, a) -> {
            if (m.getDeclaringClass() == Object.class) return m.invoke(side, a);
            Event e = m.getName().equals("emit") && a != null && a.length > 0
                    ? new Event(String.valueOf(a[0]), a.length > 1 ? a[1] : null)
                    : new Event(jsInterface.getSimpleName() + "." + m.getName(), a == null ? null : Arrays.asList(a));
            System.out.println("JS <- " + e);
            if (side != null) side.events.add(e);
            return null;
        });
    }

    private static Object fromJson(Object v, Class<?> type) throws Exception {
        if (v == null || v == JSONObject.NULL) {
            if (type.isPrimitive()) throw new IllegalArgumentException("missing argument of type " + type);
            return null;
        }
        if (type == boolean.class || type == Boolean.class) return (Boolean) v;
        if (type == double.class || type == Double.class) return ((Number) v).doubleValue();
        if (type == float.class || type == Float.class) return ((Number) v).floatValue();
        if (type == int.class || type == Integer.class) return ((Number) v).intValue();
        if (type == long.class || type == Long.class) return ((Number) v).longValue();
        if (type == String.class) return String.valueOf(v);
        if (type.isAssignableFrom(JavaOnlyMap.class)) return toMap((JSONObject) v);
        if (type.isAssignableFrom(JavaOnlyArray.class)) return toArray((JSONArray) v);
        // React Native also passes Dynamic parameters, which are refused here.
        throw new IllegalArgumentException("cannot pass JSON to a parameter of type " + type.getName());
    }

    private static JavaOnlyMap toMap(JSONObject o) throws Exception {
        JavaOnlyMap map = new JavaOnlyMap();
        for (Iterator<String> it = o.keys(); it.hasNext(); ) {
            String k = it.next();
            Object v = o.get(k);
            if (v == JSONObject.NULL) map.putNull(k);
            else if (v instanceof JSONObject) map.putMap(k, toMap((JSONObject) v));
            else if (v instanceof JSONArray) map.putArray(k, toArray((JSONArray) v));
            else if (v instanceof Boolean) map.putBoolean(k, (Boolean) v);
            else if (v instanceof Number) map.putDouble(k, ((Number) v).doubleValue());
            else map.putString(k, String.valueOf(v));
        }
        return map;
    }

    private static JavaOnlyArray toArray(JSONArray a) throws Exception {
        JavaOnlyArray array = new JavaOnlyArray();
        for (int i = 0; i < a.length(); i++) {
            Object v = a.get(i);
            if (v == JSONObject.NULL) array.pushNull();
            else if (v instanceof JSONObject) array.pushMap(toMap((JSONObject) v));
            else if (v instanceof JSONArray) array.pushArray(toArray((JSONArray) v));
            else if (v instanceof Boolean) array.pushBoolean((Boolean) v);
            else if (v instanceof Number) array.pushDouble(((Number) v).doubleValue());
            else array.pushString(String.valueOf(v));
        }
        return array;
    }

    /** As JS would see a value: maps and arrays as JSON. */
    public static String json(Object v) {
        Object p = plain(v);
        return p instanceof String ? JSONObject.quote((String) p) : String.valueOf(p);
    }

    private static Object plain(Object v) {
        if (v instanceof ReadableMap) v = ((ReadableMap) v).toHashMap();
        if (v instanceof ReadableArray) v = ((ReadableArray) v).toArrayList();
        try {
            if (v instanceof Map) {
                JSONObject o = new JSONObject();
                for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) o.put(String.valueOf(e.getKey()), plain(e.getValue()));
                return o;
            }
        } catch (org.json.JSONException e) {
            return String.valueOf(v);
        }
        if (v instanceof List) {
            JSONArray a = new JSONArray();
            for (Object o : (List<?>) v) a.put(plain(o));
            return a;
        }
        return v == null ? JSONObject.NULL : v;
    }
}
