/*
 * Builds the JVM startup settings page: a maximum-memory selector on every platform and, on
 * Windows only, a graphics-acceleration checkbox. load() fills both controls from ConfigJvmArgs.
 * validateInput() checks only the memory entry. save() writes the memory value first and the
 * graphics choice second, and stops at the first failed write. The nested MaxMemorySelector keeps
 * its text field enabled only while its checkbox is ticked and refreshes an italic hint line on
 * every checkbox or text change, while static helpers give the accepted range in MB and format
 * sizes for display.
 */
package com.velvevik.orbit.ui.settings;

import static com.velvevik.acl.ui.GridBagManager.FILLX_REMAINX;
import static com.velvevik.acl.ui.GridBagManager.LEFT;
import static com.velvevik.acl.ui.GridBagManager.LEFT_REMAINX;

import com.velvevik.acl.APlatformUtil;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.platform.ConfigJvmArgs;
import com.velvevik.acl.ui.ADocumentListener;
import com.velvevik.acl.ui.AFieldValidator;
import com.velvevik.acl.ui.GridBagManager;

import java.awt.Component;
import java.awt.Font;
import java.text.DecimalFormat;
import java.util.Optional;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class JvmArgumentsPanel extends JPanel implements SettingsPanel
{
    /**
     * Supplies the page name shown in the settings list and builds a new panel each time it is
     * asked.
     */
    public static class Factory implements SettingsPanel.Factory
    {
        @Override
        public String getName()
        {
            return "JVM Startup";
        }

        @Override
        public SettingsPanel createPanel()
        {
            return new JvmArgumentsPanel();
        }
    }

    protected MaxMemorySelector mMaxMem;
    /**
     * Stays null off Windows, and load() and save() then skip the graphics setting entirely.
     */
    protected JCheckBox mCbDisableGfxAccel = null;

    protected JvmArgumentsPanel()
    {
        GridBagManager l = GridBagManager.layout(this);

        mMaxMem = l.addNl(new MaxMemorySelector(), LEFT_REMAINX.noInsets());

        if (APlatformUtil.isWindowsPlatform()) {
            mCbDisableGfxAccel = l.addNl(
                    new JCheckBox("Enable graphics acceleration"), LEFT.insetVert(0));
            mCbDisableGfxAccel.setToolTipText(
                    "<html>Enabling accleration can significantly enhance drawing performance but may cause display issues."
                    + "<br>Please verify that the latest display drivers are installed.");
        }
    }

    @Override
    public Component getComponent()
    {
        return this;
    }

    @Override
    public void load()
    {
        mMaxMem.loadData();
        // With no configured value the box starts ticked, the same true default that save()
        // assumes when no non-user value exists.
        if (mCbDisableGfxAccel != null)
            mCbDisableGfxAccel.setSelected(ConfigJvmArgs.getConfiguredWinGfxD3d().orElse(true));
    }

    @Override
    public boolean validateInput()
    {
        try {
            mMaxMem.validateData();
            return true;
        }
        catch (AFieldValidator.AFieldValidationException e) {
            return false;
        }
    }

    @Override
    public boolean save()
    {   // Persist configuration to file
        // A failed memory save returns before the graphics setting is touched, so none of it is
        // written.
        if (!mMaxMem.saveData())
            return false;

        if (mCbDisableGfxAccel != null) {
            boolean newVal = mCbDisableGfxAccel.isSelected();
            Optional<Boolean> curNonUserVal = ConfigJvmArgs.getConfiguredWinGfxD3dNonUser();
            // A user value is stored only when it differs from the non-user value, or from true
            // when there is none; otherwise an empty Optional clears the user entry. Example: with
            // no non-user value, a ticked box gives empty and a cleared box gives
            // Optional.of(false); with a non-user value of false, a cleared box gives empty.
            Optional<Boolean> newUserVal = curNonUserVal.isPresent() ?
                    ((curNonUserVal.get() == newVal) ? Optional.empty() : Optional.of(newVal)) :
                    ((newVal == true) ? Optional.empty() : Optional.of(newVal));
            if (!ConfigJvmArgs.setConfiguredWinGfxD3dUser(newUserVal))
                return false;
        }

        return true;
    }

    /**
     * Combines a checkbox, an MB text field and a message label; a ticked box with a valid number
     * is a user maximum, while an unticked box yields 0, meaning no user setting.
     */
    protected static class MaxMemorySelector extends JPanel
    {
        protected JCheckBox mCbSetMaxMem;
        protected JTextField mTxtVal;
        protected JLabel mLblMsg;

        public MaxMemorySelector()
        {
            GridBagManager l = new GridBagManager(this);

            mCbSetMaxMem = l.add(new JCheckBox("Specify available memory:"), LEFT.insetVert(0));
            mTxtVal = l.add(new JTextField(6), LEFT.insetVert(0));
            l.addFillX();

            l.newline();
            mLblMsg = l.add(new JLabel(), FILLX_REMAINX.indent().insetTop(0));
            Font msgFont = mLblMsg.getFont();
            mLblMsg.setFont(msgFont.deriveFont(Font.ITALIC, msgFont.getSize2D() - 2));

            mCbSetMaxMem.setToolTipText("<html>Deslect to use a default maximum memory value, "
                    + "select to specify the maximum amount of memory the application can use.");
            mTxtVal.setToolTipText(
                    "<html>The maximum amount of memory available to the application."
                            + "<br>Setting this value larger than available physical memory can result in slow performance."
                            + "<br>Setting it too small can result in out-of-memory errors.");

            mCbSetMaxMem.addActionListener(e -> update());
            mTxtVal.getDocument().addDocumentListener(
                    ADocumentListener.create(e -> update()));

            // Fixes the minimum size to the layout as it stands here, before any message text has
            // been set.
            setMinimumSize(getPreferredSize());

            // setValue(0) unticks the box; update() then finds the field still enabled, disables
            // it and, if no user value is configured, copies the non-user maximum into the field.
            setValue(0);
            update();
        }

        public void loadData()
        {
            // A missing user value maps to 0, which unticks the box but leaves any text already in
            // the field.
            setValue(ConfigJvmArgs.getConfiguredMaxMemUser().orElse(0));
        }

        public boolean saveData()
        {
            // Validation is repeated here so saveData() refuses invalid input even when
            // validateInput() was not called first.
            try {
                validateData();
            }
            catch (AFieldValidator.AFieldValidationException e) {
                return false;
            }

            ConfigJvmArgs.setConfiguredMaxMemUser(getValue());
            return true;
        }

        protected void setValue(int size)
        {
            mCbSetMaxMem.setSelected(size > 0);
            // Text is written only for positive sizes, so after setValue(0) the field keeps
            // whatever it held before.
            if (size > 0)
                mTxtVal.setText("" + size);
        }

        protected int getValue()
        {
            if (!mCbSetMaxMem.isSelected())
                return 0;

            String txt = mTxtVal.getText();
            Integer i = AUtil.parseInt(txt);
            // Unparseable or negative text yields 0, the same result as an unticked box.
            if ((i != null) && (i >= 0))
                return i;
            else
                return 0;
        }

        protected void update()
        {
            boolean enabled = mCbSetMaxMem.isSelected();

            // Tracking the change lets the non-user fill-in at the end run only on the transition
            // to unticked, not on every keystroke.
            boolean updateEnabled = (enabled != mTxtVal.isEnabled());
            if (updateEnabled)
                mTxtVal.setEnabled(enabled);

            if (enabled) {
                String enteredVal = mTxtVal.getText();
                if (enteredVal.trim().isEmpty())
                    setMsg("Specify maximum application memory in MB");
                else {
                    try {
                        // Accepts 256 MB up to getMemMaxLimit(); non-numeric or out-of-range text
                        // shows the validator's message instead. Example: 1536 shows "Maximum
                        // memory: 1.5GB".
                        String verifiedVal = AFieldValidator.validateInt(
                                enteredVal, getMemMinLimit(), getMemMaxLimit());
                        String memDesc = formatMemSizeUser(Integer.parseInt(verifiedVal));
                        setMsg(String.format("Maximum memory: %s", memDesc));
                    }
                    catch (AFieldValidator.AFieldValidationException fve) {
                        setMsg(fve.getMessage());
                    }
                }
            }
            else
                setMsg("Maximum memory will be set based on system configuration");

            if (updateEnabled && !enabled) {
                // Only when the user has no stored value is the configured non-user maximum shown
                // in the disabled field as a reference.
                if (!ConfigJvmArgs.getConfiguredMaxMemUser().isPresent())
                    ConfigJvmArgs.getConfiguredMaxMem().ifPresent(nonUserVal ->
                        mTxtVal.setText("" + nonUserVal));
            }
        }

        protected void setMsg(String text)
        {
            // Null or blank text hides the label rather than leaving an empty line.
            text = ((text != null) && !text.trim().isEmpty()) ? text : "";
            mLblMsg.setText(text);
            mLblMsg.setVisible(!text.isEmpty());
        }

        public void validateData() throws AFieldValidator.AFieldValidationException
        {
            // An unticked box always passes, whatever the field contains.
            if (mCbSetMaxMem.isSelected())
                AFieldValidator.validateInt(mTxtVal, getMemMinLimit(), getMemMaxLimit());
        }
    }

    public static int getMemMinLimit()
    {
        return 256;
    }

    /**
     * Upper bound in MB for the memory entry; the JVM data model reported by getDataModel()
     * selects the 32-bit or the wider limit.
     */
    public static int getMemMaxLimit()
    {
        switch (APlatformUtil.getDataModel()) {
            case _32:
                return 4 * 1024; // 4 GB max for a 32-bit machine
            default:
                return 4 * 1024 * 1024; // 4 TB max for 64-bit JVM configurations
        }
    }

    public static int getMemWarnLimit()
    {
        switch (APlatformUtil.getDataModel()) {
            case _32:
                return 2 * 1024; // 2 GB warning for a 32-bit machine
            default:
                return 64 * 1024; // 64 GB warning for a 64-bit machine
        }
    }

    public static String formatMemSizeUser(int mb)
    {   // User-friendly description for given size in MB
        DecimalFormat df = new DecimalFormat("#.##");
        // The thresholds are strict, so exactly 1024 prints "1024MB", 1536 becomes 1.5 and prints
        // "1.5GB", and 4 * 1024 * 1024 prints "4TB". The "#.##" pattern keeps up to two decimals
        // and drops trailing zeros.
        if (mb > 1024 * 1024)
            return String.format("%sTB", df.format(mb / (1024.0 * 1024.0)));
        else if (mb > 1024)
            return String.format("%sGB", df.format(mb / 1024.0));
        else
            return String.format("%dMB", mb);
    }
}
