/*
 * Shows a modal dialog for writing the current design to a UPD file, with flattening and ignore
 * options and a device hierarchy chooser. Pressing OK checks the path, then drives a UpdWriter
 * entirely through Cp script commands on a variable named uw. It constructs the writer, switches
 * on each selected option, passes any chosen device paths as a filter, writes and unsets the
 * variable. Progress and failure are shown in a read-only status field, and the dialog closes only
 * after a successful write.
 */
package com.velvevik.orbit.updio;

import com.velvevik.acl.AFileFilter;
import com.velvevik.acl.IterableIterator;
import com.velvevik.acl.app.AApp;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.ui.AFileChooserControl;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.ui.DesignDialog;
import com.velvevik.orbit.ui.common.HierarchyChooser;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

public class UpdWriterUI extends DesignDialog
{
    protected AFileChooserControl mFc;
    protected JCheckBox mCbFlatDie; // Flatten die to force full die writing
    protected JCheckBox mCbFlatBondFingers; // Flatten bond fingers to force full die writing
    protected JCheckBox mCbFlatNets; // Flatten nets to force full net info writing
    /**
     * When selected, the writer is told to ignore die layers that are unused.
     */
    protected JCheckBox mCbNoUnusedDieLayers;

    protected HierarchyChooser mHc;

    /**
     * The dialog is owned by the application main window, and since it is modal, setVisible
     * returns only after it closes.
     */
    public static void display()
    {
        UpdWriterUI dlg = new UpdWriterUI(AApp.getApp().getMainWin());
        dlg.setVisible(true);
    }

    public UpdWriterUI(Component owner)
    {
        super(OrbitIO.getCurDb(), owner);
        setTitle("Export to UPD");
        setModal(true);
        GridBagManager l = GridBagManager.layout((Container) getContentPane());

        // To filename
        l.add("To UPD file:");
        mFc = new AFileChooserControl(new AFileChooserControl.ChooserInitializer()
        {
            @Override
            public void initChooser(JFileChooser fc)
            {
                AFileFilter filter = new AFileFilter(UpdIO.FILEEXT_UPD, "UPD Files");
                fc.setFileFilter(filter);
            }
        });
        mFc.setUseSaveChooser(true);
        l.add(mFc, GridBagManager.FILLX);

        l.newline();
        l.push("Options", GridBagManager.LEFT_REMAINX);
        GridBagConstraints c = GridBagManager.LEFT.insets(4, 0);

        l.add("Flatten:", c);
        l.pushNoFill();
        mCbFlatNets = (JCheckBox) l.add(new JCheckBox("Nets", true), c); // Always write nets as lines.
        mCbFlatDie = (JCheckBox) l.add(new JCheckBox("Die devices", true), c); // Always write die devices as die devices (even connected die)
        mCbFlatBondFingers = (JCheckBox) l.add(new JCheckBox("Bond Fingers", true), c); // Smash down bond fingers with die

        l.popNl();
        l.add("Ignore:", c);
        l.pushNoFill();
        mCbNoUnusedDieLayers = (JCheckBox) l.add(new JCheckBox("Unused die layers", true), c);

        l.pop();
        l.popNl();

        // Device selection
        mHc = (HierarchyChooser) l.add(new HierarchyChooser(getDesign()), GridBagManager.FILLALL_REMAINX);

        // OK Cancel
        l.newline();
        l.pushFillXRemainX();
        // mTxtStatus is declared further down, but field initializers run before the constructor
        // body, so it already exists here. The same holds for mOk when the listener is added.
        l.add(mTxtStatus, GridBagManager.FILLX);
        mTxtStatus.setEditable(false);
        mTxtStatus.setBorder(null);
        JButton btnOk = (JButton) l.add(new JButton("OK"));
        JButton btnClose = (JButton) l.add(new JButton("Cancel"));
        l.pop();

        UIUtil.enableEscCloseDefaultMinSize(this, btnClose, btnOk);
        btnOk.addActionListener(mOk);

        pack();
        UIUtil.center(this);
    }

