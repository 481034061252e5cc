package com.velvevik.acl.parsers;
import com.velvevik.acl.APair;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.Layer;
import com.velvevik.acl.db.std.LayerShape;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.PadTemplate;
import com.velvevik.acl.db.std.PinInstance;
import com.velvevik.acl.db.std.PinLabel;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.db.std.PortTemplate;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.db.std.Term;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.APolygon;
import com.velvevik.acl.geom.ARect;
import com.velvevik.orbit.DevicePath;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

public class LEFDEFParser extends TokenParser {

	public static class MalformedLEFDEFException extends Exception {
		private final String mDetailedMessage;

		public MalformedLEFDEFException(String message) {
			super();
			mDetailedMessage = message;
		}

		public MalformedLEFDEFException(String format, Object... args) {
			this(String.format(format, args));
		}

		/**
		 * super() is given no message, so this normally returns mDetailedMessage alone.
		 */
		@Override
		public String getMessage() {
			String msg = super.getMessage();
			return msg == null || msg.isEmpty() ? mDetailedMessage : mDetailedMessage + msg;
		}
	}

	interface ParserLEFDEFStatement {
		boolean perform() throws MalformedLEFDEFException;
	}

	private Db mDb;

	private Device mCurrentDie;

	private Substrate mSubstrate;

	protected LinkedList<LayerShape> mUnscaledLayerShapes = new LinkedList<LayerShape>();

	/**
	 * PINS is skipped unless a caller clears this flag.
	 */
	protected boolean mSkipPins = true;


	/**
	 * These stay immutable empty maps until a PINS section is parsed and replaces them.
	 */
	private Map<String, Set<String>> mNetToEqNets = Collections.emptyMap();
	private Map<String, String> mNetToOrgNet = Collections.emptyMap();

	private Map<String, Term> mNameToTerm;

	enum PARSING_CONTROL {
		DONE,
		MORE,
	}

	@FunctionalInterface
	interface Dispatch {
		PARSING_CONTROL run() throws MalformedLEFDEFException;
	}

	private class ParserPins implements ParserLEFDEFStatement {
		String mPinName = "";
		String mNetName = "";
		Net mNet = null;
		PinTemplate mPin = null;
		Term.Type mTermType = Term.TYPE_DEFAULT;
		Term.Use mTermUse = Term.USE_DEFAULT;

		long nCreated = 0;

		Map<String, Dispatch> dispatch;
		String section;

		ParserPins() {
			dispatch = Map.ofEntries(
					Map.entry("NET", this::eNet),
					Map.entry("SPECIAL", this::eSpecial),
					Map.entry("DIRECTION", this::eDirection),
					Map.entry("NETEXPR", this::eNetExpr),
					Map.entry("SUPPLYSENSITIVITY", this::eSupplySensitivity),
					Map.entry("GROUNDSENSITIVITY", this::eGroundSensitivity),
					Map.entry("USE", this::eUse),
					Map.entry("ANTENNAPINPARTIALMETALAREA", this::eAntennaPinPartialMetalArea),
					Map.entry("ANTENNAPINPARTIALMETALSIDEAREA", this::eAntennaPinPartialMetalSideArea),
					Map.entry("ANTENNAPINPARTIALCUTAREA", this::eAntennaPinPartialCutArea),
					Map.entry("ANTENNAPINDIFFAREA", this::eAntennaPinDiffArea),
					Map.entry("ANTENNAMODEL", this::eAntennaModel),
					Map.entry("ANTENNAPINGATEAREA", this::eAntennaPinGateArea),
					Map.entry("ANTENNAPINMAXAREACAR", this::eAntennaPinMaxAreaCAR),
					Map.entry("ANTENNAPINMAXSIDEAREACAR", this::eAntennaPinMaxSideAreaCAR),
					Map.entry("ANTENNAPINMAXCUTCAR", this::eAntennaPinMaxCutCAR),
					Map.entry("PORT", this::ePort),
					Map.entry("LAYER", this::eLayer),
					Map.entry("POLYGON", this::ePolygon),
					Map.entry("VIA", this::eVia),
					Map.entry("COVER", this::eCover),
					Map.entry("FIXED", this::eFixed),
					Map.entry("PLACED", this::ePlaced),
					Map.entry(";", this::eEnd)
					);
		}

