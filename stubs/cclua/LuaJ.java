// Stand-in for the engine's Lua bridge. What Lua would receive is printed, one line each, to
// standard output (and kept in received); callStaticMethod is Lua's luaj.callStaticMethod: a
// static Java method called by class name, method name and arguments.
package cclua;

import com.alibaba.fastjson.JSON;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public final class LuaJ {
    public static final List<String> received = Collections.synchronizedList(new ArrayList<String>());

    private LuaJ() {
    }

    private static void deliver(String line) {
        received.add(line);
        System.out.println(line);
    }

    public static void invokeOnce(int callbackId, String args) {
        deliver("callback " + callbackId + " " + args);
    }

    public static void dispatchEvent(String key, String value) {
        deliver("event " + key + " " + value);
    }

    public static void invoke(long callbackId, String where, HashMap<String, Object> msg) {
        deliver("callback " + callbackId + " " + where + " " + JSON.toJSONString(msg));
    }

    /** Arguments are Lua's values: strings, numbers and booleans, converted to the method's types. */
    public static Object callStaticMethod(String className, String methodName, Object[] args) throws Exception {
        // Unlike Cocos2d-x's luaj.callStaticMethod, which takes a JNI signature to pick the
        // method, this stub takes no signature and calls the first public static method whose name
        // and argument count match; with two such overloads, which one runs depends on getMethods'
        // unspecified order.
        for (Method m : Class.forName(className).getMethods()) {
            if (!m.getName().equals(methodName) || !Modifier.isStatic(m.getModifiers())
                    || m.getParameterCount() != args.length) {
                continue;
            }
            Class<?>[] types = m.getParameterTypes();
            Object[] values = new Object[args.length];
            for (int i = 0; i < args.length; i++) {
                values[i] = convert(args[i], types[i]);
            }
            return m.invoke(null, values);
        }
        throw new NoSuchMethodException(className + "." + methodName + " with " + args.length + " arguments");
    }

    private static Object convert(Object value, Class<?> type) {
        if (type == String.class) {
            return value == null ? null : value.toString();
        }
        if (type == boolean.class || type == Boolean.class) {
            return value instanceof Boolean ? value : Boolean.valueOf(value.toString());
        }
        Number n = value instanceof Number ? (Number) value : Double.valueOf(value.toString());
        if (type == int.class || type == Integer.class) {
            return n.intValue();
        }
        if (type == long.class || type == Long.class) {
            return n.longValue();
        }
        if (type == float.class || type == Float.class) {
            return n.floatValue();
        }
        return n.doubleValue();
    }
}
