/*
 * Keeps one process-wide list of column-view decorators, registered in order and looked up by
 * name.
 */
package com.velvevik.orbit.colView;

import java.util.LinkedList;

public class ColViewDecoratorRegistry {
	protected static LinkedList<ColViewDecorator> decorators = new LinkedList<ColViewDecorator>();

	public static void add(ColViewDecorator decorator) {
		decorators.add(decorator);
	}

	public static LinkedList<ColViewDecorator> getDecorators() {
		return decorators;
	}

	/**
	 * Returns the first decorator with this name, so later duplicates are never found; null when
	 * none matches.
	 */
	public static ColViewDecorator get(String name) {
		for (ColViewDecorator decorator : decorators) {
			if (decorator.name().equals(name)) {
				return decorator;
			}
		}
		return null;
	}
}