		private PARSING_CONTROL eEnd() {
			return PARSING_CONTROL.DONE;
		}

		/**
		 * Records the pin-to-net pair for equivalent-net handling before the net is looked up or
		 * made on the die template.
		 */
		private PARSING_CONTROL eNet() {
			mNetName = read();
			addTermToEqNets(mPinName, mNetName);
			mNet = Net.getOrCreate(mCurrentDie.getTemplate(), mNetName);
			return PARSING_CONTROL.MORE;
		}

		/**
		 * SPECIAL is a bare flag and takes no value.
		 */
		private PARSING_CONTROL eSpecial() {
			return PARSING_CONTROL.MORE;
		}

		private PARSING_CONTROL eDirection() {
			String d = read();
			mTermType = LEFDEFSyntax.PinDirection.getTermType(d);
			return PARSING_CONTROL.MORE;
		}

		private PARSING_CONTROL eNetExpr() {
			read();
			return PARSING_CONTROL.MORE;
		}

		private PARSING_CONTROL eSupplySensitivity() {
			/* Ignored */
			read();
			return PARSING_CONTROL.MORE;
		}

		private PARSING_CONTROL eGroundSensitivity() {
			/* Ignored */
			read();
			return PARSING_CONTROL.MORE;
		}

		private PARSING_CONTROL eUse() {
			// USE { SIGNAL | ANALOG | POWER | GROUND | CLOCK } ; 
			String u = read();
			mTermUse = LEFDEFSyntax.PinUse.getTermUse(u);
			return PARSING_CONTROL.MORE;
		}

		/**
		 * Antenna data is not used; tokens are skipped up to the next attribute or object.
		 */
		private PARSING_CONTROL eAntennaPinPartialMetalArea() throws MalformedLEFDEFException {
			return tillNewObjectOrAttribute();
		}

		private PARSING_CONTROL eAntennaPinPartialMetalSideArea() throws MalformedLEFDEFException {
			return tillNewObjectOrAttribute();
		}

		private PARSING_CONTROL eAntennaPinPartialCutArea() throws MalformedLEFDEFException {
			return tillNewObjectOrAttribute();
		}

		private PARSING_CONTROL eAntennaPinDiffArea() throws MalformedLEFDEFException {
			return tillNewObjectOrAttribute();
		}

		private PARSING_CONTROL eAntennaModel() throws MalformedLEFDEFException {
			return tillNewObjectOrAttribute();
		}

		private PARSING_CONTROL eAntennaPinGateArea() throws MalformedLEFDEFException {
			return tillNewObjectOrAttribute();
		}

		private PARSING_CONTROL eAntennaPinMaxAreaCAR() throws MalformedLEFDEFException {
			return tillNewObjectOrAttribute();
		}

		private PARSING_CONTROL eAntennaPinMaxSideAreaCAR() throws MalformedLEFDEFException {
			return tillNewObjectOrAttribute();
		}

		private PARSING_CONTROL eAntennaPinMaxCutCAR() throws MalformedLEFDEFException {
			return tillNewObjectOrAttribute();
		}

		private PARSING_CONTROL ePort() throws MalformedLEFDEFException {
			// create a pin
			mPin = createPinTemplate(mPinName);
			return PARSING_CONTROL.MORE;
		}

