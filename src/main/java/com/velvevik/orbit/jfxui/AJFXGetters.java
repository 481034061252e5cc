package com.velvevik.orbit.jfxui;

import javafx.scene.Node;
import javafx.scene.control.ContextMenu;

/** This nested namespace class holds a few generic functors and such
 * for more easily writing listener and other data management code,
 * much in the STL mode of algorithms versus loops and procedural
 * glue code.
 */
public class AJFXGetters
{
	/**
	 * Holder of interfaces only; never instantiated.
	 */
	private AJFXGetters() {}
	
	/** Callback to obtain a text item from a given argument.  The
	 * intended use is on an single-argument, enclosing 'this'
	 * class instance:
	 * 		this(myListener::getText);
	 * 
	 * @param <I>	The input, supplier-argument type.
	 */
	public interface TextGetter<I> {
		String get(I obj);
	}

	/** Callback to obtain some canonical display value.
	 * 
	 * @param <I>  The input type used to decide the right value
	 * @param <V> The type of the output value from this functor, perhaps a string.
	 */
	public interface ValueGetter<I, V> {
		V get(I item);
	}

	/** Callback to obtain some visual cell item from a tree cell
	 * 
	 * @param <I> The input object type to use to produce the cell's rich display content
	 */
	public interface GraphicGetter<I> {
		Node get(I item);
	}

	/**
	 * Supplies the context menu to show for the given item. Like the others, it has one method, so
	 * a lambda or method reference fits.
	 */
	public interface ContextMenuGetter<I> {
		ContextMenu get(I item);
	}
}
