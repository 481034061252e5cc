package com.velvevik.acl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;

public class AServiceLoader {

	/**
	 * Instances of every provider of a service found on the class path (META-INF/services),
	 * through the class loader of the calling thread, falling back to the service's own loader.
	 * A provider that cannot be loaded is logged and left out.
	 */
	public static <S> List<S> load(Class<S> service) {
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		if (cl == null) {
			cl = service.getClassLoader();
		}
		List<S> result = new ArrayList<>();
		Iterator<S> itr = ServiceLoader.load(service, cl).iterator();
		while (true) {
			try {
				if (!itr.hasNext()) {
					break;
				}
				result.add(itr.next());
			} catch (ServiceConfigurationError e) {
				ALog.logError(e, "Cannot load a provider of '%s'.", service.getName());
			}
		}
		return result;
	}
}