		/**
		 * The optional MASK and SPACING or DESIGNRULEWIDTH values are read and dropped; only the
		 * layer name and the two corners are kept. The shape keeps coordinates as read, in
		 * mUnscaledLayerShapes.
		 */
		private PARSING_CONTROL eLayer() throws MalformedLEFDEFException {
			String name = read();
			if (name.isEmpty()) {
				throw new MalformedLEFDEFException(fmtErrMsg(String.format("Expect layerName after 'LAYER', for pin: '%s'.", mPinName)));
			}
			aMask(); // MASK 0
			if (accept(LEFDEFSyntax.KW_SPACING)) {
				read(); // minspacing
			} else if (accept(LEFDEFSyntax.KW_DESIGNRULEWIDTH)) {
				read(); //designrulewidth
			}
			APoint2D pt1 = eDEFPoint();
			APoint2D pt2 = eDEFPoint();

			PinTemplate pin = getPin();
			PadTemplate pad = pin.getPadTemplate();
			Layer l = getLayer(name);
			ARect r = ARect.create(pt1, pt2);
			LayerShape ls = LayerShape.create(mDb, l, pad, r);
			mUnscaledLayerShapes.add(ls);
			return PARSING_CONTROL.MORE;
		}

		/**
		 * Geometry or a placement given before any PORT still gets a pin template, made here on
		 * first use; PORT always makes a new one.
		 */
		private PinTemplate getPin() throws MalformedLEFDEFException {
			if (mPin == null) {
				mPin = createPinTemplate(mPinName);
			}
			return mPin;
		}

		private PARSING_CONTROL ePolygon() throws MalformedLEFDEFException {
			String name = read();
			if (name.isEmpty()) {
				throw new MalformedLEFDEFException("Expect layerName after 'POLYGON', when parsing %s, near line %d.", mPinName, mCurLine);
			}
			aMask(); // MASK 0
			if (accept(LEFDEFSyntax.KW_SPACING)) {
				read(); // minspacing
			} else if (accept(LEFDEFSyntax.KW_DESIGNRULEWIDTH)) {
				read(); //designrulewidth
			}

			APolygon poly = eDEFPolygon();
			PinTemplate pin = getPin();
			PadTemplate pad = pin.getPadTemplate();
			Layer l = getLayer(name);
			LayerShape ls = LayerShape.create(mDb, l, pad, poly);
			mUnscaledLayerShapes.add(ls);
			return PARSING_CONTROL.MORE;
		}

		private PARSING_CONTROL eVia() throws MalformedLEFDEFException {
			return tillNewObjectOrAttribute();
		}

		private PARSING_CONTROL eCover() throws MalformedLEFDEFException {
			//COVER location orient
			APoint2D pt = eDEFPoint();
			String orient = aOrient();
			if (orient == null) {
				throw new MalformedLEFDEFException(fmtErrMsg(String.format("Failed to read orient, for pin: '%s'", mPinName)));
			}
			APair<Long, Boolean> rotateAndMirror = LEFDEFOrient.ORIENT.getRotateMirror(orient);

			PinTemplate pin = getPin();
			pin.setLoc(pt);
			pin.setRotate(rotateAndMirror.first);
			pin.setMirror(rotateAndMirror.second);
			pin.setType(PinTemplate.Type.BUMPPAD);
			PinInstance p = PinInstance.getPinInstance(mCurrentDie, pin);
			p.fixed(true);
			return PARSING_CONTROL.MORE;
		}

		/**
		 * FIXED places the pin and marks its instance fixed; COVER also does this and in addition
		 * sets the type to BUMPPAD. PLACED only sets the location and orientation.
		 */
		private PARSING_CONTROL eFixed() throws MalformedLEFDEFException {
			APoint2D pt = eDEFPoint();
			String orient = aOrient();
			if (orient == null) {
				throw new MalformedLEFDEFException(fmtErrMsg(String.format("Failed to read orient, for pin: '%s'", mPinName)));
			}
			APair<Long, Boolean> rotateAndMirror = LEFDEFOrient.ORIENT.getRotateMirror(orient);

			PinTemplate pin = getPin();
			pin.setLoc(pt);
			pin.setRotate(rotateAndMirror.first);
			pin.setMirror(rotateAndMirror.second);
			PinInstance p = PinInstance.getPinInstance(mCurrentDie, pin);
			p.fixed(true);
			return PARSING_CONTROL.MORE;
		}

