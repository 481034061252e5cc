package com.velvevik.acl.parsers;

import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Layer;
import com.velvevik.acl.db.std.LayerShape;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.PadTemplate;
import com.velvevik.acl.db.std.PinLabel;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.db.std.PortTemplate;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.db.std.Term;
import com.velvevik.acl.db.std.ViaRuleGenerate;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.ARect;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Pattern;

public class LEFDEFParser extends TokenParser {

  /**
   * When set, a pin template (with port class "NONE") is created for a macro pin
   * even if none of its ports produced any shapes.
   */
  boolean doCreateNoPortPin = false;

  /**
   * Set true to reuse one pin template for all ports of the same macro pin
   * instead of creating a pin template per port.
   */
  boolean doCreateOnyOnePinForAllMacroPinPorts = false;

  /**
   * Thrown when the LEF/DEF input does not match the expected syntax.
   */
  public static class MalformedLEFDEFException extends Exception {

    private final String mDetailedMessage;

    public MalformedLEFDEFException(String message) {
      super();
      mDetailedMessage = message;
    }

    public MalformedLEFDEFException(String format, Object... args) {
      // A call with just a String binds to the single-argument constructor instead, so a message
      // without args is never run through String.format and a '%' in it stays as is.
      this(String.format(format, args));
    }

    @Override
    public String getMessage() {
      String msg = super.getMessage();
      // The base constructor is given no message, so super.getMessage() is null here and only the
      // detailed message is returned.
      return msg == null || msg.isEmpty() ? mDetailedMessage : mDetailedMessage + msg;
    }
  }

  interface ParserLEFDEFStatement {
    boolean perform() throws MalformedLEFDEFException;
  }

  private Db mDb;

  private DeviceTemplate mCurrentDeviceTemplate;

  private Substrate mSubstrate;

  /**
   * Layer shapes added to the database while reading macro pin ports.
   */
  protected LinkedList<LayerShape> mUnscaledLayerShapes = new LinkedList<>();

  private Pattern mIgnoreLayerPattern = null;

  /**
   * Keep the term of a pin even when no pin template was created for it.
   */
  protected boolean mKeepEmptyPins = true;

  /**
   * Create a net named after each macro pin instead of using the unused net.
   */
  protected boolean mCreateDefaultNetNamesOnPins = false;

  /**
   * When generating net names, whether we want to add a prefix "Net" or not.
   */
  protected boolean mUseNetPrefix = gUseNetPrefixDefault;

  enum PARSING_CONTROL {
    DONE,
    MORE
  }

  @FunctionalInterface
  interface Dispatch {
    PARSING_CONTROL run() throws MalformedLEFDEFException;
  }

  /**
   * Parses the body of a LEF VIARULE ... GENERATE statement:
   * <pre>
   *   [DEFAULT]
   *   LAYER layerName ;     (three times, each followed by either)
   *     RECT llx lly urx ury ; SPACING stepX BY stepY ; [RESISTANCE resistancePerCut ;]   (cut layer)
   *     ENCLOSURE overhang1 overhang2 ; [WIDTH minWidth TO maxWidth ;]                   (routing layer)
   *   END ruleName
   * </pre>
   */
  private class ParserLEFViaRuleGenerate implements ParserLEFDEFStatement {

    ViaRuleGenerate vrg = null;
    String viaRuleName;
    
    public void setViaRuleName(String name) {
      viaRuleName = name;
    }
    
    @Override
    public boolean perform() throws MalformedLEFDEFException {
      ViaRuleGenerate.get(mSubstrate, viaRuleName);
      // A VIARULE name that is already defined reuses the existing rule, and its fields are
      // overwritten by this definition.
      vrg = ViaRuleGenerate.get(mSubstrate, viaRuleName);
      if (vrg == null) {
        vrg = ViaRuleGenerate.create(mSubstrate, viaRuleName);
      }
      if (accept(LEFDEFSyntax.KW_DEFAULT)) {
        vrg.setIsDefault(true);
      }
      boolean firstRoutingLayer = true;
      // Exactly three LAYER entries are read. Cut layers are found by layer type, and each other
      // layer fills the first and then the second routing slot.
      for (int i = 0; i < 3; i++) {
        expect(LEFDEFSyntax.KW_LAYER);
        String layerName = read();
        Layer l = mSubstrate.getLayer(layerName);
        if (l == null) {
          // An undefined layer only warns, and its body is still parsed as a routing layer, so it
          // must be followed by ENCLOSURE or expect throws.
          vWarn("LEF VIARULE, LAYER '%s' is not defined. Near line %d.",
              layerName, mCurLine);
        }
        expect(';');
        if (l != null && l.getType() == Layer.LayerType.Cut) {
          eCutLayer(l);
        } else {
          eRoutingLayer(firstRoutingLayer, l);
          firstRoutingLayer = false;
        }
      }
      expect(LEFDEFSyntax.KW_END);
      // END must repeat the via rule name.
      expect(viaRuleName);
      return true;
    }

