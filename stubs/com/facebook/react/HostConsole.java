// Stand-in for the React Native host's JavaScript side: reads console lines and calls the registered
// modules' @ReactMethods as JavaScript would, printing each promise's result; other lines go to the
// commands that the launcher adds (system and push deliveries, time, quit).
package com.facebook.react;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import org.json.JSONArray;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;

public class HostConsole {
    public interface Command {
        void run(String argument) throws Exception;
    }

    private final ReactInstanceManager mInstanceManager;
    private final Map<String, Command> mCommands = new LinkedHashMap<>();

    public HostConsole(ReactInstanceManager instanceManager) {
        mInstanceManager = instanceManager;
    }

    public void command(String name, Command command) {
        mCommands.put(name, command);
    }

    public static String shorten(Object value) {
        String text = (value instanceof String ? (String) value : Arguments.toJson(value)).replace("\n", "\\n");
        return text.length() <= 300 ? text : text.substring(0, 100) + "... (" + text.length() + " chars)";
    }

    /** Runs one console line. */
    public void handle(String line) throws Exception {
        line = line.trim();
        if (line.isEmpty() || line.startsWith("#")) {
            return;
        }
        int space = line.indexOf(' ');
        String head = space < 0 ? line : line.substring(0, space);
        String argument = space < 0 ? "" : line.substring(space + 1).trim();
        Command command = mCommands.get(head);
        if (command != null) {
            command.run(argument);
        } else if (head.contains(".")) {
            call(head.substring(0, head.indexOf('.')), head.substring(head.indexOf('.') + 1),
                    new JSONArray(argument.isEmpty() ? "[]" : argument));
        } else {
            System.out.println("unknown command " + head + "; commands: <Module>.<method> [args], "
                    + String.join(", ", mCommands.keySet()));
        }
    }

    private void call(String moduleName, String methodName, JSONArray arguments) throws Exception {
        NativeModule module = null;
        for (NativeModule candidate : mInstanceManager.getNativeModules()) {
            if (candidate.getName().equals(moduleName)) {
                module = candidate;
            }
        }
        if (module == null) {
            System.out.println("no module " + moduleName);
            return;
        }
        String call = moduleName + "." + methodName;
        if (methodName.equals("getConstants")) {
            System.out.println("constants " + moduleName + " " + shorten(((ReactContextBaseJavaModule) module).getConstants()));
            return;
        }
        for (Method method : module.getClass().getMethods()) {
            if (!method.getName().equals(methodName) || !method.isAnnotationPresent(ReactMethod.class)) {
                continue;
            }
            Class<?>[] types = method.getParameterTypes();
            boolean hasPromise = types.length > 0 && types[types.length - 1] == Promise.class;
            if (types.length - (hasPromise ? 1 : 0) != arguments.length()) {
                continue;
            }
            Object[] values = new Object[types.length];
            for (int i = 0; i < arguments.length(); i++) {
                Object value = Arguments.fromJson(arguments.get(i));
                values[i] = value instanceof Number ? number((Number) value, types[i]) : value;
            }
            if (hasPromise) {
                values[types.length - 1] = new PrintingPromise(call);
            }
            try {
                method.invoke(module, values);
                if (!hasPromise) {
                    System.out.println("called " + call);
                }
            } catch (InvocationTargetException e) {
                System.out.println("error " + call + " " + e.getCause());
            }
            return;
        }
        System.out.println("no @ReactMethod " + call + " taking " + arguments.length() + " arguments");
    }

    private static Object number(Number value, Class<?> type) {
        if (type == int.class || type == Integer.class) {
            return value.intValue();
        }
        if (type == long.class || type == Long.class) {
            return value.longValue();
        }
        if (type == float.class || type == Float.class) {
            return value.floatValue();
        }
        return value.doubleValue();
    }

    private static class PrintingPromise implements Promise {
        private final String mCall;

        PrintingPromise(String call) {
            mCall = call;
        }

        @Override
        public void resolve(Object value) {
            System.out.println("resolve " + mCall + " " + shorten(value));
        }

        @Override
        public void reject(String code, Throwable throwable) {
            System.out.println("reject " + mCall + " " + code + ": " + throwable);
        }

        @Override
        public void reject(Throwable throwable) {
            System.out.println("reject " + mCall + " " + throwable);
        }
    }
}
