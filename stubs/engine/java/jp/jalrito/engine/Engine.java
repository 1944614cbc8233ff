/*
 * Stand-in for the game's native engine, which is not rebuilt here. The Robolectric shadows in
 * this package answer the native methods of the Java side: a Set...JavaObject call keeps the
 * object that registered, every other call is kept with its arguments, in order, and mainRend
 * answers 60, the frame rate that GLRenderer paces for.
 */
package jp.jalrito.engine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Engine {
	/** The object that each Set...JavaObject call registered, under that call's name. */
	public static final Map<String, Object> registered = new ConcurrentHashMap<String, Object>();
	/** Every other call as { name, arguments... }, in the order the engine got them. */
	public static final List<Object[]> calls = Collections.synchronizedList(new ArrayList<Object[]>());

	static void register(String name, Object javaObject) {
		registered.put(name, javaObject);
	}

	static void call(String name, Object... args) {
		Object[] call = new Object[args.length + 1];
		call[0] = name;
		System.arraycopy(args, 0, call, 1, args.length);
		calls.add(call);
	}

	/** The calls of that name, in order. */
	public static List<Object[]> calls(String name) {
		List<Object[]> found = new ArrayList<Object[]>();
		synchronized (calls) {
			for (Object[] call : calls) {
				if (call[0].equals(name)) {
					found.add(call);
				}
			}
		}
		return found;
	}

	public static void clear() {
		registered.clear();
		calls.clear();
	}
}