    private void eRoutingLayer(boolean firstRoutingLayer, Layer l)
        throws MalformedLEFDEFException {
      if (l != null) {
        vrg.setLayer(firstRoutingLayer, l);
      }
      expect(LEFDEFSyntax.KW_ENCLOSURE);
      double overhang1 = eDouble();
      double overhang2 = eDouble();
      expect(';');
      // The overhangs are stored even when the layer was undefined and not set on the rule.
      vrg.setOverhang1(firstRoutingLayer, toDB(overhang1));
      vrg.setOverhang2(firstRoutingLayer, toDB(overhang2));
      if (accept(LEFDEFSyntax.KW_WIDTH)) {
        // perform always returns true. The shared width parser keeps only the last WIDTH read, so
        // its values are taken right after parsing.
        if (parserLEFWidth.perform()) {
          vrg.setMaxWidth(firstRoutingLayer, toDB(parserLEFWidth.getMaxWidth()));
          vrg.setMinWidth(firstRoutingLayer, toDB(parserLEFWidth.getMinWidth()));
        }
      }
    }

    /**
     * Parses the RECT, SPACING and optional RESISTANCE statements of a cut layer.
     */
    private void eCutLayer(Layer l) throws MalformedLEFDEFException {
      if (l != null) {
        vrg.setLayerCut(l);
      }
      expect(LEFDEFSyntax.KW_RECT);
      processRect();
      expect(LEFDEFSyntax.KW_SPACING);
      processSpacing();
      if (accept(LEFDEFSyntax.KW_RESISTANCE)) {
        double rpc = eDouble();
        expect(';');
        // Resistance per cut is stored as read, unlike coordinates, which go through toDB.
        vrg.setResistancePerCut(rpc);
      }
    }
    
    private void processRect() throws MalformedLEFDEFException {
      double x = eDouble();
      double y = eDouble();
      APoint2D ll = new APoint2D(toDB(x), toDB(y));
      x = eDouble();
      y = eDouble();
      APoint2D ur = new APoint2D(toDB(x), toDB(y));
      ARect r = ARect.create(ll, ur);
      vrg.setCutRect(r);
      expect(';');
    }

    private void processSpacing() throws MalformedLEFDEFException {
      double x  = eDouble();
      expect(LEFDEFSyntax.KW_BY);
      double y = eDouble();
      APoint2D spacing = new APoint2D(toDB(x), toDB(y));
      vrg.setCutSpacing(spacing);
      expect(';');
    }
  }
  
  /**
   * This single instance is shared, and its fields hold the most recent WIDTH statement.
   */
  private ParserLEFWidth parserLEFWidth = new ParserLEFWidth();

  /**
   * WIDTH minWidth TO maxWidth ;
   */
  private class ParserLEFWidth implements ParserLEFDEFStatement {

    double minWidth;
    double maxWidth;
    double getMinWidth() {
      return minWidth;
    }
    double getMaxWidth() {
      return maxWidth;
    }
    @Override
    public boolean perform() throws MalformedLEFDEFException {
      minWidth = eDouble();
      expect(LEFDEFSyntax.KW_TO);
      maxWidth = eDouble();
      expect(';');
      return true;
    }
  }

