/*
 * Builds a collapsible side panel that edits one database object through a grid of labelled
 * controls. A subclass sets mObject, calls the init methods to queue each label and control in
 * mField, then calls addAllField to hand them to the StackLayout. Each edit becomes a command
 * string such as obj.setName("x") run through Cp.exec. The control is then usually reloaded from
 * its supplier, and the views of the object's database are redrawn. Whether a panel starts
 * expanded is remembered per panel class in a map shared by every instance.
 */
package com.velvevik.orbit.ui.side_panels.sel_option;

import com.velvevik.acl.ALog;
import com.velvevik.acl.Unit;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.DbObject;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.ui.cphelper.CpHelper;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.control.Tooltip;
import javafx.scene.input.DataFormat;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;

import org.javatuples.Pair;

public class StackPanel extends TitledPane {
    private StackLayout mLayout;
    private GridPane mGridPane = new GridPane();
    private static final float WIDTH = 240;
    protected DbObject mObject;
    /**
     * Static and keyed by the runtime subclass, so the last expanded state of any panel of a class
     * becomes the starting state of the next panel of that class.
     */
    protected static Map<Class<?>, Boolean> prefSetting = new HashMap<>();

    /**
     * Fields waiting to be laid out, in the order the init methods were called; nothing appears on
     * screen until addAllField runs.
     */
    protected ArrayList<Pair<String, Control>> mField = new ArrayList<>();

    public StackPanel(String title, StackLayout.LAYOUT layout) {
        super();
        setPrefWidth(WIDTH);
        mLayout = new StackLayout(layout, mGridPane);
        setTitle(title);
        setContent(mGridPane);
        // The listener is attached before the stored state is applied; with no stored entry the
        // panel starts expanded.
        initExpandListener();
        setExpanded(getPerfExpand());
    }


    protected void setTitle(String title) {
        setText(title);
    }

    protected void setPerfExpand(boolean expanded) {
        prefSetting.put(this.getClass(), expanded);
    }

    protected boolean getPerfExpand() {
        // computeIfAbsent also stores the default true, so a class seen for the first time is
        // recorded as expanded.
        return prefSetting.computeIfAbsent(this.getClass(), k -> true);
    }

    protected void initExpandListener() {
        expandedProperty().addListener(new ChangeListener<Boolean>() {
            public void changed(ObservableValue<? extends Boolean> obs, Boolean oldVal, Boolean newVal) {
                setPerfExpand(newVal);
            }
        });
    }

    protected void initTextField(String target, Supplier<String> supplier) {
        initTextField(target, target, supplier);
    }

