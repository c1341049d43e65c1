/*
 * Sits between the public SDK calls and an ExperimentEngine, and most instance methods pass
 * straight through to the engine. runTest and getVariableValue look up an experiment value by key
 * and check its kind and type. When anything does not match, they fall back to the baseline method
 * or the variable's default. Test methods are found by reflection and called through
 * invokeTestMethod, which reports failures by returning a RuntimeException instead of throwing it.
 * Static helpers read SDK settings from Properties, checking keys against allowedKeys and
 * translating names through platformNames and environmentNames. Log fragments and property names
 * come from the strings table by index.
 */
package com.apptimize;

import android.content.Context;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Runs tests, resolves variables and forwards attributes and events of one app to its
 * ExperimentEngine, and reads the SDK settings given as Properties.
 */
public class ApptimizeManager {

    private final static String logTag = ApptimizeManager.class.getSimpleName();

    private final ExperimentEngine engine;

    private final ExperimentStore store;

    private final SessionManagerHolder sessionHolder;

    private final Context appContext;

    private final TaskRunner backgroundTasks;

    private final TaskRunner foregroundTasks;

    private final ApptimizeOptions options;

    private final String appKey;

    public static String defaultKey;

    static final Set<String> allowedKeys;

    static final Map<String, String> platformNames;

    static final Map<String, String> environmentNames;

    /**
     * Filled once when the class loads, with each entry passed through prepare and then decode.
     * Methods refer to entries only by position, so reordering or removing an entry changes every
     * lookup that uses a later index.
     */
    private static final String[] strings = new String[] {
            decode(prepare("")), // 0
            decode(prepare("")), // 1
            decode(prepare("")), // 2
            decode(prepare("")), // 3
            decode(prepare("")), // 4
            decode(prepare("")), // 5
            decode(prepare("")), // 6
            decode(prepare("")), // 7
            decode(prepare("")), // 8
            decode(prepare("")), // 9
            decode(prepare("")), // 10
            decode(prepare("")), // 11
            decode(prepare("")), // 12
            decode(prepare("")), // 13
            decode(prepare("")), // 14
            decode(prepare("")), // 15
            decode(prepare("")), // 16
            decode(prepare("")), // 17
            decode(prepare("")), // 18
            decode(prepare("")), // 19
            decode(prepare("")), // 20
            decode(prepare("")), // 21
            decode(prepare("")), // 22
            decode(prepare("")), // 23
            decode(prepare("")), // 24
            decode(prepare("")), // 25
            decode(prepare("")), // 26
            decode(prepare("")), // 27
            decode(prepare("")), // 28
            decode(prepare("")), // 29
            decode(prepare("")), // 30
            decode(prepare("")), // 31
            decode(prepare("")), // 32
            decode(prepare("")), // 33
            decode(prepare("")), // 34
            decode(prepare("")), // 35
            decode(prepare("")), // 36
            decode(prepare("")), // 37
            decode(prepare("")), // 38
            decode(prepare("")), // 39
            decode(prepare("")), // 40
            decode(prepare("")), // 41
            decode(prepare("")), // 42
            decode(prepare("")), // 43
            decode(prepare("")), // 44
            decode(prepare("")), // 45
            decode(prepare("")), // 46
            decode(prepare("")), // 47
            decode(prepare("")), // 48
            decode(prepare("")), // 49
            decode(prepare("")), // 50
            decode(prepare("")), // 51
            decode(prepare("")), // 52
            decode(prepare("")), // 53
            decode(prepare("")), // 54
            decode(prepare("")), // 55
            decode(prepare("")), // 56
            decode(prepare("")), // 57
            decode(prepare("")), // 58
            decode(prepare("")), // 59
            decode(prepare("")), // 60
            decode(prepare("")), // 61
            decode(prepare("")), // 62
            decode(prepare("")), // 63
            decode(prepare("")), // 64
            decode(prepare("")) // 65
    };