  /**
   * <pre>
   * [PIN pinName
   * [TAPERRULE ruleName ;]
   * [DIRECTION direction ; ]
   * [USE use ; ]
   * [NETEXPR netexpr ; ]
   * [SUPPLYSENSITIVITY pinName ; ]
   * [GROUNDSENSITIVITY pinName ; ]
   * [SHAPE shapeType ; ]
   * [MUSTJOIN pinName ;]
   * [PORT
   *   [CLASS NONE | CORE ;]
   *   [INFLUENCE
   *    [LAYER layerName ;
   *    [[DEF/PIN/FILL] WITHIN distance ITERATE widthMultiple edgeLength
   *    distSquare] ...]
   *    ...
   *    [[DEF/PIN/FILL] BETWEENPOLYS DRC(distance IMPACTSHAPES layer)
   *    DOGATE(distance) ;]
   *    ...
   *   ]
   *   [LAYER layerName ;
   *    [geometries]
   *    ...
   *   ]
   *   [LAYER layerName ;
   *    [geometries]
   *    ...
   *   ]
   *   ...
   * ]
   * [[geometries] ... ]
   * [ ... ]
   * [ANTENNAPARTIALMETALAREA numbers [layerName] ; ] ...
   * [ANTENNAMODEL oxide1 | oxide2 ; ] ...
   * [ANTENNADIFFAREA area ; [ LAYER layer ; ] ...]
   * [ANTENNAPARTIALMETALSIDEAREA area [layer] ;] ...
   * [ANTENNAPARTIALCUTAREA area [layer] ;] ...
   * [ANTENNAGATEAREA area [layer] ; ] ...
   * 
   * END pinName
   * </pre>
   */
  private class ParserMacroPin implements ParserLEFDEFStatement {

    Map<String, Dispatch> dispatch;
    ParserMacro mParentParser = null;

    @Override
    public boolean perform() throws MalformedLEFDEFException {
      mPinName = read();
      if (mPinName.isEmpty()) {
        throw new MalformedLEFDEFException(fmtErrMsg("Failed to find pinName", "PIN pinName"));
      }
      mNet = mCurrentDeviceTemplate.getNetUnused();
      // Optionally create a net named after the pin.
      if (mCreateDefaultNetNamesOnPins) {
        // A pin "A" gives net "NetA" with the prefix, or "A" without it.
        String netname = String.format("%s%s", mUseNetPrefix ? "Net" : "", mPinName);
        mNet = Net.getOrCreate(mCurrentDeviceTemplate, netname);
        if (mNet == null) {
          String err = String.format("Can not add net '%s', in parsing 'PIN %s', near line %d.", 
              netname, mPinName, mCurLine);
          vError(err);
          // This throws an unchecked exception, not MalformedLEFDEFException, so it passes callers
          // that only catch the parser exception.
          throw new IllegalArgumentException(err);
        }
      }
      // The pin parser instance serves every PIN, so the per-pin state is reset here before the
      // attributes are parsed.
      didCreatePinTemplate = false;
      // A term is created only when the net is not NC. With a null term, DIRECTION and USE are
      // still parsed but not stored, and the pin label gets a null term.
      mTerm = mNet.isNC() ? null : Term.create(mPinName, mNet);
      parserObjectLevel();
      
      // createPinTemplate sets didCreatePinTemplate, so the term deletion check below sees this
      // fallback template and keeps the term.
      if (doCreateNoPortPin && !didCreatePinTemplate) {
        PinTemplate pinTemplate = createPinTemplate("NONE");
        PinLabel pl = PinLabel.get(pinTemplate);
        pl.setTerm(mTerm);
        vWarn("Create no shape pin: %s", mPinName);
      }
      // Drop the term when no pin template was created and empty pins are not kept.
      if (mTerm != null && !mKeepEmptyPins && !didCreatePinTemplate) {
        mTerm.deleteFromDb();
      }
      return true;
    }

    private ParserMacroPin() {
      throw new IllegalArgumentException(
          "Do NOT call this constructor! Should call the other one with parent parser supplied.");
    }

    ParserMacroPin(ParserMacro parentParser) {
      mParentParser = parentParser;
      // Keys are uppercase because the keyword is uppercased before lookup, which makes PIN
      // attributes case-insensitive. Map.ofEntries builds an immutable map and rejects duplicate
      // keys.
      dispatch = Map.ofEntries(
          Map.entry("TAPERRULE", (Dispatch) this::parseTaperRule),
          Map.entry("DIRECTION", (Dispatch) this::parseDirection),
          Map.entry("USE", (Dispatch) this::parseUse),
          Map.entry("NETEXPR", (Dispatch) this::parseNetExpr),
          Map.entry("SUPPLYSENSITIVITY", (Dispatch) this::parseSupplySensitivity),
          Map.entry("GROUNDSENSITIVITY", (Dispatch) this::parseGroundSensitivity),
          Map.entry("SHAPE", (Dispatch) this::parseShape),
          Map.entry("MUSTJOIN", (Dispatch) this::parseMustJoin),
          Map.entry("PORT", (Dispatch) this::parsePort),
          Map.entry("PROPERTY", (Dispatch) this::parseProperty),
          Map.entry("END", (Dispatch) this::parseEnd),
          Map.entry("ANTENNAPARTIALMETALAREA", (Dispatch) this::parseAntennaPartialMetalArea),
       Map.entry("ANTENNAPARTIALMETALSIDEAREA", (Dispatch) this::parseAntennaPartialMetalSideArea),
       Map.entry("ANTENNAPARTIALCUTAREA", (Dispatch) this::parseAntennaPartialCutArea),
       Map.entry("ANTENNADIFFAREA", (Dispatch) this::parseAntennaDiffArea),
       Map.entry("ANTENNAMODEL", (Dispatch) this::parseAntennaModel),
       Map.entry("ANTENNAGATEAREA", (Dispatch) this::parseAntennaGateArea),
       Map.entry("ANTENNAMAXAREACAR", (Dispatch) this::parseAntennaMaxAreaCAR),
       Map.entry("ANTENNAMAXSIDEAREACAR", (Dispatch) this::parseAntennaMaxSideAreaCAR),
       Map.entry("ANTENNAMAXCUTCAR", (Dispatch) this::parseAntennaMaxCutCAR)
          );

      // Each ignored layer is reported once per pin parser instance, not once per pin.
      mDidShowSkipInfo = new HashSet<>();
    }

