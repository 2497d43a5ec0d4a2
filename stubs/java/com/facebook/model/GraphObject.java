// Stand-in for the Facebook Android SDK 3.x's com.facebook.model.GraphObject: a typed view of a
// JSON object in a graph answer. Factory makes an interface's getters read its properties
// (getFirstName reads "first_name"), as the SDK does.
package com.facebook.model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.util.AbstractList;
import java.util.Locale;

/**
 * Only getInnerJSONObject is declared, while the SDK's GraphObject also has cast, asMap,
 * getProperty, setProperty and removeProperty.
 */
public interface GraphObject {
	JSONObject getInnerJSONObject();

	final class Factory {
		private Factory() {
		}

		public static GraphObject create(JSONObject json) {
			return create(json, GraphObject.class);
		}

		public static <T extends GraphObject> T create(final JSONObject json, Class<T> graphObjectClass) {
			return graphObjectClass.cast(Proxy.newProxyInstance(graphObjectClass.getClassLoader(),
					new Class<?>[] { graphObjectClass }, new InvocationHandler() {
						@Override
						public Object invoke(Object proxy, Method method, Object[] args) {
							String name = method.getName();
							if (name.equals("equals"))
								return proxy == args[0];
							if (name.equals("hashCode"))
								return System.identityHashCode(proxy);
							if (name.equals("toString"))
								return json.toString();
							if (name.equals("getInnerJSONObject"))
								return json;
							// Anything but a no-argument getter throws here, while the SDK's proxy
							// also sets a property through a one-argument setter.
							if (!name.startsWith("get") || args != null)
								throw new UnsupportedOperationException(name);
							// The property name always comes from the getter's name, since the
							// SDK's @PropertyName annotation is not read here.
							String property = name.substring(3).replaceAll("([a-z0-9])([A-Z])", "$1_$2");
							return coerce(json.opt(property.toLowerCase(Locale.US)), method.getReturnType(),
									method.getGenericReturnType());
						}
					}));
		}

		public static <T> GraphObjectList<T> createList(Class<T> graphObjectClass) {
			return new ListImpl<T>(new JSONArray(), graphObjectClass);
		}

		/** A JSON value as the type a getter or list declares. */
		@SuppressWarnings("unchecked")
		static Object coerce(Object value, Class<?> type, Type genericType) {
			if (value == null || value == JSONObject.NULL)
				return null;
			if (type == GraphObjectList.class && value instanceof JSONArray) {
				Type item = genericType instanceof ParameterizedType
						? ((ParameterizedType) genericType).getActualTypeArguments()[0] : GraphObject.class;
				return new ListImpl<Object>((JSONArray) value, (Class<Object>) item);
			}
			if (GraphObject.class.isAssignableFrom(type) && value instanceof JSONObject)
				return create((JSONObject) value, (Class<GraphObject>) type);
			return type == String.class ? value.toString() : value;
		}

		private static final class ListImpl<T> extends AbstractList<T> implements GraphObjectList<T> {
			private final JSONArray array;
			private final Class<T> itemClass;

			ListImpl(JSONArray array, Class<T> itemClass) {
				this.array = array;
				this.itemClass = itemClass;
			}

			@Override
			public T get(int index) {
				return itemClass.cast(coerce(array.opt(index), itemClass, itemClass));
			}

			@Override
			public int size() {
				return array.length();
			}

			/** As in the SDK, items are added only at the end. */
			@Override
			public void add(int index, T item) {
				if (index != size())
					throw new UnsupportedOperationException("Only adding items at the end is supported");
				array.put(item instanceof GraphObject ? ((GraphObject) item).getInnerJSONObject() : item);
			}

			@Override
			public <U extends GraphObject> GraphObjectList<U> castToListOf(Class<U> graphObjectClass) {
				return new ListImpl<U>(array, graphObjectClass);
			}
		}
	}
}