    /**
     * Looks up the encoded key and hands any ExperimentTest found to invokeTestMethod. A missing
     * value, or a value of another kind, passes null, which makes invokeTestMethod use its default
     * method name.
     */
    public RuntimeException runTest(final String key, final ApptimizeTest test) {
        ExperimentTest experimentTest = null;
        String keyFullName = null;
        try {
            keyFullName = KeyEncoder.encode(strings[7], null, key);
            final ExperimentValue value = engine.getValue(keyFullName);
            if (value == null) {
                ApptimizeLog.debug(logTag, strings[5] + key + strings[4]);
                if (SessionManagerHolder.mode != 0) {
                    ApptimizeLog.info(logTag, strings[6] + key + strings[8]);
                }
            } else if (value instanceof ExperimentTest) {
                experimentTest = (ExperimentTest) value;
            } else {
                ApptimizeLog.info(logTag, strings[6] + key + strings[8]);
            }
        } catch (Exception e) {
            // A failure anywhere in the lookup, including in KeyEncoder, skips reflection and runs
            // baseline directly. A RuntimeException from baseline is returned rather than thrown,
            // leaving the caller to decide whether to rethrow.
            ApptimizeLog.logException(logTag, strings[9], e);
            try {
                test.baseline();
            } catch (RuntimeException exception) {
                return exception;
            }
            return null;
        }

        return invokeTestMethod(test, experimentTest, key, engine);
    }

    public ExperimentEngine getEngine() {
        return this.engine;
    }

    public ExperimentStore getStore() {
        return this.store;
    }

    public Session getSession() {
        return sessionHolder.getSession();
    }

    public void flushKey(String key) {
        engine.flushKey(key);
    }

    public void setDouble(String key, double value) {
        engine.setDouble(key, value);
    }

    public void recordDouble(String key, double value) {
        engine.recordDouble(key, value);
    }

    public void recordEvent(String key, EventData eventData, Map<String, Object> compatibilityMap) {
        // The engine gets its own shallow copy, so later changes the caller makes to its map do
        // not reach the recorded event.
        Map<String, Object> copy = new HashMap<String, Object>(compatibilityMap);
        engine.recordEvent(key, eventData, copy);
    }

    /**
     * Resolves a variable in stages. With no engine value it returns the default. If the value's
     * type differs from the variable's declared type, it returns the default and reports
     * VARIABLE_ERROR. A variable that carries a string value also needs an ExperimentStringValue
     * holding an equal string, or it takes the same default-and-report path.
     */
    @SuppressWarnings("unchecked")
    public <T> T getVariableValue(ApptimizeVar<T> variable) {
        int mode = SessionManagerHolder.mode;
        final Object defaultValue = VariableDescriptor.getDefaultValue(variable);
        final String key = VariableDescriptor.getKey(variable);
        final ExperimentValue value = engine.getValue(key);
        Object result = null;
        if (value == null) {
            ApptimizeLog.debug(logTag, strings[55] + KeyEncoder.encode(key) + strings[65]);
            result = defaultValue;
        } else if (!value.getType().equals(VariableDescriptor.getType(variable))) {
            ApptimizeLog.warn(logTag, strings[62] + KeyEncoder.encode(key) + strings[59]
                    + value.getType() + strings[57]);
            sessionHolder.getErrorReporter().report(ErrorCode.VARIABLE_ERROR);
            result = defaultValue;
        } else {
            final String stringValue = VariableDescriptor.getStringValue(variable);
            // Checked before the cast below, so the cast to ExperimentStringValue cannot fail.
            if (stringValue != null && !(value instanceof ExperimentStringValue)) {
                ApptimizeLog.warn(logTag, strings[56] + KeyEncoder.encode(key) + strings[63]);
                sessionHolder.getErrorReporter().report(ErrorCode.VARIABLE_ERROR);
                return (T) defaultValue;
            }
            if (stringValue != null) {
                final String experimentString = ((ExperimentStringValue) value).getStringValue();
                if (!stringValue.equals(experimentString)) {
                    ApptimizeLog.warn(logTag, strings[58] + KeyEncoder.encode(key) + strings[54]
                            + experimentString + strings[61]);
                    sessionHolder.getErrorReporter().report(ErrorCode.VARIABLE_ERROR);
                    return (T) defaultValue;
                }
            }
            // Reached only after every check passes, so a mismatched lookup is not reported to the
            // engine as a run.
            engine.notifyRun(key);

            // A value flagged isDefault yields the variable's own default while the shared mode is
            // zero; otherwise the engine's value is returned.
            if (value.isDefault()) {
                result = defaultValue;
                if (mode != 0) {
                    result = value.getValue();
                }
            } else {
                result = value.getValue();
            }
            ApptimizeLog.info(logTag, strings[60] + KeyEncoder.encode(key) + strings[64] + result);
            if (ApptimizeLog.verbose) {
                mode++;
                SessionManagerHolder.mode = mode;
            }
        }
        return (T) result;
    }

    public void setAttribute(String attributeID, Object attributeValue) {
        engine.setAttribute(attributeID, attributeValue);
    }

    public void setUserAttribute(UserAttributeKey key, String attributeName, Object attributeValue) {
        engine.setUserAttribute(key, attributeName, attributeValue);
    }