    /**
     * [TAPERRULE ruleName ;]
     */
    private PARSING_CONTROL parseTaperRule() throws MalformedLEFDEFException {
      String ruleName = read();
      if (ruleName.isEmpty()) {
        throw new MalformedLEFDEFException(fmtErrMsg("Failed to find ruleName", "TAPERRULE ruleName"));
      }
      expect(';');
      return PARSING_CONTROL.MORE;
    }

    /**
     * [DIRECTION direction ; ]
     */
    private PARSING_CONTROL parseDirection() throws MalformedLEFDEFException {
      String token = read();
      String direction = token.toUpperCase();
      if ("OUTPUT".equals(direction)) {
        // OUTPUT may be followed by an optional TRISTATE, which is consumed and not stored.
        accept(LEFDEFSyntax.KW_TRISTATE);
      }
      if (mTerm != null) {
        mTerm.setType(LEFDEFSyntax.PinDirection.getTermType(direction));
      }
      expect(';');
      return PARSING_CONTROL.MORE;
    }

    /**
     * [USE use ; ]
     */
    private PARSING_CONTROL parseUse() throws MalformedLEFDEFException {
      String token = read();
      String use = token.toUpperCase();
      if (mTerm != null) {
        mTerm.setUse(LEFDEFSyntax.PinUse.getTermUse(use));
      }
      expect(';');
      return PARSING_CONTROL.MORE;
    }

    /**
     * [NETEXPR netexpr ; ]
     */
    private PARSING_CONTROL parseNetExpr() throws MalformedLEFDEFException {
      // The argument is consumed and discarded so the parser stays in step.
      read();
      expect(';');
      return PARSING_CONTROL.MORE;
    }

    /**
     * [SUPPLYSENSITIVITY pinName ; ]
     */
    private PARSING_CONTROL parseSupplySensitivity() throws MalformedLEFDEFException {
      read();
      expect(';');
      return PARSING_CONTROL.MORE;
    }

    /**
     * [GROUNDSENSITIVITY pinName ; ]
     */
    private PARSING_CONTROL parseGroundSensitivity() throws MalformedLEFDEFException {
      read();
      expect(';');
      return PARSING_CONTROL.MORE;
    }

    /**
     * [SHAPE shapeType ; ]
     */
    private PARSING_CONTROL parseShape() throws MalformedLEFDEFException {
      read();
      expect(';');
      return PARSING_CONTROL.MORE;
    }

    /**
     * [MUSTJOIN pinName ;]
     */
    private PARSING_CONTROL parseMustJoin() throws MalformedLEFDEFException {
      read();
      expect(';');
      return PARSING_CONTROL.MORE;
    }

