package com.velvevik.acl.ui;

import java.awt.Component;
import java.util.Objects;

import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * A combo box that shows AComboBoxItems with their icon and text (other items as usual).
 */
public class AComboBox<E> extends JComboBox<E> {
	private static final long serialVersionUID = 1L;

	/** An entry with display text, an optional icon and the value it stands for. */
	public static class AComboBoxItem {
		protected final String mText;
		protected final Icon mIcon;
		protected final Object mKey;

		public AComboBoxItem(String text, Icon icon, Object key) {
			mText = text;
			mIcon = icon;
			mKey = key;
		}

		public String getText() {
			return mText;
		}

		public Icon getIcon() {
			return mIcon;
		}

		public Object getKey() {
			return mKey;
		}

		@Override
		public String toString() {
			return mText;
		}

		@Override
		public boolean equals(Object o) {
			if (!(o instanceof AComboBoxItem))
				return false;
			AComboBoxItem i = (AComboBoxItem) o;
			return Objects.equals(mText, i.mText) && Objects.equals(mKey, i.mKey);
		}

		@Override
		public int hashCode() {
			return Objects.hash(mText, mKey);
		}
	}

	/** Renders AComboBoxItems with icon and text. */
	public static class ItemRenderer extends DefaultListCellRenderer {
		private static final long serialVersionUID = 1L;

		@Override
		public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
				boolean cellHasFocus) {
			super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			if (value instanceof AComboBoxItem) {
				setText(((AComboBoxItem) value).getText());
				setIcon(((AComboBoxItem) value).getIcon());
			}
			return this;
		}
	}

	public AComboBox() {
		super();
		init();
	}

	public AComboBox(E[] items) {
		super(items);
		init();
	}

	@SuppressWarnings("unchecked")
	private void init() {
		setRenderer((ListCellRenderer<? super E>) (ListCellRenderer<?>) new ItemRenderer());
	}

	/** The selected item, typed as the items are. */
	@Override
	@SuppressWarnings("unchecked")
	public E getSelectedItem() {
		return (E) super.getSelectedItem();
	}

	/** The item whose key equals key, selected; false (selection unchanged) when none has it. */
	public boolean setSelectedKey(Object key) {
		for (int i = 0; i < getItemCount(); i++) {
			E item = getItemAt(i);
			if (item instanceof AComboBoxItem && Objects.equals(((AComboBoxItem) item).getKey(), key)) {
				setSelectedIndex(i);
				return true;
			}
		}
		return false;
	}
}