    public void setUserAttributes(UserAttributeKey key, Map<String, Object> attributes) {
        engine.setUserAttributes(key, attributes);
    }

    public void removeUserAttribute(UserAttributeKey key) {
        engine.removeUserAttribute(key);
    }

    public Map<String, Object> getUserAttributes(UserAttributeKey key) {
        return engine.getUserAttributes(key);
    }

    public Map<String, ApptimizeTestInfo> getTestInfos() {
        return engine.getTestInfos();
    }

    public Map<Long, Map<String, Object>> getEventsByTimestamp() {
        return engine.getEventsByTimestamp();
    }

    public String getUserId() {
        return engine.getUserId();
    }

    public void setExperimentListener(Apptimize.OnExperimentRunListener experimentListener) {
        engine.setExperimentListener(experimentListener);
    }

    // throws if any of the keys in the properties is unacceptable or has no value, and trims the values
    public static void validateProperties(Properties properties) {
        int mode = SessionManagerHolder.mode;
        Enumeration<?> propertyNames = properties.propertyNames();
        while (propertyNames.hasMoreElements()) {
            String key = (String) propertyNames.nextElement();
            // getProperty gives null when the stored value is not a String, so such an entry fails
            // just like an unknown key.
            String property = properties.getProperty(key);

            if (property == null || !allowedKeys.contains(key)) {
                // sneakyThrow raises the checked ApptimizeException without this method declaring
                // it, so the compiler never forces callers to handle it.
                throw sneakyThrow(new ApptimizeException(strings[18] + key));
            }

            // The trimmed value is written back into the same Properties. Getters called
            // afterwards, such as getLongProperty, then see values without surrounding spaces.
            properties.setProperty(key, property.trim());
            if (mode != 0) {
                break;
            }
        }

    }

    /**
     * The presence of the key in entry 11 acts as a switch: the raw value under entry 12 is
     * returned unchecked. Otherwise the value under entry 10 is translated through platformNames,
     * or null comes back if it is absent.
     */
    public static String getPlatformName(Properties properties) {
        if (properties.containsKey(strings[11])) {
            return properties.getProperty(strings[12]);
        }
        return lookupMapped(properties, strings[10], platformNames);
    }

    /**
     * Same scheme as getPlatformName, using entries 15, 14 and 13 and the environmentNames map.
     */
    public static String getEnvironmentName(Properties properties) {
        if (properties.containsKey(strings[15])) {
            return properties.getProperty(strings[14]);
        }
        return lookupMapped(properties, strings[13], environmentNames);
    }

    /**
     * Returns the value under entry 17 only when the key in entry 16 is present, otherwise null,
     * and never validates that value.
     */
    public static String getCustomKey(Properties properties) {
        if (properties.containsKey(strings[16])) {
            return properties.getProperty(strings[17]);
        }
        return null;
    }

    /**
     * Has three outcomes. An absent property gives null, and a value that is a key of map gives
     * its mapped name. Any other value throws ApptimizeException naming the property and the
     * value. With map {a=A}, the value a returns A and the value b throws.
     */
    private static String lookupMapped(Properties properties, String propertyKey,
            Map<String, String> map) {
        if (properties.containsKey(propertyKey)) {
            String key = properties.getProperty(propertyKey);
            if (!map.containsKey(key)) {
                throw sneakyThrow(new ApptimizeException(strings[19] + propertyKey
                        + strings[20] + key));
            }
            return map.get(key);
        }
        return null;
    }

    /**
     * Parses the property under entry 1 as a decimal long, and an absent property gives null. For
     * example, 250 gives 250L, while 2.5, or a number with untrimmed surrounding spaces, makes
     * Long.parseLong fail and throws a checked ApptimizeException.
     */
    public static Long getLongProperty(Properties properties) throws ApptimizeException {
        String delay = properties.getProperty(strings[1]);
        if (delay != null) {
            try {
                return Long.parseLong(delay);
            } catch (NumberFormatException e) {
                throw new ApptimizeException(strings[0]);
            }
        }
        return null;
    }

    /**
     * Has three states: null when the property is absent, otherwise Boolean.valueOf. That gives
     * true only for the text true in any letter case and false for every other text.
     */
    public static Boolean getBooleanOverride(Properties properties) {
        String apptimizeEnabled = properties.getProperty(strings[53]);
        if (apptimizeEnabled != null) {
            return Boolean.valueOf(apptimizeEnabled);
        }

        return null;
    }

    /**
     * Returns the raw value under entry 3 untrimmed unless validateProperties ran first, or null
     * when it is absent.
     */
    public static String getStringProperty(Properties properties) {
        return properties.getProperty(strings[3]);
    }

