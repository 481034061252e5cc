/*
 * Builds and runs the Display page of a settings dialog, which holds the net text display options
 * for unused and unconnected nets and a minimum draw-size slider. getComponent builds the Swing
 * tree once and caches it. load and save use mNetDisplayOptionPanel and mObjectSizeFilterPanel,
 * which only getComponent creates, so it must run before either of them. load copies the
 * "NetDisplay" and "UserPreferences" settings groups into the widgets, and save copies the widget
 * state back into the same keys. Each net case keeps its font and colour only on its sample label,
 * which is what save reads.
 */
package com.velvevik.orbit.ui.settings;

import com.velvevik.acl.AColor;
import com.velvevik.acl.app.Settings;
import com.velvevik.acl.ui.AFont;
import com.velvevik.acl.ui.AFontChooser;
import com.velvevik.acl.ui.AHorizDivider;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.orbit.OrbitIOSettings;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Optional;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Display panel in Settings dialog.
 */
public class DisplayPanel implements SettingsPanel {

    /**
     * Gives the dialog the page title "Display" and builds a new, unbuilt DisplayPanel on every
     * createPanel call.
     */
    public static class Factory implements SettingsPanel.Factory {
        @Override
        public String getName() {
            return "Display";
        }

        @Override
        public DisplayPanel createPanel() {
            return new DisplayPanel();
        }
    }

    /**
     * Stays null until the first getComponent call, which fills it and the two sub-panel fields
     * below; later calls return the same instance.
     */
    protected JPanel mPanel = null;
    protected NetDisplayOptionPanel mNetDisplayOptionPanel = null;
    protected ObjectSizeFilterPanel mObjectSizeFilterPanel = null;

    /**
     * Helper panel for selecting net-based text and its appearance.
     */
    protected static class TextAndAppearancePanel extends JPanel {

        /**
         * Default preview text, used whenever the StaticText option is not selected or its text
         * field is empty.
         */
        protected String mSampleText = "SampleNameText";
        protected JComboBox<OrbitIOSettings.NetDisplayTextOpt> mCboTextOpt;
        protected JTextField mTxtStaticText;
        protected JLabel mLblSampleNameText;