		private PARSING_CONTROL ePlaced() throws MalformedLEFDEFException {
			APoint2D pt = eDEFPoint();
			String orient = aOrient();
			if (orient == null) {
				throw new MalformedLEFDEFException(fmtErrMsg(String.format("Failed to read orient, for pin: '%s'", mPinName)));
			}
			APair<Long, Boolean> rotateAndMirror = LEFDEFOrient.ORIENT.getRotateMirror(orient);

			PinTemplate pin = getPin();
			pin.setLoc(pt);
			pin.setRotate(rotateAndMirror.first);
			pin.setMirror(rotateAndMirror.second);

			return PARSING_CONTROL.MORE;
		}

		/**
		 * The leading '+' is optional, and keywords match in any case because they are upper-cased
		 * before lookup. An unknown keyword aborts the read rather than being skipped.
		 */
		private PARSING_CONTROL eAttributeLevel() throws MalformedLEFDEFException {
			accept('+');

			String keyword = read();
			Dispatch r = dispatch.get(keyword.toUpperCase());
			if (r == null) {
				throw new MalformedLEFDEFException(
						fmtErrMsg(String.format("%s Error! No handling of '%s' for pin: '%s'!", section, keyword, mPinName))
						);
			}
			return r.run();
		}

		private void parserObjectLevel() throws MalformedLEFDEFException {
			parsePinName();

			PARSING_CONTROL parsingLevel = PARSING_CONTROL.MORE;
			while (parsingLevel == PARSING_CONTROL.MORE) {
				parsingLevel = eAttributeLevel();
			}

			postObject();
		}
		private void applyDeferredAttributes(Term term) {
			// there's no deferred attribute in Pins
		}

		private boolean parsePinName() throws MalformedLEFDEFException {
			mPinName = read();
			if (mPinName.isEmpty()) {
				throw new MalformedLEFDEFException(
						"%s Error! Failed to get pinName. Near line %d.", section, mCurLine
						);
			}
			return parserPin();
		}

		@Override
		public boolean perform() throws MalformedLEFDEFException {
			if (mCurrentDie == null) {
				throw new MalformedLEFDEFException("There is no DIEAREA defined. Exiting Read.");
			}

			// A missing DIEAREA is an error even when PINS would be skipped, because the die check
			// runs first.
			if (mSkipPins) {
				after(LEFDEFSyntax.KW_END, LEFDEFSyntax.KW_PINS);
				vInfo("[PINS] Skipped.");
				return true;
			}

			section = "[PINS]";
			int numPins;
			// eInt signals a non-numeric count with NumberFormatException, which becomes a format
			// error here; zero or a negative count is rejected too.
			try {
				numPins = eInt();

				if (numPins <= 0) {
					throw new MalformedLEFDEFException(
							String.format(
								"%s Error! A larger than 0 number is expected, but got %d. Near line %d.", 
								section, numPins, mCurLine
								)
							);
				}
			} catch (NumberFormatException e) {
				String err = fmtErrMsg("A number is expected after 'PINS', but not found");
				throw new MalformedLEFDEFException(err);
			}
			expect(';');

			// Maps are sized from the declared count; a file with more pins than declared still
			// works and only grows the maps.
			mNameToTerm = new HashMap<String, Term>(getNoRehashInitialCapacity(numPins));

			mNetToEqNets = new HashMap<String, Set<String>>(getNoRehashInitialCapacity(numPins));
			mNetToOrgNet = new HashMap<String, String>(getNoRehashInitialCapacity(numPins));
			while (accept('-')) {
				parserObjectLevel();
			}
			if (accept(LEFDEFSyntax.KW_END)) {
				expect(LEFDEFSyntax.KW_PINS);
			} else {
				throw new MalformedLEFDEFException(fmtErrMsg("Unhandled: " + read()));
			}

			// A count mismatch is only reported, never treated as an error.
			if (numPins != nCreated) {
				vInfo("[PINS] Read in %d pins when there should be %d.", nCreated, numPins);
			} else {
				vInfo("[PINS] Read in %d pins.", nCreated);
			}
			return true;
		}

