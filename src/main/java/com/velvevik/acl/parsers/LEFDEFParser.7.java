package com.velvevik.acl.parsers;

import static java.util.Map.entry;

import com.velvevik.acl.ALog;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Layer;
import com.velvevik.acl.db.std.Obstacle;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.geom.AGeom;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.APolygon;
import com.velvevik.acl.geom.ARect;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/****
 * A common path for reading LEF and DEF data.
 */
public class LEFDEFParser extends TokenParser {

  /* ********************** BEGINNING OF PUBLIC SECTION *********************** */

  public static class MalformedLEFDEFException extends Exception {
    private final String mDetailedMessage;

    public MalformedLEFDEFException(String message) {
      mDetailedMessage = message;
    }

    /**
     * A call with only a message string picks the plain constructor, so a lone message is not run
     * through String.format.
     */
    public MalformedLEFDEFException(String format, Object... args) {
      this(String.format(format, args));
    }

    @Override
    public String getMessage() {
      String msg = super.getMessage();
      // The constructors here never pass a message to the superclass, so this normally returns the
      // detailed message alone; a superclass message, when present, is appended to it.
      return ((msg == null) || msg.isEmpty()) ? mDetailedMessage : mDetailedMessage + msg;
    }
  }

  /* ********************** BEGINNING OF PRIVATE SECTION *********************** */

  interface ParserLEFDEFStatement {
    /****
     * @return true/false indicating success or failure respectively
     * @throws MalformedLEFDEFException
     */
    public boolean perform() throws MalformedLEFDEFException;
  }

  private Db mDb;
  private Device mCurrentDie;
  private Pattern mJustMacroPattern;
  private Substrate mSubstrate;

  private class ParserBlockages implements ParserLEFDEFStatement {

    int blockagesCreated = 0;
    Obstacle mObstacle = null;

    /**
     * Keys are upper case because keywords are upper-cased before lookup. Map.ofEntries rejects a
     * duplicate key when the map is built.
     */
    Map<String, Dispatch> dispatchLayer = Map.ofEntries(entry("SLOTS", this::eSlots), //
      entry("FILLS", this::eFills), //
      entry("PUSHDOWN", this::ePushdown), //
      entry("EXCEPTPGNET", this::eExceptPGNet), //
      entry("COMPONENT", this::eComponent), //
      entry("SPACING", this::eSpacing), //
      entry("DESIGNRULEWIDTH", this::eDesignRuleWidth), //
      entry("MASKNUM", this::eMaskNum), //
      entry("RECT", this::eRect), //
      entry("POLYGON", this::ePolygon), //
      entry(";", this::doneSubstatement));

    Map<String, Dispatch> dispatchPlacement = Map.ofEntries(entry("SOFT", this::eSoft), //
      entry("PARTIAL", this::ePartial), //
      entry("PUSHDOWN", this::ePushdown), //
      entry("COMPONENT", this::eComponent), //
      entry("RECT", this::eRect), //
      entry(";", this::doneSubstatement));

    Layer mLayer;

    ParserBlockages() {
    }

    // *************************************

    private PARSING_CONTROL eSlots() {
      return (PARSING_CONTROL.MORE);
    }

    private PARSING_CONTROL eFills() {
      return (PARSING_CONTROL.MORE);
    }

    private PARSING_CONTROL ePushdown() {
      return (PARSING_CONTROL.MORE);
    }

    private PARSING_CONTROL eExceptPGNet() {
      // Ignoring this. These are connections
      // showing how to connect to power/ground.
      return (PARSING_CONTROL.MORE);
    }

    private PARSING_CONTROL eComponent() {
      // Discards the single value token that follows the keyword.
      read();
      return (PARSING_CONTROL.MORE);
    }

    private PARSING_CONTROL eSpacing() {
      read();
      return (PARSING_CONTROL.MORE);
    }

    private PARSING_CONTROL eDesignRuleWidth() {
      read();
      return (PARSING_CONTROL.MORE);
    }