    /**
     * <pre>
     * PORT
     *   [CLASS portClass ;]
     *   [LAYER layerName ; [geometries] ... ] ...
     * END
     * </pre>
     * Geometries on layers matching the ignore pattern are skipped.
     */
    private PARSING_CONTROL parsePort() throws MalformedLEFDEFException {
      String portClass = null;
      if (accept(LEFDEFSyntax.KW_CLASS)) {
        portClass = read();
        expect(';');
      }
      // readerLayerGeometries is shared, so its results are taken right after perform, before
      // another port is read.
      readerLayerGeometries.perform();
      List<LayerGeometry> lgs = readerLayerGeometries.getLayerGeometries();
      List<LayerGeometry> doLgs = new LinkedList<>();
      for (LayerGeometry lg : lgs) {
        String layerName = lg.getLayerName();
        // Geometries without a layer name are dropped without a message.
        if (layerName == null || layerName.isEmpty()) {
          continue; // to next symbol
        }
        boolean doLayer = isLayerUsable(layerName);
        if (!doLayer) {
          if (!mDidShowSkipInfo.contains(layerName)) {
            mDidShowSkipInfo.add(layerName);
            vDetails("Skip layer %s as it is in ignored pattern.", layerName);
          }
        } else {
          doLgs.add(lg);
        }
      }
      // The PORT's END is consumed before the shapes are applied, so an error in applyPort is
      // raised with the reader already past the port.
      expect(LEFDEFSyntax.KW_END);
      applyPort(portClass, doLgs);

      return PARSING_CONTROL.MORE;

    }

    private void applyPort(String portClass, List<LayerGeometry> lgs) throws MalformedLEFDEFException {
      /*
       * A port may hold shapes on several disjoint layers; its origin is the
       * center of the cumulative bounding box of all its shapes.
       */
      Function<List<LayerShape>, ARect> getCumulativeBB = (shapes) -> {
        // get cumulative bounding box
        ARect bb = null;
        // This returns null when the list is empty.
        for (LayerShape shape : shapes) {
          if (bb == null) { // first one
            // The box starts as a new rectangle, so expand acts on it and not on the object
            // returned by getBounds.
            bb = new ARect(shape.getBounds());
          } else {
            bb.expand(shape.getBounds());
          }
        }
        return bb;
      };

      List<LayerShape> shapes = new LinkedList<>();

      // LayerShape holds layer info for each shape in the port
      for (LayerGeometry lg : lgs) {
        String layerName = lg.getLayerName();
        Layer l = getLayer(layerName);
        List<LayerShape> s = lg.convertToLayerShapes(l);
        shapes.addAll(s);
      }

      ARect bb = getCumulativeBB.apply(shapes);
      // A port with no usable shapes creates no pin template. The pin then falls to the
      // doCreateNoPortPin and mKeepEmptyPins handling.
      if (bb == null) {
        return;
      }

      PinTemplate pinTemplate = createPinTemplate(portClass);
      createPortTemplate(pinTemplate, portClass, bb, shapes);
      PinLabel pl = PinLabel.get(pinTemplate);
      pl.setTerm(mTerm);
    }

    private PinTemplate createPinTemplate(String portClass) {
      PinTemplate pinTemplate = null;
      // With reuse on, later ports find the template by pin name on the net, so only the first
      // port's class sets the template type.
      if (LEFDEFParser.this.doCreateOnyOnePinForAllMacroPinPorts) {
        pinTemplate = mNet.getPinTemplate(mPinName);
      }
      if (pinTemplate == null) {
        pinTemplate = PinTemplate.create(mNet, mPinName);

        if (mTerm != null) {
          // Direction and use are copied from the term only when a new template is made, so
          // DIRECTION or USE statements that come after the first PORT do not reach the pin
          // template.
          pinTemplate.setDirection(LEFDEFSyntax.PinDirection.getPinTemplateDirection(mTerm.getType()));
          pinTemplate.setUse(LEFDEFSyntax.PinUse.getPinTemplateUse(mTerm.getUse()));
        }

        // Only BUMP and CORE change the type; NONE, any other class, or no CLASS keeps the default
        // type.
        if ("BUMP".equalsIgnoreCase(portClass)) {
          pinTemplate.setType(PinTemplate.Type.IOPAD);
        } else if ("CORE".equalsIgnoreCase(portClass)) {
          pinTemplate.setType(PinTemplate.Type.CORE);
        }
      }
      didCreatePinTemplate = true;
      return pinTemplate;
    }

    private PortTemplate createPortTemplate(PinTemplate pinTemplate, String portClass, ARect bb, List<LayerShape> shapes) {
      // Each port gets its own pad template, and all of them are named "P".
      PadTemplate padTemplate = PadTemplate.create(mDb, mSubstrate, "P");
      // move shapes relative to the center of the port
      for (LayerShape shape : shapes) {
        // Shapes are stored relative to the port center, and the center becomes the port location.
        // For example, a bounding box (0,0)-(4,2) has center (2,1): each shape moves by (-2,-1)
        // and the port sits at (2,1).
        shape.getGeom().moveBy(-bb.centerX(), -bb.centerY());
        shape.setOwner(padTemplate);
        mDb.add(shape);
        mUnscaledLayerShapes.add(shape);
      }

      // PortTemplate
      PortTemplate portTemplate = PortTemplate.create(pinTemplate);
      portTemplate.setLoc(bb.center());
      portTemplate.setPadTemplate(padTemplate);

      if (portClass != null) {
        // The class value is recorded only when the port had a CLASS statement.
        portTemplate.setValue("DieAbstract.CLASS", portClass);
      }
      return portTemplate;
    }