		Term mTerm = null;
		private int mPinCnt;

		/**
		 * Clears per-pin state so nothing leaks from the previous pin; resetting mPinCnt restarts
		 * the name suffixes for each pin.
		 */
		private boolean parserPin() {
			mNet = null;
			mPin = null;
			mTermType = Term.TYPE_DEFAULT;
			mTermUse = Term.USE_DEFAULT;


			mTerm = null;
			mPinCnt = 0;
			return true;
		}

		/**
		 * The term is made once per pin, on first need, and the type and use are copied only then.
		 * A DIRECTION or USE that follows the first PORT, LAYER, POLYGON or placement is not
		 * applied to it.
		 */
		private Term getTerm() throws MalformedLEFDEFException {
			if (mTerm == null) {
				if (mNet == null) {
					throw new MalformedLEFDEFException("Failed to find 'NET netName', when parsing %s, near line %d.", mPinName, mCurLine);
				}
				mTerm = Term.create(mPinName, mNet);
				mTerm.setType(mTermType);
				mTerm.setUse(mTermUse);

				mNameToTerm.put(mPinName, mTerm);
			}
			return mTerm;
		}

		private void setPinLabel(PinTemplate pt) throws MalformedLEFDEFException {
			Term term = getTerm();
			PinLabel pl = PinLabel.get(
					mCurrentDie.getTemplate(),
					getRelativePathToDevice(),
					pt
					);

			// A failed term assignment on the label is only logged, so parsing goes on.
			pl.setTerm(term);
			if (!pl.getTerm().equals(term)) {
				vError("DEF PIN %s: Failed to set term:%s to pinlabel of pin:%s", mPinName, term.getName(), pt.getName());
			}
		}

		/**
		 * getTerm here makes every pin need a NET, even a pin with no geometry; without one the
		 * whole read fails.
		 */
		private void postObject() throws MalformedLEFDEFException {
			nCreated += 1;
			applyDeferredAttributes(getTerm());
		}

		/**
		 * Built from the current die on first use and reused for every later pin of this parser.
		 */
		private final DevicePath getRelativePathToDevice() {
			if (relativePathToDevice == null) {
				relativePathToDevice = new DevicePath( mCurrentDie.getTemplate());
			}
			return relativePathToDevice;
		}
		private DevicePath relativePathToDevice = null;

		/**
		 * The first pin template made for a pin keeps the pin name and later ones get the running
		 * count appended, so pin "A" with three PORTs yields "A", "A1", "A2". NET must already
		 * have been read: setPinLabel needs the term, which throws without a net.
		 */
		private PinTemplate createPinTemplate(String name) throws MalformedLEFDEFException {
			if (mPinCnt > 0) {
				name = name + mPinCnt;
			}
			mPinCnt++;
			PinTemplate pinT = PinTemplate.create(
					mNet,
					"" /* mPackageName*/,
					name
					);
			PinInstance.create(mDb, name, mCurrentDie, pinT);
			pinT.setType(PinTemplate.Type.UNKNOWN);
			setPinLabel(pinT);
			createPort(pinT);
			return pinT;
		}

		private PortTemplate createPort(PinTemplate pinT) {
			// The pad is named after the pin name without the count suffix, so every port of one
			// pin gets a pad of the same name.
			PadTemplate pad = PadTemplate.create(mDb, mSubstrate, mPinName);
			PortTemplate port = PortTemplate.create(pinT);
			port.setPadTemplate(pad);
			return port;
		}

	}

	/**
	 * History text is skipped through its closing ';'.
	 */
	private boolean eHistory() {
		return after(';');
	}

	ParserDefVias parserDefVias = new ParserDefVias();

}