    private PARSING_CONTROL eMaskNum() {
      read();
      return (PARSING_CONTROL.MORE);
    }

    private PARSING_CONTROL eRect() throws MalformedLEFDEFException {
      // The lower-left point is read first, then the upper-right.
      APoint2D ll = eDEFPoint();
      APoint2D ur = eDEFPoint();
      ARect r = ARect.create(ll, ur);
      addLayerShapeToBlockage(mDb, mObstacle, mLayer, r);
      return (PARSING_CONTROL.MORE);
    }

    private PARSING_CONTROL ePolygon() throws MalformedLEFDEFException {
      APolygon poly = eDEFPolygon();
      addLayerShapeToBlockage(mDb, mObstacle, mLayer, poly);
      return (PARSING_CONTROL.MORE);
    }

    // Now for the Placement:

    private PARSING_CONTROL eSoft() {
      // Ignored.
      return (PARSING_CONTROL.MORE);
    }

    private PARSING_CONTROL ePartial() {
      // Skips the value that follows.
      read();
      return (PARSING_CONTROL.MORE);
    }

    private PARSING_CONTROL doneSubstatement() {
      // This would be ";" by itself
      return (PARSING_CONTROL.DONE);
    }

    /**
     * Loops until a handler returns DONE, which only the ";" entry does.
     */
    private void parserObjectLevel(Map<String, Dispatch> dispatch) throws MalformedLEFDEFException {
      PARSING_CONTROL parsingLevel = PARSING_CONTROL.MORE;

      // This is for levels that start with "- " and end with ";"
      while (parsingLevel == PARSING_CONTROL.MORE) {
        parsingLevel = parserAttributeLevel(dispatch);
      }
    }

    private PARSING_CONTROL parserAttributeLevel(Map<String, Dispatch> dispatch) throws MalformedLEFDEFException {
      // The '+' is optional, so the closing ";" is read as an ordinary keyword and dispatched.
      accept('+');
      String keyword = read();
      // An unknown keyword fails the whole BLOCKAGES section rather than being skipped.
      Dispatch r = dispatch.get(keyword.toUpperCase());
      if (r == null) {
        throw new MalformedLEFDEFException(fmtErrMsg("No handling of " + keyword + " in BLOCKAGES"));
      }
      return (r.run());
    }

    private Obstacle createRoutingBlockage() {
      Obstacle obs = Obstacle.create(mDb, Obstacle.ObstacleType.DefBlockageLayer, mCurrentDie.getTemplate());
      if (obs == null) {
        return (null);
      }
      // The id is the line counter plus one; for example, a counter of 41 gives id 42.
      obs.setId(mCurLine + 1L);
      return (obs);
    }

    private Obstacle createPlacementBlockage() {
      Obstacle obs = Obstacle.create(mDb, Obstacle.ObstacleType.DefBlockagePlacement, mCurrentDie.getTemplate());
      if (obs == null) {
        return (null);
      }
      obs.setId(mCurLine + 1L);
      return (obs);
    }

    // *************************************