        /**
         * allowTopMostOpt set to false removes TopmostNetName from the choices; the unused-net
         * panel passes false and the unconnected panel passes true.
         */
        public TextAndAppearancePanel(String dfltStaticText, boolean allowTopMostOpt) {
            GridBagManager l = GridBagManager.layout(this);
            l.add("Text to display:");
            mCboTextOpt = l.add(new JComboBox<>(OrbitIOSettings.NetDisplayTextOpt.values()));
            if (!allowTopMostOpt) {
                mCboTextOpt.removeItem(OrbitIOSettings.NetDisplayTextOpt.TopmostNetName);
            }
            l.newline();

            l.indent();
            // Groups the static-text row and the appearance row in one nested panel, so that
            // selecting Hide can disable both rows together with a single UIUtil.setEnabled call.
            JPanel pnlAppearance = l.pushFillXRemainX();  //pnlAppearance to disable...
            JLabel lblStaticText = l.add("Static text:");
            mTxtStaticText = l.add(new JTextField(10), GridBagManager.FILLX);
            // Refreshes the preview on every insert, remove or attribute change, so the sample
            // label always matches the typed text.
            mTxtStaticText.getDocument().addDocumentListener(new DocumentListener() {
                @Override
                public void removeUpdate(DocumentEvent e) {
                    updateSampleText();
                }

                @Override
                public void insertUpdate(DocumentEvent e) {
                    updateSampleText();
                }

                @Override
                public void changedUpdate(DocumentEvent e) {
                    updateSampleText();
                }
            });
            l.newline();
            l.add("Appearance: ");
            mLblSampleNameText = l.add(mSampleText);
            mLblSampleNameText.setVerticalTextPosition(SwingConstants.CENTER);
            mLblSampleNameText.setBackground(Color.BLACK);
            mLblSampleNameText.setOpaque(true);
            // The line border uses the background colour, which gives 3 pixels of black padding
            // around the preview text.
            mLblSampleNameText.setBorder(BorderFactory.createLineBorder(mLblSampleNameText.getBackground(), 3));
            JButton btnChangeAppearance = l.add(UIUtil.makeSmallButton(new JButton("Change...")));
            // mChangeAppearanceListener is a field initializer, and Java runs field initializers
            // before the constructor body, so it is already non-null here.
            btnChangeAppearance.addActionListener(mChangeAppearanceListener);
            l.addFillX();
            l.pop();

            // Only the StaticText option makes the text field editable and enables its label. Hide
            // greys out the whole appearance group, and every change of option also refreshes the
            // preview.
            mCboTextOpt.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    boolean useStatic = mCboTextOpt.getSelectedItem() == OrbitIOSettings.NetDisplayTextOpt.StaticText;
                    lblStaticText.setEnabled(useStatic);
                    mTxtStaticText.setEditable(useStatic);
                    boolean hide = (mCboTextOpt.getSelectedItem() == OrbitIOSettings.NetDisplayTextOpt.Hide);
                    UIUtil.setEnabled(pnlAppearance, !hide);
                    updateSampleText();
                }
            });
            // JComboBox fires an action event even when the selected item does not change, so this
            // call runs the listener above and sets the enabled state to match the first option.
            mCboTextOpt.setSelectedIndex(0); //initial appearance of appearance panel
        }

        /**
         * Opens the font chooser seeded with the preview label's current font and colour. The
         * label therefore carries both values between load, the chooser and save.
         */
        protected ActionListener mChangeAppearanceListener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                Font font = mLblSampleNameText.getFont();
                AFontChooser.Dialog fc = new AFontChooser.Dialog(TextAndAppearancePanel.this, Optional.of(font)) {
                    @Override
                    public void addNotify() {
                        mLblSize.setVisible(false);
                        mPnlSize.setVisible(false);
                        super.addNotify();
                    }
                };
                fc.setShowColor(Optional.of(mLblSampleNameText.getForeground()));
                fc.setVisible(true);
                // getOk is read as soon as setVisible returns. On cancel the label keeps its old
                // font and colour, and a confirmed choice with no colour falls back to black.
                if (fc.getOk()) {
                    mLblSampleNameText.setFont(fc.getSelectedFont());
                    mLblSampleNameText.setForeground(fc.getSelectedColor().orElse(Color.BLACK));
                    updateSampleText();
                }
            }
        };

        /**
         * For example, StaticText with the text "- NC -" previews "- NC -", while StaticText with
         * an empty field, or any other option, previews "SampleNameText".
         */
        protected void updateSampleText() {
            if (mCboTextOpt.getSelectedItem() == OrbitIOSettings.NetDisplayTextOpt.StaticText
                    && !mTxtStaticText.getText().isEmpty()) {
                mLblSampleNameText.setText(mTxtStaticText.getText());
            }
            else {
                mLblSampleNameText.setText(mSampleText);
            }
        }

    }

    /**
     * Lazily builds the page: the bordered net options group first, then the size filter, then a
     * filler that takes up the leftover space.
     */
    @Override
    public Component getComponent() {
        if (mPanel != null) {
            return mPanel;
        }
        
        mPanel = new JPanel();
        GridBagManager l = GridBagManager.layout(mPanel);


        l.pushFillX("Net Display Options");
            mNetDisplayOptionPanel = new NetDisplayOptionPanel();
            l.add(mNetDisplayOptionPanel, GridBagManager.FILLX_REMAINX);
            l.addFillX();
        l.popNl();

        mObjectSizeFilterPanel = new ObjectSizeFilterPanel();
        l.add(mObjectSizeFilterPanel, GridBagManager.FILLX_REMAINX);
        l.newline();
        l.addFillAll();
        //fix PrefSize after components added:
        mPanel.setMinimumSize(mPanel.getPreferredSize());
        return mPanel;
    }

    @Override
    public void load() {
        loadNetDisplaySettings();
        loadObjectSizeFilterSetting();
    }

    /**
     * Defaults are StaticText with "NetUnused" or "- NC -" as the text. A non-editable JComboBox
     * ignores setSelectedItem for an item that is not in its list, so a stored TopmostNetName
     * leaves the unused-net panel's selection unchanged.
     */
    private void loadNetDisplaySettings() {
        Settings s = Settings.getSettings("NetDisplay");
        mNetDisplayOptionPanel.getTextAndAppearNetUnused()
                .mCboTextOpt.setSelectedItem(s.getSetting("NetUnusedTextOpt",
                        OrbitIOSettings.NetDisplayTextOpt.StaticText));
        mNetDisplayOptionPanel.getTextAndAppearNetUnused()
                .mTxtStaticText.setText(s.getSetting("NetUnusedText", "NetUnused"));
        // An empty stored font string means nothing was saved, so the label keeps its current
        // font.
        String f = s.getSetting("NetUnusedFont", "");
        if (null != f && !f.isEmpty()) {
            Font font = Font.decode(f);
            if (null != font) {
                mNetDisplayOptionPanel.getTextAndAppearNetUnused().mLblSampleNameText.setFont(font);
            }
        }
        // Any exception thrown while decoding the colour is swallowed, and the label keeps its
        // current colour.
        try {
            Color color = AColor.decode(Settings.get("NetDisplay", "NetUnusedColor", ""), OrbitIOSettings.ND_NETUNUSED_COLOR_DFLT);
            mNetDisplayOptionPanel.getTextAndAppearNetUnused().mLblSampleNameText.setForeground(color);
        }
        catch (Exception ex) {

        }

        // Repeats the same four steps for the unconnected case, with its own keys and colour
        // default.
        mNetDisplayOptionPanel.getTextAndAppearUnconnected()
                .mCboTextOpt.setSelectedItem(s.getSetting("NetUnconnectedTextOpt",
                        OrbitIOSettings.NetDisplayTextOpt.StaticText));
        mNetDisplayOptionPanel.getTextAndAppearUnconnected()
                .mTxtStaticText.setText(s.getSetting("NetUnconnectedText", "- NC -"));
        f = s.getSetting("NetUnconnectedFont", "");
        if (null != f && !f.isEmpty()) {
            Font font = Font.decode(f);
            if (null != font) {
                mNetDisplayOptionPanel.getTextAndAppearUnconnected().mLblSampleNameText.setFont(font);
            }
        }
        try {
            Color color = AColor.decode(Settings.get("NetDisplay", "NetUnconnectedColor", ""), OrbitIOSettings.ND_UNCONNECTED_COLOR_DFLT);
            mNetDisplayOptionPanel.getTextAndAppearUnconnected().mLblSampleNameText.setForeground(color);
        }
        catch (Exception ex) {

        }
    }

    /**
     * Defaults to 3 when the key is absent. JSlider clamps values to its 0–100 range, so a stored
     * 150 would show as 100.
     */
    private void loadObjectSizeFilterSetting() {
        Settings userPrefs = Settings.getSettings("UserPreferences");
        int minDrawSize = userPrefs.getSetting("MinDrawSize", 3);
        mObjectSizeFilterPanel.setMinDrawSize(minDrawSize);
    }

    @Override
    public boolean validateInput() {
        return true;
    }

    /**
     * Uses short-circuit evaluation: if the net display save returned false, the size setting
     * would not be written. Both helpers return true as shown.
     */
    @Override
    public boolean save() {
        boolean result = true;
        result = result && saveNetDisplaySettings();
        result = result && saveObjectSizeFilterSetting();
        return result;
    }

    /**
     * Font and colour come from the sample labels, so whatever was last loaded or confirmed in the
     * chooser is what gets stored.
     */
    private boolean saveNetDisplaySettings() {
        Settings s = Settings.getSettings("NetDisplay");
        s.putSetting("NetUnusedTextOpt", mNetDisplayOptionPanel.getTextAndAppearNetUnused().mCboTextOpt.getSelectedItem());
        s.putSetting("NetUnusedText", mNetDisplayOptionPanel.getTextAndAppearNetUnused().mTxtStaticText.getText());
        Font font = mNetDisplayOptionPanel.getTextAndAppearNetUnused().mLblSampleNameText.getFont();
        s.putSetting("NetUnusedFont", AFont.encodeNameStyle(font));
        Color c = mNetDisplayOptionPanel.getTextAndAppearNetUnused().mLblSampleNameText.getForeground();
        s.putSetting("NetUnusedColor", AColor.formatColor(c));
        s.putSetting("NetUnconnectedTextOpt", mNetDisplayOptionPanel.getTextAndAppearUnconnected().mCboTextOpt.getSelectedItem());
        s.putSetting("NetUnconnectedText", mNetDisplayOptionPanel.getTextAndAppearUnconnected().mTxtStaticText.getText());
        font = mNetDisplayOptionPanel.getTextAndAppearUnconnected().mLblSampleNameText.getFont();
        s.putSetting("NetUnconnectedFont", AFont.encodeNameStyle(font));
        c = mNetDisplayOptionPanel.getTextAndAppearUnconnected().mLblSampleNameText.getForeground();
        s.putSetting("NetUnconnectedColor", AColor.formatColor(c));
        // Persists the whole NetDisplay group once, after all eight keys have been written.
        s.save();
        return true;
    }

    /**
     * Writes the slider value, in pixels, to MinDrawSize in the UserPreferences group.
     */
    private boolean saveObjectSizeFilterSetting() {
        Settings userPrefs = Settings.getSettings("UserPreferences");
        int minDrawSize = mObjectSizeFilterPanel.getMinDrawSize();
        userPrefs.putSetting("MinDrawSize", minDrawSize);
        return true;
    }

    /**
     * Stacks a divider and a TextAndAppearancePanel for each case. Only the unconnected panel
     * offers the TopmostNetName option.
     */
    protected static class NetDisplayOptionPanel extends JPanel {

        protected TextAndAppearancePanel mTextAndAppearUnconnected;
        protected TextAndAppearancePanel mTextAndAppearNetUnused;

        public NetDisplayOptionPanel() {
            GridBagManager l = new GridBagManager(this);
                l.add(new AHorizDivider("NetUnused"), GridBagManager.FILLX_REMAINX);
                l.newline();
                mTextAndAppearNetUnused = l.add(new TextAndAppearancePanel("NetUnused", false), GridBagManager.FILLX);
                l.newline();
                l.add(new AHorizDivider("Unconnected"), GridBagManager.FILLX_REMAINX);
                l.newline();
                mTextAndAppearUnconnected = l.add(new TextAndAppearancePanel("- NC -", true), GridBagManager.FILLX);
                l.addFillX();
            // Pins the minimum size to the preferred size after the children are added, so the
            // layout cannot shrink the panel below it.
            setMinimumSize(getPreferredSize()); //fix PrefSize after components added
        }

        public TextAndAppearancePanel getTextAndAppearUnconnected() {
            return mTextAndAppearUnconnected;
        }

        public TextAndAppearancePanel getTextAndAppearNetUnused() {
            return mTextAndAppearNetUnused;
        }
    }

    /**
     * Sets the minimum object size in pixels, from 0 to 100, with a label showing the current
     * value.
     */
    protected static class ObjectSizeFilterPanel extends JPanel {

        protected JSlider mSlideMinDrawSize;
        protected JLabel mMLblMinDrawSizeVal;

        public ObjectSizeFilterPanel() {
            setBorder(BorderFactory.createTitledBorder("Object Size Filter"));
            setToolTipText("<html>Objects below the specified size will not be displayed in the 2D design canvas."
                    + "<br>Can be overridden for a design in view settings.");
            GridBagManager l = new GridBagManager(this);
            mSlideMinDrawSize = new JSlider(0, 100);
            mSlideMinDrawSize.setMajorTickSpacing(10);
            mSlideMinDrawSize.setMinorTickSpacing(1);
            mSlideMinDrawSize.setPaintTicks(true);
            // Reuses the panel tooltip, so hovering the slider explains the filter too.
            mSlideMinDrawSize.setToolTipText(getToolTipText());
            l.add(mSlideMinDrawSize, GridBagManager.FILLX);
            mMLblMinDrawSizeVal = l.add("");
            // The label text is only set when the slider value changes, and it is formatted as,
            // for example, "3px".
            mSlideMinDrawSize.addChangeListener((e) -> {
                mMLblMinDrawSizeVal.setText(String.format("%dpx", mSlideMinDrawSize.getValue()));
            });
            setMinimumSize(getPreferredSize());
        }

        public int getMinDrawSize() {
            return mSlideMinDrawSize.getValue();
        }

        /**
         * Goes through JSlider.setValue, so out-of-range input is clamped and a real change
         * updates the value label via the listener.
         */
        public void setMinDrawSize(int size) {
            mSlideMinDrawSize.setValue(size);
        }
    }
}
