package com.velvevik.acl.parsers;

import com.velvevik.acl.APair;
import com.velvevik.acl.db.std.Constraint;
import com.velvevik.acl.db.std.Layer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class LEFDEFParser extends TokenParser {

    public static class MalformedLEFDEFException extends Exception {
        private final String mDetailedMessage;

        public MalformedLEFDEFException(String message) {
            mDetailedMessage = message;
        }

        /**
         * A call with a single String argument picks the String constructor instead of this one.
         * Messages built by fmtErrMsg are therefore never run through String.format, and a '%' in
         * them stays literal.
         */
        public MalformedLEFDEFException(String format, Object... args) {
            this(String.format(format, args));
        }

        @Override
        public String getMessage() {
            String msg = super.getMessage();
            // The constructors here never pass a message to Exception, so super.getMessage() is
            // null and only mDetailedMessage is returned. Any non-empty super message would be
            // appended directly after it, with no separator.
            return msg != null && !msg.isEmpty() ? mDetailedMessage + msg : mDetailedMessage;
        }
    }

    interface ParserLEFDEFStatement {
        boolean perform() throws MalformedLEFDEFException;
    }
    /**
     * Layers in order of first appearance in the LEF input, each listed once.
     */
    private ArrayList<Layer> mOrderedLayerList = new ArrayList<>();
    /**
     * Spacing of the most recent SPACING statement, in database units.
     */
    long mSpacing;

    private class ParserLayer implements ParserLEFDEFStatement {
        Layer l = null;

        @Override
        public boolean perform() throws MalformedLEFDEFException {
            String layerName = read();
            // An empty name means there is no layer to parse. The method returns false before
            // reading any body or touching the layer list.
            if (layerName.isEmpty()) {
                return false;
            } else {
                this.l = getLayer(layerName);
                // Keeps the first-seen order of layers. A layer named again does not get a second
                // entry, provided getLayer returns an equal Layer for the same name.
                if (!mOrderedLayerList.contains(l)) {
                    mOrderedLayerList.add(l);
                }
            }

            Set<PropertyValue> properties = new HashSet<>();
            String layerType = "";
            // Each pass tests every keyword in turn without else, so one pass may consume several
            // statements. Only a pass that matched nothing skips to the next ';'. The loop ends
            // only at END.
            while (!accept(LEFDEFSyntax.KW_END)) {
                boolean unknown = true;

                if (accept(LEFDEFSyntax.KW_WIDTH)) {
                    long width = eLayerWidth();
                    expect(';');
                    l.setWidth(width);
                    unknown = false;
                }

                // layerType holds whatever the latest TYPE statement gave, compared exactly as
                // written. A SPACING that comes before TYPE in the layer body therefore goes to
                // the unknown-type branch.
                if (accept(LEFDEFSyntax.KW_SPACING)) {
                    if (layerType.equals("CUT")) {
                        eLEFCutLayerSpacing();
                    } else if (layerType.equals("IMPLANT")) {
                        eLEFImplantLayerSpacing();
                    } else if (layerType.equals("ROUTING")) {
                        eLEFRoutingLayerSpacing();
                    } else {
                        eLEFUnknownLayerSpacing();
                    }
                    unknown = false;
                }

                if (accept(LEFDEFSyntax.KW_SPACINGTABLE)) {
                    // The spacing table is skipped.
                    after(';');
                    unknown = false;
                }

                // RESISTANCE forms other than RPERSQ are skipped up to ';' and leave the layer's
                // resistance unset.
                if (accept(LEFDEFSyntax.KW_RESISTANCE)) {
                    if (accept(LEFDEFSyntax.KW_RPERSQ)) {
                        double r = eDouble();
                        expect(';');
                        l.setResistance(r);
                    } else {
                        after(';');
                    }
                    unknown = false;
                }

                if (accept(LEFDEFSyntax.KW_CAPACITANCE)) {
                    // CAPACITANCE forms other than CPERSQDIST are skipped up to ';' and leave the
                    // layer's capacitance unset.
                    if (accept(LEFDEFSyntax.KW_CPERSQDIST)) {
                        double c = eDouble();
                        expect(';');
                        l.setCapacitance(c);
                    } else {
                        after(';');
                    }
                    unknown = false;
                }

                if (accept(LEFDEFSyntax.KW_WIREEXTENSION)) {
                    eWireExtension();
                    unknown = false;
                }

                if (accept(LEFDEFSyntax.KW_TYPE)) {
                    layerType = read();
                    expect(';');
                    // The keyword is upper-cased only for the type mapping; layerType itself keeps
                    // the case from the file.
                    l.setType(getLayerTypeFrom(layerType.toUpperCase()));
                    unknown = false;
                }

                if (accept(LEFDEFSyntax.KW_DIRECTION)) {
                    String direction = read();
                    expect(';');
                    // The direction token is stored as written, without validation.
                    l.setValue("direction", direction);
                    unknown = false;
                }

                if (accept(LEFDEFSyntax.KW_PITCH)) {
                    ePitch();
                    unknown = false;
                }

                if (accept(LEFDEFSyntax.KW_PROPERTY)) {
                    PropertyValue prop = parseProperty("LAYER");
                    properties.add(prop);
                    unknown = false;
                }

                if (accept(LEFDEFSyntax.KW_ENCLOSURE)) {
                    eLEFEnclosure();
                    unknown = false;
                }

                if (accept(LEFDEFSyntax.KW_ACCURRENTDENSITY)) {
                    eLEFAccurrentDensity();
                    unknown = false;
                }

                // Statements the parser does not recognise are dropped up to ';', so a layer body
                // with unknown rules still parses.
                if (unknown) {
                    after(';');
                }
            }

            // The END keyword must be followed by the same name that opened the layer, or parsing
            // fails.
            expect(layerName);
            // Properties are stored only when at least one was read. Being a Set, equal
            // PropertyValues collapse into one entry.
            if (!properties.isEmpty()) {
                l.setValue("LEFDEF.PROPERTY", toLEFDEFString(properties));
            }

            return true;
        }

        private boolean eLEFEnclosure() throws MalformedLEFDEFException {
            // ABOVE and BELOW are optional; either is consumed and ignored.
            if (accept(LEFDEFSyntax.KW_ABOVE) || accept(LEFDEFSyntax.KW_BELOW)) {
                //nothing
            }
            // Overhangs and the following values are consumed as raw tokens without numeric
            // checks.
            read();  //OverhangA
            read();  //OverhangB
            if (accept(LEFDEFSyntax.KW_WIDTH)) {
                read(); //Width
                if (accept(LEFDEFSyntax.KW_EXCEPTEXTRACUT)) {
                    read(); //CutWithin
                }
            } else if (accept(LEFDEFSyntax.KW_LENGTH)) {
                read();  //MinLength
            }
            expect(';');
            
            return true;
        }

        /**
         * The first token is the density type and is not checked. With FREQUENCY, each
         * sub-statement is skipped up to its ';', and TABLEENTRIES is required. Otherwise a single
         * value and ';' must follow.
         */
        private boolean eLEFAccurrentDensity() throws MalformedLEFDEFException {
            read();
            if (accept(LEFDEFSyntax.KW_FREQUENCY)) {
                after(';');
                if (accept(LEFDEFSyntax.KW_WIDTH)) {
                    after(';');
                } else if (accept(LEFDEFSyntax.KW_CUTAREA)) {
                    after(';');
                }
                
                expect(LEFDEFSyntax.KW_TABLEENTRIES);
                after(';');
                
            } else {
                read();
                expect(';');
            }
            
            return true;
        }

        private void eWireExtension() throws MalformedLEFDEFException {
            // The extension is converted to database units before the test. A value of exactly 0
            // records only the ZERO model. Any other value records SPECIAL plus the length as a
            // decimal string of the converted units.
            long ext = toDB(eDouble());
            expect(';');
            if (ext == 0) {
                Constraint.setConstraint(l, Constraint.WIRE_EXTENSION_MODEL, Constraint.WireExtensionModel.ZERO.name());
            } else {
                Constraint.setConstraint(l, Constraint.WIRE_EXTENSION_MODEL, Constraint.WireExtensionModel.SPECIAL.name());
                Constraint.setConstraint(l, Constraint.WIRE_EXTENSION_LEN, Long.toString(ext));
            }
        }

        private void ePitch() throws MalformedLEFDEFException {
            double dist1 = eDouble();
            l.setValue("pitch1", dist1);

            // peek() looks ahead without consuming. When a second distance follows, its ';' is not
            // consumed here; the main loop then meets it as an unmatched token and skips it.
            if (peek().accept(';')) {
                expect(';');
            } else {
                double dist2 = eDouble();
                l.setValue("pitch2", dist2);
            }
        }

        /* Get Layer Type From Def Keyword. */
        private Layer.LayerType getLayerTypeFrom(String defKeyword) {
            if (defKeyword.equals("ROUTING")) {
                return Layer.LayerType.Route;
            } else if (defKeyword.equals("CUT")) {
                return Layer.LayerType.Cut;
            } else if (defKeyword.equals("OVERLAP")) {
                return Layer.LayerType.Overlap;
            } else if (defKeyword.equals("MASTERSLICE")) {
                return Layer.LayerType.MasterSlice;
            } else if (defKeyword.equals("IMPLANT")) {
                return Layer.LayerType.Implant;
            } else {
                // Unrecognised types are logged and mapped to Unknown rather than failing the
                // parse.
                vDebug("Unsupport layer type from '%s' in LEF", defKeyword);
                return Layer.LayerType.Unknown;
            }
        }

        /** SPACING 
         * Identifies that the implant layer spacing rules follow. This can be used to define the
         * spacing between layers that are of the same LAYER TYPE but are from a different implant,
         * for example p-select and n-select.
         *
         * Syntax
         * { SPACING spacing LAYER layerName1 } ;
         */
        private boolean eLEFImplantLayerSpacing() throws MalformedLEFDEFException  {
            // mSpacing is one field shared by all layers and all spacing forms. Every SPACING
            // statement overwrites it, so after parsing it holds the last spacing read in the
            // file.
            mSpacing = eLayerSpacing();
            if (accept(LEFDEFSyntax.KW_LAYER)) {
                read();  //ImplantSecondName, ident
            }
            expect(';');

            return true;
        }

        /** Begins the routing layer spacing rules. Spacing is the minimum spacing allowed between
         * any two routes or pins on the same layer.
         * 
         * Semantics 
         *  spacing: Specifies the minimum spacing, in microns, between any two routes or
         *  pins on the same layer. 
         *
         * Syntax
         *  SPACING spacing
         *    [ RANGE minWidth maxWidth 
         *        [ USELENGTHTHRESHOLD
         *        | INFLUENCE value [RANGE stubMinWidth stubMaxWidth ]
         *        | RANGE minWidth maxWidth ]
         *    | LENGTHTHRESHOLD value [RANGE minWidth maxWidth]
         *    | ENDOFLINE eolWidth WITHIN eolWithin [PARALLELEDGE parSpace WITHIN parWithin [TWOEDGES]]
         *    | SAMENET [PGONLY]
         *    | NOTCHLENGTH minNotchLength
         *    | ENDOFNOTCHWIDTH endOfNotchWidth NOTCHSPACING minNotchSpacing NOTCHLENGTH minNotchLength ]
         *  ;
       */
        private boolean eLEFRoutingLayerSpacing() throws MalformedLEFDEFException {
            mSpacing = eLayerSpacing();
            if (accept(LEFDEFSyntax.KW_RANGE)) {
                eLEFRange();
                // USELENGTHTHRESHOLD ends the options after the first RANGE; otherwise an
                // INFLUENCE or a second RANGE may follow.
                if (!accept(LEFDEFSyntax.KW_USELENGTHTHRESHOLD)) {
                    if (accept(LEFDEFSyntax.KW_INFLUENCE)) {
                        eLayerInfluence();
                    } else if (accept(LEFDEFSyntax.KW_RANGE)) {
                        eLEFRange();
                    }
                }
            } else if (accept(LEFDEFSyntax.KW_LENGTHTHRESHOLD)) {
                eLayerLengthThreshold();
            } else if (accept(LEFDEFSyntax.KW_ENDOFLINE)) {
                eLayerEndOfLine();
                if (accept(LEFDEFSyntax.KW_PARALLELEDGE)) {
                    eLayerParallelEdge(); 
                }
            } else if (accept(LEFDEFSyntax.KW_SAMENET)) {
                accept(LEFDEFSyntax.KW_PGONLY);
            } else if (accept(LEFDEFSyntax.KW_NOTCHLENGTH)) {
                eNotchLength();
            } else if (accept(LEFDEFSyntax.KW_ENDOFNOTCHWIDTH)) {
                eLayerEndOfNotchWidth();
            }
            expect(';');
            return true;
        }

        /** SPACING 
         * Begins the spacing rules of a layer whose type is not known. Spacing is the minimum
         * spacing allowed between any two routes or pins on the same layer.
         * Everything after the recognized options is skipped up to the ';'.
         *
         * Syntax
         * SPACING spacing
         *   [CENTERTOCENTER]
         *   [SAMENET [PGONLY]]
         *   [ LAYER layerName [STACK]
         *   | ADJACENTCUTS { 2 | 3 | 4 } WITHIN cutWithin [EXCEPTSAMEPGNET]
         *   | PARALLELOVERLAP
         *   | AREA cutArea ]
         * ...
         * ;
       */ 
        private boolean eLEFUnknownLayerSpacing() throws MalformedLEFDEFException {
            mSpacing = eLayerWidth();
            accept(LEFDEFSyntax.KW_CENTERTOCENTER);
            if (accept(LEFDEFSyntax.KW_SAMENET)) {
                accept(LEFDEFSyntax.KW_PGONLY);
            }

            if (accept(LEFDEFSyntax.KW_LAYER)) {
                read();  //SecondLayerName, ident
                accept(LEFDEFSyntax.KW_STACK);
            } else if (accept(LEFDEFSyntax.KW_ADJACENTCUTS)) {
                eLayerAdjacentCuts();
            } else if (accept(LEFDEFSyntax.KW_PARALLELOVERLAP)) {
                //nothing
            } else if (accept(LEFDEFSyntax.KW_AREA)) {
                eLayerArea();
            }

            // Unlike the cut and routing forms, this skips everything up to ';'. Options not
            // listed above are tolerated here instead of failing on expect(';').
            after(';');
            return true;
        }
        
        /** SPACING
         * Begins the cut layer spacing rules. Spacing is the minimum spacing allowed between any two
         * routes or pins on the same layer.
         *
         * Semantics
         *  spacing: Specifies the minimum spacing, in microns, between any two routes
         *    or pins on the same layer.
         *  layerName: Specifies the name of the layer to be used, as defined in the
         *    LAYER statement.
         *  cutArea: Specifies the area of the cut to be excluded when defining a
         *    spacing rule between a cut and a pin. 
         *
         * Syntax
         *  SPACING spacing
         *     [CENTERTOCENTER]
         *     [SAMENET]
         *     [ LAYER layerName [STACK]
         *     | ADJACENTCUTS { 2 | 3 | 4 } WITHIN cutWithin [EXCEPTSAMEPGNET]
         *     | PARALLELOVERLAP
         *     | AREA cutArea
         *     | RANGE minWidth maxWidth [USELENGTHTHRESHOLD
         *         | INFLUENCE value [RANGE stubMinWidth stubMaxWidth]
         *         | RANGE minWidth maxWidth ]
         *     | LENGTHTHRESHOLD value [RANGE minWidth maxWidth]
         *     | ENDOFLINE eolWidth WITHIN eolWithin 
         *          [PARALLELEDGE parSpace WITHIN parWithin [TWOEDGES] ]
         *     | SAMENET [PGONLY]
         *     | NOTCHLENGTH minNotchLength
         *     | ENDOFNOTCHWIDTH endOfNotchWidth NOTCHSPACING minNotchSpacing NOTCHLENGTH minNotchLength ]
         *  ;
        */
        private boolean eLEFCutLayerSpacing() throws MalformedLEFDEFException{
            mSpacing = eLayerSpacing();
            accept(LEFDEFSyntax.KW_CENTERTOCENTER);
            accept(LEFDEFSyntax.KW_SAMENET);

            if (accept(LEFDEFSyntax.KW_LAYER)) {
                read();  //SecondLayerName, ident
                accept(LEFDEFSyntax.KW_STACK);
            } else if (accept(LEFDEFSyntax.KW_ADJACENTCUTS)) {
                eLayerAdjacentCuts();
            } else if (accept(LEFDEFSyntax.KW_PARALLELOVERLAP)) {
                //nothing
            } else if (accept(LEFDEFSyntax.KW_AREA)) {
                eLayerArea();
            } else if (accept(LEFDEFSyntax.KW_RANGE)) {
                    eLEFRange();
                    if (accept(LEFDEFSyntax.KW_USELENGTHTHRESHOLD)) {
                        //nothing
                    } else if (accept(LEFDEFSyntax.KW_INFLUENCE)) {
                        eLayerInfluence();
                    } else if (accept(LEFDEFSyntax.KW_RANGE)) {
                        eLEFRange();
                    }
                } else if (accept(LEFDEFSyntax.KW_LENGTHTHRESHOLD)) {
                    eLayerLengthThreshold();
                } else if (accept(LEFDEFSyntax.KW_ENDOFLINE)) {
                    eLayerEndOfLine();
                    if (accept(LEFDEFSyntax.KW_PARALLELEDGE)) {
                        eLayerParallelEdge(); 
                    }
                } else if (accept(LEFDEFSyntax.KW_SAMENET)) {
                    accept(LEFDEFSyntax.KW_PGONLY);
                } else if (accept(LEFDEFSyntax.KW_NOTCHLENGTH)) {
                    eNotchLength();
                } else if (accept(LEFDEFSyntax.KW_ENDOFNOTCHWIDTH)) {
                    eLayerEndOfNotchWidth();
                }
            
            expect(';');
            return true;
        }
        
        private void eLayerLengthThreshold() throws MalformedLEFDEFException {
            // Rethrows a NumberFormatException from these reads as a MalformedLEFDEFException
            // carrying the expected clause syntax.
            try {
                read();   //ThresholdMaxLength
                if (accept(LEFDEFSyntax.KW_RANGE)) {
                    eLEFRange();
                }
            } catch (NumberFormatException e) {
                String err = fmtErrMsg("LENGTHTHRESHOLD maxLength [RANGE minWidth maxWidth]");
                throw new LEFDEFParser.MalformedLEFDEFException(err);
            }
        }
        
        private void eLayerEndOfNotchWidth() throws MalformedLEFDEFException {
            try {
                read();     //EndOfNotchWidth
                expect(LEFDEFSyntax.KW_NOTCHSPACING);
                read();     //NotchSpacing
                expect(LEFDEFSyntax.KW_NOTCHLENGTH);
                read();     //NotchLength
            } catch (NumberFormatException e) {
                String err = fmtErrMsg("ENDOFNOTCHWIDTH endOfNotchWidth NOTCHSPACING minNotchSpacing NOTCHLENGTH minNotchLength");
                throw new LEFDEFParser.MalformedLEFDEFException(err);
            }     
            
        }
        
        private void eLayerEndOfLine() throws MalformedLEFDEFException {
            try { 
                read();             //EOLWidth
                expect(LEFDEFSyntax.KW_WITHIN);
                read();             //EndOfLineWithin
            } catch (NumberFormatException e) {
                String err = fmtErrMsg("ENDOFLINE eolWidth WITHIN eolWithin");
                throw new LEFDEFParser.MalformedLEFDEFException(err);
            } 
            
        }
        
        
        private void eLayerParallelEdge() throws MalformedLEFDEFException {
            try { 
                read();             //ParallelEdgeSpace
                expect(LEFDEFSyntax.KW_WITHIN);
                read();             //ParallelEdgeSpaceWithin
                accept(LEFDEFSyntax.KW_TWOEDGES);
            } catch (NumberFormatException e) {
                String err = fmtErrMsg("PARALLELEDGE parSpace WITHIN parWithin [TWOEDGES]");
                throw new LEFDEFParser.MalformedLEFDEFException(err);
            }
            
        }
        
        private void eNotchLength() throws MalformedLEFDEFException {
            try { 
                read();    //MinNotchLength
            } catch (NumberFormatException e) {
                String err = fmtErrMsg("NOTCHLENGTH minNotchLength");
                throw new LEFDEFParser.MalformedLEFDEFException(err);
            } 
        }
        
        
        private void eLayerInfluence() throws MalformedLEFDEFException {
            try {
                read();  //InfluenceDistance
                if (accept(LEFDEFSyntax.KW_RANGE)) {
                    eLEFRange();
                }
            } catch (NumberFormatException e) {
                String err = fmtErrMsg("INFLUENCE value [RANGE stubMinWidth stubMaxWidth]");
                throw new LEFDEFParser.MalformedLEFDEFException(err);
            }
        }
        
        private long eLayerSpacing() throws MalformedLEFDEFException {
            try {
                // A non-numeric spacing surfaces as MalformedLEFDEFException carrying the expected
                // SPACING syntax.
                return toDB(eDouble());
            } catch (NumberFormatException e) {
                String err = fmtErrMsg("SPACING spacing");
                throw new LEFDEFParser.MalformedLEFDEFException(err);
            }
        }
        
        private void eLayerAdjacentCuts() throws MalformedLEFDEFException {
            try {
                // Neither the cut count nor cutWithin is range-checked here. EXCEPTSAMEPGNET is
                // optional.
                read();  //Number of adjacent cuts
                expect(LEFDEFSyntax.KW_WITHIN);
                read();  //cutWithin
                accept(LEFDEFSyntax.KW_EXCEPTSAMEPGNET);
            } catch (NumberFormatException e) {
                String err = fmtErrMsg("{ 2 | 3 | 4 } WITHIN cutWithin");
                throw new LEFDEFParser.MalformedLEFDEFException(err);
            }
        }
        
        // AREA cutArea
        private void eLayerArea() throws MalformedLEFDEFException {
            try {
                read();  // MinArea
            } catch (NumberFormatException e) {
                String err = fmtErrMsg("AREA cutAre");
                throw new LEFDEFParser.MalformedLEFDEFException(err);
            }
        }
        
        // RANGE minWidth maxWidth
        private APair<Double, Double> eLEFRange() throws MalformedLEFDEFException {
            // Both widths are parsed as doubles and returned as a pair. A token that is not a
            // number is reported as a malformed RANGE clause.
            try {
                double minWidth = eDouble();
                double maxWidth = eDouble();
                return new APair<>(minWidth, maxWidth);            
            } catch (NumberFormatException e) {
                String err = fmtErrMsg("RANGE minWidth maxWidth");
                throw new LEFDEFParser.MalformedLEFDEFException(err);
            }
        }

        // WIDTH
        private long eLayerWidth() throws MalformedLEFDEFException {
            try {
                // The width is converted to database units. A non-numeric value is reported with
                // the WIDTH syntax.
                return toDB(eDouble());
            } catch (NumberFormatException e) {
                String err = fmtErrMsg("WIDTH minWidth");
                throw new LEFDEFParser.MalformedLEFDEFException(err);
            }
        }

        
    }

    /**
     * The list follows HashSet iteration order, not the order the properties appeared in the file.
     */
    private List<String> toLEFDEFString(Set<PropertyValue> properties) {
        return properties.stream().map(PropertyValue::toLEFDEFString).collect(Collectors.toList());
    }

    private ParserVia parserVia = new ParserVia();
}
