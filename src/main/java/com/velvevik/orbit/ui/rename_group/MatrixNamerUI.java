/*
 * Builds the options panel for a renaming strategy that names objects by their row and column in a
 * derived matrix, and turns the chosen options into source text that constructs a configured
 * MatrixName. getOptsUI creates the controls and one shared listener that relabels and shows or
 * hides them, re-packs the window and repaints a live preview. The preview keeps a private 10 by
 * 10 grid of sample devices and, on each paint, configures a fresh MatrixName from the current
 * controls and draws the names it produces. getCtorCmd reads the same control fields, which exist
 * only after getOptionUI has run.
 */
package com.velvevik.orbit.ui.rename_group;

import com.velvevik.acl.ALog;
import com.velvevik.acl.APair;
import com.velvevik.acl.AReflection;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbObject;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.ui.AComboBoxUtil;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.orbit.AlphabetFull;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.HierInst;
import com.velvevik.orbit.JedecAlphabet;
import com.velvevik.orbit.OrbitApp;
import com.velvevik.orbit.automation.group_rename.MatrixName;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Rectangle2D;
import java.lang.reflect.Constructor;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class MatrixNamerUI implements GroupUIFactory.GroupNamingStrategyFactory {
    /**
     * Object type word used only in the name and description text.
     */
    private String mObjType = "";
    protected JComboBox<MatrixName.Pattern> mCboPattern;
    protected JComboBox<MatrixName.Origin> mCboOrigin;

    protected JComboBox<CharsOpt> mCboCharsOptA;
    protected JComboBox<CharsOpt> mCboCharsOptB;
    protected JLabel mLblCharsOptA;
    protected JLabel mLblCharsOptB;

    protected JComboBox<MatrixName.Prefix> mCboPrefix;

    protected JLabel mLbPrefixText;
    protected JTextField mCboPrefixText;

    protected JLabel mLblOnlyPrefixIfOneDevice;
    protected JCheckBox mCbOnlyPrefixIfOneDevice;

    public MatrixNamerUI( String type ) {
        mObjType = type;
    }

    @Override
    public String getName() {
        // For example, type "Device" gives "Matrix Device Names".
        return String.format( "Matrix %s Names", mObjType );
    }

    @Override
    public String getDesc() {
        // The format appends an "s", so type "Device" reads "Name Devices based on ...".
        return String.format( "Name %ss based on row and column positions in a derived matrix", mObjType );
    }

    @Override
    public Optional<JPanel> getOptionUI() {
        return Optional.of( getOptsUI() );
    }

    @Override
    public String getCtorCmd() {
        // Each setter call names the selected enum constant by its qualified name, so the
        // generated code refers to that constant directly.
        String pattern = String.format( "setPattern(%s); ",
                AReflection.getQualifiedName( UIUtil.getSelectedItem( mCboPattern ) ) );
        String origin = String.format( "setOrigin(%s); ",
                AReflection.getQualifiedName( UIUtil.getSelectedItem( mCboOrigin ) ) );
        String charOptA = String.format( "setNameGeneratorA(%s.getGenerator()); ",
                AReflection.getQualifiedName( UIUtil.getSelectedItem( mCboCharsOptA ) ) );
        // Visibility of the second combo marks whether the pattern has two dimensions; the
        // listener sets it from the pattern, and paint uses the same test.
        String charOptB = mCboCharsOptB.isVisible() ?
                String.format( "setNameGeneratorB(Optional.of(%s.getGenerator())); ",
                        AReflection.getQualifiedName( UIUtil.getSelectedItem( mCboCharsOptB ) ) ) :
                "setNameGeneratorB(Optional.empty()); ";
        String prefix = String.format( "setPrefix(%s); ",
                AReflection.getQualifiedName( UIUtil.getSelectedItem( mCboPrefix ) ) );

        // Stays null unless the prefix choice is TEXT.
        String prefixText = "setPrefixText(null); ";
        if(UIUtil.getSelectedItem(mCboPrefix) == MatrixName.Prefix.TEXT) {
            // Escape the user text so it stays a single string literal in the generated code
            String prefE = mCboPrefixText.getText().replace("\\", "\\\\").replace("\"", "\\\"");
            // The underscore matches the prefix function the listener installs, so user text R1
            // becomes setPrefixText("R1_").
            prefixText = String.format("setPrefixText(\"%s_\"); ", prefE);
        }

        String genCond = String.format( "setOnlyPrefixIfOneDbObject(%b);",
            mCbOnlyPrefixIfOneDevice.isSelected() );
        // Produces an anonymous subclass whose instance initializer calls the setters in this
        // order, e.g. new MatrixName(){{ setPattern(...); ... setPrefixText(null); }}.
        return String.format(
                "new %s(){{ %s%s%s%s%s%s%s}}",
                AReflection.getJavaClassName( MatrixName.class ),
                pattern,
                origin,
                charOptA,
                charOptB,
                prefix,
                genCond,
                prefixText
        );
    }

    protected JPanel getOptsUI() {
        JPanel pnl = new JPanel();
        GridBagManager l = GridBagManager.layout( pnl );

        l.add("Pattern:");
        mCboPattern = new JComboBox<>( MatrixName.Pattern.values() );
        AComboBoxUtil.setRenderer( mCboPattern, r->r.setText( r.getValue().getDesc() ) );
        l.add( mCboPattern, GridBagManager.FILLX );

        l.add("Origin:");
        mCboOrigin = new JComboBox<>( MatrixName.Origin.values() );
        AComboBoxUtil.setRenderer( mCboOrigin, r->r.setText( r.getValue().getDesc() ) );
        l.add( mCboOrigin, GridBagManager.FILLX );

        l.newline();

        // The label returned by the layout is kept so the listener can rename or hide it when the
        // pattern changes.
        mLblCharsOptA = l.add("Row name:");
        mCboCharsOptA = new JComboBox<>( CharsOpt.values() );
        AComboBoxUtil.setRenderer( mCboCharsOptA, r->r.setText( r.getValue().getDesc() ) );
        l.add( mCboCharsOptA, GridBagManager.FILLX );

        mLblCharsOptB = l.add("Column name:");
        mCboCharsOptB = new JComboBox<>( CharsOpt.values() );
        // Index 1 is Numeric in CharsOpt's declared order, so by default rows use JEDEC letters
        // and columns use numbers.
        mCboCharsOptB.setSelectedIndex( 1 );
        AComboBoxUtil.setRenderer( mCboCharsOptB, r->r.setText( r.getValue().getDesc() ) );
        l.add( mCboCharsOptB, GridBagManager.FILLX );

        l.newline();
        l.add("Prefix:");
        mCboPrefix = new JComboBox<>( MatrixName.Prefix.values() );
        AComboBoxUtil.setRenderer( mCboPrefix, r->r.setText( r.getValue().getDesc() ) );
        l.add( mCboPrefix, GridBagManager.FILLX );
        mLblOnlyPrefixIfOneDevice = l.add("Only prefix if one");
        mCbOnlyPrefixIfOneDevice = new JCheckBox();
        l.add(mCbOnlyPrefixIfOneDevice, GridBagManager.FILLX);

        l.newline();
        mLbPrefixText  = l.add("Text:");
        mCboPrefixText = new JTextField();
        l.add(mCboPrefixText, GridBagManager.FILLX);

        l.newline();
        JComponent preview = (JComponent) l.add( new Preview(), GridBagManager.FILLALL_REMAINX );

        ActionListener optsChanged = new ActionListener() {

            // Sets both dimension labels and shows or hides the second name row together with its
            // combo.
            void setControls( String lblNameA, boolean nameBEnabled, String lblNameB ) {
                mLblCharsOptA.setText( lblNameA );
                mLblCharsOptB.setText( lblNameB );
                mLblCharsOptB.setVisible( nameBEnabled );
                mCboCharsOptB.setVisible( nameBEnabled );
            }

            @Override
            public void actionPerformed( ActionEvent e ) {

                switch( UIUtil.getSelectedItem( mCboPattern ) ) {
                    case RowCol: setControls( "Row name:", true, "Column name:" ); break;
                    case ColRow: setControls( "Column name:", true, "Row name:" ); break;
                    // Patterns other than RowCol and ColRow use a single name sequence, so the
                    // second combo is hidden and both getCtorCmd and paint then pass
                    // Optional.empty().
                    default: setControls( "Name:", false, "" );
                }

                boolean isNone = mCboPrefix.getSelectedItem() == MatrixName.Prefix.NONE;
                mCbOnlyPrefixIfOneDevice.setVisible( !isNone );
                mLblOnlyPrefixIfOneDevice.setVisible( !isNone );

                boolean isText = mCboPrefix.getSelectedItem() == MatrixName.Prefix.TEXT;
                mCboPrefixText.setVisible( isText );
                mLbPrefixText.setVisible( isText );

                // The function goes onto the shared TEXT enum constant, not onto this panel, and
                // reads the field each time it runs, so the preview sees the current text.
                if ( isText )
                    MatrixName.Prefix.TEXT.setPrefix( dbo -> mCboPrefixText.getText() + "_" );

                // Packing lets the window grow or shrink as rows are shown or hidden; there is no
                // window yet on the first call from this method, hence the null check.
                Window w = (Window) UIUtil.getAncestorOfType( pnl, Window.class );
                if ( w != null ) w.pack();

                preview.repaint();
            }

        };

        mCboPattern.addActionListener( optsChanged );
        mCboOrigin.addActionListener( optsChanged );
        mCboCharsOptA.addActionListener( optsChanged );
        mCboCharsOptB.addActionListener( optsChanged );
        mCboPrefix.addActionListener( optsChanged );
        mCbOnlyPrefixIfOneDevice.addActionListener( optsChanged );
        // A text field fires its action only when Enter is pressed, so typing alone does not
        // refresh the preview.
        mCboPrefixText.addActionListener( optsChanged );

        // One direct call sets the initial labels and visibility before the panel is shown; the
        // listener never reads the event, so null is fine.
        optsChanged.actionPerformed(null);
        return pnl;
    }

    public enum CharsOpt {
        /**
         * Each getGenerator call gets a new stream from the supplier, so every MatrixName starts
         * its sequence from the beginning; Numeric counts 1, 2, 3 without end.
         */
        AlphaJedec( "Alpha, JEDEC", ()->JedecAlphabet.get().stream() ),
        Numeric( "Numeric", ()->Stream.iterate( 1, i->i+1 ).map( i->Integer.toString( i ) ) ),
        Alpha( "Alpha", ()->AlphabetFull.get().stream() );

        private String mDesc;
        private Supplier<Stream<String>> mGenerator;

        private CharsOpt( String desc, Supplier<Stream<String>> generator ) {
            mDesc = desc;
            mGenerator = generator;
        }

        public Stream<String> getGenerator() {
            return mGenerator.get();
        }

        public String getDesc() {
            return mDesc;
        }

    }

    protected class Preview extends JComponent {
        /**
         * Grid size used both to build the sample devices and to split the drawing area into
         * cells.
         */
        int mRows = 10;
        int mCols = 10;
        List<HierInst<DbObject>> mSampleDevices = new LinkedList<>();
        public Preview() {
            setBorder(BorderFactory.createTitledBorder("Example"));
            setPreferredSize( new Dimension(300, 200) );
            // Integer arithmetic gives a minimum of 240 by 180 (15*16 and 10*18).
            setMinimumSize( new Dimension(300/20*16, 200/20*18) );
            
            // The silencer is closed by try-with-resources once the sample data is built.
            try(OrbitApp.ChangeWarningSilencer cm = OrbitApp.suppressDbChangeMonitorWarnings()) {
                // Separate sample database for the preview, built through its non-public constructor
                Class<?> clsDb = AReflection.getClassByName("com.velvevik.acl.db.Db");
                Constructor<?> ctorDb = clsDb.getDeclaredConstructor();
                ctorDb.setAccessible(true);
                Db db = (Db) ctorDb.newInstance(); 

                Substrate substrate = Substrate.create(db, "Substrate");
                DeviceTemplate parentDevT = DeviceTemplate.create( substrate, "Parent", false );
                DeviceTemplate devT = DeviceTemplate.create( substrate, "DeviceTemplate", false );
                        
                DevicePath path = new DevicePath( parentDevT );
                IntStream.range( 0, mRows ).forEach( r->
                    {
                    IntStream.range( 0, mCols ).forEach( c->
                        {
                        // Name is column then row, e.g. c=3, r=2 gives "32"; rows are the outer
                        // loop, so devices are stored row by row, which paint relies on.
                        Device device = Device.create( String.format("%d%d", c, r), devT, parentDevT );
                        // Devices sit 1000 units apart on both axes, and y falls as r rises (r=0
                        // gives 1000, r=9 gives -8000), so row 0 is the top row.
                        device.setLoc( new APoint2D( c*1000L, mRows*100-r*1000L ) );
                        mSampleDevices.add( HierInst.create( path, device ) );
                        } );
                    } );
            }catch(Exception e) {
                ALog.logError(e.getMessage());
                // The assertion stops only when assertions are enabled; otherwise the preview
                // keeps whatever devices were added before the error.
                assert false;
            }
        }
        
        @Override
        public void paint( Graphics graphics ) {
            super.paint( graphics );

            Graphics2D g = (Graphics2D) graphics;
            // A fresh namer per paint picks up the current control values; prefix text is not set
            // here and comes from the function the listener put on Prefix.TEXT.
            MatrixName mbn = new MatrixName();
            mbn.setPattern(UIUtil.getSelectedItem(mCboPattern));
            mbn.setOrigin(UIUtil.getSelectedItem(mCboOrigin));
            mbn.setNameGeneratorA(UIUtil.getSelectedItem(mCboCharsOptA).getGenerator());
            mbn.setNameGeneratorB(mCboCharsOptB.isVisible() ?
                    Optional.of(UIUtil.getSelectedItem(mCboCharsOptB).getGenerator()) : Optional.empty());
            mbn.setPrefix(UIUtil.getSelectedItem(mCboPrefix));
            mbn.setOnlyPrefixIfOneDbObject(mCbOnlyPrefixIfOneDevice.isSelected());


            // On failure the message is logged and only the border drawn by super.paint stays
            // visible.
            APair<Boolean, String> result = mbn.setObjs(()->mSampleDevices.stream());
            if(result.first == false) {
                ALog.logError(result.second);
                return;
            }

            int border = 0;
            Insets insets = getInsets();
            insets.bottom += border;
            insets.top += border;
            insets.left += border;
            insets.right += border;

            // Integer cell size: if the insets total 10 on a 300-wide panel, dx is (300-10-1)/10 =
            // 28.
            int dx = (getWidth() - insets.left - insets.right - 1)/mCols;
            int dy = (getHeight() - insets.top - insets.bottom - 1)/mRows;
            
            int y = insets.top;
            // Iteration order equals creation order, row by row, so the device built at row r,
            // column c is drawn in cell r, c.
            Iterator<HierInst<DbObject>> itrDevices = mSampleDevices.iterator();
            for (int r = 0; r < mRows; r++) {
                int x = insets.left;
                for(int c = 0; c < mCols; c++ ) {
                    // Objects with no name draw an empty string.
                    String name = mbn.getName(itrDevices.next()).orElse("");
                    Rectangle2D bounds = UIUtil.getTextBounds( g, name );
                    // Without measured bounds an empty rectangle is used, so the zero-size text is
                    // centered in its cell.
                    if ( bounds == null )
                        bounds = new Rectangle();
                    // Centers the text in its cell: with dx 28 and text width 14, extraX is 7.
                    int extraX = (int) Math.round( (dx - bounds.getWidth())/2.0 );
                    int extraY = (int) Math.round( (dy - bounds.getHeight())/2.0 );
                    // The bounds' own x and y offsets are subtracted so the text box, not the
                    // drawing point, lands at the cell corner plus the centering margin.
                    g.drawString( name,
                            x-(int)bounds.getX()+extraX,
                            y-(int)bounds.getY()+extraY);
                    x += dx;
                }
                y += dy;
            }
        }
    }
}