    protected ActionListener mOk = new ActionListener()
    {
        @Override
        public void actionPerformed(ActionEvent e)
        {
            String path = mFc.getPath();
            // An empty path stops here, with focus sent back to the path field and the dialog left
            // open.
            if (path.length() == 0)
            {
                mFc.getTextField().requestFocus();
                String msg = String.format("A target file must be specified.");
                JOptionPane.showMessageDialog(UpdWriterUI.this, msg, "File Error", JOptionPane.ERROR_MESSAGE);
                return;
            }

            File f = new File(path);
            // Only the file name is checked for a dot, so a dot in a directory name does not
            // count: "/tmp/a.b/out" becomes "/tmp/a.b/out.upd" while "out.txt" is kept. The text
            // field is updated so the path shown matches the one written.
            if (!f.getName().contains("."))
            {
                path = path + "." + UpdIO.FILEEXT_UPD;
                mFc.getTextField().setText(path);
                f = new File(path);
            }

            // A file that does not exist yet passes, and only an existing file that cannot be
            // written is rejected.
            if (f.exists() && !f.canWrite())
            {
                mFc.getTextField().requestFocus();
                String msg = String.format("Unable to write to '%s'.", path);
                JOptionPane.showMessageDialog(UpdWriterUI.this, msg, "File Error", JOptionPane.ERROR_MESSAGE);
                return;
            }

            // Each option is applied as a separate script call on uw before writing, so the write
            // sees every flag chosen here.
            Cp.exec("uw = new com.velvevik.orbit.updio.UpdWriter(%s)", Cp.getFileAsArgument(f));
            if (mCbFlatNets.isSelected())
                Cp.exec("uw.setFlattenNets(true)");
            if (mCbFlatDie.isSelected())
                Cp.exec("uw.setFlattenDie(true)");
            if (mCbFlatBondFingers.isSelected())
                Cp.exec("uw.setFlattenBondFingers(true)");
            if (mCbNoUnusedDieLayers.isSelected())
                Cp.exec("uw.setIgnoreUnusedDieLayers(true)");

            // Process design hierarchy filter. If nothing selected all design is written.
            {
                // A null result means nothing is selected and the whole design is written.
                // Otherwise the paths are joined as quoted, comma-separated strings, so paths A
                // and B give "A","B" inside the array literal.
                IterableIterator<DevicePath> selPaths = mHc.getSelectedPaths();
                if (selPaths != null)
                {
                    setStatus("Processing filter...");
                    int selCount = 0;

                    String paths = "";
                    for (DevicePath p : selPaths)
                    {
                        ++selCount;
                        if (paths.length() > 0)
                            paths += ",";
                        paths += String.format("\"%s\"", p.toString());
                    }
                    setStatus("Writing %d devices...", selCount);
                    Cp.exec("uw.setFilterPaths(new String[]{%s})", paths); // new String[] must be separate from Style2 arg.
                } else
                {
                    setStatus("Writing design.");
                }
            }

            // The script result is cast to Boolean. uw is unset before the result is checked, so
            // the variable is removed on both success and failure.
            boolean ok = (Boolean) Cp.exec("uw.write();");
            Cp.exec("unset(\"uw\")");

            // On failure the dialog stays open with the status showing the failure.
            if (!ok)
            {
                setStatus("Write failed.");
                String msg = String.format("An error occurred writing '%s'.", path);
                JOptionPane.showMessageDialog(UpdWriterUI.this, msg, "File Error", JOptionPane.ERROR_MESSAGE);
                return;
            }

            setStatus(null);
            UIUtil.closeWindow(UpdWriterUI.this);
        }
    };

    protected JTextField mTxtStatus = new JTextField();

    /**
     * A null format clears the field without repainting. Otherwise the text is formatted and the
     * content pane is painted at once, because the OK handler runs on the event thread and a
     * normal repaint would only happen after it returns.
     */
    protected void setStatus(String fmt, Object... args)
    {
        if (fmt == null)
        {
            mTxtStatus.setText("");
            return;
        }
        String text = String.format(fmt, args);
        mTxtStatus.setText(text);
        Container c = getContentPane();
        if (c instanceof JComponent)
            ((JComponent) c).paintImmediately(((JComponent) c).getBounds());
    }
}
