/**
 * Stand-in for the portal's implementations of its kernel interfaces: models whose properties
 * live in a map, and services whose called methods are those of a plain object.
 */
package as.asac.newsletter.standin;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

public class Proxies {

	/**
	 * getX() and isX() read the value "x" of the key-value pairs, setX(v) writes it, and a
	 * method named in extras is computed from the call's arguments.
	 */
	public static <T> T model(Class<T> modelClass, Map<String, Function<Object[], Object>> extras,
		Object... keyValues) {

		Map<String, Object> values = new HashMap<>();

		for (int i = 0; i < keyValues.length; i += 2) {
			values.put((String)keyValues[i], keyValues[i + 1]);
		}

		return modelClass.cast(Proxy.newProxyInstance(
				Proxies.class.getClassLoader(), new Class<?>[] {modelClass},
				(proxy, method, args) -> {
					String name = method.getName();

					if (extras.containsKey(name)) {
						return extras.get(name).apply(args);
					}
					else if (name.equals("hashCode")) {
						return System.identityHashCode(proxy);
					}
					else if (name.equals("equals")) {
						return proxy == args[0];
					}
					else if (name.startsWith("set") && (args != null) && (args.length == 1)) {

						return values.put(_property(name, 3), args[0]);
					}

					Object value = values.get(_property(name, name.startsWith("is") ? 2 : 3));

					if ((value == null) && method.getReturnType().isPrimitive()) {
						return Array.get(Array.newInstance(method.getReturnType(), 1), 0);
					}

					return value;
				}));
	}

	/**
	 * A service whose methods run the implementation's public method of the same signature.
	 */
	public static <T> T service(Class<T> serviceClass, Object implementation,
		Class<?>... moreServiceClasses) {

		Class<?>[] serviceClasses = new Class<?>[moreServiceClasses.length + 1];

		serviceClasses[0] = serviceClass;

		System.arraycopy(moreServiceClasses, 0, serviceClasses, 1, moreServiceClasses.length);

		return serviceClass.cast(Proxy.newProxyInstance(
				Proxies.class.getClassLoader(), serviceClasses,
				(proxy, method, args) -> invoke(implementation, method, args)));
	}

	protected static Object invoke(Object target, Method method, Object[] args)
		throws Throwable {

		Method targetMethod;

		try {
			targetMethod = target.getClass().getMethod(
				method.getName(), method.getParameterTypes());
		}
		catch (NoSuchMethodException noSuchMethodException) {
			throw new UnsupportedOperationException("Not in the stand-in: " + method);
		}

		targetMethod.setAccessible(true);

		try {
			return targetMethod.invoke(target, args);
		}
		catch (InvocationTargetException invocationTargetException) {
			throw invocationTargetException.getCause();
		}
	}

	private static String _property(String methodName, int prefixLength) {
		return Character.toLowerCase(methodName.charAt(prefixLength)) +
			methodName.substring(prefixLength + 1);
	}

}