    /**
     * [PROPERTY propName propValue ; ]
     */
    private PARSING_CONTROL parseProperty() throws MalformedLEFDEFException {
      processProperty();
      return PARSING_CONTROL.MORE;
    }

    /**
     * [PROPERTY propName propVal ; ...]
     */
    private void processProperty() throws MalformedLEFDEFException {
      PropertyValue pv = parseProperty("PIN");
      // A non-integer value for this property makes Integer.parseInt throw NumberFormatException.
      // Any nonzero value marks the whole parent macro template to be ignored on write.
      if (pv.getDesc() != null && pv.getDesc().name.equals("oioDefOutIgnore")
          && Integer.parseInt(pv.getValue()) != 0) {
        mParentParser.getTemplate().setValue("LEFDEF.ignoreOnWrite", true);
      }
    }

    /**
     * END pinName
     */
    private PARSING_CONTROL parseEnd() throws MalformedLEFDEFException {
      // END must repeat the same pin name, or expect throws.
      expect(mPinName);
      return PARSING_CONTROL.DONE;
    }

    private PARSING_CONTROL parseAntennaPartialMetalArea() throws MalformedLEFDEFException {
      // Antenna statements are skipped to the end of the statement.
      return tillLEFEOS();
    }

    private PARSING_CONTROL parseAntennaPartialMetalSideArea() throws MalformedLEFDEFException {
      return tillLEFEOS();
    }

    private PARSING_CONTROL parseAntennaPartialCutArea() throws MalformedLEFDEFException {
      return tillLEFEOS();
    }

    private PARSING_CONTROL parseAntennaDiffArea() throws MalformedLEFDEFException {
      return tillLEFEOS();
    }

    private PARSING_CONTROL parseAntennaModel() throws MalformedLEFDEFException {
      return tillLEFEOS();
    }

    private PARSING_CONTROL parseAntennaGateArea() throws MalformedLEFDEFException {
      return tillLEFEOS();
    }

    private PARSING_CONTROL parseAntennaMaxAreaCAR() throws MalformedLEFDEFException {
      return tillLEFEOS();
    }

    private PARSING_CONTROL parseAntennaMaxSideAreaCAR() throws MalformedLEFDEFException {
      return tillLEFEOS();
    }

    private PARSING_CONTROL parseAntennaMaxCutCAR() throws MalformedLEFDEFException {
      return tillLEFEOS();
    }


    private void parserObjectLevel() throws MalformedLEFDEFException {
      PARSING_CONTROL parsingLevel = PARSING_CONTROL.MORE;
      // Attributes are read until END returns DONE. Skipped statements return whatever tillLEFEOS
      // gives.
      while (parsingLevel == PARSING_CONTROL.MORE) {
        parsingLevel = parseAttributeLevel();
      }
    }

    private PARSING_CONTROL parseAttributeLevel() throws MalformedLEFDEFException {
      String keyword = read();
      Dispatch r = dispatch.get(keyword.toUpperCase());
      if (r == null) {
        vWarn("Error parsing 'PIN %s'! '%s' is not in LEF 5.7/5.8 spec. Near line %d. Skipped.", mPinName, keyword,
            mCurLine);
        // An unknown keyword is skipped up to the end of its statement, so parsing goes on with
        // the next attribute.
        return tillLEFEOS();
      } else {
        return r.run();
      }
    }


    String mPinName = "";
    Term mTerm = null;
    Net mNet = null;
    boolean didCreatePinTemplate = false;

    private Set<String> mDidShowSkipInfo;

    private boolean isLayerUsable(String layerName) {
      if (mIgnoreLayerPattern == null) {
        return true;
      }
      // matches() needs the whole layer name to match the pattern, not just part of it.
      return !mIgnoreLayerPattern.matcher(layerName).matches();
    }
  }
  
  private ReaderLayerGeometries readerLayerGeometries = new ReaderLayerGeometries();
  private ParserMacro parserMacro = new ParserMacro();
}
