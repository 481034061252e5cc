/*
 * Groups Swing editors for single values: booleans, enums, integral and floating numbers,
 * millisecond timestamps, distances, strings, 2D points, geometries and colors. Each editor
 * extends AValueEditorAbstract and exposes a static Factory that builds it from a type, an initial
 * value and optional Properties hints. Most editors build their Swing component lazily, and until
 * getEditComp or setNewValueAsString creates it, getNewValue returns the original value;
 * ColorEditor builds its label in the constructor instead. Callers place the component with
 * getPreferredGridBagConstraints, check isValid, then read getNewValue. getValueAsString gives
 * display text, and getValueAsStringArg gives source-like text such as 42L or a quoted string.
 */
package com.velvevik.acl.ui.editors;

import bsh.EvalError;
import bsh.Interpreter;

import com.velvevik.acl.AColor;
import com.velvevik.acl.ALog;
import com.velvevik.acl.Unit;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.geom.ADistance;
import com.velvevik.acl.geom.AGeom;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.ui.AColorChooserDlg;
import com.velvevik.acl.ui.AColorIcon;
import com.velvevik.acl.ui.GridBagManager;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.GridBagConstraints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

public class AValueEditorBasic {

    public static final int COLS_NUM = 12; /** default cols for numbers **/
    public static final int COLS_STR = 30; /** default cols for strings **/

    private AValueEditorBasic() {} // namespace only

    public static class BooleanEditor extends AValueEditorAbstract<Boolean>
    {
        /**
         * Shared factory; the type argument and hints are ignored and only the initial value is
         * passed on.
         */
        public static final Factory<Boolean> Factory = new Factory<Boolean>() {            
            public AValueEditor<Boolean> create(Class<Boolean> type, Boolean val, Properties hints) {
                return new BooleanEditor(val);
            }
        };

        /**
         * Created on the first getEditComp or setNewValueAsString call; null until then, which
         * getNewValue treats as unedited.
         */
        protected JComboBox<Boolean> mEditor;
        public BooleanEditor(Boolean val)
        {
            super(Boolean.class, val);
        }

        @Override
        public boolean isValid() { return true; }

        @Override
        public Boolean getNewValue() {
            // Reads the selected item back out of the combo by index; before the combo exists the
            // original value is returned unchanged.
            return mEditor==null ? getOriginalValue() : mEditor.getItemAt(mEditor.getSelectedIndex());
        }

        @Override
        public JComponent getEditComp() {
            if (mEditor == null) {
                // Offers exactly the two values; the original is preselected so an untouched combo
                // returns it.
                mEditor = new JComboBox<Boolean>(new Boolean[] { true, false });
                mEditor.setSelectedItem(getOriginalValue());
            }
            return mEditor;
        }

        @Override
        public GridBagConstraints getPreferredGridBagConstraints() { return GridBagManager.LEFT; }

        @Override
        public String getValueAsString(Boolean val) {
            // Null passes through as null rather than becoming the text null.
            if (val == null) return null;
            return Boolean.toString(val);
        }

        @Override
        public String getValueAsStringArg(Boolean val) {
            return Boolean.toString(val);
        }

        @Override
        public String getValueUnitName() { return null; }

        @Override
        public void setNewValueAsString(String s) {
            s = s.toLowerCase();
            if (mEditor == null) {
                // Built without preselecting the original, and getEditComp only preselects when it
                // builds the combo itself, so the value set here survives a later getEditComp
                // call.
                mEditor = new JComboBox<Boolean>(new Boolean[] { true, false });
            }
            // Boolean.valueOf gives true only for the text true in any letter case, so TRUE
            // selects true while yes or 1 selects false.
            mEditor.setSelectedItem(Boolean.valueOf(s));
        }
    }

    public static class EnumEditor<T extends Enum<?>> extends AValueEditorAbstract<T>
    {
        /**
         * Raw enum factory; the runtime enum class from the caller becomes mType, whose constants
         * fill the combo.
         */
        public static final Factory<Enum<?>> Factory = new Factory<Enum<?>>() {            
            public AValueEditor<Enum<?>> create(Class<Enum<?>> type, Enum<?> val, Properties hints) {
                return new EnumEditor<>(type, val);
            }
        };

        protected JComboBox<T> mEditor;

