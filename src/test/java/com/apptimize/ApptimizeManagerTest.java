/*
 * Exercises ApptimizeManager directly, built with its own store and with two executors that the
 * test keeps so it can check shutdown. storeTest saves code-block tests as ExperimentTest entries
 * under the key form the manager looks up. runTest also asserts that the call returned no
 * exception. Other cases cover typed variables, metrics and events, attributes, run notification
 * and property parsing, all through the manager's public calls.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The jobs of ApptimizeManager. In this build every hidden string is "": the only property key is
 * "", and a test for key k is stored under KeyEncoder.encode("", null, k).
 */
@RunWith(RobolectricTestRunner.class)
public class ApptimizeManagerTest {

    /** A code-block test of an app, recording which of its methods ran. */
    public static class SampleTest implements ApptimizeTest {
        /**
         * Set by whichever method ran, so a test can tell which variant the manager invoked; it
         * stays null if none ran.
         */
        String ran;

        public void baseline() {
            ran = "baseline";
        }

        public void variantA() {
            ran = "variantA";
        }

        /**
         * Throws an unchecked exception so the manager's handling of a failing variant can be
         * checked.
         */
        public void failing() {
            throw new IllegalStateException("variant failed");
        }

        /**
         * Declares a checked exception; the tests expect such a method to be passed over in favour
         * of the baseline.
         */
        public void checked() throws Exception {
            ran = "checked";
        }
    }

    private final ExecutorService background = Executors.newSingleThreadExecutor();

    private final ExecutorService foreground = Executors.newSingleThreadExecutor();

    private final ExperimentStore store = new ExperimentStore();

    /**
     * Built per test instance, so JUnit gives each test a fresh store, engine and executors.
     */
    private final ApptimizeManager manager = new ApptimizeManager(
            new ExperimentEngine(store, "user-1"), store,
            new SessionManagerHolder(), RuntimeEnvironment.getApplication(), "app-key",
            new TaskRunner(background), new TaskRunner(foreground), new ApptimizeOptions());

    /**
     * Stores an ExperimentTest named experiment-<key> whose variant is methodName, marked
     * non-default, with no type or value.
     */
    private void storeTest(String key, String methodName) {
        manager.getStore().put(KeyEncoder.encode("", null, key),
                new ExperimentTest("experiment-" + key, methodName, false, null, null));
    }

    private String runTest(String key) {
        SampleTest test = new SampleTest();
        // The manager returns the variant's RuntimeException or null; null here means the variant
        // ran cleanly.
        assertNull(manager.runTest(key, test));
        return test.ran;
    }

    private static Properties properties(String value) {
        Properties properties = new Properties();
        // All the setting readers in these tests look up this one key.
        properties.setProperty("", value);
        return properties;
    }

    @Test
    public void runTestRunsTheStoredVariant() {
        storeTest("k", "variantA");
        assertEquals("variantA", runTest("k"));
    }

    @Test
    public void runTestFallsBackToBaseline() {
        storeTest("missing", "noSuchMethod");
        storeTest("checked", "checked");
        manager.getStore().put(KeyEncoder.encode("", null, "value"), new ExperimentValue("double", false, 1.0));
        // Each case lacks something: no stored entry, a method the class doesn't have, a method
        // that declares a checked exception, or a plain value that is not a test. All of them fall
        // back to baseline.
        assertEquals("baseline", runTest("nothing stored"));
        assertEquals("baseline", runTest("missing"));
        assertEquals("baseline", runTest("checked"));
        assertEquals("baseline", runTest("value"));
    }

    @Test
    public void runTestReturnsTheVariantsRuntimeException() {
        storeTest("k", "failing");
        // The variant's exception is handed back to the caller rather than thrown, with its
        // message kept.
        RuntimeException thrown = manager.runTest("k", new SampleTest());
        assertEquals("variant failed", thrown.getMessage());
    }

    @Test
    public void runTestByNameRunsTheNamedVariant() {
        SampleTest test = new SampleTest();
        assertNull(manager.runTestByName(test, "experiment", "variantA"));
        assertEquals("variantA", test.ran);
    }

    @Test
    public void getVariableValueGivesTheStoredValue() {
        ApptimizeVar<String> greeting = new ApptimizeVar<String>("greeting", "string", "hello");
        // With nothing stored under string/greeting the default comes back. After a non-default
        // value with the same declared default is stored, that value wins.
        assertEquals("hello", manager.getVariableValue(greeting));
        manager.getStore().put("string/greeting", new ExperimentStringValue(false, "hi", "hello"));
        assertEquals("hi", manager.getVariableValue(greeting));
    }

    @Test
    public void getVariableValueReportsAMismatchAndGivesTheDefault() {
        // Two mismatches: a string value under a double variable's key, and a string value
        // declared for a different default than the variable's own.
        manager.getStore().put("double/price", new ExperimentValue("string", false, "cheap"));
        manager.getStore().put("string/title", new ExperimentStringValue(false, "new", "other default"));
        assertEquals(2.5, manager.getVariableValue(new ApptimizeVar<Double>("price", "double", 2.5)), 0);
        assertEquals("old", manager.getVariableValue(new ApptimizeVar<String>("title", "string", "old")));
        // Each mismatch logs once under ErrorReporter's tag, and neither is recorded as a run.
        assertEquals(2, ShadowLog.getLogsForTag("ErrorReporter").size());
        assertTrue(manager.getTestInfos().isEmpty());
    }