    // return null if no selection is presented or the system does not support selection
    private static String getSystemSelection() {
        // Toolkit returns null where there is no system selection, as on platforms other than X11;
        // content that cannot be read as a string also yields null.
        Clipboard x11Sel = Toolkit.getDefaultToolkit().getSystemSelection();
        if (x11Sel != null) {
            try {
                return (String) x11Sel.getData(DataFlavor.stringFlavor);
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    private static String getClipboardString() {
        javafx.scene.input.Clipboard clipboard = javafx.scene.input.Clipboard.getSystemClipboard();
        // Only plain text is read; any other clipboard content gives null.
        if (clipboard.hasString())
            return (String) clipboard.getContent(DataFormat.PLAIN_TEXT);
        return null;
    }

    protected void initTextField(String userText, final String target, Supplier<String> supplier) {
        final TextField tf = new TextField(supplier.get());
        // mObject must already be set by the subclass, since the tooltip shows its key string.
        setTooltipOnField(tf, mObject.getKeyStr());
        tf.setOnAction(new EventHandler<ActionEvent>() {
            public void handle(ActionEvent e) {
                cpSetTextField(target, tf, supplier);
            }
        });

        // middle click pastes the system selection, falling back to the clipboard
        tf.setOnMousePressed(me -> {
            // The pasted text only replaces the field's contents; it reaches the object later, on
            // Enter or on losing focus.
            if (me.getButton() == MouseButton.MIDDLE) {
                String text = getSystemSelection();
                if (text == null) {
                    text = getClipboardString();
                }
                if (text != null)
                    tf.setText(text);
            }
        });

        tf.focusedProperty().addListener(new ChangeListener<Boolean>() {
            public void changed(ObservableValue<? extends Boolean> obs, Boolean oldfocus, Boolean newfocus) {
                // Losing focus commits the text the same way Enter does, so an edit is not dropped
                // when the user clicks elsewhere.
                if (Boolean.FALSE.equals(newfocus))
                    cpSetTextField(target, tf, supplier);
            }
        });

        mField.add(new Pair<>(userText + ": ", tf));
    }

    protected void cpSetTextField(String target, TextField tf, Supplier<String> getter) {
        // For target Name and text a"b this runs <obj>.setName("a\"b"), where <obj> is the object
        // expression from CpHelper.
        Cp.exec("%s.set%s(\"%s\")", CpHelper.getObjCmdStr(mObject), target, escapeStringLiteral(tf.getText()));
        // Reloading from the getter shows what the object now holds, so a value the command did
        // not take reverts in the field.
        tf.setText(getter.get());
        refreshCanvas();
    }

    private static String escapeStringLiteral(String s) {
        // Null text is sent as empty quotes.
        if (s == null)
            return "";
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Only backslash, quote, newline and carriage return are escaped, which keeps the text
            // inside one quoted literal on one line; C:\a becomes C:\\a.
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '"': sb.append("\\\""); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    protected void initNumericField(String userText, String target, Unit unit, Supplier<?> supplier) {

        final String valStr;
        // With a unit the supplier must yield a Long, shown in user form through the unit; without
        // one it must yield a Float, otherwise the cast throws.
        if (unit != null) {
            valStr = unit.toUserStr(((Long) supplier.get()).longValue());
        } else {
            valStr = Float.valueOf((Float) supplier.get()).toString();
        }
        final TextField vf = new TextField();
        vf.setText(valStr);

        vf.setOnAction(new EventHandler<ActionEvent>() {
            public void handle(ActionEvent e) {
                cpSetValueField(target, vf, supplier, unit);
            }
        });

        vf.setOnMousePressed(me -> {
            if (me.getButton() == MouseButton.MIDDLE) {
                String text = getSystemSelection();
                if (text == null) {
                    text = getClipboardString();
                }
                if (text != null)
                    vf.setText(text);
            }
        });

        vf.focusedProperty().addListener(new ChangeListener<Boolean>() {
            public void changed(ObservableValue<? extends Boolean> obs, Boolean oldfocus, Boolean newfocus) {
                if (Boolean.FALSE.equals(newfocus))
                    cpSetValueField(target, vf, supplier, unit);
            }
        });

        mField.add(new Pair<>(userText + ": ", vf));
    }

    protected void cpSetValueField(String target, TextField vf, Supplier<?> getter, Unit unit) {
        try {
            String newVal = vf.getText();
            if (unit != null) {
                // The unit converts the typed text to a long, which is sent with an L suffix; if
                // conversion throws NumberFormatException, no command runs.
                Cp.exec("%s.set%s(%dL)", CpHelper.getObjCmdStr(mObject), target, unit.fromUserString(newVal));
                vf.setText(unit.toUserStr(((Long) getter.get()).longValue()));
            } else {
                // %f prints six decimals, so typing 1.5 sends set<target>(1.500000F).
                Cp.exec("%s.set%s(%fF)", CpHelper.getObjCmdStr(mObject), target, Float.valueOf(newVal));
                vf.setText(String.valueOf(((Float) getter.get()).floatValue()));
            }
        } catch (NumberFormatException ee) {
            ALog.logError(ee.getMessage() + " is not a number.");
            if (unit != null)
                vf.setText(String.valueOf(unit.toUser(((Long) getter.get()).longValue())));
            else
                vf.setText(String.valueOf(((Float) getter.get()).floatValue()));
        }
        // The views are redrawn on both the success and the error path.
        refreshCanvas();
    }

    protected void initBooleanField(String userText, String tooltip, final String target, BooleanSupplier supplier) {
        boolean val = supplier.getAsBoolean();
        final CheckBox cb = new CheckBox();
        cb.setSelected(val);
        cb.setOnAction(new EventHandler<ActionEvent>() {
            public void handle(ActionEvent event) {
                boolean newVal = cb.isSelected();
                // Unlike the other fields, the checkbox is not reloaded from the supplier
                // afterwards, so it keeps whatever state the user clicked.
                Cp.exec("%s.set%s(%b)", CpHelper.getObjCmdStr(mObject), target, newVal);
                refreshCanvas();
            }
        });
        cb.setTooltip(new Tooltip(tooltip));

        mField.add(new Pair<>(userText + ": ", cb));
    }

    protected <E extends Enum<E>> void initComboField(final String target, final Class<E> enumClass, Supplier<E> supplier) {
        final ComboBox<Enum<E>> cb = new ComboBox<>();
        // Every constant of the enum is offered, in declaration order.
        for (Enum<E> use : enumClass.getEnumConstants()) {
            cb.getItems().add(use);
        }
        cb.setValue((Enum<E>) supplier.get());
        // The popup shows four rows before it scrolls.
        cb.setVisibleRowCount(4);
        cb.setOnAction(new EventHandler<ActionEvent>() {
            public void handle(ActionEvent event) {
                Enum<E> e = cb.getSelectionModel().getSelectedItem();
                // The choice is sent as a qualified constant, the enum class name followed by the
                // constant name; the box is then reset from the supplier.
                Cp.exec("%s.set%s(%s.%s)", CpHelper.getObjCmdStr(mObject), target, enumClass.getName(), e);
                cb.setValue((Enum<E>) supplier.get());
                refreshCanvas();
            }
        });

        // The label is the target name, since this method takes no separate user text.
        mField.add(new Pair<>(target + ": ", cb));
    }

    protected void addField(String title, Control c) {
        Label titleLabel = new Label(title);
        // StackLayout decides where the label and control go in the grid.
        mLayout.addField(titleLabel, c);
    }

    protected void addAllField() {
        for (Pair<String, Control> p : mField) {
            addField(p.getValue0(), p.getValue1());
        }
    }

    protected void setTooltipOnField(Control lb, String text) {
        lb.setTooltip(new Tooltip(text));
    }

    protected void refreshCanvas(){
        // Asks OrbitIO to refresh the views of the database that holds the edited object, so a
        // change shows at once.
        OrbitIO.refreshViewsOf(mObject.getDb());
    }
}
