/*
 * Keeps a global list of die decorators in registration order. get returns the first decorator
 * whose name() equals the argument, so the earliest wins among duplicates, and returns null when
 * none matches.
 */
package com.velvevik.orbit.iov;

import java.util.LinkedList;

public class IOViewDieDecoratorRegistry
{
	protected static LinkedList<IOViewDieDecorator> decorators = new LinkedList<>();
	
	public static void add(IOViewDieDecorator decorator)
	{
		decorators.add(decorator);
	}
	
	public static LinkedList<IOViewDieDecorator> getDecorators() { return decorators; }
	
	public static IOViewDieDecorator get(String name)
	{
		for (IOViewDieDecorator decorator: decorators)
			if (decorator.name().equals(name))
				return decorator;
		return null;
	}
}
