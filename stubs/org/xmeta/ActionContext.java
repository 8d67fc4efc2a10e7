// Stand-in for the thing engine that hosts these actions: our own small version, not the engine.
package org.xmeta;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The variables of a run: the frames that doAction pushes (a stack per thread), below them the
 * base that put writes to, and the global map g().
 */
public class ActionContext {
	final Map<String, Object> base = Collections.synchronizedMap(new HashMap<>());
	final Map<String, Object> global = Collections.synchronizedMap(new HashMap<>());
	final ThreadLocal<ArrayDeque<Map<String, Object>>> frames = ThreadLocal.withInitial(ArrayDeque::new);

	public Object get(String key) {
		for (Map<String, Object> frame : frames.get()) {
			if (frame.containsKey(key)) return frame.get(key);
		}
		return base.containsKey(key) ? base.get(key) : global.get(key);
	}

	public Object getObject(String key) {
		return get(key);
	}

	public Object put(String key, Object value) {
		return base.put(key, value);
	}

	/** The current call's frame, or the base outside any call. */
	public Map<String, Object> peek() {
		Map<String, Object> frame = frames.get().peek();
		return frame == null ? base : frame;
	}

	public Map<String, Object> g() {
		return global;
	}
}