        public EnumEditor(Class<T> type, T val)
        {
            super(type, val);
        }

        @Override
        public boolean isValid() { return true; }

        @SuppressWarnings("unchecked")
        @Override
        public T getNewValue() {
            return mEditor==null ? getOriginalValue() : mEditor.getItemAt(mEditor.getSelectedIndex());
        }

        @Override
        public JComponent getEditComp() {
            if (mEditor == null) {
                // Lists every constant of the enum class in declaration order.
                mEditor = new JComboBox<T>(mType.getEnumConstants());
                mEditor.setSelectedItem(getOriginalValue());
            }
            return mEditor;
        }

        @Override
        public GridBagConstraints getPreferredGridBagConstraints() { return GridBagManager.LEFT; }

        /**
         * Null shows as empty text; otherwise the constant's declared name.
         */
        public String getValueAsString(T val) { return val==null ? "" : val.name(); }

        /**
         * Yields a qualified reference built from the runtime class name of the value, e.g.
         * p.Mode.FAST for constant FAST of enum p.Mode.
         */
        @Override
        public String getValueAsStringArg(T val) { return String.format("%s.%s", val.getClass().getName(), val.name());}

        @Override
        public String getValueUnitName() { return null; }

        public void setNewValueAsString(String s) {
            if (mEditor == null) {
                mEditor = new JComboBox<T>(mType.getEnumConstants());
            }
            // Selects the constant whose toString equals s exactly, case-sensitively; when none
            // matches, the previous selection stays. For enums that do not override toString, this
            // compares against the same name getValueAsString produces.
            for (int i=0; i<mEditor.getItemCount(); i++) {
                if (mEditor.getItemAt(i).toString().equals(s)) {
                    mEditor.setSelectedIndex(i);
                }
            }
        }
    }

    /**
     * Shared text-field editor for numeric types; subclasses supply parsing through fromString and
     * formatting through getValueAsString.
     */
    public static abstract class NumberEditor<T extends Number> extends AValueEditorAbstract<T> {

        protected JTextField mEditor;
        /**
         * Last parse result of the field text, refreshed by isValid; starts as the original value
         * and becomes null when the text fails to parse.
         */
        protected T mLastValid;

        public NumberEditor(Class<T> type, T val) { 
            super(type, val); 
            mLastValid = val;
        }

        @Override
        public boolean isValid() {
            try {
                // Validation doubles as parsing, and success stores the value for getNewValue.
                // E.g. text 12 in an IntegerEditor stores 12, while 12a stores null and returns
                // false.
                mLastValid = fromString(mEditor.getText());
                return true;
            } catch (NumberFormatException nfe) {
                mLastValid = null;
            }
            return false;
        }

        @Override
        public T getNewValue() {
            if (mEditor == null) return getOriginalValue();
            // Called for its side effect of refreshing mLastValid from the current text; its
            // boolean result is not needed here.
            isValid();
            return mLastValid;
        }

        @Override
        public JComponent getEditComp() {
            if (mEditor == null) {
                mEditor = new JTextField(COLS_NUM);
                // Seeds the field with the subclass's display form of the original value.
                mEditor.setText(getValueAsString(getOriginalValue()));
            }
            return mEditor;
        }

        /**
         * Must signal bad text with NumberFormatException, since that is the only exception
         * isValid turns into a false result.
         */
        public abstract T fromString(String s);

        @Override
        public GridBagConstraints getPreferredGridBagConstraints() { return GridBagManager.LEFT; }

        @Override
        public void setNewValueAsString(String s) {
            // Creates the field if needed without seeding the original, so the given text is what
            // later parses.
            if (mEditor == null)
                mEditor = new JTextField(COLS_NUM);
            mEditor.setText(s);
        }
    }

    public static class IntegerEditor extends NumberEditor<Integer>
    {
        public static final Factory<Integer> Factory = new Factory<Integer>() {            
            public AValueEditor<Integer> create(Class<Integer> type, Integer val, Properties hints) {
                return new IntegerEditor(val);
            }
        };

        public IntegerEditor(Integer val) { super(Integer.class, val); }

        @Override
        public Integer fromString(String s) {
            // Plain decimal via Integer.parseInt; surrounding spaces or a fraction such as 1.5
            // raise NumberFormatException and mark the value invalid.
            return Integer.parseInt(s);
        }