    /**
     * Unlike getBooleanOverride, an absent property reads as false rather than null.
     */
    public static boolean getEnabledFlag(Properties properties) {
        String apptimizeEnabled = properties.getProperty(strings[2]);
        if (apptimizeEnabled != null) {
            return Boolean.valueOf(apptimizeEnabled);
        }

        return false;
    }

    /**
     * Takes the method name from experimentTest, or from a default table entry when that is null.
     * A missing method, one declaring a checked exception, or one it cannot access makes baseline
     * run and null come back. A RuntimeException from the test method, or from anywhere else in
     * this body, is returned to the caller rather than thrown.
     */
    public static RuntimeException invokeTestMethod(ApptimizeTest test,
            ExperimentTest experimentTest, String key, ExperimentEngine engine) {
        int mode = SessionManagerHolder.mode;
        String methodName = strings[24];
        try {
            if (experimentTest != null) {
                methodName = experimentTest.getMethodName();
            }
            Method method;
            try {
                // getMethod finds only public methods, including inherited ones, that take no
                // parameters. A matching name with parameters or narrower access counts as
                // missing.
                method = test.getClass().getMethod(methodName);
            } catch (NoSuchMethodException e) {
                method = null;
                String guessedName = null;
                String warnMethod = methodName;
                // retry with a rewritten method name
                if (methodName.contains(strings[21])) {
                    guessedName = methodName.replace(strings[23], strings[34]);
                } else if (methodName.contains(strings[46])) {
                    guessedName = methodName.replace(strings[22], strings[32]);
                    warnMethod = guessedName;
                }
                if (guessedName != null) {
                    try {
                        method = test.getClass().getMethod(guessedName);
                        methodName = guessedName;
                    } catch (NoSuchMethodException e2) {
                        method = null;
                    }
                }
                // When neither name resolves, baseline runs in place of the experiment. An
                // exception from baseline falls through to the outer catch and is returned.
                if (method == null) {
                    ApptimizeLog.warn(logTag, strings[43] + warnMethod + strings[35] + key + strings[37]);
                    methodName = strings[30];
                    test.baseline();
                    return null;
                }
            }
            if (experimentTest != null) {
                ApptimizeLog.info(logTag, strings[50] + key + strings[40] + methodName + strings[51]);
            }
            // Any declared exception type outside RuntimeException sends the call to baseline
            // without invoking the method.
            for (Class<?> clazz : method.getExceptionTypes()) {
                if (!RuntimeException.class.isAssignableFrom(clazz)) {
                    ApptimizeLog.warn(logTag, strings[52] + methodName + strings[48] + key + strings[28]);
                    methodName = strings[47];
                    test.baseline();
                    return null;
                }
                if (mode != 0) {
                    break;
                }
            }
            // The run is reported only for a real experiment, under the key encoded with a fixed
            // table entry, and before invoking. A method that then fails has still been counted as
            // run.
            if (experimentTest != null && engine != null) {
                engine.notifyRun(KeyEncoder.encode(strings[44], null, key));
            }
            try {
                method.invoke(test);
                return null;
            } catch (IllegalAccessException e) {
                ApptimizeLog.error(logTag, strings[36] + methodName + strings[38] + key + strings[33], e);
                methodName = strings[41];
                test.baseline();
                return null;
            } catch (InvocationTargetException e) {
                // invoke wraps whatever the test method throws. A RuntimeException cause is
                // unwrapped and returned, while an Error or other cause is only logged and null is
                // returned.
                if (e.getCause() instanceof RuntimeException) {
                    ApptimizeLog.error(logTag, strings[45] + methodName + strings[27] + key + strings[29], e);
                    return (RuntimeException) e.getCause();
                }
                ApptimizeLog.error(logTag, strings[26] + methodName + strings[42] + key + strings[25], e);
                return null;
            }
        } catch (RuntimeException e) {
            // Catches RuntimeExceptions from baseline, from reflection and from logging, and
            // returns them the same way as one raised by the test method.
            ApptimizeLog.error(logTag,
                    strings[31] + methodName + strings[49] + key + strings[39], e);
            return e;
        }
    }