    @Test
    public void metricsAndEventsAreRecorded() {
        manager.setDouble("score", 2);
        manager.recordDouble("score", 3);
        // 2 set plus 3 recorded gives 5.0, which flushKey turns into an event stamped with the
        // current time.
        manager.flushKey("score");
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("screen", "home");
        manager.recordEvent("click", new EventData(42L, 1.0), data);

        Map<Long, Map<String, Object>> events = manager.getEventsByTimestamp();
        assertEquals(2, events.size());
        Map<String, Object> click = events.get(42L);
        assertEquals("click", click.get("key"));
        assertEquals("home", click.get("screen"));
        // The events are ordered by timestamp, and 42 is earlier than the flush time, so the score
        // event is the second entry.
        Map<String, Object> score = events.get(events.keySet().toArray()[1]);
        assertEquals("score", score.get("key"));
        assertEquals(5.0, score.get("value"));
    }

    @Test
    public void attributesAreKept() {
        UserAttributeKey user = new UserAttributeKey("user");
        manager.setAttribute("country", "de");
        manager.setUserAttribute(user, "age", 30);
        Map<String, Object> more = new HashMap<String, Object>();
        more.put("plan", "free");
        // A separate but equal key reaches the same map, so age and plan together make two
        // entries.
        manager.setUserAttributes(new UserAttributeKey("user"), more);
        assertEquals(2, manager.getUserAttributes(user).size());
        assertEquals("free", manager.getUserAttributes(user).get("plan"));
        manager.removeUserAttribute(user);
        assertTrue(manager.getUserAttributes(user).isEmpty());

        manager.recordEvent("open", new EventData(7L, null), new HashMap<String, Object>());
        // The global country attribute is copied into every event recorded after it is set.
        assertEquals("de", manager.getEventsByTimestamp().get(7L).get("country"));
        assertEquals("user-1", manager.getUserId());
    }

    @Test
    public void participationIsRecordedAndTold() {
        final List<String> told = new ArrayList<String>();
        manager.setExperimentListener(new Apptimize.OnExperimentRunListener() {
            @Override
            public void onExperimentRun(String experimentName, String variantName) {
                told.add(experimentName + ":" + variantName);
            }
        });
        storeTest("k", "variantA");
        runTest("k");
        manager.getStore().put("double/price", new ExperimentValue("double", false, 3.0));
        manager.getVariableValue(new ApptimizeVar<Double>("price", "double", 2.5));

        // The code-block test is reported by experiment and method name, and the variable by its
        // encoded key and the value's text.
        assertEquals("[experiment-k:variantA, double/price:3.0]", told.toString());
        assertEquals("variantA", manager.getTestInfos().get("/k").getVariantName());
        assertEquals("3.0", manager.getTestInfos().get("double/price").getVariantName());
    }

    @Test
    public void settingsAreReadFromProperties() throws ApptimizeException {
        Properties properties = properties("12");
        // Each reader returns the one key's value, converted as needed: text, a Long or a flag.
        assertEquals("12", ApptimizeManager.getPlatformName(properties));
        assertEquals("12", ApptimizeManager.getEnvironmentName(properties));
        assertEquals("12", ApptimizeManager.getCustomKey(properties));
        assertEquals("12", ApptimizeManager.getStringProperty(properties));
        assertEquals(Long.valueOf(12), ApptimizeManager.getLongProperty(properties));
        // Anything but "true" reads as false for the flag; an absent entry gives null for both the
        // override and the long.
        assertFalse(ApptimizeManager.getEnabledFlag(properties));
        assertTrue(ApptimizeManager.getEnabledFlag(properties("true")));
        assertEquals(Boolean.TRUE, ApptimizeManager.getBooleanOverride(properties("true")));
        assertNull(ApptimizeManager.getBooleanOverride(new Properties()));
        assertNull(ApptimizeManager.getLongProperty(new Properties()));
    }

    @Test
    public void validatePropertiesTrimsValuesAndRejectsUnknownKeys() {
        Properties properties = properties("  7 ");
        // Validation trims surrounding whitespace and writes the trimmed value back into the same
        // Properties.
        ApptimizeManager.validateProperties(properties);
        assertEquals("7", properties.getProperty(""));

        // Any key outside the known set makes validation throw ApptimizeException.
        properties.setProperty("unknown", "1");
        try {
            ApptimizeManager.validateProperties(properties);
            fail();
        } catch (Exception e) {
            assertTrue(e instanceof ApptimizeException);
        }
    }

    @Test(expected = ApptimizeException.class)
    public void getLongPropertyRejectsANonNumber() throws ApptimizeException {
        // Text that isn't a number must be rejected with ApptimizeException; any other exception
        // fails the test.
        ApptimizeManager.getLongProperty(properties("soon"));
    }

    @Test
    public void shutdownStopsBothExecutors() {
        // Shutdown must stop both executors passed to the constructor.
        manager.shutdown();
        assertTrue(background.isShutdown());
        assertTrue(foreground.isShutdown());
    }
}