        @Override
        public String getValueAsString(Integer val) {
            if (val==null) return null;
            return Integer.toString(val);
        }

        @Override
        public String getValueAsStringArg(Integer val) { 
            // Integer literals need no suffix, so the display string doubles as the argument form.
            return getValueAsString(val);
        }

        @Override
        public String getValueUnitName() { return null; }
    }

    public static class LongEditor extends NumberEditor<Long>
    {
        /**
         * Keys read from the Properties hints; Unit maps to a Unit instance that converts between
         * stored longs and user text.
         */
        public static enum HintKey {
            Unit,
            NONE
        }
        public static final Factory<Long> Factory = new Factory<Long>() {            
            public AValueEditor<Long> create(Class<Long> type, Long val, Properties hints) {
                return new LongEditor(val, hints);
            }
        };

        protected Unit mUnit = null;
        public LongEditor(Long val, Properties hints) { 
            super(Long.class, val); 
            // The unit is looked up only when present, so without it mUnit stays null and raw
            // decimal longs are used.
            if(containsHint(hints, HintKey.Unit)) {
                mUnit = getHint(hints, HintKey.Unit, Unit.class, null);
            }
        }

        @Override
        public Long fromString(String s) {
            if (mUnit != null) {
                // With a unit, the user's text is converted to the stored long by the unit rather
                // than parsed directly.
                return mUnit.fromUserString(s);
            }
            return Long.parseLong(s);
        }

        @Override
        public String getValueAsString(Long val) {
            if (val==null) return null;
            if (mUnit != null) {
                // Display text comes from the unit, so the field shows user units rather than the
                // raw long.
                return mUnit.toUserStr(val);
            }
            return Long.toString(val);
        }

        @Override
        public String getValueAsStringArg(Long val) { return Long.toString(val) + "L"; }

        @Override
        public String getValueUnitName() {
            if (mUnit != null) {
                // Lets callers label the field with the unit's user name; null means no unit.
                return mUnit.getUserName();
            }
            return null;
        }
    }

    
    /**
     * Edits a millisecond timestamp as text, parsed with the pattern yyyy-MM-dd HH:mm:ss, using
     * the same component layout logic as StringEditor.
     */
    public static class LongDateEditor extends AValueEditorAbstract<Long> {
        public static final Factory<Long> Factory = new Factory<Long>() {            
            public AValueEditor<Long> create(Class<Long> type, Long val, Properties hints) {
                return new LongDateEditor(val, hints);
            }
        };
    
        protected boolean mAcceptEmpty = false;
        protected JTextComponent mEditor;
        protected JScrollPane mScrollPane = null; /** if not null, edit comp is within scroll pane **/
        protected int mCols = 0;
        protected int mLines = 0;

        /**
         * The hints are not read, so mCols, mLines and mScrollPane keep their defaults and
         * prepareEditComp builds a single-line JTextField.
         */
        public LongDateEditor(Long val, Properties hints) { 
            super(Long.class, val); 
        }

        public boolean getAcceptEmpty() { return mAcceptEmpty; }

        public void setAcceptEmpty(boolean b) { mAcceptEmpty = b; }

        @Override
        public boolean isValid() {
            // Checks only for non-empty text, not that it parses; mAcceptEmpty is false unless
            // setAcceptEmpty changes it.
            return mAcceptEmpty || !mEditor.getText().isEmpty();
        }

        @Override
        public Long getNewValue() {
        	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        	
        	// Defaults to the current time, which is what a parse failure returns after the error
        	// is logged.
        	Date date = new Date();
        	if (mEditor != null) {
        		try {
        			// SimpleDateFormat.parse reads from the start of the text in the default time
        			// zone and stops at the end of the pattern, ignoring trailing characters.
        			date = sdf.parse(mEditor.getText());
        		} catch (ParseException e) {
        			ALog.logError(e);
        		}
        	}
        	
            // Without an editor the original value is returned, not the parsed or current-time
            // value.
            return mEditor==null ? getOriginalValue() : date.getTime();
        }

