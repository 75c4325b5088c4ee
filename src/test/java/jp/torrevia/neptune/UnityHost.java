package jp.torrevia.neptune;

import android.app.Activity;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The example: does Unity's part. Starts MainActivity on the Robolectric device and makes the calls
 * of a calls file (-Dcalls=FILE, by default examples/calls.tsv), one a line, tab-separated: a
 * class's full name, one of its static methods (or a method of its getInstance()), its arguments
 * (Activity parameters are not written); "wait SECONDS" lets device time pass; lines starting with # are skipped.
 * Run with: mvn test -Dtest=UnityHost
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHost {

    private static Device device;

    /** Fills the stand-in Play Store's catalogue, for the calls file. */
    public static void addProduct(String sku, String price, String title, String description) throws JSONException {
        device.playStore.addProduct(sku, price, title, description);
    }

    @Test
    public void run() throws Exception {
        device = new Device(true, true);
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "examples/calls.tsv")),
                StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            final String[] fields = line.split("\t", -1);
            if (fields[0].equals("wait")) {
                device.waitSeconds(Long.parseLong(fields[1]));
            } else {
                final Method method = find(fields);
                Object result = device.call(new Callable<Object>() {
                    public Object call() throws Exception {
                        Object target = Modifier.isStatic(method.getModifiers()) ? null
                                : method.getDeclaringClass().getMethod("getInstance").invoke(null);
                        return method.invoke(target, arguments(method, fields));
                    }
                });
                if (method.getReturnType() != void.class) {
                    System.out.println("  returned " + result);
                }
            }
            for (String message : device.messages()) {
                System.out.println("  UnitySendMessage " + message);
            }
            for (String notification : device.notifications()) {
                System.out.println("  notification " + notification);
            }
        }
    }

    private static Method find(String[] fields) throws ClassNotFoundException {
        for (Method method : Class.forName(fields[0]).getMethods()) {
            if (method.getName().equals(fields[1])) {
                int written = 0;
                for (Class<?> type : method.getParameterTypes()) {
                    written += Activity.class.isAssignableFrom(type) ? 0 : 1;
                }
                if (written == fields.length - 2) {
                    return method;
                }
            }
        }
        throw new IllegalArgumentException("no method for " + Arrays.toString(fields));
    }

    private static Object[] arguments(Method method, String[] fields) {
        List<Object> args = new ArrayList<Object>();
        int next = 2;
        for (Class<?> type : method.getParameterTypes()) {
            if (Activity.class.isAssignableFrom(type)) {
                args.add(device.activity);
            } else if (type == int.class) {
                args.add(Integer.parseInt(fields[next++]));
            } else if (type == boolean.class) {
                args.add(Boolean.parseBoolean(fields[next++]));
            } else {
                args.add(fields[next++]);
            }
        }
        return args.toArray();
    }
}
