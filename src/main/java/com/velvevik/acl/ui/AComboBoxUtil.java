package com.velvevik.acl.ui;

import java.awt.Component;
import java.util.function.Consumer;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JList;

public class AComboBoxUtil {

	private AComboBoxUtil() {
	}

	/**
	 * A label renderer that knows the value it renders; a setRenderer customizer sets its text,
	 * icon etc. from getValue().
	 */
	public static class Renderer<T> extends DefaultListCellRenderer {
		private static final long serialVersionUID = 1L;
		protected T mValue;

		public T getValue() {
			return mValue;
		}
	}

	/**
	 * Renders the items of cbo as labels that customizer adjusts for each non-null value, e.g.
	 * r -> r.setText(r.getValue().getDesc()).
	 */
	public static <T> void setRenderer(JComboBox<T> cbo, final Consumer<Renderer<T>> customizer) {
		cbo.setRenderer(new Renderer<T>() {
			private static final long serialVersionUID = 1L;

			@SuppressWarnings("unchecked")
			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
					boolean cellHasFocus) {
				super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				mValue = (T) value;
				if (value != null)
					customizer.accept(this);
				return this;
			}
		});
	}

	/**
	 * Typing in the (closed or open) combo box selects the first item whose text starts with
	 * the characters typed in quick succession, e.g. "ab" selects "Abc" after "A...".
	 */
	public static void setupKeySearch(JComboBox<?> cbo) {
		cbo.setKeySelectionManager(new JComboBox.KeySelectionManager() {
			private static final long RESET_MS = 1000;
			private String mPrefix = "";
			private long mLastTime = 0;

			@Override
			public int selectionForKey(char key, ComboBoxModel<?> model) {
				long now = System.currentTimeMillis();
				if (now - mLastTime > RESET_MS)
					mPrefix = "";
				mLastTime = now;
				mPrefix += Character.toLowerCase(key);
				int n = model.getSize();
				Object sel = model.getSelectedItem();
				int start = 0;
				for (int i = 0; i < n; i++) {
					if (model.getElementAt(i) == sel) {
						start = mPrefix.length() == 1 ? i + 1 : i;
						break;
					}
				}
				for (int k = 0; k < n; k++) {
					int i = (start + k) % n;
					Object o = model.getElementAt(i);
					if (o != null && o.toString().toLowerCase().startsWith(mPrefix))
						return i;
				}
				return -1;
			}
		});
	}
}