        private void prepareEditComp() {
            // The mCols hint falls back to COLS_STR, but only the text-area branch uses it.
            int cols = (mCols != 0) ? mCols : COLS_STR;
            if ((mLines > 1) || (mScrollPane != null)) {
                mEditor = new JTextArea(mLines, cols) { // use anonymous subclass to set caret position
                    @Override
                    public void addNotify() {
                        super.addNotify();
                        EventQueue.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                setCaretPosition(0);
                            }
                        });
                    }
                };
                mScrollPane.setViewportView(mEditor);
                mScrollPane.setPreferredSize(mScrollPane.getPreferredSize());
                // Shows the original timestamp as its decimal millisecond count; a null original
                // becomes the text null.
                mEditor.setText("" + getOriginalValue());
            } else {
                mEditor = new JTextField(COLS_STR);
                // Fixes the preferred size at the field's current size so later text changes do
                // not alter the layout request.
                mEditor.setPreferredSize(mEditor.getPreferredSize());
                mEditor.setText("" + getOriginalValue());
            }
        }

        @Override
        public JComponent getEditComp() {
            // Built lazily; the scroll pane, when present, wraps the editor and is what callers
            // place.
            if (mEditor==null)
                prepareEditComp();
            if (mScrollPane!=null) {
                return mScrollPane;
            }
            return mEditor;
        }

        @Override
        public GridBagConstraints getPreferredGridBagConstraints() {
            // Scroll-pane editors fill both directions; single-line fields fill horizontally only.
            if (mScrollPane!=null) 
                return GridBagManager.FILLALL;
            else
                return GridBagManager.FILLX; 
        }

        @Override
        public String getValueAsString(Long val) { return new Date(val).toString(); }

        /**
         * Long literal form, e.g. 1500 becomes 1500L.
         */
        @Override
        public String getValueAsStringArg(Long val) { return val + "L"; }

        @Override
        public String getValueUnitName() { return null; }

        @Override
        public void setNewValueAsString(String s) {
            // Builds the component first, which seeds the original value, so the text set next
            // replaces it.
            if (mEditor == null)
            	prepareEditComp();
            mEditor.setText(s);
        }
    }
    
    /**
     * Edits an ADistance through its long value, reusing NumberEditor's text field and
     * parse-on-validate flow.
     */
    public static class DbLengthEditor extends NumberEditor<ADistance>
    {
        public static final Factory<ADistance> Factory = new Factory<ADistance>() {            
            public AValueEditor<ADistance> create(Class<ADistance> type, ADistance val, Properties hints) {
                return new DbLengthEditor(val, hints);
            }
        };

        protected Unit mUnit = null;
        public DbLengthEditor(ADistance val, Properties hints) { 
            super(ADistance.class, val); 
            // Shares LongEditor.HintKey.Unit, so one hints Properties configures both editors the
            // same way.
            if(containsHint(hints, LongEditor.HintKey.Unit)) {
                mUnit = getHint(hints, LongEditor.HintKey.Unit, Unit.class, null);
            }
        }

        @Override
        public String getValueAsString(ADistance val) {
            if (mUnit != null) {
                // Converts the distance's long value to user units for display.
                return mUnit.toUserStr(val.val());
            }
            return Long.toString(val.val());
        }

        @Override
        public String getValueAsStringArg(ADistance val) { return Long.toString(val.val()) + "L"; }

        @Override
        public ADistance fromString(String s) {
            if (mUnit != null) {
                // With a unit, the user text becomes a long through the unit and is wrapped in a
                // new ADistance.
                return new ADistance(mUnit.fromUserString(s));
            }
            return new ADistance(Long.parseLong(s));
        }

        @Override
        public String getValueUnitName() {
            if (mUnit != null) {
                return mUnit.getUserName();
            }
            return null;
        }
    }

    public static class FloatEditor extends NumberEditor<Float>
    {
        public static final Factory<Float> Factory = new Factory<Float>() {            
            public AValueEditor<Float> create(Class<Float> type, Float val, Properties hints) {
                return new FloatEditor(val);
            }
        };

        public FloatEditor(Float val) { super(Float.class, val); }

        @Override
        public Float fromString(String s) {
            // Float.parseFloat accepts forms like 1.5 and 1e3 and ignores surrounding whitespace;
            // other text raises NumberFormatException.
            return Float.parseFloat(s);
        }
        
        @Override
        public String getValueAsString(Float val) { return Float.toString(val); }

        @Override
        public String getValueAsStringArg(Float val) { return getValueAsString(val) + "f"; }

        @Override
        public String getValueUnitName() {return null;}
    }

    public static class DoubleEditor extends NumberEditor<Double>
    {
        public static final Factory<Double> Factory = new Factory<Double>() {            
            public AValueEditor<Double> create(Class<Double> type, Double val, Properties hints) {
                return new DoubleEditor(val);
            }
        };

        public DoubleEditor(Double val) { super(Double.class, val); }

        @Override
        public Double fromString(String s) {
            // Double.parseDouble; failure raises NumberFormatException, which NumberEditor.isValid
            // reports as invalid.
            return Double.parseDouble(s);
        }
        
        @Override
        public String getValueAsString(Double val) { 
            if (val==null) return null;
            return Double.toString(val); 
        }

        @Override
        public String getValueAsStringArg(Double val) { return getValueAsString(val); }

        @Override
        public String getValueUnitName() { return null; }
    }

    /**
     * Edits a String as a single-line field or a multi-line area, optionally inside a scroll pane,
     * shaped by hints.
     */
    public static class StringEditor extends AValueEditorAbstract<String>
    {
        /**
         * AcceptEmpty allows empty text, Cols and Lines size the area, and Scroll wraps it in a
         * scroll pane.
         */
        public static enum HintKey {
            AcceptEmpty,
            Cols,
            Lines,
            Scroll;
        }
        public static final Factory<String> Factory = new Factory<String>() {            
            public AValueEditor<String> create(Class<String> type, String val, Properties hints) {
                return new StringEditor(val, hints);
            }
        };

        protected boolean mAcceptEmpty = false;
        protected JTextComponent mEditor;
        protected JScrollPane mScrollPane = null; /** if not null, edit comp is within scroll pane **/
        protected int mCols = 0;
        protected int mLines = 0;

        public StringEditor(String val, Properties hints) { 
            super(String.class, val); 
            // Missing hints default to 0, 0 and false, which leads prepareEditComp to build a
            // COLS_STR-wide JTextField.
            mCols = getHint(hints, HintKey.Cols, Integer.class, 0);
            mLines = getHint(hints, HintKey.Lines, Integer.class, 0);
            mAcceptEmpty = getHint(hints, HintKey.AcceptEmpty, Boolean.class, false);
            if (getHint(hints, HintKey.Scroll, Boolean.class, false)) {
                // The pane is created now but receives the editor only in prepareEditComp; its
                // requestFocus forwards focus to the editor inside it.
                mScrollPane = new JScrollPane()
                {
                    @Override
                    public void requestFocus()
                    {
                       mEditor.requestFocus(); // delegate to editor
                    }
                };
            }
        }

        public boolean getAcceptEmpty() { return mAcceptEmpty; }

        public void setAcceptEmpty(boolean b) { mAcceptEmpty = b; }

        @Override
        public boolean isValid() {
            // Empty text fails unless AcceptEmpty was set; whitespace counts as content.
            return mAcceptEmpty || !mEditor.getText().isEmpty();
        }

        @Override
        public String getNewValue() {
            // The text is returned as typed, without trimming.
            return mEditor==null ? getOriginalValue() : mEditor.getText();
        }

        private void prepareEditComp() {
            int cols = (mCols != 0) ? mCols : COLS_STR;
            // A text area is used when more than one line is requested or scrolling is on. E.g.
            // Lines=3 gives a 3-row area, while Lines=1 without Scroll gives a field.
            if ((mLines > 1) || (mScrollPane != null)) {
                // The anonymous subclass moves the caret to the start each time the area joins a
                // displayed hierarchy.
                mEditor = new JTextArea(mLines, cols) { // use anonymous subclass to set caret position
                    @Override
                    public void addNotify() {
                        super.addNotify();
                        EventQueue.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                // Deferred to the event queue so it runs after the pending display
                                // work, leaving long text shown from its start rather than where
                                // setText left the caret.
                                setCaretPosition(0);
                            }
                        });
                    }
                };
                if (mScrollPane != null) {
                    mScrollPane.setViewportView(mEditor);
                    // Freezes the pane's preferred size at its current value so growing text
                    // scrolls inside it instead of enlarging the layout.
                    mScrollPane.setPreferredSize(mScrollPane.getPreferredSize());
                }
                mEditor.setText(getOriginalValue());
            } else {
                // The single-line branch always uses COLS_STR; mCols affects only the area branch.
                mEditor = new JTextField(COLS_STR);
                mEditor.setPreferredSize(mEditor.getPreferredSize());
                mEditor.setText(getOriginalValue());
            }
        }

        @Override
        public JComponent getEditComp() {
            if (mEditor==null)
                prepareEditComp();
            if (mScrollPane!=null) {
                // When scrolling, the pane is the component to place, and it contains the editor.
                return mScrollPane;
            }
            return mEditor;
        }

        @Override
        public GridBagConstraints getPreferredGridBagConstraints() {
            if (mScrollPane!=null) 
                return GridBagManager.FILLALL;
            else
                return GridBagManager.FILLX; 
        }

        @Override
        public String getValueAsString(String val) { return val; }

        /**
         * Wraps the value in double quotes as a string literal, e.g. abc becomes "abc".
         */
        @Override
        public String getValueAsStringArg(String val) { return String.format("\"%s\"", val); }

        @Override
        public String getValueUnitName() { return null; }

        @Override
        public void setNewValueAsString(String s) {
            // Builds the component before setting text, so the original seeded by prepareEditComp
            // is replaced by s.
            if (mEditor == null)
            	prepareEditComp();
            mEditor.setText(s);
        }
    }

    /**
     * Edits a 2D point as two whitespace-separated coordinates in one text field, optionally in
     * user units.
     */
    public static class APoint2DEditor extends AValueEditorAbstract<APoint2D>
    {
        public static enum HintKey {
            Unit,
            AcceptEmpty
        }
        public static final Factory<APoint2D> Factory = new Factory<APoint2D>() {            
            public AValueEditor<APoint2D> create(Class<APoint2D> type, APoint2D val, Properties hints) {
                return new APoint2DEditor(val, hints);
            }
        };

        /**
         * Used for raw integral coordinates; FMT_FLOATINGPOINT takes the unit's already formatted
         * strings.
         */
        protected final String FMT_INTEGRAL = "%d %d";
        protected final String FMT_FLOATINGPOINT = "%s %s";
        protected JTextField mEditor;
        protected boolean mAcceptEmpty = false;
        protected Unit mUnit = null;

        public APoint2DEditor(APoint2D val, Properties hints) { 
            super(APoint2D.class, val); 
            mAcceptEmpty = getHint(hints, HintKey.AcceptEmpty, Boolean.class, false);
            if (containsHint(hints, HintKey.Unit)) {
                mUnit = getHint(hints, HintKey.Unit, Unit.class, null);
            }
        }

        public boolean getAcceptEmpty() { return mAcceptEmpty; }

        public void setAcceptEmpty(boolean b) { mAcceptEmpty = b; }

        @Override
        public boolean isValid() {
            // Valid when the text parses to a point, or when it is empty and AcceptEmpty is set;
            // text like 5 alone always fails.
            return getNewValue() != null || (mAcceptEmpty && mEditor.getText().isEmpty());
        }

        @Override
        public APoint2D getNewValue() {
            if (mEditor == null) return getOriginalValue();
            // Parses the current text on every call; the result is not cached.
            return fromString(mEditor.getText());
        }

        @Override
        public JComponent getEditComp() {
            if (mEditor==null) {
                mEditor = new JTextField(2*13); // room for two coordinates
                mEditor.setText(getValueAsString(getOriginalValue()));
            }
            return mEditor;
        }

        public APoint2D fromString(String s) {
            s = s.trim();
            // Two numbers need at least three characters, as in 1 2, so shorter text is rejected
            // before splitting.
            if (s.length() < 3) return null;
            // Splits on runs of whitespace after trimming: 10   20 yields two parts, while 10 20
            // 30 yields three and is rejected.
            String []comps = s.split("\\s+");
            if (comps.length != 2) return null;
            try {
                if (mUnit != null) {
                    // With a unit, each component goes through the unit's conversion to the stored
                    // long.
                    return new APoint2D(mUnit.fromUserString(comps[0]), 
                                       mUnit.fromUserString(comps[1]));
                }
                // Without a unit, plain long parsing applies, e.g. 10 -4 gives x 10 and y -4.
                return new APoint2D(Long.parseLong(comps[0]), 
                                   Long.parseLong(comps[1]));
            } catch (NumberFormatException nfe) { 
                // A non-numeric component maps to null, which isValid treats as invalid.
                return null; 
            }
        }

        @Override
        public GridBagConstraints getPreferredGridBagConstraints() { return GridBagManager.LEFT; }

        @Override
        public String getValueAsString(APoint2D val) {
            if (val == null) {
                // A null point shows as empty text, the same empty case AcceptEmpty allows.
                return "";
            }
            if (mUnit != null) {
                return String.format(FMT_FLOATINGPOINT, mUnit.toUserStr(val.getX()), mUnit.toUserStr(val.getY()));
            }
            // Raw coordinates in decimal, e.g. point (3, 7) displays as 3 7.
            return String.format(FMT_INTEGRAL, val.getX(), val.getY());
        }
        
        @Override
        public String getValueAsStringArg(APoint2D val) {
            return APoint2D.getAsStringArg(val);
        }

        @Override
        public String getValueUnitName() {
            if (mUnit != null) {
                return mUnit.getUserName();
            }
            return null;
        }

        @Override
        public void setNewValueAsString(String s) {
            // Creates the field unseeded, so s becomes the text getNewValue parses.
            if (mEditor == null)
                mEditor = new JTextField(2*13);
            mEditor.setText(s);
        }
    }
    
    /**
     * Edits a geometry as script text that is evaluated into an AGeom, shown in a word-wrapping
     * text area inside a scroll pane.
     */
    public static class AGeomEditor extends AValueEditorAbstract<AGeom>
    {
        public enum HintKey {
            Unit,
            AcceptEmpty
        }
        
        public static final Factory<AGeom> Factory = new Factory<AGeom>() {            
            public AValueEditor<AGeom> create(Class<AGeom> type, AGeom val, Properties hints) {
                return new AGeomEditor(val, hints);
            }
        };

        protected final String FMT_INTEGRAL = "%d %d";
        protected final String FMT_FLOATINGPOINT = "%s %s";
        /**
         * Created together with mEditor in prepareEditComp; getEditComp returns this pane, not the
         * area.
         */
        protected JScrollPane mScrollPane;
        protected JTextArea mEditor;
        protected boolean mAcceptEmpty = false;
        protected Unit mUnit = null;

        public AGeomEditor(AGeom val, Properties hints) { 
            super(AGeom.class, val); 
            mAcceptEmpty = getHint(hints, HintKey.AcceptEmpty, Boolean.class, false);
            if (containsHint(hints, HintKey.Unit)) {
                mUnit = getHint(hints, HintKey.Unit, Unit.class, null);
            }
        }

        public boolean getAcceptEmpty() { return mAcceptEmpty; }

        public void setAcceptEmpty(boolean b) { mAcceptEmpty = b; }

        @Override
        public boolean isValid() {
            // Evaluates the script text, so each validation runs the interpreter once; empty text
            // is valid only with AcceptEmpty.
            return getNewValue() != null || (mAcceptEmpty && mEditor.getText().isEmpty());
        }

        @Override
        public AGeom getNewValue() {
            if (mEditor == null) return getOriginalValue();
            return fromString(mEditor.getText());
        }

        private void prepareEditComp() {
            // Idempotent: getEditComp and setNewValueAsString both call this, and only the first
            // call builds the area and pane.
            if (mEditor != null) return;

            // One visible row and 26 columns, with word wrap so long expressions fold instead of
            // scrolling sideways.
            mEditor = new JTextArea(1, 2*13);
            mEditor.setLineWrap(true);
            mEditor.setWrapStyleWord(true);
            // Seeds the area with the same source-like form getValueAsStringArg gives, which is
            // the kind of text fromString evaluates.
            mEditor.setText(getValueAsString(getOriginalValue()));
            mScrollPane = new JScrollPane(mEditor);
        }

        @Override
        public JComponent getEditComp() {
            prepareEditComp();
            return mScrollPane;
        }

        // evaluates the text as a script expression yielding an AGeom
        public AGeom fromString(String s) {
            s = s.trim();
            
            if (s.isEmpty()) {
                return null;
            }
            
            try {
                // A new child interpreter is created on every call, with the geometry package
                // imported before the user text is evaluated.
                Interpreter i = Cp.getCp().createChildInterpreter();
                i.eval("import com.velvevik.acl.geom.*;");
                
                Object o = i.eval(s);
                // Any result that is not an AGeom, including null, maps to null, which isValid
                // reports as invalid.
                if (!(o instanceof AGeom)) {
                    return null;
                }
                return (AGeom)o;
            } 
            catch (EvalError ee) {
                // Script errors are logged as warnings and turned into null rather than thrown.
                ALog.logWarn(ee, "Error creating AGeom.");
                return null;
            }
        }

        /**
         * Fills both directions so the scroll pane can grow with the space it is given.
         */
        @Override
        public GridBagConstraints getPreferredGridBagConstraints() { return GridBagManager.FILLALL; }

        @Override
        public String getValueAsString(AGeom val) {
            // Display and argument forms are the same script text; only the null case differs,
            // giving null here and the text null in getValueAsStringArg.
            return val == null ? null : val.getAsStringArg();
        }
        
        @Override
        public String getValueAsStringArg(AGeom val) {
            if (val == null) {
                return "null";
            }
            return val.getAsStringArg();
        }

        @Override
        public String getValueUnitName() {
            if (mUnit != null) {
                return mUnit.getUserName();
            }
            return null;
        }

        @Override
        public void setNewValueAsString(String s) {
            // Ensures the area exists, so this call works whether or not getEditComp ran first.
            prepareEditComp();
            mEditor.setText(s);
        }
    }
    
    /**
     * Edits a color shown as a swatch icon in a label; clicking opens a chooser, and the chosen
     * color is stored in the icon itself.
     */
    public static class ColorEditor extends AValueEditorAbstract<Color>
    {
        public static final Factory<Color> Factory = new Factory<Color>() {            
            public AValueEditor<Color> create(Class<Color> type, Color val, Properties hints) {
                return new ColorEditor(val);
            }
        };

        protected JLabel mEditor;
        public ColorEditor(Color val)
        {
            super(Color.class, val);
            // Built eagerly, unlike the other editors, so mEditor is never null and getNewValue
            // always reads the icon.
            mEditor = new JLabel();
            if (val != null)
                mEditor.setIcon(new AColorIcon(COLS_NUM, COLS_NUM, val));
            else
                mEditor.setIcon(new AColorIcon(COLS_NUM, COLS_NUM, Color.WHITE));
            mEditor.addMouseListener(new MouseAdapter()
            {
                @Override
                public void mouseClicked(MouseEvent e) {
                    String title = "Color";
                    // The chooser starts from the swatch's current color, not the original value.
                    Color c = ((AColorIcon) mEditor.getIcon()).getColor();
                    AColorChooserDlg dlg = AColorChooserDlg.createDialog(mEditor, title, c);
                    Color newColor = dlg.doModal();
                    // A null result from doModal leaves the current swatch as it is.
                    if (newColor != null) {
                        mEditor.setIcon(new AColorIcon(COLS_NUM, COLS_NUM, newColor));
                    }
                }
            });
        }

        @Override
        public boolean isValid() { return true; }

        @Override
        public Color getNewValue() {
            // The icon is the only store of the edited color.
            return mEditor==null ? getOriginalValue() : ((AColorIcon) mEditor.getIcon()).getColor();
        }

        @Override
        public JComponent getEditComp() {
            return mEditor;
        }

        @Override
        public GridBagConstraints getPreferredGridBagConstraints() { return GridBagManager.LEFT; }

        @Override
        public String getValueAsString(Color val) { 
            if (val == null) {
                return "null";
            }
            // Formatted by AColor.formatColor; null becomes the text null.
            return AColor.formatColor(val);
        }

        @Override
        public String getValueAsStringArg(Color val) { 
            if (val == null) {
                return "null";
            }
            // Builds a constructor expression with red, green and blue only, e.g. pure red gives
            // new java.awt.Color(255, 0, 0); alpha is not included.
            return String.format("new java.awt.Color(%d, %d, %d)", val.getRed(), val.getGreen(), val.getBlue());
        }

        @Override
        public String getValueUnitName() { return null; }

        @Override
        public void setNewValueAsString(String s) {
            mEditor.setText(s);
        }
    }
}
