// Stand-in for the thing engine that hosts these actions: our own small version, not the engine.
package org.xmeta;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A node with a type, attributes, children and named actions. An action is a public static method
 * taking an ActionContext; what the thing does not define, its descriptors (attribute
 * "descriptor", comma separated paths) may.
 */
public class Thing {
	final Map<String, Object> attributes = new HashMap<>();
	final List<Thing> childs = new ArrayList<>();
	final Map<String, String> actions = new HashMap<>();
	final List<Thing> descriptors = new ArrayList<>();
	final Map<String, Object> cache = new ConcurrentHashMap<>();
	String type, path;

	public Thing() {
	}

	/** An empty thing that has its descriptor's actions. */
	public Thing(Thing descriptor) {
		if (descriptor != null) descriptors.add(descriptor);
	}

	public Object get(String name) {
		return attributes.get(name);
	}

	public void set(String name, Object value) {
		attributes.put(name, value);
	}

	public String getStringBlankAsNull(String name) {
		Object value = attributes.get(name);
		return value == null || value.toString().isBlank() ? null : value.toString();
	}

	public boolean getBoolean(String name) {
		return "true".equals(String.valueOf(attributes.get(name)).trim());
	}

	public List<Thing> getChilds() {
		return childs;
	}

	public List<Thing> getChilds(String type) {
		return childs.stream().filter(c -> type.equals(c.type)).toList();
	}

	/** "Type@index": the index-th child of that type, or null. */
	public Thing getThing(String typeIndex) {
		int at = typeIndex.lastIndexOf('@');
		List<Thing> list = getChilds(typeIndex.substring(0, at));
		int index = Integer.parseInt(typeIndex.substring(at + 1));
		return index < list.size() ? list.get(index) : null;
	}

	/** A deep copy that can be changed without touching this thing. */
	public Thing detach() {
		Thing copy = new Thing();
		copy.type = type;
		copy.path = path;
		copy.attributes.putAll(attributes);
		copy.actions.putAll(actions);
		copy.descriptors.addAll(descriptors);
		for (Thing child : childs) copy.childs.add(child.detach());
		return copy;
	}

	public Object getStaticCachedData(String key) {
		return cache.get(key);
	}

	public void setStaticCachedData(String key, Object value) {
		cache.put(key, value);
	}

	public Metadata getMetadata() {
		return new Metadata();
	}

	public class Metadata {
		public String getName() {
			return getStringBlankAsNull("name");
		}

		public String getPath() {
			return path;
		}

		public String getLabel() {
			String label = getStringBlankAsNull("label");
			return label == null ? getName() : label;
		}
	}

	synchronized List<Thing> descriptors() {
		String paths = getStringBlankAsNull("descriptor");
		if (descriptors.isEmpty() && paths != null) {
			for (String p : paths.split(",")) descriptors.add(World.getThing(p.trim()));
		}
		return descriptors;
	}

	Method findAction(String name) throws ReflectiveOperationException {
		String method = actions.get(name);
		if (method != null) {
			int dot = method.lastIndexOf('.');
			return Class.forName(method.substring(0, dot)).getMethod(method.substring(dot + 1), ActionContext.class);
		}
		for (Thing descriptor : descriptors()) {
			Method m = descriptor == null ? null : descriptor.findAction(name);
			if (m != null) return m;
		}
		return null;
	}

	public Object doAction(String name, ActionContext actionContext) {
		return doAction(name, actionContext, new HashMap<>());
	}

	/** Parameters as key, value, key, value... */
	public Object doAction(String name, ActionContext actionContext, Object... params) {
		Map<String, Object> map = new HashMap<>();
		for (int i = 0; i + 1 < params.length; i += 2) map.put((String) params[i], params[i + 1]);
		return doAction(name, actionContext, map);
	}

	/**
	 * Pushes a frame with the parameters and self, runs the action and pops the frame. An
	 * undefined action gives null.
	 */
	public Object doAction(String name, ActionContext actionContext, Map<String, Object> params) {
		Map<String, Object> frame = new HashMap<>(params);
		frame.put("self", this);
		actionContext.frames.get().push(frame);
		try {
			Method method = findAction(name);
			return method == null ? null : method.invoke(null, actionContext);
		} catch (InvocationTargetException e) {
			Throwable t = e.getCause();
			if (t instanceof RuntimeException r) throw r;
			if (t instanceof Error r) throw r;
			throw new ActionException(name + ": " + t, t);
		} catch (ReflectiveOperationException e) {
			throw new ActionException("action " + name + " of " + path, e);
		} finally {
			actionContext.frames.get().pop();
		}
	}
}