    @Override
    public boolean perform() throws MalformedLEFDEFException {

      long numBlockages;
      try {
        numBlockages = eLong();
      } catch (NumberFormatException e) {
        String err = fmtErrMsg("Failed to find numBlockages", "BLOCKAGES numBlockages ;");
        throw new MalformedLEFDEFException(err);
      }
      expect(';');
      blockagesCreated = 0;

      while (true) {
        if (accept(LEFDEFSyntax.KW_END)) {
          expect(LEFDEFSyntax.KW_BLOCKAGES);
          // A count that differs from the header only warns, and parsing still succeeds.
          if (blockagesCreated != numBlockages) {
            vWarn("[BLOCKAGES] Read in %d blockages where there should be %d.", blockagesCreated, numBlockages);
          } else {
            vInfo("[BLOCKAGES] Read in %d blockages.", numBlockages);
          }
          return (true);
        }

        expect('-');

        if (accept(LEFDEFSyntax.KW_LAYER)) {
          String layerName = read();
          mLayer = getLayer(layerName);
          mObstacle = createRoutingBlockage();
          if (mObstacle == null) {
            // A failed create throws IllegalArgumentException, not MalformedLEFDEFException, so
            // callers catching only the latter will not see it.
            throw new IllegalArgumentException(fmtErrMsg("Failed to create obstacle for DEF BLOCKAGE."));
          }
          // The blockage is counted before its attributes are parsed, so one that fails partway is
          // still counted.
          ++blockagesCreated;
          parserObjectLevel(dispatchLayer);
        } else if (accept(LEFDEFSyntax.KW_PLACEMENT)) {
          // A placement blockage has no layer of its own.
          mLayer = null;
          mObstacle = createPlacementBlockage();
          if (mObstacle == null) {
            throw new IllegalArgumentException(fmtErrMsg("Failed to create obstacle for DEF BLOCKAGE."));
          }
          ++blockagesCreated;
          parserObjectLevel(dispatchPlacement);
        } else {
          throw new MalformedLEFDEFException(fmtErrMsg("No handling of " + read()));
        }
      }
    }

    private void addLayerShapeToBlockage(Db db, Obstacle o, Layer l, AGeom geom) {
      // With a null layer, as for placement blockages, the shape goes onto every layer of the
      // substrate.
      if (l == null) {
        addShapeForAllLayers(db, o, geom);
      } else {
        o.addLayerShape(db, l, geom);
      }
    }

    private void addShapeForAllLayers(Db db, Obstacle o, AGeom geom) {

      // Any failure, including a null substrate, is logged and not rethrown. Shapes already added
      // before the failure stay on the obstacle.
      try {
        mSubstrate.getLayers().stream().forEach(l -> o.addLayerShape(db, l, geom));
      } catch (Exception e) {
        vError("Failed to add shape:%s to all layers of substrate: %s. Exception:%s", geom, mSubstrate, e);
      }

    }

  }

  /**
   * The result is cached. Once a substrate is set, later calls return it whatever template name
   * they pass. If nothing is found, it stays null and the search runs again on the next call.
   */
  private Substrate getSubstrate(String templateName) {
    if (mSubstrate == null) {
      for (Substrate s : mDb.getObjects(Substrate.class)) {
        DeviceTemplate aT = DeviceTemplate.getDeviceTemplate(s, templateName);
        if (aT != null) {
          // The first substrate holding the template is kept. A second match only logs an error.
          if (mSubstrate != null) {
            vError("A Substrate was not specified and '%s' is present in multiple substrates", templateName);
            break;
          } else {
            mSubstrate = s;
          }
        }
      }
    }
    return (mSubstrate);
  }

  /***
   * True when no macro filter is set or the template name matches it.
   */
  private boolean shouldInclude(String templateName) {
    // matches() requires the whole name to match, not just a substring.
    if ((mJustMacroPattern == null) || mJustMacroPattern.matcher(templateName).matches()) {
      return (true);
    } else {
      return (false);
    }
  }

  /**
   * Logs the name of every template in the database.
   */
  private void dbgListAllTemplates() {
    List<DeviceTemplate> l = mDb.getObjects(DeviceTemplate.class).stream().collect(Collectors.toList());
    ALog.flogInfo("---List %d Templates", l.size());
    l.stream().forEach(t -> ALog.flogInfo("Template:'%s'", t.getName()));
  }

  enum PARSING_CONTROL {
    DONE, MORE
  }

  @FunctionalInterface
  interface Dispatch {
    PARSING_CONTROL run() throws MalformedLEFDEFException;
  }

  @FunctionalInterface
  interface VoidFunction {
    void run() throws MalformedLEFDEFException;
  }

  private ParserComponents parserComponents = new ParserComponents();
}