    /**
     * Stores the collaborators as given, without null checks; shutdown later relies on both task
     * runners being present.
     */
    public ApptimizeManager(ExperimentEngine engine, ExperimentStore store,
            SessionManagerHolder sessionManagerHolder, Context context, String appKey,
            TaskRunner backgroundTasks, TaskRunner foregroundTasks, ApptimizeOptions options) {
        int mode = SessionManagerHolder.mode;
        this.engine = engine;
        this.store = store;
        this.sessionHolder = sessionManagerHolder;
        this.appContext = context;
        this.appKey = appKey;
        this.backgroundTasks = backgroundTasks;
        this.foregroundTasks = foregroundTasks;
        this.options = options;

        // the flag is only flipped when the mode is set
        if (mode != 0) {
            ApptimizeLog.verbose = !ApptimizeLog.verbose;
        }
    }

    static {
        // Assigned when the class loads, before any instance or static helper can run.
        defaultKey = decode(prepare(""));

        // Initialize the keys that we allow to be set via Properties

        Set<String> knownKeys = new HashSet<String>();
        knownKeys.add(decode(prepare("")));
        knownKeys.add(decode(prepare("")));
        knownKeys.add(decode(prepare("")));
        knownKeys.add(decode(prepare("")));
        knownKeys.add(decode(prepare("")));
        knownKeys.add(decode(prepare("")));
        knownKeys.add(decode(prepare("")));
        knownKeys.add(decode(prepare("")));

        // The view is unmodifiable: add or remove on it throws UnsupportedOperationException, so
        // the accepted key set stays as built here.
        allowedKeys = Collections.unmodifiableSet(knownKeys);

        Map<String, String> knownPlatforms = new HashMap<String, String>();
        knownPlatforms.put(decode(prepare("")), decode(prepare("")));
        knownPlatforms.put(decode(prepare("")), decode(prepare("")));
        knownPlatforms.put(decode(prepare("")), decode(prepare("")));
        knownPlatforms.put(decode(prepare("")), decode(prepare("")));
        // Keys are the accepted setting values, and values are the names that lookupMapped returns
        // for them.
        platformNames = Collections.unmodifiableMap(knownPlatforms);

        Map<String, String> knownEnvironments = new HashMap<String, String>();
        knownEnvironments.put(decode(prepare("")), decode(prepare("")));
        knownEnvironments.put(decode(prepare("")), decode(prepare("")));
        knownEnvironments.put(decode(prepare("")), decode(prepare("")));
        knownEnvironments.put(decode(prepare("")), decode(prepare("")));
        // Built the same way as platformNames and read only through lookupMapped by
        // getEnvironmentName.
        environmentNames = Collections.unmodifiableMap(knownEnvironments);
    }

    /**
     * Shuts down the executors of both task runners, background first; nothing here waits for
     * running tasks to end.
     */
    public void shutdown() {
        backgroundTasks.getExecutor().shutdown();
        foregroundTasks.getExecutor().shutdown();
    }

    public Context getContext() {
        return appContext;
    }

    public String getAppKey() {
        return appKey;
    }

    public ApptimizeOptions getOptions() {
        return options;
    }

    /**
     * Skips the engine lookup by building an ExperimentTest from the given names. The named method
     * is then tried with the usual rename fallback, and notifyRun fires for experimentName.
     */
    public RuntimeException runTestByName(ApptimizeTest test, String experimentName,
            String methodName) {
        return invokeTestMethod(test, new ExperimentTest(experimentName, methodName, false,
                null, null), experimentName, engine);
    }

    // single characters are masked with a fixed key; an empty input is returned as it is
    private static char[] prepare(String s) {
        // The array from toCharArray is returned and is later changed in place by decode.
        char[] chars = s.toCharArray();
        int length;
        do {
            length = chars.length;
            if (length >= 2 || length == 0) {
                return chars;
            }
        } while (length == 0);
        // Reached only for a one-character input, whose single character is flipped before decode
        // applies its own key.
        chars[0] ^= 0x5d;
        return chars;
    }

    // unmasks each character with a key chosen by its position
    private static String decode(char[] chars) {
        int index = 0;
        while (index < chars.length) {
            int key;
            // The key cycles through five values by index modulo 5, so indexes 0 and 5 share key
            // 87 and indexes 3 and 8 share key 10. Applying the same XOR twice restores a
            // character.
            switch (index % 5) {
                case 0:
                    key = 87;
                    break;
                case 1:
                    key = 64;
                    break;
                case 2:
                    key = 15;
                    break;
                case 3:
                    key = 10;
                    break;
                default:
                    key = 93;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        }
        // intern returns the canonical instance, so equal decoded strings share one object.
        return new String(chars).intern();
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
        // The cast to the type variable is unchecked and erased, so the original throwable is
        // rethrown as is. Callers write throw sneakyThrow(...) only to satisfy the compiler, since
        // this method never returns.
        throw (E) thrown;
    }

}
