/*
 * Renders list entries that are Device or DevicePath objects as this single reused label, showing
 * the device's name and its icon. For a path, the tooltip shows the full path, and a fixed last
 * device is shown disabled. When built with true, devices with more than one hierarchical instance
 * get an icon decorated with a "more" marker. Each decorated icon is built once per base icon and
 * cached. Any other value is shown by its toString text.
 */
package com.velvevik.orbit.ui;

import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.ui.ADecoratedIcon;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.orbit.DevicePath;
import com.velvevik.tools.dbexplorer.DbExplorerPanel;

import java.awt.Component;
import java.util.HashMap;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

public class DeviceListCellRenderer extends JLabel implements ListCellRenderer<Object> {
    
    protected boolean mIndicateMultiplePaths = false;
    /**
     * Cache from base icon to its decorated form, so the same decorated icon is reused on every
     * repaint.
     */
    protected HashMap<Icon, Icon> mMultiInstIcons = new HashMap<Icon, Icon>();
    protected Icon mMultiIcon = UIUtil.ICON_MORE;
    
    public DeviceListCellRenderer() {
        this(false);
    }
    
    public DeviceListCellRenderer(boolean indicateMultiplePaths) {
        mIndicateMultiplePaths = indicateMultiplePaths;
    }
    
    @Override
    public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {

        // Selection colours are set before the type check, so they apply to every value.
        if (isSelected) {
            setBackground(list.getSelectionBackground());
            setForeground(list.getSelectionForeground());
        } else {
            setBackground(list.getBackground());
            setForeground(list.getForeground());
        }

        if ((value instanceof Device) || (value instanceof DevicePath)) {
            setEnabled(list.isEnabled());
            setFont(list.getFont());

            Device d;
            // For a path, the last device is the one rendered.
            if (value instanceof DevicePath) {
                DevicePath p = (DevicePath) value;
                d = p.getLast();
                setToolTipText(p.toString());
                setText(d.getName());
                if (d.getIsFixed()) {
                    setEnabled(false);
                }
            } else {
                d = (Device) value;
                setText(d.getName());
            }

            Icon icon = DbExplorerPanel.getIconForDevice(d);
            if (mIndicateMultiplePaths) {
                // check to see how many paths there are.
                int count = 0;
                Iterable<DevicePath> paths = d.getHierarchicalInstances();
                for (DevicePath p : paths) {
                    count++;
                    if (count > 1) {
                        break;
                    }
                }
                if (count > 1) {
                    icon = getMultiInstIcon(icon);
                }
            }
            setIcon(icon);
            setOpaque(true);
        } else {
            setText(value.toString());
        }

        return this;
    }

    /**
     * Looks up the decorated icon for this base icon, creating and caching it on first use.
     */
    protected Icon getMultiInstIcon(Icon in) {
        Icon out = mMultiInstIcons.get(in);
        if (out == null) {
            out = new ADecoratedIcon(in, mMultiIcon);
            mMultiInstIcons.put(in, out);
        }
        return out;
    }
}
