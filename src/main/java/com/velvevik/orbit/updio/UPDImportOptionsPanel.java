/*
 * Builds a panel of three optional import settings, each a checkbox that enables its own control:
 * a root device name, a device template prefix and a substrate type. The shared mEnableControls
 * listener keeps each control's enabled state in step with its checkbox. It also puts the name and
 * the substrate back to their defaults when their box is cleared. The getters treat a disabled
 * text field as not set. Whether the import is UPD or Speed decides the border title, the default
 * root name and whether Die is offered.
 */
package com.velvevik.orbit.updio;

import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.ui.AComboBox;
import com.velvevik.acl.ui.AComboBox.AComboBoxItem;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.tools.dbexplorer.DBEResources;

import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class UPDImportOptionsPanel extends JPanel
{
    JCheckBox mCbRootDevName;
    JTextField mTxtRootDevName;                        // Root design name

    JCheckBox mCbDevTmpltPrefix;
    JTextField mTxtDevTmpltPrefix;                        // root prefix name

    JCheckBox mCbSubstrate;
    AComboBox<AComboBoxItem> mCoSubstrate;  // type of the root device
    boolean mIsUpd = false;

    public UPDImportOptionsPanel(boolean isUpd, DeviceTemplate.Type t)
    {
        super();
        // Must be set before the name field is built, because getDefaultRootDevname reads it.
        mIsUpd = isUpd;

        this.setBorder(BorderFactory.createTitledBorder((isUpd ? "UPD" : "Speed") + " Import options"));
        GridBagManager l = new GridBagManager(this);
        {
            mCbRootDevName = new JCheckBox("Root device name");
            l.add(mCbRootDevName, GridBagManager.LEFT_REMAINX.noInsets());
            l.newline();
            l.indent();
            mTxtRootDevName = new JTextField(getDefaultRootDevname(), 8);
            l.add(mTxtRootDevName, GridBagManager.FILLX.insets(0, 0, 0, 4));
            mCbRootDevName.addActionListener(mEnableControls);
            // setSelected fires no action event, so the enabled state is first brought in line in
            // addNotify.
            mCbRootDevName.setSelected(true);
        }
        {
            l.newline();
            mCbDevTmpltPrefix = new JCheckBox("Device template prefix");
            l.add(mCbDevTmpltPrefix, GridBagManager.LEFT_REMAINX.noInsets());
            l.newline();
            l.indent();
            mTxtDevTmpltPrefix = new JTextField(8);
            l.add(mTxtDevTmpltPrefix, GridBagManager.FILLX.insets(0, 0, 0, 4));
            mCbDevTmpltPrefix.addActionListener(mEnableControls);
        }
        {
            l.newline();
            AComboBoxItem p = new AComboBoxItem("Package", DBEResources.ICON_PACKAGE, DeviceTemplate.Type.PACKAGE);
            AComboBoxItem b = new AComboBoxItem("Board", DBEResources.ICON_BOARD, DeviceTemplate.Type.BOARD);
            AComboBoxItem d = new AComboBoxItem("Die", DBEResources.ICON_DIE, DeviceTemplate.Type.DIE);
            mCbSubstrate = new JCheckBox("Substrate type");
            l.add(mCbSubstrate, GridBagManager.FILLX.insets(0, 0, 0, 4));
            l.newline();
            l.indent();
            // A UPD import can also choose Die, while a Speed import offers only Package and
            // Board.
            if (isUpd)
                mCoSubstrate = new AComboBox<>(new AComboBoxItem[]{p, b, d});
            else
                mCoSubstrate = new AComboBox<>(new AComboBoxItem[]{p, b});
            l.add(mCoSubstrate, GridBagManager.LEFT_REMAINX.noInsets());
            mCbSubstrate.addActionListener(mEnableControls);

            // set default substrate type
            int substrateIndex = -1;
            // Selects the entry whose key equals t. If t is not offered, for example DIE in a
            // Speed import, the index stays -1.
            for (int i = 0; i < mCoSubstrate.getItemCount(); i++)
            {
                DeviceTemplate.Type st = (DeviceTemplate.Type) mCoSubstrate.getItemAt(i).getKey();
                if (st == t)
                {
                    substrateIndex = i;
                    break;
                }
            }
            mCoSubstrate.setSelectedIndex(substrateIndex);
        }
        l.addFillY();
    }

    @Override
    public void addNotify()
    {
        super.addNotify();
        // Runs once the panel joins a displayable hierarchy so the initial enablement matches the
        // checkboxes. The listener never reads its event, so passing null is fine.
        mEnableControls.actionPerformed(null); // Update enable/disable

    }

    public String getRootDeviceName()
    {
        // A disabled field means the option is off, so "" is returned whatever text the field
        // holds.
        if (!mTxtRootDevName.isEnabled()) return "";
        return mTxtRootDevName.getText();
    }

    public String getDeviceTemplatePrefix()
    {
        if (!mTxtDevTmpltPrefix.isEnabled()) return "";
        return mTxtDevTmpltPrefix.getText();
    }

    public DeviceTemplate.Type getTemplateType()
    {
        return ((DeviceTemplate.Type)(((AComboBoxItem) mCoSubstrate.getSelectedItem()).getKey()));
    }

    protected String getDefaultRootDevname()
    {
        return mIsUpd ? "UPDDesign" : "SPDDesign";
    }

    /**
     * The enabled-and-unchecked test catches a box that was just cleared. For example, after
     * typing "Top" and unchecking the root name box, the text returns to the default and the field
     * is disabled. The substrate combo likewise falls back to index 0, Package. The prefix field
     * is disabled but keeps its text, which its getter then ignores.
     */
    protected ActionListener mEnableControls = e -> {

        // Keep un-edited defaults in sync.

        if (mTxtRootDevName.isEnabled() && !mCbRootDevName.isSelected())
            mTxtRootDevName.setText(getDefaultRootDevname());

        if (mCoSubstrate.isEnabled() && !mCbSubstrate.isSelected())
            mCoSubstrate.setSelectedIndex(0);

        mTxtRootDevName.setEnabled(mCbRootDevName.isSelected());
        mTxtDevTmpltPrefix.setEnabled(mCbDevTmpltPrefix.isSelected());
        mCoSubstrate.setEnabled(mCbSubstrate.isSelected());
    };

}
